package uk.org.galrivio.wizard;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.support.TargetArgsTask;

import com.app.dmplayer.R;
import com.google.common.base.Strings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.DeviceUtils;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Loading activity shown while the hardware key is not yet available.
 */

public class LoadingActivity extends Activity {

    /**
     * The poller's executor: built in each onStart, shut down in onStop.
     */
    public ScheduledExecutorService scheduler;
    public boolean permissionRequested = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogManager.getLogger("LoadingActivity").info("onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        Xibo.initialise();

        // Do we already have a hardware key? If we do this activity should not be loaded
        if (!Strings.isNullOrEmpty(PlayerSettings.hardwareKey)) {
            LogManager.getLogger("LoadingActivity").info("onStart: hardware key already set");

            // This shouldn't happen, if it does lets exit
            finish();
            return;
        }

        // The prompt is skipped while an earlier request is still waiting for an answer.
        if (!permissionRequested) {
            // If on Amazon Fire Stick or FireTV, then request permissions so that
            // we can call the Amazon EMA APIs.
            if (DeviceUtils.isAmazonFireStick()) {
                if (checkSelfPermission("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT") != PackageManager.PERMISSION_GRANTED) {
                    permissionRequested = true;
                    requestPermissions(new String[]{"com.amazon.ads.ema.permission.DEVICE_MANAGEMENT"}, 1001);
                }
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is cleared so a later creation of the activity can ask again.
        permissionRequested = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // requestCode is currently always 1001
        if (requestCode == 1001) {
            int i = 0;
            for (final int grantResult : grantResults) {
                final String permission = permissions[i];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    LogManager.getLogger("LoadingActivity").debug("onRequestPermissionsResult: %s permission granted", permission);
                } else {
                    LogManager.getLogger("LoadingActivity").error("onRequestPermissionsResult: %s permission denied", permission);
                }
                i += 1;
            }
        }
    }

    @Override
    public final void onStart() {
        LogManager.getLogger("LoadingActivity").info("onStart");

        super.onStart();

        final Handler mainThread = new Handler(Looper.getMainLooper());
        final AtomicInteger failureCount = new AtomicInteger();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Polling starts at once and repeats one second after each run ends, and failureCount
        // carries state between runs.
        scheduler.scheduleWithFixedDelay(new TargetArgsTask(this, 1, failureCount, mainThread), 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public final void onStop() {
        LogManager.getLogger("LoadingActivity").info("onStop");

        if (!scheduler.isShutdown()) {
            scheduler.shutdown();
        }

        super.onStop();
    }
}
