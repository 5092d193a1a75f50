package uk.org.galrivio.player;

import android.app.Application;
import android.preference.PreferenceManager;

import com.app.dmplayer.R;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * The application, and the player's process-wide runtime state: whether a player screen is active, the
 * decoder failure count, and when XMDS, XMR and the sync lead were last heard from.
 */
public class Xibo extends Application {
    private static Xibo instance;

    /** When the process started. */
    public static final Date startDate = new Date();

    /** Video decoder initialisation failures since the last reset. */
    public static final AtomicInteger decoderFailures = new AtomicInteger();

    /** When a player screen last reported itself active; null while none is in front. */
    public static volatile DateTime current = null;

    /** Whether the last XMDS version probe got an answer. */
    public static volatile boolean xmdsReachable = false;

    /** When the last XMR heartbeat arrived. */
    public static volatile DateTime lastXmrHeartbeat = new DateTime();

    /** When the last sync heartbeat from the lead arrived, and the time offset it carried. */
    public static volatile DateTime lastSyncMessageTS = new DateTime();
    public static volatile long serverTimeOffset = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // initialise() reads this field, so it must run only after onCreate.
        instance = this;
    }

    /** Reads the settings for a screen that can be opened before the Player has done so. */
    public static void initialise() {
        // With false, the defaults from the preferences file fill only values that were never set
        // and never overwrite stored ones.
        PreferenceManager.setDefaultValues(instance, R.xml.preferences, false);
        PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(instance), instance, false);
        ErrorReporter.init(instance);
    }

    /**
     * Records the time the screen reported itself; isPlayerRunning is true from the first call.
     */
    public static void notifyActive() {
        current = new DateTime();
    }

    public static boolean isPlayerRunning() {
        return current != null;
    }

    public static boolean isXmdsAvailable() {
        return xmdsReachable;
    }

    public static DateTime getLastXmrHeartbeat() {
        return lastXmrHeartbeat;
    }

    public static DateTime getLastSyncMessageTime() {
        return lastSyncMessageTS;
    }

    public static boolean isSyncMessageOlderThan(int seconds) {
        // True once more than the given seconds have passed since the last heartbeat. With 30, a
        // heartbeat 31 seconds ago gives true. Before any heartbeat it counts from class load.
        return lastSyncMessageTS.plusSeconds(seconds).isBeforeNow();
    }
}
