package uk.org.galrivio.adspace;

import android.content.Context;
import android.location.Location;

import java.net.HttpURLConnection;
import java.net.URL;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.LogManager;

/**
 * Calls one ad tracking url (an impression or an error url). The [TIMESTAMP] macro becomes the
 * start time and, when a location is given, [LATLONG] becomes "latitude,longitude".
 */
public final class AdStatTask implements Runnable {
    public final Context context;
    public final String url;
    public final LocalDateTime startTime;
    public final LocalDateTime endTime;
    public final Location location;
    public final Location startLocation;

    public AdStatTask(Context context, String url, LocalDateTime startTime, LocalDateTime endTime, Location location, Location startLocation) {
        this.context = context;
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.location = location;
        this.startLocation = startLocation;
    }

    public AdStatTask(Context context, String url, LocalDateTime startTime, LocalDateTime endTime) {
        this(context, url, startTime, endTime, null, null);
    }

    /**
     * One time stands for both start and end.
     */
    public AdStatTask(Context context, String url, LocalDateTime time) {
        this(context, url, time, time, null, null);
    }

    @Override
    public void run() {
        // LocalDateTime's ISO form with milliseconds and no zone, put into the url unencoded.
        String target = url.replace("[TIMESTAMP]", startTime.toString());
        // Without a location, [LATLONG] stays in the url as it is.
        if (location != null) {
            target = target.replace("[LATLONG]", location.getLatitude() + "," + location.getLongitude());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            try {
                // 30 s for each of connect and read, so a stalled server does not hold this thread
                // indefinitely.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                // Only the status code is read. Every code, error codes too, is only logged.
                int code = connection.getResponseCode();
                LogManager.getLogger("XFA:AdStat").debug("run: %s, response %s", target, code);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:AdStat").error("run: %s, failed: %s", target, e.getMessage());
        }
    }
}
