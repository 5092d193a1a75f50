/*
 * Reacts to connectivity broadcasts by logging whether the device is now connected, along with the
 * no-connectivity and failover extras. On a connection it compares the time since
 * XmdsSettings.lastCheck with PlayerSettings.collectIntervalMs and posts a WeatherRequestEvent
 * once a full interval has passed.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BaseBundle;

import network.NetworkStatus2;

import org.joda.time.LocalDateTime;

import events.WeatherRequestEvent;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        NetworkStatus2.refresh(context);

        BaseBundle extras = intent.getExtras();

        // Both flags stay false when the intent has no extras, and they are only logged.
        boolean extraNoConnectivity = false;
        boolean failoverConnection = false;

        if (extras != null) {
            extraNoConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            failoverConnection = extras.getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        }

        // Check network status
        if (NetworkStatus2.isConnected(context)) {
            LogManager.getLogger("NetworkReceiver").info("Network change: connected. EXTRA_NO_CONNECTIVITY is %s, FAILOVER_CONNECTION is %s", extraNoConnectivity, failoverConnection);

            // We've reconnected, check when the last collection happened and trigger a collection if needed
            if (new LocalDateTime().minusMillis(PlayerSettings.collectIntervalMs).isAfter((XmdsSettings.lastCheck == null) ? new LocalDateTime().minusDays(1) : XmdsSettings.lastCheck)) {
                // Reached when now minus the interval is after the last check. With a 300,000 ms
                // interval and a check ten minutes ago, this posts. With no check yet, the
                // reference is one day ago, so it posts unless the interval is a day or more.
                EventBus.getDefault().post(new WeatherRequestEvent());
            }
        } else {
            LogManager.getLogger("NetworkReceiver").info("Network change: disconnected. EXTRA_NO_CONNECTIVITY is %s, FAILOVER_CONNECTION is %s", extraNoConnectivity, failoverConnection);
        }
    }
}
