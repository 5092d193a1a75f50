package app.media;

import android.media.MediaPlayer;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Error listener for AudioMedia: the error is logged, reported as a fault like an audio file that
 * cannot be opened, and the audio expires a second later.
 */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioMedia media;

    public ErrorListener(final AudioMedia media) {
        this.media = media;
    }

    @Override
    public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
        LogManager.getLogger("XFA:Audio").error("onError: %s. Cannot play %s, what = %s, extra = %s", media.describe(), media.uri, what, extra);

        // The fault is reported only when blacklistVideo is set; the log entry above is written
        // either way.
        if (PlayerSettings.blacklistVideo) {
            ErrorReporter.report(media.uri.toString(), 2001, 300, "Audio playback failed. what = " + what + ", extra = " + extra);
        }

        // Force Expiry in 1000 ms.
        media.handler.postDelayed(media.stopRunnable, 1000);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
