package listeners;

import android.media.MediaPlayer;
import android.view.View;

import app.media.UriMediaBase;
import geometry.Bounds;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * The VideoView counterpart of PlaybackListener's ready state: it stores the duration, sizes the
 * view by the video's aspect ratio and starts the video. Only kind 1 (VideoView media) is used.
 */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    /**
     * Stored but never read in this class.
     */
    public final int kind;

    public final UriMediaBase media;

    public VideoPreparedListener(final UriMediaBase media, final int kind) {
        this.kind = kind;
        this.media = media;
    }

    @Override
    public final void onPrepared(final MediaPlayer mp) {
        try {
            LogManager.getLogger("XFA:VideoMedia").info("onPrepared: %s", media.describe());

            // A late callback for media that is no longer running does nothing.
            if (!media.isRunning()) {
                return;
            }

            // prepared makes sizing and view attachment run only once.
            if (!media.prepared) {
                final View view = media.getView();
                if (view == null)
                    throw new Exception("VideoView is null");

                // Store the duration
                media.duration = mp.getDuration();

                // Mute the player if the media options ask for it
                if (media.options.getOptionOrDefault("mute", "0").equals("1")) {
                    mp.setVolume(0.0F, 0.0F);
                }

                // Set the positions
                int absoluteWidth = media.width;
                int absoluteHeight = media.height;
                int absoluteTop = media.top;
                int absoluteLeft = media.left;

                // Handle Video scale options now we know width / height
                if (media.options.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                    // A zero size would make the ratio below infinite or NaN. Throwing sends it to
                    // the catch, which expires the widget.
                    if (mp.getVideoWidth() <= 0 || mp.getVideoHeight() <= 0) {
                        throw new Exception("No video playing");
                    }
                    final float videoAspectRatio = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
                    final float regionAspectRatio = (float) absoluteWidth / absoluteHeight;

                    // Scale to box ratio
                    if (videoAspectRatio > regionAspectRatio) {
                        // Region > Video, Fit to Width
                        absoluteHeight = Math.round(absoluteWidth / videoAspectRatio);

                        // Do we need to consider the vertical alignment?
                        final String valign = media.options.getOptionOrDefault("valign", "middle");
                        if (valign.equals("middle")) {
                            absoluteTop += Math.round((media.height - absoluteHeight) / 2.0f);
                        } else if (valign.equals("bottom")) {
                            absoluteTop += (media.height - absoluteHeight);
                        }
                    } else {
                        // Region < Video, fit to Height
                        absoluteWidth = Math.round(absoluteHeight * videoAspectRatio);

                        // Do we need to consider the horizontal alignment?
                        final String align = media.options.getOptionOrDefault("align", "center");
                        if (align.equals("center")) {
                            // Any other align, such as "left", keeps the region's left edge.
                            absoluteLeft += Math.round((media.width - absoluteWidth) / 2.0f);
                        } else if (align.equals("right")) {
                            absoluteLeft += (media.width - absoluteWidth);
                        }
                    }
                }

                media.layoutBounds = new Bounds(absoluteTop, absoluteLeft, absoluteWidth, absoluteHeight);
                // Set only after the bounds are stored, so a failure above lets a later callback
                // try again.
                media.prepared = true;

                LogManager.getLogger("XFA:VideoMedia").info("onPrepared: %s, prepare finished with dimensions [%s]", media.describe(), media.layoutBounds.describe());

                // When only one decoder is allowed the view is started at once; otherwise it waits
                // until playback has been requested.
                if (!PlayerSettings.isMultipleDecoderAllowed(media.player.getApplicationContext()) || media.started) {
                    media.startVideoAfterDelay(view);
                }
            } else {
                LogManager.getLogger("XFA:VideoMedia").debug("onPrepared: %s, prepare has already run", media.describe());
            }
        } catch (final Exception e) {
            LogManager.getLogger("XFA:VideoMedia").debug("onPrepared: %s, e: %s", media.describe(), e.getMessage());

            // A failure while getting ready forces the widget to expire one second later.
            if (media.player != null && media.stopRunnable != null) {
                media.handler.postDelayed(media.stopRunnable, 1000);
            }
        }
    }
}
