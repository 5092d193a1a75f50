package app.display2;

import android.content.Context;

import java.util.Hashtable;

/**
 * The play time in seconds of each layout read so far, by layout id; a schedule item without a
 * duration of its own takes its layout's.
 */
public final class DurationCache {
    private static DurationCache instance;

    public final Hashtable<Integer, Integer> durations = new Hashtable<>();

    /**
     * The cache is made on the first call and shared after that. Synchronized so two first calls
     * cannot make two caches.
     */
    public static synchronized DurationCache getInstance(Context context) {
        if (instance == null) {
            instance = new DurationCache();
        }
        return instance;
    }
}
