/*
 * Requests screenshots on a repeating timer: scheduleScreenShot arms a repeating alarm, and each
 * firing posts a ScreenShotRequestedEvent, so onReceive needs no rescheduling.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import events.ScreenShotRequestedEvent;

import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Broadcast receiver which triggers a screenshot of the screen
 */
public class ScreenShotReceiver extends BroadcastReceiver {
    public static final int requestCode = 0;

    public static void scheduleScreenShot(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent schedulerIntent = new Intent(context, ScreenShotReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, schedulerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first request fires at once and then every screenShotRequestInterval minutes, so 5
        // gives 300,000 ms; calling again with the same intent replaces the existing alarm, which
        // is how a new interval takes effect.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 60000L * PlayerSettings.screenShotRequestInterval, alarmIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ScreenShotRequestedEvent());
    }
}
