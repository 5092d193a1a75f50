package app.media;

import android.view.View;

import java.io.IOException;
import java.net.SocketTimeoutException;

import geometry.Bounds;
import org.joda.time.LocalDateTime;
import uk.org.galrivio.log.ErrorReporter;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * This listener ends playback on completion or error, handles looping, and sizes the view once the
 * player is ready.
 */
public final class PlaybackListener implements o0.d0_2 {
    public final UriMediaBase media;

    public PlaybackListener(final UriMediaBase media) {
        this.media = media;
    }

    @Override
    public final void r(final int state) {
        // This listener is used to provide stopping conditions.
        final UriMediaBase media = this.media;

        try {
            LogManager.getLogger("XFA:ExoVideoMedia").info("onPlaybackStateChanged: %s. state: %s", media.describe(), state);

            // 4: playback has ended
            if (state == 4) {
                // Looping restarts only with a fixed duration; with duration 0 the end of the
                // video stops the widget.
                if (media.durationSeconds > 0 && media.options.getOrDefault("loop", "0").equals("1")) {
                    // Go around again
                    ((v0.a0_2) media.exoPlayer).b(0L);
                    final v0.a0_2 exoPlayer = (v0.a0_2) media.exoPlayer;
                    exoPlayer.A();
                    // Nothing more to do when the player is already playing
                    if (exoPlayer.d0.e == 3 && exoPlayer.m()) {
                        exoPlayer.A();
                        if (exoPlayer.d0.n == 0) {
                            return;
                        }
                    }
                    UriMediaBase.onVideoStarted(media);
                    exoPlayer.A();
                    exoPlayer.A();
                    final int playbackState = exoPlayer.d0.e;
                    final int focusCommand = exoPlayer.z.c(playbackState, true);
                    exoPlayer.x(true, focusCommand, focusCommand == -1 ? 2 : 1);
                    return;
                } else if (media.durationSeconds == 0) {
                    media.player.runOnUiThread(media.stopTask);
                }
                return;
            }

            // 3: ready, so fetch the duration and size the view.
            if (state == 3 && media.isRunning()) {
                // prepareDone makes sizing and view attachment run only once, even when the ready
                // state repeats.
                if (!media.prepareDone) {
                    final View view = media.getView();
                    if (view == null)
                        throw new Exception("VideoView is null");

                    // Store the duration
                    media.videoDuration = (int) ((v0.a0_2) media.exoPlayer).l();
                    UriMediaBase.onVideoStarted(media);

                    // Set the positions
                    int absoluteWidth = media.width;
                    int absoluteHeight = media.height;
                    int absoluteTop = media.top;
                    int absoluteLeft = media.left;

                    // Handle Video scale options now we know width / height
                    if (media.options.getOrDefault("scaleType", "aspect").equals("aspect")) {
                        final v0.a0_2 exoPlayer = (v0.a0_2) media.exoPlayer;
                        exoPlayer.A();
                        final androidx.media3.common.b_2 videoFormat = exoPlayer.L;
                        if (videoFormat == null) {
                            throw new Exception("No video playing");
                        }
                        // For example, a 1920x1080 video (ratio about 1.78) in an 800x800 region
                        // (ratio 1) is fitted to the width: the height becomes 450 and the top
                        // moves down by 175 when middle-aligned.
                        final float videoAspectRatio = (float) videoFormat.s / (float) videoFormat.t;
                        final float regionAspectRatio = (float) absoluteWidth / absoluteHeight;

                        // Scale to box ratio
                        if (videoAspectRatio > regionAspectRatio) {
                            // Region > Video, Fit to Width
                            absoluteHeight = Math.round(absoluteWidth / videoAspectRatio);

                            // Do we need to consider the vertical alignment?
                            final String valign = media.options.getOrDefault("valign", "middle");
                            if (valign.equals("middle")) {
                                absoluteTop += Math.round((media.height - absoluteHeight) / 2.0f);
                            } else if (valign.equals("bottom")) {
                                absoluteTop += (media.height - absoluteHeight);
                            }
                        } else {
                            // Region < Video, fit to Height
                            absoluteWidth = Math.round(absoluteHeight * videoAspectRatio);

                            // Do we need to consider the horizontal alignment?
                            final String align = media.options.getOrDefault("align", "center");
                            if (align.equals("center")) {
                                absoluteLeft += Math.round((media.width - absoluteWidth) / 2.0f);
                            } else if (align.equals("right")) {
                                absoluteLeft += (media.width - absoluteWidth);
                            }
                        }
                    }

                    media.bounds = new Bounds(absoluteTop, absoluteLeft, absoluteWidth, absoluteHeight);
                    media.prepareDone = true;

                    final String logMsg = media.bounds.describe();

                    LogManager.getLogger("XFA:ExoVideoMedia").info("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", media.describe(), logMsg);

                    // When only one decoder is allowed the view is attached at once; otherwise it
                    // waits until playback has been requested.
                    if (!PlayerSettings.isMultipleDecoderAllowed(media.player.getApplicationContext()) || media.playRequested) {
                        media.attachView(view);
                    }
                } else {
                    LogManager.getLogger("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, prepare has already run", media.describe());
                }
            }
        } catch (final Exception e) {
            LogManager.getLogger("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, state: %s, e: %s", media.describe(), state, e.getMessage());

            // A failure while getting ready forces the widget to expire one second later, so it
            // cannot stall.
            if (state == 3 && media.player != null && media.stopTask != null) {
                media.handler.postDelayed(media.stopTask, 1000);
            }
        }
    }

    @Override
    public final void t(final o0.a0_2 error) {
        final UriMediaBase media = this.media;

        media.errorOccurred = true;

        try {
            LogManager.getLogger("XFA:ExoVideoMedia").debug("mOnErrorListener: %s", media.describe());

            int sendInterval = 300;

            // Identify Errors
            int default_errorCode = 2001;
            String davExMsg = null;
            String underlyingMessage = "";

            final v0.k_2 playbackException = (v0.k_2) error;
            final String exError = playbackException.getMessage();

            int renderErrorReportingBased = 2001;
            final int exTypeId = playbackException.f;
            boolean shouldMarkMediaAsDead = true;

            if (exTypeId == 0) {
                // Source error
                davExMsg = "Loading video data failed";
                r0.a_2.k(exTypeId == 0);
                final IOException TypeSource = (IOException) playbackException.getCause();
                underlyingMessage = TypeSource.getMessage();

                // For streams, a socket timeout is not recorded as a fault; any other source error
                // still is.
                if ((Boolean) media.streaming) {
                    r0.a_2.k(playbackException.f == 0);
                    final IOException sourceCause = (IOException) playbackException.getCause();

                    // A stream timing out is not reported
                    if (sourceCause instanceof SocketTimeoutException) {
                        shouldMarkMediaAsDead = false;
                    } else {
                        shouldMarkMediaAsDead = true;
                    }
                }
            } else if (exTypeId == 1) {
                // Renderer error
                r0.a_2.k(exTypeId == 1);
                final Exception TypeRender = (Exception) playbackException.getCause();
                underlyingMessage = TypeRender.getMessage();

                if (exError != null && underlyingMessage != null) {
                    if (underlyingMessage.contains("Decoder init failed")) {
                        LogManager.getLogger("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, decoder init failed", media.describe());
                        default_errorCode = 2002;
                        // Decoder init failures are counted across the player; once the count
                        // passes 10 a device event is sent and the count goes back to zero.
                        Xibo.decoderFailures.incrementAndGet();
                        davExMsg = "Device Video Decoders will not initialise";
                        sendInterval = 60;
                        renderErrorReportingBased = 2002;
                        shouldMarkMediaAsDead = true;
                    } else if (underlyingMessage.contains("Decoder failed:")) {
                        LogManager.getLogger("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, decoder runtime failed", media.describe());
                        default_errorCode = 2002;
                        final v0.a0_2 exoPlayer = (v0.a0_2) media.exoPlayer;
                        final androidx.media3.common.b_2 outputFormat;
                        if (exoPlayer != null) {
                            exoPlayer.A();
                            outputFormat = exoPlayer.L;
                        } else {
                            outputFormat = null;
                        }
                        davExMsg = (outputFormat != null) ? "Decoder failed for " + outputFormat.s + "x" + outputFormat.t + " " + outputFormat.m + " (" + underlyingMessage + ")" : "Decoder runtime failure: " + underlyingMessage;
                        // Runtime decoder failures are reported hourly, and decoder init failures
                        // every minute.
                        sendInterval = 60 * 60;
                        renderErrorReportingBased = 2002;
                        shouldMarkMediaAsDead = true;
                    } else {
                        davExMsg = "Rendering Failed";
                        renderErrorReportingBased = 2003;
                        default_errorCode = 2003;
                    }
                } else {
                    davExMsg = "Rendering Failed";
                    renderErrorReportingBased = 2003;
                    default_errorCode = 2003;
                }
            } else if (exTypeId == 2) {
                // Unexpected error
                davExMsg = "Unknown, error is " + exError;
                r0.a_2.k(playbackException.f == 2);
                final RuntimeException TypeUnexpected = (RuntimeException) playbackException.getCause();
                underlyingMessage = TypeUnexpected.getMessage();
                shouldMarkMediaAsDead = false;
                default_errorCode = 2099;
            } else if (exTypeId == 3) {
                // Remote error
                davExMsg = "Remote component failed, error is " + exError;
                shouldMarkMediaAsDead = false;
                underlyingMessage = "Remote";
            } else {
                davExMsg = "Unknown, error is " + exError;
                shouldMarkMediaAsDead = true;
                underlyingMessage = "Unknown";
                sendInterval = 60;
                default_errorCode = 2099;
            }

            LogManager.getLogger("XFA:ExoVideoMedia").error("mOnErrorListener: Cannot display video: %s, Uri=%s. Error=%s. Type=%s. Underlying Error=%s.", media.describe(), media.mediaUri, exError, playbackException.f, underlyingMessage);

            // Decoder faults (2002) are always recorded; other faults only when fault reporting is
            // enabled.
            if (shouldMarkMediaAsDead && (renderErrorReportingBased == 2002 || PlayerSettings.reportFaults)) {
                final LogEntry log = new LogEntry(default_errorCode, davExMsg, new LocalDateTime().D(sendInterval), media.widgetModel.layout.layoutInfo.id, media.widgetModel.layout.layoutId, media.getMediaIdInt());
                log.setUri(media.options.getString("uri"));
                ErrorReporter.addFault(log);
            }

            boolean shouldTriggerDecoderReboot = Xibo.decoderFailures.get() > 10;

            if (shouldTriggerDecoderReboot) {
                Xibo.decoderFailures.set(0);
                uk.org.galrivio.xmds.ErrorReporter.sendEvent(media.player.getApplicationContext(), "Other", "both", "VIDEO_DECODER", "Decoder Failure Threshold Exceeded");
            }

            media.reportErrors();

            // The stop task is posted only if playback was requested, so an error during
            // preloading does not expire the widget early.
            if (media.playRequested) {
                media.handler.postDelayed(media.stopTask, 1000);
            }
        } catch (final Exception e) {
            LogManager.getLogger("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, Exception in onError: %s", media.describe(), e.getMessage());
        }
    }
}
