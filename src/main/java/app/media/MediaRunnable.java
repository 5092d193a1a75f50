/*
 * Runs one media action chosen by task id: 0 starts the media, 1 moves to the UI thread to run
 * task 2, 2 preloads, and any other id stops it.
 */
package app.media;

import android.os.SystemClock;
import android.util.Log;

import logging.LogMessage;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.ErrorReporter;
import util.LogUtils;

public final class MediaRunnable implements Runnable {

    public final MediaWidget media;
    public final int taskId;

    public MediaRunnable(MediaWidget media, int i) {
        this.taskId = i;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                LogManager.getLogger("XFA:Media").debug("startWithDelay: %s, current tick: %s", this.media
                        .describe(), Long.valueOf(SystemClock.uptimeMillis()));
                // Start failures are caught here so they never escape the runnable. A null pointer
                // goes only to logcat, and other errors go to ErrorReporter when a player exists.
                try {
                    this.media.start2(0);
                    return;
                } catch (NullPointerException npe) {
                    Log.e("XFA:Media", "startWithDelay: NPE");
                    return;
                } catch (Exception ex) {
                    if (this.media.player != null) {
                        ErrorReporter.report(new LogMessage(this.media.player.getApplicationContext(), 2,
                                "XFA:Media", LogUtils.describe(ex, new StringBuilder("startWithDelay: Exception " +
                                "starting media: "))), true);
                    } else {
                        Log.e("XFA:Media", "startWithDelay: Player unavailable: " + ex.getMessage());
                    }
                    // Retry by way of the media's stop task
                    if (this.media.stopRunnable != null && this.media.handler != null) {
                        this.media.handler.postDelayed(this.media.stopRunnable, 500L);
                        return;
                    }
                    return;
                }

            case 1:
                if (this.media.player != null) {
                    // The preload is posted as a new runnable with id 2 so that it runs on the UI
                    // thread; it is dropped when there is no player.
                    this.media.player.runOnUiThread(new MediaRunnable(this.media, 2));
                    return;
                }
                return;

            case 2:
                this.media.preload();
                return;

            default:
                // Any id other than 0, 1 or 2 stops the media.
                this.media.stop();
                return;

        }
    }

}
