package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.SurfaceControlViewHost;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.CountDownLatch;

import app.display.vendor.VendorDisplayManager;
import app.media.UriMediaBase;
import app.media.VideoMedia;
import app.player.PlayerClient;

import common.GiadaHelper;

import device.GiadaManager;

import giada.GiadaServiceProxy;

import org.joda.time.LocalDateTime;

import status.StatusUpdate;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * A runnable that does one job for its target, chosen by kind.
 */
public final class TargetTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg;

    public TargetTask(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Kinds: 10 releases a PlayerClient on the main thread and then frees the waiting caller,
        // 11 attaches a surface package to a PlayerClient, 12 sets the clock of a Giada device
        // (VendorDisplayManager) to a LocalDateTime, 22 starts an Amino video, 23 an
        // ExoPlayer video and 24 a VideoView video.
        switch (this.kind) {
            // Kind 0: the heartbeat while no player screen is up, off the main thread: sends the
            // status to the CMS, arms the next heartbeat and finishes the broadcast (arg).
            case 0: {
                Context context = (Context) this.target;
                // Settings are reloaded first so that the status and the next heartbeat use
                // current values.
                PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(context), context, false);
                // The XMDS settings are applied again before the status is sent, and only when the
                // reload found a changed server.
                if (PlayerSettings.serverChanged) {
                    XmdsSettings.apply(context);
                }
                new StatusUpdate(context).run();
                // The next heartbeat is armed before finish, while the broadcast still keeps the
                // process running.
                HeartBeatReceiver.scheduleHeartBeat(context, HeartBeatReceiver.heartBeatInterval);
                ((BroadcastReceiver.PendingResult) this.arg).finish();
                break;
            }
            case 10: {
                ((PlayerClient) this.target).releaseOnMainThread();
                ((CountDownLatch) this.arg).countDown();
                break;
            }
            case 11: {
                PlayerClient client = (PlayerClient) this.target;
                SurfaceControlViewHost.SurfacePackage surfacePackage = (SurfaceControlViewHost.SurfacePackage) this.arg;
                // A package that arrives once release has begun is not attached, and the request
                // slot stays claimed so no new request starts.
                if (client.releasing) {
                    client.releaseSurfacePackage(surfacePackage, "releasing");
                } else {
                    client.surfaceView.setChildSurfacePackage(surfacePackage);
                    // Clearing the flag after the attach lets the next surface request start.
                    client.surfaceRequestInFlight.set(false);
                    // The player is ready for commands once its surface is attached.
                    if (!Boolean.TRUE.equals(client.ready.getValue())) {
                        // Set only on the first attach, so observers are not notified again with
                        // the same value.
                        client.ready.setValue(true);
                    }
                }
                break;
            }
            case 12: {
                VendorDisplayManager manager = (VendorDisplayManager) this.target;
                try {
                    // Its return value is not used; the call runs before GiadaManager.helper is
                    // read.
                    manager.getGiadaService();
                    GiadaHelper helper = GiadaManager.helper;
                    int result;
                    // 1003 marks a missing connection and 1004 a failed remote call; only 1000
                    // counts as success.
                    if (!helper.isConnected()) {
                        result = 1003;
                    } else {
                        try {
                            // Joda's toDateTime uses the default time zone, so the device gets
                            // epoch milliseconds for the local wall-clock time.
                            result = ((GiadaServiceProxy) helper.service).setDeviceTime(((LocalDateTime) this.arg).toDateTime().getMillis());
                        } catch (RemoteException e) {
                            GiadaHelper.logRemoteException("setDeviceTime", e);
                            result = 1004;
                        }
                    }
                    if (result != 1000) {
                        LogManager.getLogger("Giada").error("setTime: e = non-zero return code %s", result);
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Giada").error("setTime: e = %s", e.getMessage());
                }
                break;
            }
            // Each video kind calls its start method with the view passed as arg.
            case 22:
                ((VideoMedia) this.target).startVideo((SurfaceView) this.arg);
                break;
            case 23:
                ((UriMediaBase) this.target).startExoVideo((View) this.arg);
                break;
            case 24:
                ((UriMediaBase) this.target).startVideo((View) this.arg);
                break;
        }
    }
}
