package app.display2;

import android.content.Context;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

/**
 * The proof-of-play state of the display: the stat records open until their end event, and how
 * many times each schedule has played today (DisplayManager2 keeps both up to date).
 */
public final class PlayCountStore {
    /**
     * One static lock for every store; it guards playCounts and the hourly snapshot.
     */
    public static final Object lock = new Object();

    public final Context context;
    public final HashMap openRecords = new HashMap();
    public final HashMap<Integer, Integer> playCounts = new HashMap<>();
    public LocalDateTime lastPlayCountUpdate = new LocalDateTime();

    // Today's counts as they stood when the current hour began, taken the first time it is asked for.
    private LocalDateTime countedHour;
    private HashMap<Integer, Integer> countsAtHour = new HashMap<>();

    public PlayCountStore(Context context) {
        this.context = context;
    }

    public final int getPlayCount(int scheduleId) {
        synchronized (lock) {
            Integer count = playCounts.get(scheduleId);
            return count == null ? 0 : count;
        }
    }

    /**
     * The plays of the schedule in the current clock hour.
     */
    public final int getHourlyPlays(int scheduleId) {
        synchronized (lock) {
            // Floors to the start of the hour; for example, 14:37:12 becomes 14:00:00, so the
            // snapshot changes once per hour.
            LocalDateTime hour = new LocalDateTime().hourOfDay().roundFloorCopy();
            if (!hour.equals(countedHour)) {
                countedHour = hour;
                countsAtHour = new HashMap<>(playCounts);
            }
            Integer before = countsAtHour.get(scheduleId);
            // Example: 12 plays in the snapshot and 15 now give 3. max keeps the result at 0 if
            // counts drop below the snapshot. getPlayCount takes the same lock again, which
            // synchronized allows.
            return Math.max(0, getPlayCount(scheduleId) - (before == null ? 0 : before));
        }
    }
}
