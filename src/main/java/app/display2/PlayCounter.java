package app.display2;

import android.content.Context;

import java.util.Hashtable;

/**
 * Where each cycle-playback group is up to, by group key: the index of the alternate now playing
 * and how many times it has played.
 */
public final class PlayCounter {
    private static PlayCounter instance;

    public final Hashtable<String, Integer> positions = new Hashtable<>();
    public final Hashtable<String, Integer> playCounts = new Hashtable<>();

    /**
     * The context is not used; one instance serves the whole process.
     */
    public static synchronized PlayCounter getInstance(Context context) {
        if (instance == null) {
            instance = new PlayCounter();
        }
        return instance;
    }

    /**
     * Moves the group on to another alternate; the play about to start is its first.
     */
    public final void setPosition(int index, String key) {
        positions.put(key, index);
        playCounts.put(key, 1);
    }

    public final void incrementCount(String key) {
        // A key not seen yet starts at 1, the same as right after setPosition.
        playCounts.put(key, playCounts.containsKey(key) ? playCounts.get(key) + 1 : 1);
    }
}
