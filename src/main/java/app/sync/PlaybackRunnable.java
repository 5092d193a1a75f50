package app.sync;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.p1_2;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.display2.DisplayTask;
import app.display2.MediaFiles;
import app.display2.Region;
import app.download.DownloadTask;
import app.events.ExpiryFailedEvent;
import app.logging.LogMessage;
import app.media.MediaWidget;
import app.media.PackagedHtmlWidget;
import app.messaging.MessageContext;
import app.tasks.PendingTask;
import app.widget.DragHelper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Runs one of several unrelated jobs chosen by taskId against target. Each case casts target to
 * its own type, so a wrong pairing of target and taskId throws ClassCastException.
 */
public final class PlaybackRunnable implements Runnable {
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
                    // Asks the publish thread to stop and waits 500 ms before closing the shared
                    // context, so the thread can act on the request first.
                    publisherService.publishThread.requestStop();
                    Thread.sleep(500L);
                    MessageContext messageContext = publisherService.context;
                    if (messageContext != null) {
                        messageContext.close();
                    }
                    // The threads are interrupted and joined only after the context is closed. An
                    // interrupt during join is swallowed, which abandons the remaining steps.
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
            case 1:
                ComponentActivity componentActivity = (ComponentActivity) this.target;
                try {
                    // Only two known framework failures are swallowed, each matched by its exact
                    // message text. Any other exception is rethrown.
                    ComponentActivity.e(componentActivity);
                    return;
                } catch (IllegalStateException e) {
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                } catch (NullPointerException e) {
                    if (!TextUtils.equals(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e;
                    }
                    return;
                }
            case 2:
                p1_2 appCompatView = (p1_2) this.target;
                appCompatView.r = null;
                appCompatView.drawableStateChanged();
                return;
            case 3:
                // Each link in this chain may be null, and a null link makes the call a no-op.
                ActionMenuView actionMenuView = ((Toolbar) this.target).c;
                if (actionMenuView != null) {
                    androidx.appcompat.widget.m_2 presenter = actionMenuView.z;
                    if (presenter != null) {
                        presenter.l();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                androidx.core.widget.h_2 autoScrollHelper = (androidx.core.widget.h_2) this.target;
                if (autoScrollHelper.u) {
                    boolean needsStart = autoScrollHelper.s;
                    androidx.core.widget.a_2 scroller = autoScrollHelper.c;
                    if (needsStart) {
                        autoScrollHelper.s = false;
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = currentAnimationTimeMillis;
                        scroller.g = -1L;
                        scroller.f = currentAnimationTimeMillis;
                        scroller.h = 0.5f;
                    }
                    // When this condition holds, u is cleared and the method returns without
                    // reposting, which ends the animation.
                    if ((scroller.g > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i) || !autoScrollHelper.e()) {
                        autoScrollHelper.u = false;
                        return;
                    }
                    // The cancel event goes to the view once per run, guarded by t.
                    if (autoScrollHelper.t) {
                        autoScrollHelper.t = false;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        autoScrollHelper.f.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    if (scroller.f == 0L) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long currentTime = AnimationUtils.currentAnimationTimeMillis();
                    float value = scroller.a(currentTime);
                    long elapsed = currentTime - scroller.f;
                    scroller.f = currentTime;
                    // The factor is 4v(1 - v). It is 1 at v = 0.5 and 0 at v = 0 or 1. For
                    // example, v = 0.5, elapsed = 16 ms and d = 2 scroll by 32.
                    float scale = ((-4.0f) * value * value) + (4.0f * value);
                    float velocity = scroller.d;
                    autoScrollHelper.w.scrollListBy((int) (((float) elapsed) * scale * velocity));
                    // Reposts itself each animation frame until the check above stops it.
                    autoScrollHelper.f.postOnAnimation(this);
                    return;
                }
                return;
            case 5:
                androidx.lifecycle.v_2 liveData = (androidx.lifecycle.v_2) this.target;
                Object pending;
                // Takes f and resets it while holding the lock. The delivery that follows runs
                // outside the lock.
                synchronized (liveData.a_3) {
                    pending = liveData.f;
                    liveData.f = androidx.lifecycle.v_2.k_3;
                }
                androidx.lifecycle.v_2.a("setValue");
                liveData.g++;
                liveData.e = pending;
                liveData.c(null);
                return;
            case 6:
                ((DragHelper) this.target).setDragState(0);
                return;
            case 7:
                androidx.drawerlayout.widget.b_2 dragCallback = (androidx.drawerlayout.widget.b_2) this.target;
                int otherGravity = 3;
                int offset = dragCallback.h.o;
                int gravity = dragCallback.g;
                boolean leftEdge = false;
                if (gravity == 3) {
                    leftEdge = true;
                }
                View view = null;
                DrawerLayout drawerLayout = dragCallback.j;
                if (leftEdge) {
                    view = drawerLayout.d(3);
                    // Left drawer: the target left edge is offset minus the drawer width. Right
                    // drawer: the target is the parent width minus offset.
                    offset = (view != null ? -view.getWidth() : 0) + offset;
                } else {
                    view = drawerLayout.d(5);
                    offset = drawerLayout.getWidth() - offset;
                }
                if (view != null) {
                    // Returns if the drawer already sits at or beyond the target position.
                    if ((!leftEdge || view.getLeft() >= offset) && (leftEdge || view.getLeft() <= offset)) {
                        return;
                    }
                    if (drawerLayout.g(view) == 0) {
                        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) view.getLayoutParams();
                        dragCallback.h.s(view, offset, view.getTop());
                        layoutParams.c = true;
                        drawerLayout.invalidate();
                        if (gravity == 3) {
                            otherGravity = 5;
                        }
                        View otherDrawer = drawerLayout.d(otherGravity);
                        if (otherDrawer != null) {
                            drawerLayout.b(otherDrawer);
                        }
                        // The cancel event is sent to every child only once, because w is set
                        // after the first dispatch.
                        if (drawerLayout.w) {
                            return;
                        }
                        long downTime = SystemClock.uptimeMillis();
                        MotionEvent drawerCancelEvent = MotionEvent.obtain(downTime, downTime, 3, 0.0f, 0.0f, 0);
                        int childCount = drawerLayout.getChildCount();
                        int index = 0;
                        while (index < childCount) {
                            drawerLayout.getChildAt(index).dispatchTouchEvent(drawerCancelEvent);
                            index++;
                        }
                        drawerCancelEvent.recycle();
                        drawerLayout.w = true;
                        return;
                    }
                    return;
                }
                return;
            case 8:
                ((ViewPager) this.target).setScrollState(0);
                return;
            case 9:
                DownloadTask downloadTask = (DownloadTask) this.target;
                synchronized (downloadTask) {
                    int errorCode = -1;
                    // Does nothing when there is no executor or maxRetries is 0.
                    if (downloadTask.executor != null && downloadTask.maxRetries != 0) {
                        if (!downloadTask.canRetry()) {
                            Locale locale = Locale.ENGLISH;
                            downloadTask.fileType.toUpperCase(locale);
                            // A task that cannot retry reports -2. A task that runs out of retries
                            // reports -1.
                            errorCode = -2;
                            if (downloadTask.pendingCallback != null) {
                                downloadTask.deliverResult(downloadTask.pendingCallback, errorCode, downloadTask.pendingRequest, downloadTask.pendingResponse);
                            }
                            // The pending fields are cleared after delivery, so the callback
                            // receives this result only once.
                            downloadTask.pendingCallback = null;
                            downloadTask.pendingRequest = null;
                            downloadTask.pendingResponse = null;
                            downloadTask.stopped = true;
                            downloadTask.running = false;
                            downloadTask.executor.shutdown();
                            downloadTask.executor = null;
                            downloadTask.onStopped();
                            return;
                        } else if (downloadTask.retryCount++ >= downloadTask.maxRetries) {
                            Locale locale = Locale.ENGLISH;
                            downloadTask.fileType.toUpperCase(locale);
                            if (downloadTask.pendingCallback != null) {
                                downloadTask.deliverResult(downloadTask.pendingCallback, errorCode, downloadTask.pendingRequest, downloadTask.pendingResponse);
                            }
                            downloadTask.pendingCallback = null;
                            downloadTask.pendingRequest = null;
                            downloadTask.pendingResponse = null;
                            downloadTask.stopped = true;
                            downloadTask.running = false;
                            downloadTask.executor.shutdown();
                            downloadTask.executor = null;
                            downloadTask.onStopped();
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
            case 10:
                synchronized (((DownloadTask) this.target).lock) {
                    // Checks again every 1000 ms while work is active. The thread is quit only
                    // once the count reaches zero.
                    if (((DownloadTask) this.target).activeCount > 0) {
                        ((DownloadTask) this.target).handler.postDelayed(this, 1000L);
                    } else {
                        ((DownloadTask) this.target).release();
                        ((DownloadTask) this.target).handlerThread.quitSafely();
                    }
                }
                return;
            case 11:
                ((PendingTask) this.target).execute();
                return;
            case 12:
                try {
                    synchronized (((MediaWidget) this.target).lock) {
                        LogManager.getLogger("XFA:Media").debug("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", ((MediaWidget) this.target).describe(), SystemClock.uptimeMillis(), ((MediaWidget) this.target).expireWithoutDelay);
                        // Skips if expiry already ran or the expiry time has not yet passed. Both
                        // are checked under the lock.
                        if (!((MediaWidget) this.target).durationElapsedCalled && SystemClock.uptimeMillis() >= ((MediaWidget) this.target).expiryTime) {
                            if (((MediaWidget) this.target).syncFollower) {
                                // A sync follower gets one 3000 ms grace period. The rerun finds
                                // expiryDelayed set and forces expiry.
                                if (((MediaWidget) this.target).expiryDelayed) {
                                    LogManager.getLogger("XFA:Media").debug("durationElapsed: %s, force expiry", ((MediaWidget) this.target).describe());
                                } else {
                                    LogManager.getLogger("XFA:Media").debug("durationElapsed: %s, delaying expiry by %s", ((MediaWidget) this.target).describe(), 3000L);
                                    ((MediaWidget) this.target).expiryDelayed = true;
                                    ((MediaWidget) this.target).handler.postDelayed(((MediaWidget) this.target).expiryRunnable, 3000L);
                                    // This break leaves the switch and skips the race-case log
                                    // below.
                                    break;
                                }
                            } else {
                                LogManager.getLogger("XFA:Media").debug("durationElapsed: not a sync follower, expire normally.");
                            }
                            ((MediaWidget) this.target).durationElapsedCalled = true;
                            ((MediaWidget) this.target).expireWithoutDelay = true;
                            // Expiry is reported to the parent if there is one, otherwise to the
                            // region. With neither, the widget stops itself.
                            MediaWidget parentMedia = ((MediaWidget) this.target).parent;
                            if (parentMedia != null) {
                                MediaWidget.finish(parentMedia);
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
                        LogManager.getLogger("XFA:Media").debug("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", ((MediaWidget) this.target).describe(), ((MediaWidget) this.target).durationElapsedCalled);
                    }
                    return;
                } catch (Exception e) {
                    Object[] errorArgs = new Object[2];
                    errorArgs[0] = ((MediaWidget) this.target).describe();
                    errorArgs[1] = e.getMessage();
                    LogManager.getLogger("XFA:Media").error("durationElapsed: %s. Exception expiring, e: %s", errorArgs);
                    try {
                        // Recovery removes the widget's view from the scene and posts
                        // ExpiryFailedEvent. It logs again if that fails too.
                        if (((MediaWidget) this.target).region != null && ((MediaWidget) this.target).scene != null && ((MediaWidget) this.target).getView() != null) {
                            LogManager.getLogger("Scene").debug("durationElapsed: removing view on NPE.");
                            androidx.emoji2.text.q_2 scene = ((MediaWidget) this.target).scene;
                            String tag = ((MediaWidget) this.target).makeTag();
                            View mediaView = ((MediaWidget) this.target).getView();
                            mediaView.setTag(tag);
                            ((AbsoluteLayout) scene.d).removeView(mediaView);
                        }
                        i4.d.b().e(new ExpiryFailedEvent());
                        return;
                    } catch (Exception recoveryException) {
                        Object[] recoveryArgs = new Object[2];
                        recoveryArgs[0] = ((MediaWidget) this.target).describe();
                        recoveryArgs[1] = e.getMessage();
                        LogManager.getLogger("XFA:Media").error("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s", recoveryArgs);
                        return;
                    }
                }
            case 13:
                PackagedHtmlWidget packagedHtml = (PackagedHtmlWidget) this.target;
                // The extracted package lives in the library folder as package_<fileId>. The
                // fileId option overrides the widget's own fileId.
                String packagePath = MediaFiles.getLibraryPath(packagedHtml.activity.getApplicationContext()) + File.separator + "package_" + packagedHtml.options.getValue("fileId", packagedHtml.fileId);
                File archive = MediaFiles.getFile(packagedHtml.activity.getApplicationContext(), packagedHtml.fileName);
                File file = new File(packagePath);
                // Extracts only when the folder is missing, so an existing folder is reused as-is.
                if (!file.exists() || !file.isDirectory()) {
                    try {
                        MediaFiles.unzip(archive, file);
                    } catch (IOException e) {
                        ErrorReporter.report(new LogMessage(packagedHtml.activity.getApplicationContext(), 1, "XFA:PackagedHtml", "preLoad: Unable to extract PackagedHtml archive: " + e.getMessage()), true);
                        packagedHtml.setReady(false);
                    }
                }
                // preloading is cleared even after a failed extraction, so a pending start still
                // runs.
                packagedHtml.preloading = false;
                if (packagedHtml.startPending) {
                    packagedHtml.activity.runOnUiThread(packagedHtml.startTask);
                    return;
                }
                return;
            case 14:
                Object owner = ((DisplayTask) this.target).owner;
                return;
            default:
                Player player = (Player) this.target;
                player.refreshPending = true;
                player.refresh(false, false);
                Xibo.tick();
                int refreshInterval = player.refreshInterval;
                // Reschedules itself. A refreshInterval of zero or less falls back to 60000 ms.
                player.handler.postDelayed(player.refreshTask, refreshInterval > 0 ? refreshInterval : 60000);
                return;
        }
    }

    public PlaybackRunnable(DisplayTask task, int taskId) {
        // this overload always runs the display task case
        this.taskId = 14;
        this.target = task;
    }
}
