/*
 * Keeps a heartbeat alarm chain going: scheduleHeartBeat stores the interval in a shared static
 * field and arms a one-shot alarm that far ahead. When the alarm fires and the player is running,
 * onReceive posts a HeartBeatEvent and re-arms with the stored interval. Otherwise it hands the
 * work to a TargetTask on its own thread.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.support.TargetTask;

import de.greenrobot.event.EventBus;

import events.HeartBeatEvent;

import uk.org.galrivio.player.Xibo;

public class HeartBeatReceiver extends BroadcastReceiver {
    public static void scheduleHeartBeat(Context context, int interval) {
        // Save the heartBeatInterval
        heartBeatInterval = interval;

        // Schedule the next heartbeat
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The interval is in milliseconds; the default of 1000 * 60 * 5 fires 300,000 ms, or five
        // minutes, after the call.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + heartBeatInterval, pendingIntent);
    }

    /**
     * Heartbeat interval in milliseconds
     */
    public static int heartBeatInterval = 1000 * 60 * 5;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Send the heartbeat in the background if the player isn't running
        if (!Xibo.isPlayerRunning()) {
            // goAsync keeps the broadcast alive after onReceive returns, until the PendingResult
            // handed to the task is finished.
            final PendingResult pendingResult = goAsync();
            Context app = context.getApplicationContext();
            // The application context is passed because it outlives this receiver call, which the
            // background thread may outlast.
            TargetTask heartBeatTask = new TargetTask(app, 0, pendingResult);
            Thread thread = new Thread(heartBeatTask, "XFA-HeartBeat");
            thread.start();
        } else {
            // Post the heartbeat event
            EventBus.getDefault().post(new HeartBeatEvent());

            scheduleHeartBeat(context, heartBeatInterval);
        }
    }
}
