package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bratelix.playerlicensetest.PlayerLicensePrefs;
import com.google.common.base.Strings;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Stores provisioning extras for a player that has no server address yet. Unlike
 * StartPlayerReceiver, it never launches the player.
 */
public class ConfigurePlayerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        LogManager.getLogger("ConfigurePlayerReceiver").debug("onReceive");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PlayerSettings.loadFromPreferences(sharedPreferences, context, false);

        // Extras are only read while no server address is stored, so a player that is already
        // configured ignores this broadcast.
        if (Strings.isNullOrEmpty(PlayerSettings.serverAddress)) {
            // Save changes
            SharedPreferences.Editor editor = sharedPreferences.edit();

            String cmsAddress = intent.getStringExtra("cmsAddress");
            String cmsKey = intent.getStringExtra("cmsKey");
            String hardwareKey = intent.getStringExtra("hardwareKey");
            String licenceKey = intent.getStringExtra("licenceKey");

            // Address and key are written together or not at all. One without the other is
            // dropped.
            if (!Strings.isNullOrEmpty(cmsAddress) && !Strings.isNullOrEmpty(cmsKey)) {
                // Apply the new cms information
                editor.putString("serverAddress", cmsAddress);

                // Save the new security key
                editor.putString("serverKey", cmsKey);
            }

            if (!Strings.isNullOrEmpty(hardwareKey)) {
                // Apply the new hardware key
                editor.putString("hardwareKey", hardwareKey);
            }

            // The licence key is stored through PlayerLicensePrefs rather than this editor, so it
            // is kept even when no other extra is present.
            if (!Strings.isNullOrEmpty(licenceKey)) {
                // Save the licence key where the licence client keeps it
                new PlayerLicensePrefs(context).setLicenseKey(licenceKey);
            }

            // Saves the key and commits the change synchronously
            editor.commit();

            // Apply the saved preferences to the properties
            PlayerSettings.loadFromPreferences(sharedPreferences, context, true);
        }
    }
}
