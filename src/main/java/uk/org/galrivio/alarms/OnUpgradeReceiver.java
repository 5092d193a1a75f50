package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import upgrade.UpgradeState;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

import logging.LogMessage;

/**
 * Broadcast receiver which records an application upgrade and restarts the Player.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

    /**
     * Runs once the app has been replaced. It flags a server change, clears upgrade tracking,
     * reports the upgrade and relaunches Player.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Set the server changed flag
        PlayerSettings.serverChanged = true;

        // Were we in the controlled upgrade flow (i.e. a pending upgrade md5 was recorded)?
        final String installedUpgradeMd5 = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pendingUpgradeMd5", "");
        // An empty pendingUpgradeMd5, which is the default, means the update was installed outside
        // the recorded upgrade flow.
        boolean inRequestedUpgradeFlow = !installedUpgradeMd5.isEmpty();

        if (inRequestedUpgradeFlow) {
            // Clear the pending value and promote it to the installed one
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("installedUpgradeMd5", installedUpgradeMd5)
                    .apply();
            // Cleared only after installedUpgradeMd5 has been written, so the value is held under
            // one of the two keys.
            PlayerSettings.setPendingUpgradeMd5(context, "");
        }

        // Now upgraded, no need to track download/verification any longer
        UpgradeState.upgradeFlag.set(false);
        // Drops the "upgrade" fault so it is no longer reported once the upgrade is done.
        ErrorReporter.getInstance().faults.remove("upgrade");

        // Prepare to notify the user.
        String errorStatusMessage = inRequestedUpgradeFlow
                ? "Application upgraded to 4-412 (code 412, 407b219e)."
                : "Application updated to 4-412 (code 412, 407b219e) outside the CMS upgrade flow.";
        PlayerSettings.statusText = errorStatusMessage;

        ErrorReporter.report(new LogMessage(context.getApplicationContext(), "Other", "both", "UPGRADE", errorStatusMessage), true);
        ErrorReporter.report(new LogMessage(context.getApplicationContext(), 2, "OnUpgradeReceiver - onReceive", "Application Upgraded, restarting."), true);

        // Start the player (Construct a new intent)
        Intent intentStart = new Intent(context, Player.class);
        // NEW_TASK is required to start an activity from a receiver context. SINGLE_TOP reuses a
        // Player already on top instead of stacking another.
        intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intentStart);
    }
}
