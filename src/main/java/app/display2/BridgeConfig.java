/*
 * Keeps one of two stores chosen at construction. The first is a list of integer ids, added one by
 * one and then turned once into a media3 FlagSet. The second is a map of named string values, each
 * with an expiry. Schedule criteria are tested against the values that have not expired, and those
 * values can be reported as stat tags. The frozen flag guards the id list: adding ids and taking
 * the snapshot both need it unset, and the snapshot sets it.
 */
package app.display2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import androidx.media3.common.FlagSet;
import androidx.media3.common.util.Assertions;

import org.joda.time.LocalDateTime;

import reporting.StatRecord;
import reporting.StatTag;
import uk.org.galrivio.log.LogManager;

/**
 * Holds either the flag-id set (kind 4) or the criteria map; methods that cast store fail with
 * ClassCastException on the other kind. Built with no kind, it is the configuration page's holder:
 * the activity showing the page and whether its WebView is older than version 80.
 */
public final class BridgeConfig {
	private static final String TAG = "CriteriaManager";

	public static BridgeConfig instance;
	/**
	 * Set by the criteria-map constructor and by snapshot(). After that, addKey and snapshot fail
	 * their state assertion with IllegalStateException.
	 */
	public boolean frozen;
	// Whether the last assessment asked for weather data.
	public boolean weatherRequested;
	public Object store;
	public Activity activity;
	public boolean oldWebView;

	/**
	 * Synchronized, so concurrent first calls create only one instance. The shared instance is the
	 * criteria-map kind.
	 */
	public static synchronized BridgeConfig getInstance() {
		if (instance == null) {
			LogManager.getLogger(TAG).debug("getInstance: creating new instance");
			instance = new BridgeConfig(0);
		}
		return instance;
	}

	/**
	 * The id is stored as a key with value true, so adding the same id twice keeps a single entry.
	 */
	public void addKey(int id) {
		Assertions.checkState(!frozen);
		((SparseBooleanArray) store).append(id, true);
	}

	public void addOrReplace(String key, int ttl, String value) {
		LogManager.getLogger(TAG).debug("addOrReplace: setting %s with value %s, ttl: %s", key, value, ttl);

		// The expiry is taken from the clock now, so a ttl of 30 expires 30 seconds after this
		// call; an existing key is replaced.
		Checkable item = new Checkable(ttl);
		item.value = value;

		((HashMap<String, Checkable>) store).put(key, item);
	}

	/**
	 * For example, ids 3 and 7 give a FlagSet holding 3 and 7. A second call fails because frozen
	 * is now set.
	 */
	public FlagSet snapshot() {
		Assertions.checkState(!frozen);
		frozen = true;
		FlagSet.Builder flags = new FlagSet.Builder();
		for (int i = 0; i < ((SparseBooleanArray) store).size(); i++) {
			flags.add(((SparseBooleanArray) store).keyAt(i));
		}
		return flags.build();
	}

	/**
	 * Each unexpired entry adds one tag with count 1 and duration 0. For example, key weather with
	 * value rain gives "CRITERIA|weather:rain". The output's tag list must exist.
	 */
	public void reportCriteria(StatRecord output) {
		for (Map.Entry<String, Checkable> crit : ((HashMap<String, Checkable>) store).entrySet()) {
			Checkable checkable = crit.getValue();
			if (checkable.isExpired()) continue; // do not report expired criteria

			String statName = "CRITERIA|" + crit.getKey() + ":" + checkable.value;

			StatTag stat = new StatTag();
			stat.tag = statName;
			stat.duration = 0;
			stat.count = 1;

			output.tags.add(stat);
		}
	}

	/**
	 * A missing key and an expired or null entry throw Exceptions with different messages, so
	 * callers can tell the two apart.
	 */
	public LocalDateTime getExpiry(String key) throws Exception {
		if ( ! ((HashMap<String, Checkable>) store).containsKey(key)) {
			throw new Exception("Criteria not active");
		}
		Checkable item = ((HashMap<String, Checkable>) store).get(key);
		if (item == null || item.isExpired()) {
			throw new Exception("Criteria expired");
		}
		return item.expiry;
	}

	/**
	 * All criteria must pass, and an empty list gives true. A criterion that throws, for example
	 * one with a null condition, is only logged and does not make the result false.
	 */
	public boolean isActive(ArrayList<Criteria> criteria) {
		for (Criteria crit : criteria) {
			try {
				// One failure == return false
				if (!testCriterion(crit)) {
					return false;
				}
			} catch (Exception ex) {
				LogManager.getLogger(TAG).error("isActive: check failed for %s", crit.metric);
			}
		}

		return true;
	}

	/**
	 * Both the stored value and the schedule's value must be present. A missing or expired stored
	 * value gives false even for "set".
	 */
	public boolean testCriterion(Criteria crit) {
		String realValue = getValue(crit.metric);

		if (realValue == null) {
			LogManager.getLogger(TAG).debug("isActive: null or expired stored value for %s", crit.metric);
			return false;
		}
		if (crit.value == null) {
			LogManager.getLogger(TAG).debug("isActive: null schedule value for %s", crit.metric);
			return false;
		}

		LogManager.getLogger(TAG).debug("isActive: testing %s with %s and condition %s against %s",
				crit.metric, crit.value, crit.condition, realValue);

		try {
			switch (crit.condition) {
				case "set":
					return true;

				case "eq":
					return crit.value.equals(realValue);

				case "neq":
					return ! crit.value.equals(realValue);

				// The schedule value is searched for the stored value: a schedule value "red,blue"
				// with a stored "blue" gives true.
				case "contains":
					return crit.value.contains(realValue);

				case "ncontains":
					return ! crit.value.contains(realValue);

				// The stored value is on the left. A stored "5" against a schedule value of "10"
				// gives true, and a non-numeric side gives false through the catch below.
				case "lt":
					return Integer.parseInt(realValue) < Integer.parseInt(crit.value);

				case "lte":
					return Integer.parseInt(realValue) <= Integer.parseInt(crit.value);

				case "gte":
					return Integer.parseInt(realValue) >= Integer.parseInt(crit.value);

				case "gt":
					return Integer.parseInt(realValue) > Integer.parseInt(crit.value);

				default:
					LogManager.getLogger(TAG).info("isActive: %s, unknown condition %s",crit.metric, crit.condition);
					return false;
			}
		} catch (NumberFormatException exception) {
			LogManager.getLogger(TAG).info("isActive: %s, unable to parse integer for comparison.", crit.metric);
			return false;
		}
	}

	/**
	 * Returns null for a missing key, a null entry or an expired entry, so callers check only for
	 * null.
	 */
	private String getValue(String key) {
		if ( ! ((HashMap<String, Checkable>) store).containsKey(key)) {
			LogManager.getLogger(TAG).debug("getValue: %s, key does not exist, size %s", key, ((HashMap<String, Checkable>) store).size());
			return null;
		}
		Checkable item = ((HashMap<String, Checkable>) store).get(key);
		if (item == null) {
			LogManager.getLogger(TAG).debug("getValue: %s, key is null", key);
			return null;
		} else if (item.isExpired()) {
			// expired
			LogManager.getLogger(TAG).debug("getValue: %s, key expired", key);
			return null;
		} else {
			return item.value;
		}
	}

	// Kind 4 holds a set of flag ids, any other kind holds the criteria map
	public BridgeConfig(int kind) {
		// Only kind 4 leaves frozen unset, so only that kind accepts addKey and snapshot.
		switch (kind) {
			case 4:
				store = new SparseBooleanArray();
				return;
			default:
				frozen = true;
				store = new HashMap<String, Checkable>();
				return;
		}
	}

	/**
	 * After one second on the main thread, every entry in the criteria map is removed, expired or
	 * not.
	 */
	public void scheduleCheck() {
		final BridgeConfig self = this;
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				((HashMap<String, Checkable>) self.store).clear();
			}
		}, 1000);
	}

	public BridgeConfig() {
	}
}
