package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.player.Xibo;

/** While the player runs, each heartbeat arms the next one at the interval last given to the schedule. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theNextHeartBeatKeepsTheIntervalGiven() {
        HeartBeatReceiver.scheduleHeartBeat(context, 15 * 60 * 1000);
        // the player is marked active so the heartbeat goes on to arm the next one.
        Xibo.notifyActive();
        try {
            new HeartBeatReceiver().onReceive(context, new Intent(context, HeartBeatReceiver.class));
            // Robolectric's clock does not move here, so the alarm is exactly now plus the 15
            // minutes (900000 ms) given above.
            assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000,
                    shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
        } finally {
            // Xibo.current is static; clearing it keeps this active player out of the other tests.
            Xibo.current = null;
        }
    }
}
