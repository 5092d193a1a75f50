package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.bratelix.playerlicensetest.PlayerLicenseManager;
import com.bratelix.playerlicensetest.PlayerLicensePrefs;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;

import app.core.DeviceUtils;
import app.profile.XmdsBase;

import uk.org.galrivio.log.LogManager;

/**
 * The XMDS side of the player's state: the CMS endpoint and key the clients use, the shared HTTP client, the
 * XMDS version of the CMS, collection bookkeeping and the licence state.
 */
public final class XmdsSettings {
    public static final String tag = "XmdsSettings";

    /** The one HTTP client; callers derive their own timeouts with newBuilder(). */
    public static final OkHttpClient httpClient = new OkHttpClient();

    /** A GET through the shared client, for the caller to read and close; an answer other than 2xx throws. */
    public static Response get(String url) throws IOException {
        Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
        // The caller never sees a failed response, so it is closed here before throwing; a 2xx
        // response stays open for the caller to close.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code());
        }
        return response;
    }

    /** The XMDS endpoint and CMS key the XMDS clients are built with, set by {@link #apply(Context)}. */
    public static volatile String cmsAddress = null;
    public static volatile String cmsKey = null;

    /** When the last collection ran, null before the first one. */
    public static volatile LocalDateTime lastCheck = null;

    /** XMDS calls that failed on their retry as well. */
    public static int failureCount = 0;

    public static volatile String currentLayoutId = null;

    /** "licensed", "trial" or "none", as last worked out by isLicensed/setLicenced. */
    public static volatile String licenceType = "none";

    private XmdsSettings() {
    }

    /** Applies the player's CMS settings to the XMDS clients and marks the server change as handled. */
    public static synchronized void apply(Context ctx) {
        cmsAddress = PlayerSettings.xmdsUrl;
        cmsKey = PlayerSettings.serverKey;
        // Cleared only after both values are copied, so the change counts as handled once the
        // clients can see the new endpoint and key.
        PlayerSettings.serverChanged = false;

        LogManager.getLogger(tag).debug("apply: XMDS at %s", cmsAddress);
    }

    public static String getPackageName(Context ctx) {
        return ctx.getPackageName();
    }

    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(getPackageName(ctx), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without its own package info the name is empty, not an exception.
            return "";
        }
    }

    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(getPackageName(ctx), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Without its own package info the code is 0.
            return 0;
        }
    }

    /** The XMDS version of the CMS, 0 while unknown; with {@code fetch} an unknown version is asked of the CMS. */
    public static int getXmdsVersion(Context ctx, boolean fetch) {
        // A stored 0 means unknown, so each call with fetch asks the CMS again until a non-zero
        // version is stored.
        int version = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("xmdsVersion", 0);
        if (version == 0 && fetch) {
            version = XmdsBase.fetchXmdsVersion(ctx, PlayerSettings.xmdsUrl + "?what", false);
        }
        return version;
    }

    public static void setXmdsVersion(Context ctx, int version) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("xmdsVersion", version).apply();
    }

    /** Sets the device clock to the date the CMS gave, read with the given format. */
    public static void setDateTime(Context ctx, String date, DateTimeFormatter format) {
        // Trimmed because whitespace around the date fails the parse; a date that does not match
        // the format throws IllegalArgumentException and the clock is left alone.
        LocalDateTime time = format.parseDateTime(date.trim()).toLocalDateTime();
        LogManager.getLogger(tag).info("setDateTime: setting the time to %s", time);
        DeviceUtils.getHelper(ctx).setTime(time);
    }

    /** The type of the active network (ConnectivityManager.TYPE_*), or -1 without one. */
    public static int getConnectionType(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the service and the active network may be missing; either gives -1.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /** The player's mode as last stored; in mode 3 only the default layout is shown. */
    public static int getMode(Context ctx) {
        // 0 until a mode has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("mode", 0);
    }

    /** Licensed by the last licence check, or still within the trial; sets licenceType. */
    public static synchronized boolean isLicensed(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A stored licence wins over a trial, so a licensed player with trial days left still
        // reports "licensed".
        if (prefs.getBoolean("licenced", false)) {
            licenceType = "licensed";
        } else if (getTrialDaysRemaining(ctx) > 0) {
            licenceType = "trial";
        } else {
            licenceType = "none";
        }
        return !licenceType.equals("none");
    }

    /** Records the result of a licence check; {@code checked} also records the time of the check. */
    public static synchronized void setLicenced(Context ctx, boolean licenced, boolean checked) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("licenced", licenced);
        if (checked) {
            editor.putLong("lastLicenceCheckDate", System.currentTimeMillis());
        }
        // commit writes before returning, so the flag is stored before licenceType is worked out
        // again from it.
        editor.commit();

        // Keeps licenceType in step with what was just stored.
        isLicensed(ctx);
    }

    /** Days left of the trial that the licence server gave, as the licence client keeps it (0 without one). */
    public static int getTrialDaysRemaining(Context ctx) {
        PlayerLicensePrefs licence = new PlayerLicensePrefs(ctx);
        Date end = PlayerLicenseManager.expiryEnd(licence.getLastExpiresAt());
        // Rounds up to whole days: an end 36 hours away gives 2, an end 1 ms away gives 1, and an
        // end now or earlier gives 0.
        if (!"trial".equalsIgnoreCase(licence.getLastStatus()) || end == null) {
            return 0;
        }
        // the day that is running counts
        return (int) Math.max(0, TimeUnit.MILLISECONDS.toDays(end.getTime() - System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1) - 1));
    }

    public static Date getInstallDate(Context ctx) {
        try {
            return new Date(ctx.getPackageManager().getPackageInfo(getPackageName(ctx), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            // Without its own package info the install date is taken as now.
            return new Date();
        }
    }

    /** When the licence was last checked, the epoch if never. */
    public static Date getLastLicenceCheckDate(Context ctx) {
        // 0 when never stored, which is the epoch.
        return new Date(PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lastLicenceCheckDate", 0));
    }
}
