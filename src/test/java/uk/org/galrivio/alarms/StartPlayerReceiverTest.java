package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;

/** The start broadcast, as a device's owner sends it, provisions a new player and starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartPlayerReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void provisioningByBroadcastStartsThePlayer() {
        // an action restricted to this package, addressed as an outside sender would, not to the
        // receiver class.
        context.sendBroadcast(new Intent("com.app.dmplayer.START").setPackage(context.getPackageName())
                .putExtra("cmsAddress", "http://localhost:1")
                .putExtra("cmsKey", "secret")
                .putExtra("hardwareKey", "hw-1"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://localhost:1", PlayerSettings.serverAddress);
        assertEquals("secret", PlayerSettings.serverKey);
        assertEquals("hw-1", PlayerSettings.hardwareKey);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(Player.class.getName(), started.getComponent().getClassName());
        // the licence state is set just before the Player, the activity the broadcast asked for,
        // is built, so its display manager runs.
        CmsRun.licensed(context);
        Player player = Robolectric.buildActivity(Player.class, started).setup().get();
        assertTrue(player.displayManager.running);
    }
}
