package upgrade;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

import events.ApkInstallRequestEvent;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Whether an upgrade the CMS asked for is being downloaded and verified.
 */
public final class UpgradeState {
    /**
     * Set by offer when a build is handed to the install; while it is set, every later offer
     * waits.
     */
    public static final AtomicBoolean upgradeFlag = new AtomicBoolean(false);

    private UpgradeState() {
    }

    /**
     * Hands a downloaded build to the install (ApkInstallRequestEvent, taken by the display manager to
     * InstallService): not when it is the build last installed; it waits for the next offer outside the upgrade
     * window, while the display manager is not running and while an upgrade is running. Says which in
     * PlayerSettings.upgradeMessage, and whether it was handed on. A build the CMS offers comes with its MD5, kept as
     * pending until the install moves it to the installed one; a build from elsewhere (md5 null) is installed outside
     * the CMS upgrade flow.
     */
    public static boolean offer(Context context, File apk, int versionCode, String md5) {
        String message;
        boolean requested = false;
        // Compared case-insensitively; a build without an MD5 is never taken as already installed.
        if (md5 != null && md5.equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(context).getString("installedUpgradeMd5", ""))) {
            message = "Build " + versionCode + " is installed";
        } else if (!PlayerSettings.isInUpgradeWindow()) {
            message = "Build " + versionCode + " waits for the upgrade window";
        } else if (!EventBus.getDefault().hasSubscriberForEvent(ApkInstallRequestEvent.class)) {
            message = "Build " + versionCode + " waits for the display manager";
        } else if (!upgradeFlag.compareAndSet(false, true)) {
            message = "Build " + versionCode + " waits: an upgrade is running";
        } else {
            if (md5 != null) {
                // Stored before the request is posted, so the pending MD5 is in place when the
                // install takes it.
                PlayerSettings.setPendingUpgradeMd5(context, md5);
            }
            ApkInstallRequestEvent request = new ApkInstallRequestEvent();
            request.apkLocation = apk.getAbsolutePath();
            request.versionCode = versionCode;
            EventBus.getDefault().post(request);
            message = "Upgrade to build " + versionCode + " requested";
            requested = true;
        }
        LogManager.getLogger("UpgradeState").info("offer: %s (%s)", message, PlayerSettings.upgradeWindowStatus);
        // Set on every path, so it always describes the latest offer.
        PlayerSettings.upgradeMessage = message;
        return requested;
    }
}
