package listeners;

import android.media.MediaPlayer;

import org.joda.time.LocalDateTime;

import app.media.UriMediaBase;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * The VideoView counterpart of PlaybackListener's error handling: the fault is logged and
 * reported, and a video whose playback was requested expires a second later. Only kind 1
 * (VideoView media) is used.
 */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    /**
     * Stored but never read in this class.
     */
    public final int kind;

    public final UriMediaBase media;

    public VideoErrorListener(final UriMediaBase media, final int kind) {
        this.kind = kind;
        this.media = media;
    }

    @Override
    public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Set before the try, so the failure is recorded even if logging or reporting throws.
        media.prepareFailed = true;

        try {
            LogManager.getLogger("XFA:VideoMedia").error("mOnErrorListener: Cannot display video: %s, Uri=%s. What=%s. Extra=%s.", media.describe(), media.uri, what, extra);

            if (PlayerSettings.blacklistVideo) {
                // Reported only when blacklistVideo is set; the entry is dated 300 seconds ahead.
                final LogEntry log = new LogEntry(2001, "Video playback failed, what is " + what + ", extra is " + extra, new LocalDateTime().plusSeconds(300), media.region.layout.layoutInfo.scheduleId, media.region.layout.layoutId, media.getMediaIdInt());
                log.setUri(media.options.getRawOption("uri"));
                ErrorReporter.report(log);
            }

            media.reportErrors();

            // The stop task is posted only if playback was requested, so an error during
            // preloading does not expire the widget early.
            if (media.started) {
                media.handler.postDelayed(media.stopRunnable, 1000);
            }
        } catch (final Exception e) {
            // Failures while handling the error are only logged, so true is still returned.
            LogManager.getLogger("XFA:VideoMedia").debug("mOnErrorListener: %s, Exception in onError: %s", media.describe(), e.getMessage());
        }

        // Handled here, so the VideoView shows no error dialog.
        return true;
    }
}
