/*
 * Drives periodic collection: configureAlarm arms a one-shot alarm
 * PlayerSettings.collectIntervalMs ahead. When it fires, onReceive posts a WeatherRequestEvent and
 * calls configureAlarm again, forming a chain that cancelAlarm breaks. Both static methods
 * synchronize on the class, so a cancel and a re-arm cannot interleave.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import events.WeatherRequestEvent;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;

public class XmdsServiceReceiver extends BroadcastReceiver {
    public static final int requestCode = 0;

    public synchronized static void configureAlarm(Context context) {
        LogManager.getLogger("XmdsServiceReceiver").debug("configureAlarm: change to %s", PlayerSettings.collectIntervalMs);

        // The same component and request code rebuild a PendingIntent that matches the scheduled
        // one, which is what lets cancel find it; cancelAlarm relies on the same match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel existing alarm
        alarmManager.cancel(pendingIntent);

        // Use an exact alarm only where it is allowed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // From Android 12, exact alarms need permission; without it, this inexact alarm still
            // wakes the device and may fire while idle, possibly later than requested.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PlayerSettings.collectIntervalMs, pendingIntent);
        } else {
            // With a 300,000 ms interval, the alarm fires five minutes after this call, even while
            // the device is idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PlayerSettings.collectIntervalMs, pendingIntent);
        }
    }

    public synchronized static void cancelAlarm(Context context) {
        LogManager.getLogger("XmdsServiceReceiver").debug("cancelAlarm");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Re-arming here after the post is what keeps the chain alive; each firing schedules the
        // next, so skipping configureAlarm would stop further collections.
        LogManager.getLogger("XmdsServiceReceiver").debug("onReceive");

        // Trigger a collection
        EventBus.getDefault().post(new WeatherRequestEvent());

        // Reschedule this alarm
        configureAlarm(context);
    }
}
