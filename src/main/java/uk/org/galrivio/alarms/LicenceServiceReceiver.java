package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.LicenceService;
import uk.org.galrivio.xmds.XmdsSettings;

public class LicenceServiceReceiver extends BroadcastReceiver {

    /**
     * timeUntilNextCheck is in seconds. Multiplying by 1000L keeps the arithmetic in long, so
     * 86400 becomes 86,400,000 ms without int overflow.
     */
    public static void scheduleCheck(Context context, int timeUntilNextCheck) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, new Intent(context, LicenceServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.ELAPSED_REALTIME, timeUntilNextCheck * 1000L + SystemClock.elapsedRealtime(), pendingIntent);
    }

    /**
     * The next check is always scheduled, whether or not the service starts: 3600 s when the
     * connection type is 1, otherwise 86400 s.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // startService can throw when the app is not in the foreground on newer Android
            // versions.
            context.startService(new Intent(context, LicenceService.class));
        } catch (final Exception ex) {
            // Starting the service can fail while the app is in the background.
            // Log which case occurred and continue scheduling alarms
            String message = ex.getMessage();
            // The two cases are told apart only by the exception message text. A null message
            // falls into the background branch.
            if (message != null && !message.contains("app is in background")) {
                LogManager.getLogger("LicenceServiceReceiver").warn("Unable to start licence service, e: %s", ex.getMessage());
            } else {
                LogManager.getLogger("LicenceServiceReceiver").warn("App was in the background when trying to start the licence service");
            }
        }

        // Reschedule this alarm for 1 hour or 24 hours depending on the connection type.
        // This is rescheduled immediately to ensure the receiver is alerted even if the service fails to launch
        scheduleCheck(context, (XmdsSettings.getConnectionType(context) == 1) ? 3600 : 86400);
    }
}
