/*
 * Runs one of five deferred jobs, chosen by taskId, against a target whose type depends on that
 * id. Id 0 stops a sync publisher's threads and closes its messaging context. Id 3 opens a
 * toolbar's overflow menu. Id 12 expires a media widget whose time is up and passes playback on.
 * Id 13 extracts a packaged HTML archive and then starts the media if a start is waiting. Every
 * other id restarts a player's refresh timer, and each case returns or leaves the switch without
 * falling into the next.
 */
package app.sync;

import de.greenrobot.event.EventBus;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.display2.MediaFiles;
import app.display2.Region;
import events.ExpiryFailedEvent;
import logging.LogMessage;
import app.display2.Scene;
import app.media.MediaWidget;
import app.media.HtmlPackageMedia;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;

import org.zeromq.ZContext;

public final class PlaybackRunnable implements Runnable {
    /**
     * Must be of the type its case casts it to: SyncPublisherService for 0, Toolbar for 3,
     * MediaWidget for 12, HtmlPackageMedia for 13 and Player for any other id.
     */
    public final Object target;
    public final int taskId;

    public PlaybackRunnable(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                SyncPublisherService publisherService = (SyncPublisherService) this.target;
                try {
                    // The queue is interrupted first, and the publish thread gets 500 ms before
                    // the context is closed under it. Each thread still alive is then interrupted
                    // and joined, so this runnable blocks until it ends.
                    publisherService.publishThread.interruptQueue();
                    Thread.sleep(500L);
                    ZContext messageContext = publisherService.context;
                    if (messageContext != null) {
                        messageContext.close();
                    }
                    if (publisherService.publishThread.isAlive()) {
                        try {
                            publisherService.publishThread.interrupt();
                            publisherService.publishThread.join();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (publisherService.forwarderThread.isAlive()) {
                        try {
                            publisherService.forwarderThread.interrupt();
                            publisherService.forwarderThread.join();
                            return;
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                    return;
                } catch (Exception e) {
                    Log.e("XFA:SyncPublishService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
                    return;
                }
            case 3:
                ((Toolbar) this.target).showOverflowMenu();
                return;
            case 12:
                try {
                    // Everything below runs while holding the widget's lock, so the completed and
                    // expiring flags are read and set as one step with respect to any other code
                    // that takes that lock.
                    synchronized (((MediaWidget) this.target).lock) {
                        LogManager.getLogger("XFA:Media").debug("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", ((MediaWidget) this.target).describe(), SystemClock.uptimeMillis(), ((MediaWidget) this.target).expiring);
                        // Expiry goes ahead only if the widget has not completed and its deadline
                        // has passed. For example, with expireAtMillis 10000, a call at uptime
                        // 9990 or any call after completion falls through to the race-case log
                        // below, while a call at 10005 expires it.
                        if (!((MediaWidget) this.target).completed && SystemClock.uptimeMillis() >= ((MediaWidget) this.target).expireAtMillis) {
                            if (PlayerSettings.isSyncFollower()) {
                                // A sync follower gets one 3000 ms grace period. The rerun finds
                                // expiring set and forces expiry.
                                if (((MediaWidget) this.target).expiring) {
                                    LogManager.getLogger("XFA:Media").debug("durationElapsed: %s, force expiry", ((MediaWidget) this.target).describe());
                                } else {
                                    LogManager.getLogger("XFA:Media").debug("durationElapsed: %s, delaying expiry by %s", ((MediaWidget) this.target).describe(), 3000L);
                                    ((MediaWidget) this.target).expiring = true;
                                    ((MediaWidget) this.target).handler.postDelayed(((MediaWidget) this.target).stopRunnable, 3000L);
                                    break;
                                }
                            } else {
                                LogManager.getLogger("XFA:Media").debug("durationElapsed: not a sync follower, expire normally.");
                            }
                            ((MediaWidget) this.target).completed = true;
                            ((MediaWidget) this.target).expiring = true;
                            // The hand-off goes to the first owner present: a parent widget plays
                            // its next child, otherwise the region is told the media expired,
                            // otherwise the widget stops itself.
                            MediaWidget parentMedia = ((MediaWidget) this.target).parentWidget;
                            if (parentMedia != null) {
                                MediaWidget.playNextChild(parentMedia);
                                break;
                            } else {
                                Region region = ((MediaWidget) this.target).region;
                                if (region != null) {
                                    region.mediaExpired();
                                    break;
                                } else {
                                    LogManager.getLogger("XFA:Media").warn("durationElapsed: %s. region is null?", ((MediaWidget) this.target).describe());
                                    ((MediaWidget) this.target).stop();
                                    break;
                                }
                            }
                        }
                        LogManager.getLogger("XFA:Media").debug("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", ((MediaWidget) this.target).describe(), ((MediaWidget) this.target).completed);
                    }
                    return;
                } catch (Exception e) {
                    // Recovery from a failed expiry: when region, scene and view all exist, the
                    // view is tagged and detached from the scene's root, and an ExpiryFailedEvent
                    // is posted whether or not that happened.
                    Object[] errorArgs = new Object[2];
                    errorArgs[0] = ((MediaWidget) this.target).describe();
                    errorArgs[1] = e.getMessage();
                    LogManager.getLogger("XFA:Media").error("durationElapsed: %s. Exception expiring, e: %s", errorArgs);
                    try {
                        if (((MediaWidget) this.target).region != null && ((MediaWidget) this.target).scene != null && ((MediaWidget) this.target).getView() != null) {
                            LogManager.getLogger("Scene").debug("durationElapsed: removing view on NPE.");
                            Scene scene = ((MediaWidget) this.target).scene;
                            String tag = ((MediaWidget) this.target).makeTag();
                            View mediaView = ((MediaWidget) this.target).getView();
                            mediaView.setTag(tag);
                            scene.root.removeView(mediaView);
                        }
                        EventBus.getDefault().post(new ExpiryFailedEvent());
                        return;
                    } catch (Exception recoveryException) {
                        // If recovery itself throws, the failure is only logged and no event is
                        // posted.
                        Object[] recoveryArgs = new Object[2];
                        recoveryArgs[0] = ((MediaWidget) this.target).describe();
                        recoveryArgs[1] = recoveryException.getMessage();
                        LogManager.getLogger("XFA:Media").error("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s", recoveryArgs);
                        return;
                    }
                }
            case 13:
                HtmlPackageMedia packagedHtml = (HtmlPackageMedia) this.target;
                // The extraction folder is the library path plus "package_" and the fileId option,
                // falling back to the widget's own fileId; for example, fileId 42 gives a folder
                // named package_42 in the library.
                String packagePath = MediaFiles.getLibraryPath(packagedHtml.player.getApplicationContext()) + File.separator + "package_" + packagedHtml.options.getOptionOrDefault("fileId", packagedHtml.fileId);
                File archive = MediaFiles.getFile(packagedHtml.player.getApplicationContext(), packagedHtml.fileName);
                File file = new File(packagePath);
                // The archive is unzipped only when no directory exists at that path, so a folder
                // left by an earlier extraction is used as is.
                if (!file.exists() || !file.isDirectory()) {
                    try {
                        MediaFiles.unzip(archive, file);
                    } catch (IOException e) {
                        // An extraction error is reported and the media is marked not running, but
                        // preloading is still cleared below.
                        ErrorReporter.report(new LogMessage(packagedHtml.player.getApplicationContext(), 1, "XFA:PackagedHtml", "preLoad: Unable to extract PackagedHtml archive: " + e.getMessage()), true);
                        packagedHtml.setRunning(false);
                    }
                }
                packagedHtml.preloading = false;
                // When startPending is set, startRunnable is posted to the player's UI thread only
                // after preloading has been cleared.
                if (packagedHtml.startPending) {
                    packagedHtml.player.runOnUiThread(packagedHtml.startRunnable);
                    return;
                }
                return;
            default:
                // Marks the player as delayed-started and updates its UI visibility. It then
                // schedules refreshRunnable after refreshDelay ms, or after 60000 ms when
                // refreshDelay is zero or negative; for example, refreshDelay 0 schedules the
                // refresh one minute out.
                Player player = (Player) this.target;
                player.delayedStart = true;
                player.setUiVisibility(false, false);
                Xibo.notifyActive();
                int refreshInterval = player.refreshDelay;
                player.handler.postDelayed(player.refreshRunnable, refreshInterval > 0 ? refreshInterval : 60000);
                return;
        }
    }
}
