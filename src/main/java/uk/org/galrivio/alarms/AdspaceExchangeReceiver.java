/*
 * Runs a daily chain of adspace refresh requests: schedule arms a one-shot alarm a day ahead, and
 * when it fires, onReceive posts an AdspaceRefreshEvent on the default EventBus and calls schedule
 * again to arm the next one.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import events.AdspaceRefreshEvent;

import uk.org.galrivio.log.LogManager;

public class AdspaceExchangeReceiver extends BroadcastReceiver {
    public static final int requestCode = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        LogManager.getLogger("AdspaceExchangeReceiver").debug("onReceive");

        // Request an adspace refresh
        EventBus.getDefault().post(new AdspaceRefreshEvent());

        // Reschedule this event after 24 hours
        schedule(context);
    }

    /**
     * Arms the refresh alarm, 24 hours from now.
     */
    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent adspaceExchangeReceiverIntent = new Intent(context, AdspaceExchangeReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, adspaceExchangeReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the alarm goes off at
        // the first wake after 86,400,000 ms; calling again with the same intent replaces the
        // armed alarm rather than adding a second one.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, alarmIntent);
    }
}
