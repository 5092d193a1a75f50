/*
 * Media3 player listener that drives a UriMediaBase through playback. On the ready state it
 * measures the video once, fits it into the widget box and may start it. On the ended state it
 * loops or stops the media, and on a player error it classifies the failure, may send an error
 * report and schedules a stop. It reads and writes the media's shared fields (prepared,
 * prepareFailed, duration, layoutBounds) and calls back into its stopRunnable, handler and start
 * helpers. Exceptions inside either callback are caught and logged, so none reaches the player.
 */
package app.media;

import logging.LogMessage;

import android.view.View;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.net.SocketTimeoutException;

import geometry.Bounds;
import org.joda.time.LocalDateTime;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.PlayerSettings;

public final class PlaybackListener implements Player.Listener {
    public final UriMediaBase media;

    public PlaybackListener(final UriMediaBase media) {
        this.media = media;
    }

    @Override
    public final void onPlaybackStateChanged(final int state) {
        // This listener is used to provide stopping conditions.
        try {
            // Every state change is logged first; states other than ended and ready reach no
            // branch and have no further effect.
            LogManager.getLogger("XFA:ExoVideoMedia").info("onPlaybackStateChanged: %s. state: %s", media.describe(), state);

            // 4: playback has ended
            if (state == 4) {
                // Looping needs both a positive duration and loop set to "1". With duration 0 the
                // end of the media is the only stop, so the media is stopped on the UI thread. A
                // positive duration without looping does nothing here.
                if (media.durationSeconds > 0 && media.options.getOptionOrDefault("loop", "0").equals("1")) {
                    // Go around again
                    ((ExoPlayer) media.mediaPlayer).seekTo(0L);
                    final ExoPlayer exoPlayer = (ExoPlayer) media.mediaPlayer;
                    // Nothing more to do when the player is already playing
                    if (exoPlayer.isPlaying()) {
                        return;
                    }
                    // applyMute is run before each restart of playback, as it is in the ready
                    // path.
                    UriMediaBase.applyMute(media);
                    exoPlayer.play();
                    return;
                } else if (media.durationSeconds == 0) {
                    media.player.runOnUiThread(media.stopRunnable);
                }
                return;
            }

            // 3: ready, so fetch the duration and size the view.
            if (state == 3 && media.isRunning()) {
                // prepared makes sizing and view attachment run only once, even when the ready
                // state repeats.
                if (!media.prepared) {
                    // The view is checked before anything else, so a missing view aborts
                    // preparation with prepared still false; the catch below then schedules a stop
                    // a second later.
                    final View view = media.getView();
                    if (view == null)
                        throw new Exception("VideoView is null");

                    // Store the duration
                    media.duration = (int) ((ExoPlayer) media.mediaPlayer).getDuration();
                    UriMediaBase.applyMute(media);

                    // Set the positions
                    int absoluteWidth = media.width;
                    int absoluteHeight = media.height;
                    int absoluteTop = media.top;
                    int absoluteLeft = media.left;

                    // Handle Video scale options now we know width / height
                    if (media.options.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                        // Aspect scaling needs the decoded video size. Without a video format an
                        // exception is thrown, which stops the media a second later through the
                        // catch below.
                        final Format videoFormat = ((ExoPlayer) media.mediaPlayer).getVideoFormat();
                        if (videoFormat == null) {
                            throw new Exception("No video playing");
                        }
                        // Example: a 1920x1080 video (ratio about 1.78) in an 800x800 box (ratio
                        // 1.0) takes the fit-to-width branch. Height becomes round(800 / 1.78) =
                        // 450, and middle alignment adds round((800 - 450) / 2) = 175 to top.
                        final float videoAspectRatio = (float) videoFormat.width / (float) videoFormat.height;
                        // The width is cast to float, so the ratio is not truncated by integer
                        // division.
                        final float regionAspectRatio = (float) absoluteWidth / absoluteHeight;

                        // Scale to box ratio
                        if (videoAspectRatio > regionAspectRatio) {
                            // Region > Video, Fit to Width
                            absoluteHeight = Math.round(absoluteWidth / videoAspectRatio);

                            // Do we need to consider the vertical alignment?
                            final String valign = media.options.getOptionOrDefault("valign", "middle");
                            // Any valign other than middle or bottom keeps the top edge of the
                            // box.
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
                            // Example: a 4:3 video (ratio 1.33) in a 1920x1080 box gets width
                            // round(1080 * 1.33) = 1440, and center alignment adds round((1920 -
                            // 1440) / 2) = 240 to left. Right alignment adds the full 480, and any
                            // other align leaves left unchanged.
                            if (align.equals("center")) {
                                absoluteLeft += Math.round((media.width - absoluteWidth) / 2.0f);
                            } else if (align.equals("right")) {
                                absoluteLeft += (media.width - absoluteWidth);
                            }
                        }
                    }

                    // With any scaleType other than aspect the bounds are the widget's own box.
                    // prepared is set only after the bounds exist, so an exception earlier in this
                    // block leaves it false.
                    media.layoutBounds = new Bounds(absoluteTop, absoluteLeft, absoluteWidth, absoluteHeight);
                    media.prepared = true;

                    final String logMsg = media.layoutBounds.describe();

                    LogManager.getLogger("XFA:ExoVideoMedia").info("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", media.describe(), logMsg);

                    // The video is started from here when the device does not allow multiple
                    // decoders, or when the media has already been started. Otherwise it stays
                    // prepared and startExoVideoAfterDelay is not called here.
                    if (!PlayerSettings.isMultipleDecoderAllowed(media.player.getApplicationContext()) || media.started) {
                        media.startExoVideoAfterDelay(view);
                    }
                } else {
                    LogManager.getLogger("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, prepare has already run", media.describe());
                }
            }
        } catch (final Exception e) {
            LogManager.getLogger("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, state: %s, e: %s", media.describe(), state, e.getMessage());

            // Only a failure in the ready state schedules a stop, one second later on the media's
            // handler; failures in other states are only logged.
            if (state == 3 && media.player != null && media.stopRunnable != null) {
                media.handler.postDelayed(media.stopRunnable, 1000);
            }
        }
    }

    @Override
    public final void onPlayerError(final PlaybackException error) {
        // Set before the try, so the media records the failure even if the classification below
        // throws.
        media.prepareFailed = true;

        try {
            LogManager.getLogger("XFA:ExoVideoMedia").debug("mOnErrorListener: %s", media.describe());

            // The defaults are report code 2001, a 300 second offset for the log entry time, and
            // marking the media as dead. The branches below override them by exception type.
            int sendInterval = 300;

            // Identify Errors
            int default_errorCode = 2001;
            String davExMsg = null;
            String underlyingMessage = "";

            // The cast expects an ExoPlaybackException. Any other PlaybackException throws here
            // and is only logged by the outer catch.
            final ExoPlaybackException playbackException = (ExoPlaybackException) error;
            final String exError = playbackException.getMessage();

            // Only the two decoder cases set this to 2002, which forces a report even when
            // blacklistVideo is off.
            int renderErrorReportingBased = 2001;
            final int exTypeId = playbackException.type;
            boolean shouldMarkMediaAsDead = true;

            // Types 0 to 3 are ExoPlaybackException's source, renderer, unexpected and remote
            // types. Any other value is handled as unknown, with a 60 second offset and code 2099.
            if (exTypeId == 0) {
                // Source error
                davExMsg = "Loading video data failed";
                final IOException TypeSource = playbackException.getSourceException();
                underlyingMessage = TypeSource.getMessage();

                // When errorListener is TRUE, which the default mode of UriVideoMedia sets, a
                // socket timeout on the source spares the media from being marked dead. Every
                // other source error leaves it marked.
                if ((Boolean) media.errorListener) {
                    final IOException sourceCause = playbackException.getSourceException();

                    // A stream timing out is not reported
                    if (sourceCause instanceof SocketTimeoutException) {
                        shouldMarkMediaAsDead = false;
                    } else {
                        shouldMarkMediaAsDead = true;
                    }
                }
            } else if (exTypeId == 1) {
                // Renderer error
                final Exception TypeRender = playbackException.getRendererException();
                underlyingMessage = TypeRender.getMessage();

                // A null message from either the exception or its renderer cause falls to the
                // generic rendering failure with code 2003.
                if (exError != null && underlyingMessage != null) {
                    // Decoder init failures raise the shared Xibo.decoderFailures counter and
                    // report with a 60 second offset.
                    if (underlyingMessage.contains("Decoder init failed")) {
                        LogManager.getLogger("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, decoder init failed", media.describe());
                        default_errorCode = 2002;
                        Xibo.decoderFailures.incrementAndGet();
                        davExMsg = "Device Video Decoders will not initialise";
                        sendInterval = 60;
                        renderErrorReportingBased = 2002;
                        shouldMarkMediaAsDead = true;
                    } else if (underlyingMessage.contains("Decoder failed:")) {
                        // Runtime decoder failures name the video width, height and container MIME
                        // type when the player still has a video format, and use a one hour offset
                        // (60 * 60 seconds).
                        LogManager.getLogger("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, decoder runtime failed", media.describe());
                        default_errorCode = 2002;
                        final ExoPlayer exoPlayer = (ExoPlayer) media.mediaPlayer;
                        final Format outputFormat;
                        if (exoPlayer != null) {
                            outputFormat = exoPlayer.getVideoFormat();
                        } else {
                            outputFormat = null;
                        }
                        davExMsg = (outputFormat != null) ? "Decoder failed for " + outputFormat.width + "x" + outputFormat.height + " " + outputFormat.containerMimeType + " (" + underlyingMessage + ")" : "Decoder runtime failure: " + underlyingMessage;
                        sendInterval = 60 * 60;
                        renderErrorReportingBased = 2002;
                        shouldMarkMediaAsDead = true;
                    } else {
                        // Other renderer failures keep the media marked dead but use code 2003, so
                        // they are reported only when blacklistVideo is on.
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
                // Unexpected and remote errors do not mark the media dead, so neither of them
                // sends a report.
                final RuntimeException TypeUnexpected = playbackException.getUnexpectedException();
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

            LogManager.getLogger("XFA:ExoVideoMedia").error("mOnErrorListener: Cannot display video: %s, Uri=%s. Error=%s. Type=%s. Underlying Error=%s.", media.describe(), media.uri, exError, playbackException.type, underlyingMessage);

            // A report is sent only for a media marked dead, and then only for a decoder failure
            // or when blacklistVideo is on. Example: a source error that is not a timeout, with
            // blacklistVideo off, sends nothing.
            if (shouldMarkMediaAsDead && (renderErrorReportingBased == 2002 || PlayerSettings.blacklistVideo)) {
                // The entry carries the chosen code and message, a time sendInterval seconds after
                // now, and the schedule, layout and media ids. It reads media.region.layout, so
                // the media needs a region with a layout; otherwise the exception is only logged.
                final LogEntry log = new LogEntry(default_errorCode, davExMsg, new LocalDateTime().plusSeconds(sendInterval), media.region.layout.layoutInfo.scheduleId, media.region.layout.layoutId, media.getMediaIdInt());
                log.setUri(media.options.getRawOption("uri"));
                ErrorReporter.report(log);
            }

            // Only decoder init failures raise the counter. The eleventh one since the last reset
            // sets it back to 0 and sends one threshold message.
            if (Xibo.decoderFailures.get() > 10) {
                Xibo.decoderFailures.set(0);
                ErrorReporter.report(new LogMessage(media.player.getApplicationContext(), "Other", "both", "VIDEO_DECODER", "Decoder Failure Threshold Exceeded"), true);
            }

            // reportErrors runs for every error type, whether or not an entry was sent above.
            media.reportErrors();

            // A media that has not started is not stopped from here; one that has started is
            // stopped a second later through its handler.
            if (media.started) {
                media.handler.postDelayed(media.stopRunnable, 1000);
            }
        } catch (final Exception e) {
            LogManager.getLogger("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, Exception in onError: %s", media.describe(), e.getMessage());
        }
    }
}
