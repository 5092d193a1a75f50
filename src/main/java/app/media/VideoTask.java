package app.media;

import uk.org.galrivio.log.LogManager;

/**
 * Kind 0 expires a video that did not start within the SDK timeout, kind 1 expires a video that
 * failed to expire by itself, and any other kind builds the player.
 */
public final class VideoTask implements Runnable {
    public final int kind;

    public final VideoMedia media;

    public VideoTask(final VideoMedia media, final int kind) {
        this.kind = kind;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Nothing happens once a start was requested, once the media is already expiring,
                // or when no player is attached.
                if (!media.startRequested && !media.expiring && media.player != null) {
                    LogManager.getLogger("XFA:AminoVideoMedia").error("StartedCheck: %s. We should have started by now, force expiring.", media.describe());
                    // The stop is posted to the player's UI thread rather than run on this
                    // runnable's thread.
                    media.player.runOnUiThread(media.stopRunnable);
                }
                break;
            }
            case 1: {
                // Unlike kind 0, this fires even after a start, stopping any media still not
                // expiring.
                if (!media.expiring && media.player != null) {
                    LogManager.getLogger("XFA:AminoVideoMedia").error("PlayingCheck: %s. We should have expired by now, force expiring.", media.describe());
                    media.player.runOnUiThread(media.stopRunnable);
                }
                break;
            }
            default: {
                media.createView();
                break;
            }
        }
    }
}
