package reporting;

import android.location.Location;

/**
 * One tag on a proof-of-play record (a location, a criteria value or an element tag), sent to
 * the CMS as an engagement of the record with the id statId.
 */
public final class StatTag {
    public String tag;
    public int statId;
    public int count;
    public int duration;

    /**
     * Count 1, duration 0; statId stays 0.
     */
    public static StatTag fromLocation(Location location) {
        StatTag statTag = new StatTag();
        // Coordinates in Java's default double format.
        statTag.tag = "LOCATION|" + location.getLatitude() + "," + location.getLongitude();
        statTag.count = 1;
        return statTag;
    }
}
