package app.media;

import android.media.MediaPlayer;

import uk.org.galrivio.log.LogManager;

/**
 * Completion listener for MediaPlayer based widgets. Kind 0 is audio: child audio moves on to the
 * next child of its parent, any other audio expires. Kind 1 is a VideoView video: it loops with a
 * fixed duration and "loop" set, and expires at its end when it has no duration.
 */
public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;

    public final MediaWidget media;

    public MediaCompletionListener(final MediaWidget media, final int kind) {
        this.kind = kind;
        this.media = media;
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        switch (kind) {
            case 0: {
                LogManager.getLogger("XFA:Audio").info("onCompletion: %s", media.describe());
                if (media.parentWidget != null) {
                    MediaWidget.playNextChild(media.parentWidget);
                } else {
                    // Expiry is posted to the UI thread rather than run in this callback.
                    media.player.runOnUiThread(media.stopRunnable);
                }
                break;
            }
            case 1: {
                LogManager.getLogger("XFA:VideoMedia").info("onCompletion: %s", media.describe());
                // Looping needs both a positive duration and loop set to "1", so the widget's
                // duration, not the clip, decides when it ends.
                if (media.durationSeconds > 0 && media.options.getOptionOrDefault("loop", "0").equals("1")) {
                    // Go around again
                    mp.seekTo(0);
                    mp.start();
                } else if (media.durationSeconds == 0) {
                    media.player.runOnUiThread(media.stopRunnable);
                }
                break;
            }
        }
    }
}
