/*
 * Runs one of three actions on a UriMediaBase, chosen by kind: kind 0 force-stops media whose
 * video has not started, kind 1 force-stops media that is not yet expiring, and any other kind
 * calls createExoView. Both stops post the media's stopRunnable to the UI thread through its
 * player. They are skipped when that player is null or the media is already expiring.
 */
package app.media;

import uk.org.galrivio.log.LogManager;

public final class MediaTimeoutCheck implements Runnable {
    public final int kind;

    public final UriMediaBase media;

    public MediaTimeoutCheck(final UriMediaBase media, final int kind) {
        this.kind = kind;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                if (!media.videoStarted && !media.expiring && (media.player != null)) {
                    LogManager.getLogger("XFA:ExoVideoMedia").error("StartedCheck: %s. We should have started by now, force expiring.", media.describe());
                    media.player.runOnUiThread(media.stopRunnable);
                }
                break;
            }
            case 1: {
                if (!media.expiring && media.player != null) {
                    LogManager.getLogger("XFA:ExoVideoMedia").error("PlayingCheck: %s. We should have expired by now, force expiring.", media.describe());
                    media.player.runOnUiThread(media.stopRunnable);
                }
                break;
            }
            default: {
                media.createExoView();
                break;
            }
        }
    }
}
