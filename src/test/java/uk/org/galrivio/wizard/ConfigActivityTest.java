package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.wizard.ConfigInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;

/** On a clean install the player opens the wizard; what the wizard's page saves starts the player. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Opens the wizard the player asked for, saves the form as its page does, and returns to the player. */
    private void saveInWizard(ActivityController<Player> player, String address, String key, String name) {
        // fails unless the player's last started activity is the wizard.
        Intent wizard = shadowOf(context).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), wizard.getComponent().getClassName());
        // the player stops while the wizard is over it and restarts once the wizard finishes.
        player.pause().stop();
        ActivityController<ConfigActivity> config = Robolectric.buildActivity(ConfigActivity.class, wizard).setup();
        shadowOf(context).clearNextStartedActivities(); // the system's overlay-permission screen
        // bridge is what the wizard's page calls, so saving through it is saving the form.
        ConfigInterface bridge = config.get().bridge;
        // the page sends back the hardware key it was shown
        bridge.save(address, key, name, bridge.getHardwareKey());
        shadowOf(Looper.getMainLooper()).idle();
        // every save finishes the wizard, the empty one included.
        assertTrue(config.get().isFinishing());
        config.pause().stop().destroy();
        player.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWizardsSaveStartsThePlayer() {
        CmsRun.licensed(context);
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();

        // saved without an address, the player opens the wizard again (checked by the second save)
        saveInWizard(player, "", "", "");
        // this call first asserts that the player opened the wizard again after the empty save.
        saveInWizard(player, "http://localhost:1", "secret", "Lobby");

        assertEquals("http://localhost:1", PlayerSettings.serverAddress);
        assertEquals("secret", PlayerSettings.serverKey);
        assertEquals("Lobby", PlayerSettings.displayName);
        // no hardware key is given by the test: the one the wizard showed is saved, and it must
        // not be empty.
        assertTrue(!PlayerSettings.hardwareKey.isEmpty());
        assertTrue(player.get().displayManager.running);
    }
}
