package app.media;

import androidx.lifecycle.Observer;

import uk.org.galrivio.log.LogManager;

/**
 * Watches the PlayerClient's ready flag for one VideoMedia. Once the player is ready for
 * commands, the video source is loaded with the widget's player options.
 */
public final class PlayerReadyObserver implements Observer<Boolean> {
    public final VideoMedia media;

    public PlayerReadyObserver(final VideoMedia media) {
        this.media = media;
    }

    @Override
    public final void onChanged(final Boolean ready) {
        // A null or false value is ignored, as is a widget whose player2 is gone. Every true value
        // loads the source again.
        if (Boolean.TRUE.equals(ready) && media.player2 != null) {
            LogManager.getLogger("XFA:AminoVideoMedia").info("onChanged: %s, player ready, loading %s", media.describe(), media.videoUri);
            media.player2.loadVideoSource(media.videoUri.toString(), media.buildPlayerOptions());
        }
    }
}
