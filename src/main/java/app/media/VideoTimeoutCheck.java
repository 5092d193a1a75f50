package app.media;

import uk.org.galrivio.log.LogManager;

/**
 * The VideoView counterpart of MediaTimeoutCheck: kind 0 expires media that never started, kind 1
 * expires media that failed to expire by itself, and any other kind builds the view.
 */
public final class VideoTimeoutCheck implements Runnable {
    public final int kind;

    public final UriMediaBase media;

    public VideoTimeoutCheck(final UriMediaBase media, final int kind) {
        this.kind = kind;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Keyed on videoStarted, where VideoTask uses startRequested; media already
                // expiring or without a player is left alone.
                if (!media.videoStarted && !media.expiring && media.player != null) {
                    LogManager.getLogger("XFA:VideoMedia").error("StartedCheck: %s. We should have started by now, force expiring.", media.describe());
                    // The stop is posted to the player's UI thread rather than run here.
                    media.player.runOnUiThread(media.stopRunnable);
                }
                break;
            }
            case 1: {
                if (!media.expiring && media.player != null) {
                    LogManager.getLogger("XFA:VideoMedia").error("PlayingCheck: %s. We should have expired by now, force expiring.", media.describe());
                    media.player.runOnUiThread(media.stopRunnable);
                }
                break;
            }
            default: {
                // Every kind other than 0 and 1 builds the view instead of checking.
                media.createView();
                break;
            }
        }
    }
}
