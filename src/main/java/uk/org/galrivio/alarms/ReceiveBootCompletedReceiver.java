package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Broadcast receiver which starts the Player on OS start up
 */
public class ReceiveBootCompletedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Load the player settings
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PlayerSettings.loadFromPreferences(sharedPreferences, context, false);

        // If we are configured to start on boot
        if (PlayerSettings.startOnBoot) {
            // Schedule an alarm to start the StartPlayerReceiver
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, StartPlayerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // startOnBootDelay is in seconds, so 30 gives 30,000 ms. The WAKEUP alarm type wakes
            // the device when the delay ends.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PlayerSettings.startOnBootDelay * 1000L, pendingIntent);
        }
    }
}
