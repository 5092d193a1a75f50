package app.support;

import android.os.Bundle;
import android.os.Handler;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.DeviceUtils;

import app.media.PlayerEventListener;
import app.player.PlayerClient;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.wizard.LoadingActivity;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * A runnable that does one job for its target, chosen by kind.
 */
public final class TargetArgsTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg1;
    public final Object arg2;

    public TargetArgsTask(Object target, int kind, Object arg1, Object arg2) {
        this.target = target;
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * A kind not listed below does nothing.
     */
    @Override
    public final void run() {
        // Kind 4: hands a player service event (arg1) and its extras (arg2) to every event
        // listener of a PlayerClient. The listeners are copied first, so one may remove itself.
        switch (this.kind) {
            // Kind 1: polls for the device identifier while a LoadingActivity (target) is up; arg1
            // counts the polls without one. Once there is one it becomes the hardware key and the
            // activity closes on the main thread (arg2).
            case 1: {
                LoadingActivity activity = (LoadingActivity) this.target;
                String identifier = DeviceUtils.getHelper(activity.getApplicationContext()).getSerialNumber();
                if (Strings.isNullOrEmpty(identifier)) {
                    // The counter is shared by every poll, so it is atomic. It only grows here and
                    // is never reset.
                    int failures = ((AtomicInteger) this.arg1).incrementAndGet();
                    LogManager.getLogger("LoadingActivity").debug("poll: no device identifier yet, %s polls", failures);
                    break;
                }
                // The key is stored before the scheduler stops, so it is in place before the
                // activity closes.
                PlayerSettings.setHardwareKey(activity.getApplicationContext(), identifier);
                // Stops further polls; this run still goes on to post the finish.
                activity.scheduler.shutdown();
                ((Handler) this.arg2).post(activity::finish);
                break;
            }
            case 4: {
                PlayerClient client = (PlayerClient) this.target;
                ArrayList listeners;
                // The copy is taken under the lock so that listeners run without holding it, and a
                // listener that removes itself does not disturb the loop.
                synchronized (client.listenerLock) {
                    listeners = new ArrayList(client.eventListeners);
                }
                for (Object listener : listeners) {
                    ((PlayerEventListener) listener).onEvent((String) this.arg1, (Bundle) this.arg2);
                }
                break;
            }
            // Kind 5: copies the update APK (arg1) to the Philips download location (arg2). No request that has
            // the display install it from there is known, so the install itself is logged as not supported.
            case 5: {
                try {
                    // Guava's Files.copy overwrites a file that already exists at arg2.
                    Files.copy((File) this.arg1, (File) this.arg2);
                    LogManager.getLogger("Ppds").info("installApk: not supported, the update is left at %s", this.arg2);
                } catch (Exception e) {
                    // Any failure is logged here and the task ends, including a failed copy or an
                    // argument of the wrong type. The success line is then not written.
                    LogManager.getLogger("Ppds").error("installApk: %s", e.getMessage());
                }
                break;
            }
        }
    }
}
