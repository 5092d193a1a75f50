package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.galrivio.player.Player;

/** A player set to start on boot starts once the start-on-boot delay after the boot has passed. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveBootCompletedReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theBootStartsThePlayerAfterTheDelay() {
        // alarms fire on their own as the looper's clock passes them, so idleFor can run out the
        // delay.
        ShadowAlarmManager.setAutoSchedule(true);
        // the delay is stored as a string of seconds: "30" is 30 s after the boot.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("startOnBoot", true)
                .putString("startOnBootDelay", "30")
                .commit();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // at 29 s, one short of the 30 s delay, no activity has started; 2 s more passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(shadowOf(context).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Player.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
