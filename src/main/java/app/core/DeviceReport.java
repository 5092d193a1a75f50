/*
 * Collects a snapshot of the device's memory, storage, identity, display-helper values and codec
 * support, and turns it into JSON. getReport reuses the static instance while it is younger than
 * FRESHNESS_MS; otherwise it builds a new report and stores it with its timestamp. toJson reads
 * the instance fields together with the shared static width, height and the tracker's last
 * location. A failed codec query is reported and skipped. Any other failure is reported and
 * returns an empty report that is not cached.
 */
package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import app.display2.LocationTracker;

import app.support.TypefaceCompatBase;

import logging.LogMessage;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

public final class DeviceReport {

    /**
     * Display size shared by all reports; toJson writes whatever values these hold when it is
     * called, not when the report was built.
     */
    public static int width;
    public static int height;
    public static volatile DeviceReport instance;
    public static volatile long cacheTime;

    /**
     * Age in milliseconds below which getReport returns the cached report instead of querying the
     * device again.
     */
    private static final int FRESHNESS_MS = 10000;

    public String applicationName;
    public String lanIpAddress;
    public String packageName;
    public long availableRamCopy = 0L;
    public String deviceName;
    /**
     * Memory fields are whole megabytes (bytes divided by 2^20), while the space fields stay in
     * bytes.
     */
    public long maxMemory = 0L;
    public long totalMemory = 0L;
    public long availableRam = 0L;
    public long availableSpace = 0L;
    public long totalSpace = 0L;
    public double spacePercent = 0.0;
    /**
     * Keeps 100 only on the empty fallback report, since a successful build overwrites it with the
     * helper's position.
     */
    public int backlight = 100;
    public String inputSource;
    public app.codec.DecoderReport mediaCapabilities;

    public static DeviceReport getReport(Context context) {
        // Reading the volatile field once into a local means the freshness check and the returned
        // object are the same report, even if another thread replaces it in between.
        DeviceReport cached = instance;
        if (cached != null && System.currentTimeMillis() - cacheTime < FRESHNESS_MS) {
            return cached;
        }
        try {
            DeviceReport report = new DeviceReport();
            Runtime rt = Runtime.getRuntime();
            // For example, a 268435456-byte heap limit divided by 0x100000 gives 256.
            report.maxMemory = rt.maxMemory() / 0x100000;
            report.totalMemory = rt.totalMemory() / 0x100000;

            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
            report.availableRamCopy = memInfo.availMem / 0x100000;
            report.availableRam = memInfo.availMem / 0x100000;

            // Both StatFs calls pick the same directory, so free and total space describe one
            // volume.
            report.availableSpace = new StatFs(PlayerSettings.usingExternalStorage
                    ? PlayerSettings.storageDirectory
                    : context.getFilesDir().getPath()).getAvailableBytes();
            report.totalSpace = new StatFs(PlayerSettings.usingExternalStorage
                    ? PlayerSettings.storageDirectory
                    : context.getFilesDir().getPath()).getTotalBytes();
            // For example, 8e9 free of 32e9 total gives 25.0. A zero total gives NaN, which
            // Math.round turns into 0.
            report.spacePercent = Math.round(report.availableSpace / (double) report.totalSpace * 100.0);

            String deviceId = "";
            // A SecurityException leaves deviceId at its initial value. Any other exception here
            // falls through to the outer catch.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? tm.getImei()
                        : tm.getDeviceId();
            } catch (SecurityException ignore) {
            }
            report.deviceName = deviceId;

            // All three values come from the single helper that getHelper caches for the process.
            report.lanIpAddress = DeviceUtils.getHelper(context).getLabel();
            report.packageName  = XmdsSettings.getPackageName(context);
            report.applicationName = context.getApplicationInfo()
                    .loadLabel(context.getPackageManager()).toString();
            report.inputSource = DeviceUtils.getHelper(context).getTitle();
            report.backlight   = DeviceUtils.getHelper(context).getPosition();

            // A failure here is logged and leaves mediaCapabilities null, so toJson omits it while
            // the rest of the report is still cached.
            try {
                report.mediaCapabilities = TypefaceCompatBase.queryCodecs(context);
            } catch (Exception e) {
                ErrorReporter.report(new LogMessage(context,
                        2,
                        "Memory Report - mediaCapabilities",
                        e.getMessage()), true);
            }

            // The cache is updated only on a successful build, and the timestamp is taken after
            // the build.
            instance = report;
            cacheTime = System.currentTimeMillis();
            return report;

        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(context, 1,
                            "Memory Report - getFullReport",
                            e.getMessage()),
                    true);
            // The fallback is not cached, so the next call tries the full build again.
            return new DeviceReport();
        }
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("availableSpace", availableSpace);
        json.put("totalSpace", totalSpace);
        json.put("packageName", packageName);
        json.put("applicationName", applicationName);
        json.put("deviceName", deviceName);
        json.put("width", width);
        json.put("height", height);
        json.put("lanIpAddress", lanIpAddress);
        json.put("inputSource", inputSource);
        json.put("backlight", backlight);
        // Coordinates are added only when the tracker reports a location, so consumers must treat
        // both keys as optional.
        if (LocationTracker.hasLocation) {
            json.put("latitude", LocationTracker.lastLocation.getLatitude());
            json.put("longitude", LocationTracker.lastLocation.getLongitude());
        }

        if (mediaCapabilities != null) {
            // Any exception while serializing the capabilities drops only this key, and the other
            // fields are still returned.
            try {
                json.put("mediaCapabilities", mediaCapabilities.toJson());
            } catch (Exception e) {
            }
        }
        return json;
    }
}
