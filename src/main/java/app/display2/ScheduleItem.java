package app.display2;

import android.content.Context;

import app.support.GeoFence;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;
import java.util.Hashtable;

import org.joda.time.LocalDateTime;
import org.json.JSONException;

/**
 * An item from the schedule.
 */
public final class ScheduleItem {
	public String key = null, type = null, fileName = null;
	public ArrayList<String> tags = null;
	public int layoutId, sequence, repeatCount, offset = 0, priority = 0, duration = 0;
	public boolean interruptible, loop, hasOffset, enabled;
	public int scheduleId = 0;
	public boolean completed = false;
	public LocalDateTime fromDate, toDate;
	// Geo fence
	public boolean isGeoAware;
	public String geoLocation = "";
	public Point lastLocation;
	public boolean geoResult = true;

	public boolean dirty = false;
	public boolean stale = false;
	public String label = "";
	public int count = 0;
	public final ArrayList regions = new ArrayList();
	public int lifetime = 0;
	public final ArrayList actions = new ArrayList();
	public boolean valid = false;
    public int lockCount = 0;

	// From the schedule: what kind of item it is and how it is played.
	public boolean isDefault, isOverlay, fromLayoutEntry, isSyncEvent, adspaceItem;
	public int shareOfVoice = 0, maxPlaysPerHour = 0;
	// Cycle playback: the items sharing groupKey take turns, each playCount times; cycleItems
	// holds the group, a blank item at index 0 standing for this one.
	public boolean cyclePlayback;
	public String groupKey;
	public int playCount;
	public final ArrayList cycleItems = new ArrayList();
	public ArrayList dependants = new ArrayList();
	public final ArrayList criteria = new ArrayList();
	// The layout-change action this item plays for; "0" for none.
	public String actionId = "0";
	// Set while assessing and playing the schedule.
	public boolean active, runnable, needsFrequentCheck, isSuppressed, resetOnFail;
	public int sovPlayed = 0;

	/**
	 * An item with a share of voice interrupts the normal layouts for that many seconds an hour.
	 */
	public boolean isCycle() {
		return shareOfVoice > 0;
	}

	/**
	 * An ad keeps the screen: overlays are not put over it.
	 */
	public boolean isAboveOverlays() {
		return adspaceItem;
	}

	public String getSummary() {
		return "scheduleId: " + scheduleId + ", layoutId: " + layoutId + ", type: " + type;
	}

	/**
	 * A looping, non-interruptible item for file 0.xlf with a fixed 10-second timeout.
	 */
	public static ScheduleItem createFallback() {
        ScheduleItem item = new ScheduleItem();
        item.type = "splash";
        item.layoutId = 0;
        item.sequence = 0;
        item.offset = 0;
        item.hasOffset = false;
        item.priority = 0;
        item.fileName = "0.xlf";
        item.interruptible = false;
        item.hasOffset = false;
        item.repeatCount = 0;
        item.loop = true;
        item.enabled = true;
        item.duration = 10;
        item.fromDate = (new LocalDateTime()).withTime(0, 0, 0, 0);
		item.toDate = (new LocalDateTime()).withTime(0, 0, 0, 0).plusDays(1);
		item.valid = true;

        return item;
    }

    public static ScheduleItem fromId(int layoutId) {
        ScheduleItem item = new ScheduleItem();
        item.type = "layout";
        item.layoutId = layoutId;
        item.sequence = 0;
        item.offset = 0;
        item.hasOffset = false;
        item.priority = 0;
        // The layout file is the id plus ".xlf", e.g. 12 gives "12.xlf".
        item.fileName = layoutId + ".xlf";
        item.interruptible = false;
        item.hasOffset = false;
        item.repeatCount = 0;
        item.loop = true;
        item.enabled = true;
        item.duration = 10;
        item.fromDate = (new LocalDateTime()).withTime(0, 0, 0, 0);
		item.toDate = (new LocalDateTime()).withTime(0, 0, 0, 0).plusDays(1);
		item.valid = true;

        return item;
    }

	/**
	 * A non-positive duration is replaced once by the cached layout duration, or 60 seconds when
	 * none is cached or the lookup hits a null.
	 */
	public int durationFor(Context ctx) {
		if (duration <= 0) {
			Hashtable durations = DurationCache.getInstance(ctx).durations;
			int duration;
			try {
				if (durations.containsKey(layoutId)) {
					duration = (Integer) durations.get(layoutId);
				} else {
					duration = 60;
				}
			} catch (NullPointerException e) {
				duration = 60;
			}
			this.duration = duration;
		}
		return this.duration;
	}

	/**
	 * No fence means always inside; a fence with no known location means outside.
	 */
	public boolean isGeoValid() throws JSONException {
    	if (! isGeoAware) {
			return true;
		}

		if (! LocationTracker.hasLocation) {
    		return false;
		}

    	Point currentLocation = new Point(LocationTracker.lastLocation.getLatitude(), LocationTracker.lastLocation.getLongitude(), LocationTracker.lastLocation.getAltitude());

    	// The fence test is repeated only when the location changes, otherwise the last result is
    	// reused.
    	if (this.lastLocation == null || ! this.lastLocation.equals(currentLocation)) {
			this.geoResult = GeoFence.containsPoint(currentLocation, this.geoLocation);
			this.lastLocation = currentLocation;
		}

    	return this.geoResult;
	}

	public boolean hasLimit() {
		return priority > 0;
	}

	public boolean isValid() {
    	return this.valid;
	}

	/**
	 * Items are equal when their keys match, so equality uses the fields as they stood when the
	 * key was first built.
	 */
	@Override
	public boolean equals(Object comparison) {
  		if (this == comparison) {
			return true;
		}

		if (!(comparison instanceof ScheduleItem)) {
			return false;
		}

		return ((ScheduleItem) comparison).getKey().equals(this.getKey());
  	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	/**
	 * get the key for this layout, if the key is not set - set it up
	 * @return the key
	 */
	public String getKey() {
		// Built once and cached, e.g. sequence 0, type "layout", id 5, loop true, priority 0 and
		// schedule "0" give "0layout5true" plus both times, then "0_0"; an offset of 30 adds
		// "_30".
		if (key == null) {
			key = this.sequence + type + this.layoutId + this.loop + this.fromDate + this.toDate + this.priority + "_" + this.scheduleId;
			if (this.hasOffset) {
				key += "_" + this.offset;
			}
		}
		return key;
	}
}
