package uk.org.galrivio.adspace;

import java.util.ArrayList;

/**
 * One creative from the ad exchange: the widget type and media url to play, its duration as
 * HH:MM:SS, and the impression (audio) and error urls to call back.
 */
public final class AdCreative {
    public String id;
    public String creativeId;
    public String type;
    public String duration;
    public String url;
    /**
     * The ad's impression urls.
     */
    public final ArrayList<String> audioUrls = new ArrayList<>();
    public final ArrayList<String> errorUrls = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    /**
     * "HH:MM:SS", optionally with ".mmm", in whole seconds; e.g. "00:01:30" gives 90. A missing or
     * malformed duration gives 0.
     */
    public static int parseDuration(String duration) {
        try {
            String[] parts = duration.split(":");
            // Seconds are parsed as a double and cut down, so "00:00:15.900" gives 15. Null, fewer
            // than three parts or non-numbers give 0; parts after the third are ignored.
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + (int) Double.parseDouble(parts[2]);
        } catch (Exception e) {
            return 0;
        }
    }
}
