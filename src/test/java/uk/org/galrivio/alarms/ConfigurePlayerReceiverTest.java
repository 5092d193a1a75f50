package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bratelix.playerlicensetest.PlayerLicensePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.xmds.PlayerSettings;

/** The provisioning broadcast, as a device's owner sends it, reaches the settings the player loads and the licence client. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurePlayerReceiverTest {
    /**
     * the main application context, shared by the receiver under test and the licence client's
     * preferences
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        // the settings are statics: start each test from this test's (empty) preferences
        PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(context), context, true);
    }

    /**
     * Sends the configure broadcast with a fixed hardware and licence key, then delivers it before
     * returning.
     */
    private void provision(String address, String key) {
        context.sendBroadcast(new Intent(context, ConfigurePlayerReceiver.class)
                .putExtra("cmsAddress", address)
                .putExtra("cmsKey", key)
                .putExtra("hardwareKey", "hw-1")
                .putExtra("licenceKey", "owner@example.com"));
        // sendBroadcast only queues the delivery on the main looper; idling it runs the receiver
        // before the assertions read the settings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void provisioningReachesTheSettings() {
        provision("http://cms.example", "secret");

        assertEquals("http://cms.example", PlayerSettings.serverAddress);
        assertEquals("http://cms.example/xmds.php", PlayerSettings.xmdsUrl);
        assertEquals("secret", PlayerSettings.serverKey);
        assertEquals("hw-1", PlayerSettings.hardwareKey);
        // the licence key, where the licence client keeps it
        assertEquals("owner@example.com", new PlayerLicensePrefs(context).getLicenseKey());
    }

    @Test
    public void aConfiguredPlayerKeepsItsCms() {
        provision("http://cms.example", "secret");
        // a second broadcast, with another address and key, must leave the first CMS and key in
        // place.
        provision("http://other.example", "other");

        assertEquals("http://cms.example", PlayerSettings.serverAddress);
        assertEquals("secret", PlayerSettings.serverKey);
    }

    @Test
    public void anAddressWithoutAKeyIsNotApplied() {
        // a null key: the address stays empty, as freshSettings left it, while the hardware key is
        // still taken.
        provision("http://cms.example", null);

        assertEquals("", PlayerSettings.serverAddress);
        assertEquals("hw-1", PlayerSettings.hardwareKey);
    }
}
