package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bratelix.playerlicensetest.PlayerLicensePrefs;
import com.google.common.base.Strings;

import app.core.RemotePlayer;
import app.core.DeviceUtils;
import app.core.GenericDevice;

import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Broadcast receiver which starts the Player
 */
public class StartPlayerReceiver extends BroadcastReceiver {
    /**
     * Same provisioning rules as ConfigurePlayerReceiver, but this receiver also launches the
     * player.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Load the player settings
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PlayerSettings.loadFromPreferences(sharedPreferences, context, false);

        // Set when any extra is applied. It forces a launch even if the player is already running.
        boolean restartPlayer = false;

        // If the CMS address isn't yet configured, try the intent
        if (Strings.isNullOrEmpty(PlayerSettings.serverAddress)) {
            // Save changes
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String cmsAddress = intent.getStringExtra("cmsAddress");
            String cmsKey = intent.getStringExtra("cmsKey");
            String hardwareKey = intent.getStringExtra("hardwareKey");
            String licenceKey = intent.getStringExtra("licenceKey");

            // Address and key must both be present; a lone address or key is ignored.
            if (!Strings.isNullOrEmpty(cmsAddress) && !Strings.isNullOrEmpty(cmsKey)) {
                // Apply the new cms information
                editor.putString("serverAddress", cmsAddress);

                // Save the new security key
                editor.putString("serverKey", cmsKey);
                restartPlayer = true;
            }

            if (!Strings.isNullOrEmpty(hardwareKey)) {
                // Apply the new hardware key
                editor.putString("hardwareKey", hardwareKey);
                restartPlayer = true;
            }

            // Stored through PlayerLicensePrefs rather than this editor, so it does not depend on
            // the commit below.
            if (!Strings.isNullOrEmpty(licenceKey)) {
                // Save the licence key where the licence client keeps it
                new PlayerLicensePrefs(context).setLicenseKey(licenceKey);
                restartPlayer = true;
            }

            // Saves the new key and commits the change synchronously
            editor.commit();

            // Apply the saved preferences to the properties
            PlayerSettings.loadFromPreferences(sharedPreferences, context, true);
        }

        // Start the player unless it is already running and nothing changed
        if (!Xibo.isPlayerRunning() || restartPlayer) {
            RemotePlayer remotePlayer = DeviceUtils.getHelper(context.getApplicationContext());
            ((GenericDevice) remotePlayer).launchPlayer();
        }
    }
}
