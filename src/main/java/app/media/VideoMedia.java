package app.media;

import com.google.common.base.Strings;

import logging.LogMessage;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.joda.time.LocalDateTime;

import app.display2.MediaFiles;
import geometry.Bounds;
import app.player.PlaybackState;
import app.player.PlayerClient;
import app.player.TrackInfo;
import app.storage.CacheFiles;
import app.support.TargetTask;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * VideoMedia
 * =================================================================================
 * Handles video playback via the AMINO SDK PlayerClient, rendering onto a
 * SurfaceView that this widget creates and adds to the scene.
 */
public final class VideoMedia extends MediaWidget {
    /**
     * Zero treats the uri option as a URL-encoded address to decode; any other value treats it as
     * a stored media file that must exist locally.
     */
    public final int mode;   // selects the canRun / markRunning behaviour

    public PlayerClient player2;
    public SurfaceView surfaceView;
    public Uri videoUri;
    public PlayerEventListener playerListener;
    public PlayerReadyObserver readyObserver;

    // Set during handlePrepareReady, used by startVideo
    public Bounds displayRect;

    // State flags
    public boolean preloaded = false;
    /**
     * Set once a player build has been asked for, by createView or by preload; start2 uses it to
     * tell a fresh run from a preloaded one.
     */
    public boolean createRequested = false;
    public boolean started = false;
    public boolean viewCreated = false;
    /**
     * Set by startVideo; once true, scheduleTimeout no longer arms the timeout and start2 will not
     * start playback again.
     */
    public boolean startRequested = false;
    /**
     * Once set, start2 expires the widget after one second instead of building a player.
     */
    public boolean prepareFailed = false;    // SDK prepare/error callback fired
    public boolean enforceWakeLock = false;
    public boolean hasPlayed = false;
    /**
     * Created only when durationSeconds is 0; cancelled and cleared in destroyView.
     */
    public Handler startHandler;
    public int videoDuration = 0;
    /**
     * True while a preloaded video is held at speed 0 on its first frame; startVideo resumes it at
     * speed 1.
     */
    public boolean pausedFirstFrame = false;

    // Safety-net timeout, scheduled while waiting for the video to start.
    public Handler timeoutHandler;
    /**
     * If startVideo has not run 15 seconds after start2, timeoutTask runs.
     */
    private static final long SDK_TIMEOUT_MS = 15_000;

    public Uri cachedUri;                  // cached copy of the video, deleted on teardown

    /**
     * Posted by scheduleTimeout.
     */
    public final VideoTask timeoutTask = new VideoTask(this, 0);
    /**
     * Posted by startVideo as a fallback when durationSeconds is 0.
     */
    public final VideoTask startTask = new VideoTask(this, 1);
    /**
     * Run on the UI thread by preload when preloading is enabled.
     */
    public final VideoTask preloadTask = new VideoTask(this, 2);

    public final Boolean streaming = false;

    // Position to seek to when playback starts
    public long seekPosition = 0L;

    public VideoMedia(int mode) {
        super();
        this.mode = mode;
    }

    /**
     * Dump all keys and values in a Bundle for debugging.
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // A failure while reading stops the listing and appends an error marker; the closing brace
        // is still written. A null bundle also lands here.
        try {
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) sb.append(", ");
                first = false;
                Object val = bundle.get(key);
                sb.append(key).append('=').append(val);
            }
        } catch (Exception e) {
            sb.append("<error reading bundle: ").append(e.getMessage()).append('>');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Extract an error message from an SDK error Bundle.
     * Tries a list of common message keys, then common code keys.
     */
    public static String extractErrorMessage(Bundle data) {
        // String keys are tried in this order. The first non-empty value wins, and empty strings
        // are skipped.
        String[] keys = {"message", "error", "msg", "description", "reason", "detail", "cause", "what"};
        for (String key : keys) {
            String val = data.getString(key, null);
            if (val != null && !val.isEmpty())
                return val;
        }
        // Fall back to an integer error code
        String[] codeKeys = {"errorCode", "code", "error_code", "what", "extra"};
        // "what" appears in both lists, so a non-string "what" can still be reported here as a
        // code.
        for (String key : codeKeys) {
            if (data.containsKey(key)) {
                try {
                    // Bundle.getInt returns 0 rather than throwing when the value is not an int,
                    // so a present key of another type gives "key=0".
                    int code = data.getInt(key);
                    return key + "=" + code;
                } catch (Exception ignored) {}
            }
        }
        // Never returns null: with no known key, the whole bundle is dumped.
        return bundleToString(data);
    }

    // ==================== Lifecycle: start ====================

    /**
     * Start the video media widget.
     *
     * Three paths:
     * 1. prepareFailed  — SDK failed during prepare → expire forthwith
     * 2. !createRequested — not yet preloaded → create player, prepare, then play
     * 3. else           — already preloaded
     *    a. prepared and not yet started → play immediately
     *    b. otherwise → prepare still running (or already started), wait
     *
     * @param start position in milliseconds
     */
    @Override
    public final void start2(int start) {
        LogManager.getLogger("XFA:AminoVideoMedia").info("start: Video %s start on position %s", describe(), 0);

        // started must be true before createView runs, so that handlePrepareReady and the failure
        // path in createView see the widget as running.
        resetFlags();
        this.started = true;

        if (prepareFailed) {
            LogManager.getLogger("XFA:AminoVideoMedia").debug("start: %s, prepare has already failed, so expire forthwith", describe());
            // No player is built and no timeout is armed on this path; the widget expires one
            // second later.
            this.handler.postDelayed(this.stopRunnable, 1000);
            return;
        }

        // setup the seek position
        this.seekPosition = 0;

        if (!createRequested) {
            // regular run
            createView();
        } else {
            // item was preloaded
            if (prepared && !startRequested) {
                // prepare already finished
                startVideoAfterDelay(surfaceView);
            } else {
                // prepare has not run yet (running in background), or startVideo already called
                LogManager.getLogger("XFA:AminoVideoMedia").info("start: Waiting for onPrepare to finish: %s", describe());
            }
        }

        // Arms the safety net only if startVideo has not already run above.
        scheduleTimeout();
    }

    /**
     * Stop the media and reset all state flags for pool reuse.
     */
    @Override
    public final void stop() {
        LogManager.getLogger("XFA:AminoVideoMedia").info("stop: %s", describe());

        // Flags are cleared before teardown so a pooled widget begins its next run from a fresh
        // state; preload clears the same set.
        preloaded = false;
        started = false;
        createRequested = false;
        viewCreated = false;
        startRequested = false;
        prepared = false;
        prepareFailed = false;
        enforceWakeLock = false;
        hasPlayed = false;
        pausedFirstFrame = false;

        // destroyView cancels the timeout and start tasks before super.stop runs.
        destroyView();
        super.stop();
    }

    /**
     * Schedule a safety-net timeout that runs the timeout task after
     * SDK_TIMEOUT_MS, while the widget is started but the video is not.
     */
    public final void scheduleTimeout() {
        // Nothing is armed once startVideo has run, or while the widget is not started, e.g.
        // during preload.
        if (started && !startRequested) {
            if (this.timeoutHandler == null) {
                this.timeoutHandler = new Handler();
            }
            // Removing first keeps at most one pending timeout, so each call restarts the full 15
            // second window.
            this.timeoutHandler.removeCallbacks(this.timeoutTask);
            this.timeoutHandler.postDelayed(this.timeoutTask, SDK_TIMEOUT_MS);
        }
    }

    // ==================== AMINO SDK Player View ====================

    /**
     * Build the PlayerOptions Bundle from widget options.
     * Maps looping, mute, etc. to SDK-specific keys.
     */
    public final Bundle buildPlayerOptions() {
        Bundle options2 = new Bundle();

        // Loop: only if durationSeconds > 0 and loop is set to "1"
        if (this.durationSeconds > 0 && !this.options.getOptionOrDefault("loop", "0").equals("1")) {
            // We don't loop
        } else if (this.durationSeconds > 0) {
            options2.putBoolean("loop_on_end", true);
        }

        // Mute: PlayerClient uses "mute_when_open" key
        if (this.options.getOptionOrDefault("mute", "0").equals("1")) {
            options2.putBoolean("mute_when_open", true);
        }

        return options2;
    }

    /**
     * Create and initialize the PlayerClient with a SurfaceView.
     * Adds the SurfaceView to the scene, then creates the SDK player
     * and registers the event listeners.
     */
    public final void createView() {
        LogManager.getLogger("XFA:AminoVideoMedia").info("createViewVideo: %s", describe());

        // A widget that is no longer running builds nothing.
        if (!isRunning()) {
            LogManager.getLogger("XFA:AminoVideoMedia").debug("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }

        // A second call after a successful build is a no-op.
        if (this.viewCreated) {
            LogManager.getLogger("XFA:AminoVideoMedia").debug("createViewVideo: %s, already finished", describe());
            return;
        }

        ensureHandler();
        // Set before the build so a later start2 takes the preloaded path, even if construction
        // fails below.
        this.createRequested = true;

        this.surfaceView = new SurfaceView(this.player);
        // The surface joins the scene off screen and only gets its real bounds in startVideo.
        positionOffScreen();
        addViewToScene();

        // Catch player construction failures so the widget fails
        // gracefully instead of crashing.
        try {
            this.player2 = new PlayerClient(this.player, this.surfaceView);
            this.playerListener = new PlayerEventListener(this);
            player2.addEventListener(playerListener);
            this.readyObserver = new PlayerReadyObserver(this);
            player2.ready.observe(this.player, readyObserver);
            player2.lifecycleOwner = this.player;
        } catch (Throwable player_exc) {
            LogManager.getLogger("XFA:AminoVideoMedia").error("createViewVideo: %s, SandboxedPlayer construction failed: %s", describe(), player_exc.getMessage());
            // viewCreated stays false. During preload nothing expires now; the next start2 sees
            // prepareFailed and expires.
            this.prepareFailed = true;
            if (this.started && this.handler != null && this.stopRunnable != null) {
                this.handler.postDelayed(this.stopRunnable, 1000);
            }
            return;
        }

        // Set only after the player and both listeners are in place.
        this.viewCreated = true;
    }

    /**
     * Tear down the PlayerClient and remove the SurfaceView.
     * Safe to call multiple times.
     */
    public final void destroyView() {
        LogManager.getLogger("XFA:AminoVideoMedia").info("destroyView: %s", describe());

        try {
            // Cancel any pending timeout so it doesn't fire after teardown
            if (this.timeoutHandler != null) {
                this.timeoutHandler.removeCallbacks(this.timeoutTask);
                // Nulled so a later scheduleTimeout creates a fresh handler.
                this.timeoutHandler = null;
            }

            if (this.startHandler != null) {
                this.startHandler.removeCallbacks(this.startTask);
                this.startHandler = null;
            }

            // Listeners are detached before release, so no event reaches this widget
            // during teardown.
            if (this.player2 != null) {
                // Each teardown step is attempted on its own, so one failure
                // does not skip the remaining steps.
                try {
                    if (this.playerListener != null) {
                        this.player2.removeEventListener(this.playerListener);
                    }
                } catch (Exception ignored) {}
                try {
                    if (this.readyObserver != null) {
                        this.player2.ready.removeObserver(this.readyObserver);
                    }
                } catch (Exception ignored) {}
                try {
                    this.player2.release();
                } catch (Exception ignored) {}
                // Nulled even when release threw, so a second call skips this block.
                this.player2 = null;
            }

            if (this.surfaceView != null) {
                removeViewFromScene();
                this.surfaceView = null;
            }

            // Delete the cached copy of the video, if any
            if (this.cachedUri != null) {
                try {
                    CacheFiles.delete(this.player, this.cachedUri);
                } catch (Exception ignored) {}
                this.cachedUri = null;
            }

            this.playerListener = null;
            this.readyObserver = null;
        } catch (Exception e) {
            LogManager.getLogger("XFA:AminoVideoMedia").error("destroyView: %s, error: %s", describe(), e.getMessage());
        }
    }

    // ==================== AMINO SDK Event Handlers ====================

    /**
     * Handle SDK error callbacks, classifying and reporting the error.
     *
     * @param event error type name from the SDK
     * @param data  Error details (may contain message, what, cause, etc.)
     */
    public final void handleError(String event, Bundle data) {
        // Set before anything that could throw, so even if reporting fails, the next start2
        // expires at once.
        this.prepareFailed = true;

        try {
            LogManager.getLogger("XFA:AminoVideoMedia").error("handleError: %s, event=%s, data=%s",
                    describe(), event, bundleToString(data));

            // Extract a human-readable error message from the bundle
            String errorMsg = extractErrorMessage(data);
            if (errorMsg == null) errorMsg = event;

            // Classify the error for reporting with specific messages
            boolean reportError = false;
            int logType = 2001;
            String errorLog = "Unknown";
            int reportCode = 300;

            if ("DECRYPTION_FAIL".equals(event)) {
                errorLog = "DRM decryption failed";
                reportError = true;
            } else if (errorMsg != null && errorMsg.contains("Decoder init failed")) {
                errorLog = "Device Video Decoders will not initialise";
                logType = 2002;
                reportCode = 60;
                reportError = true;
                // Only init failures count toward the decoder threshold checked below.
                Xibo.decoderFailures.incrementAndGet();
            } else if (errorMsg != null && errorMsg.contains("Decoder failed")) {
                errorLog = "Decoder runtime failure: " + errorMsg;
                logType = 2002;
                reportCode = 3600;
                reportError = true;
            } else if (errorMsg != null && (errorMsg.contains("source") || errorMsg.contains("load")
                    || errorMsg.contains("http") || errorMsg.contains("HTTP") || errorMsg.contains("404"))) {
                errorLog = "Loading video data failed: " + errorMsg;
                reportError = !streaming;
            } else {
                errorLog = "Unknown, error is " + errorMsg;
                logType = 2099;
                reportError = true;
            }

            LogManager.getLogger("XFA:AminoVideoMedia").error("handleError: Cannot display video: %s, Uri=%s. Error=%s.",
                    describe(), this.videoUri, errorMsg);

            // Type 2002 (decoder faults) is always reported; other types are reported only when
            // reportVideoErrors is on.
            if (reportError && (logType == 2002 || PlayerSettings.blacklistVideo)) {
                LogEntry entry = new LogEntry(logType, errorLog, new LocalDateTime().plusSeconds(reportCode),
                        region.layout.layoutInfo.scheduleId, region.layout.layoutId, getMediaIdInt());
                entry.setUri(this.options.getRawOption("uri"));
                ErrorReporter.report(entry);
            }

            // Have we exceeded the decoder failure threshold
            if (Xibo.decoderFailures.get() > 10) {
                Xibo.decoderFailures.set(0);
                ErrorReporter.report(new LogMessage(this.player.getApplicationContext(),
                        "Other", "both", "VIDEO_DECODER", "Decoder Failure Threshold Exceeded"), true);
            }

            // Send errors
            reportErrors();

            // Expire if running
            if (this.started) {
                // During preload, started is false, so nothing expires here; start2 handles it
                // later through prepareFailed.
                this.handler.postDelayed(this.stopRunnable, 1000);
            }

        } catch (Exception e) {
            LogManager.getLogger("XFA:AminoVideoMedia").debug("handleError: %s, Exception in handleError: %s", describe(), e.getMessage());
        }
    }

    /**
     * Handle end of playback.
     * If looping: seek back to 0 and play again.
     * If not looping: stop the widget (schedule expiry).
     * During pre-load: seek back to 0 so the video does not consume an extra loop.
     */
    public final void handlePlaybackEnded() {
        // The preloaded video is rewound so the real run starts from the beginning.
        if (!this.started) {
            LogManager.getLogger("XFA:AminoVideoMedia").info("handlePlaybackEnded: %s, ignored during pre-load", describe());
            if (this.player2 != null) {
                try { this.player2.seek(0); } catch (Exception ignored) {}
            }
            return;
        }

        if (this.durationSeconds > 0 && this.options.getOptionOrDefault("loop", "0").equals("1")) {
            // Looping video: seek back to start
            if (this.player2 != null) {
                try {
                    this.player2.seek(0);
                } catch (Exception e) {
                    LogManager.getLogger("XFA:AminoVideoMedia").debug("handlePlaybackEnded: %s, seekTo(0) failed: %s", describe(), e.getMessage());
                }
            }
        } else if (this.durationSeconds == 0) {
            // final repeat — run stopTask on UI thread
            this.player.runOnUiThread(this.stopRunnable);
        }
    }

    /**
     * Handle playback started.
     * If this is a preloaded video that hasn't been explicitly started,
     * pause at this point (we now have the first frame rendered).
     */
    public final void handlePlaybackStarted() {
        // Pauses at most once per preload, and only before start2 has run; pausedFirstFrame is
        // cleared by startVideo, stop and preload.
        if (!this.started && !this.pausedFirstFrame && this.player2 != null) {
            // Video was preloaded but not explicitly started.
            // At this point we have the first frame loaded.
            try {
                this.player2.setSpeed(0.0f); // Pause the video
                this.pausedFirstFrame = true;
                LogManager.getLogger("XFA:AminoVideoMedia").info("handlePlaybackStarted: %s, paused preloaded video on first frame", describe());
            } catch (Exception e) {
                LogManager.getLogger("XFA:AminoVideoMedia").debug("handlePlaybackStarted: %s, could not pause preloaded video: %s", describe(), e.getMessage());
            }
        }
    }

    /**
     * Called when the SDK player has prepared.
     * Computes the display bounds (with aspect adjustment) and starts the
     * video if the widget is already running.
     */
    public final void handlePrepareReady() {
        try {
            // Not running and already prepared both return without expiring the widget.
            if (!isRunning()) return;

            // Check if we've run before
            if (this.prepared) {
                LogManager.getLogger("XFA:AminoVideoMedia").debug("handlePrepareReady: %s, prepare has already run", describe());
                return;
            }

            final SurfaceView vv = this.surfaceView;
            // Thrown to reach the catch below, which expires the widget after one second.
            if (vv == null) throw new Exception("VideoView is null");

            // Read actual video duration from playback info
            if (this.player2 != null) {
                PlaybackState pi = this.player2.getPlaybackInfo();
                // Stored only when positive; otherwise videoDuration keeps its previous value.
                if (pi != null && pi.duration > 0) {
                    this.videoDuration = (int) pi.duration;
                }
            }

            // Start with the declared position/dimensions from the widget options
            int w = this.width;
            int h = this.height;
            int top = this.top;
            int left = this.left;

            // Handle aspect ratio scaling
            String scaleType = this.options.getOptionOrDefault("scaleType", "aspect");
            // Any other scaleType keeps the declared bounds unchanged.
            if (scaleType.equals("aspect")) {
                int[] videoDim = readVideoSize();
                if (videoDim != null) {
                    // Example: area 1000x1000 and video 2000x1000 give ratio 2 > 1, so h = 500,
                    // and "middle" moves top down by 250.
                    float videoRatio = (float) videoDim[0] / videoDim[1];
                    float areaRatio = (float) this.width / this.height;

                    if (videoRatio > areaRatio) {
                        // Video wider than area — fit to width, letterbox top/bottom
                        h = Math.round(this.width / videoRatio);
                        String vertAlign = this.options.getOptionOrDefault("valign", "middle");
                        if (vertAlign.equals("middle")) {
                            top += Math.round((this.height - h) / 2f);
                        } else if (vertAlign.equals("bottom")) {
                            top += (this.height - h);
                        }
                    } else {
                        // Video taller than area — fit to height, pillarbox left/right
                        w = Math.round(videoRatio * this.height);
                        String horzAlign = this.options.getOptionOrDefault("align", "center");
                        if (horzAlign.equals("center")) {
                            left += Math.round((this.width - w) / 2f);
                        } else if (horzAlign.equals("right")) {
                            left += (this.width - w);
                        }
                    }
                } else {
                    LogManager.getLogger("XFA:AminoVideoMedia").debug("handlePrepareReady: %s, no video size available, skipping aspect adjust", describe());
                }
            }

            // Always recreate the bounds
            this.displayRect = new Bounds(top, left, w, h);

            // Set only after the bounds exist, since startVideo reads displayRect.
            this.prepared = true;

            LogManager.getLogger("XFA:AminoVideoMedia").info("handlePrepareReady: %s, prepare finished with dimensions [%s]",
                    describe(), this.displayRect.describe());

            // Is the widget currently running?
            if (this.started) {
                // Start the video playing if we're in the start method.
                startVideoAfterDelay(vv);
            }

        } catch (Exception e) {
            LogManager.getLogger("XFA:AminoVideoMedia").debug("handlePrepareReady: %s, e=%s", describe(), e.getMessage());

            // Get the region to expire this media
            if (this.player != null && this.stopRunnable != null && this.handler != null) {
                this.handler.postDelayed(this.stopRunnable, 1000);
            }
        }
    }

    // ==================== Media Item Bounds Management ====================

    /**
     * Use the layout bounds as the media position when the
     * showFullScreen option is set.
     */
    public final void configureFullScreen() {
        String scaleType = this.options.getOptionOrDefault("showFullScreen", "0");
        // With showFullScreen "1", the layout's bounds replace the declared position and size.
        // This must happen before handlePrepareReady reads them, which is why markRunning calls it
        // first.
        if (scaleType.equals("1")) {
            Bounds bound = this.region.layout.screenSize;

            this.left = bound.left;
            this.top = bound.top;
            this.width = bound.width;
            this.height = bound.height;
        }
    }

    /**
     * Read the video width and height from the selected track, falling back
     * to the first track. Returns null when no size is available.
     */
    public final int[] readVideoSize() {
        if (this.player2 != null) {
            try {
                TrackInfo trackInfo = this.player2.getTrackInfo();
                List tracks = trackInfo.tracks;
                if (tracks != null && !tracks.isEmpty()) {
                    int index = trackInfo.selectedIndex;
                    Bundle track;
                    // An out-of-range selected index falls back to the first track.
                    if (index >= 0 && index < tracks.size()) {
                        track = (Bundle) tracks.get(index);
                    } else {
                        track = (Bundle) tracks.get(0);
                    }
                    if (track != null) {
                        LogManager.getLogger("XFA:AminoVideoMedia").info("readVideoSize: %s, track bundle keys=%s", describe(), track.keySet());
                        int videoWidth = track.getInt("width", 0);
                        int videoHeight = track.getInt("height", 0);
                        // "width" and "height" are read first, then "video_width" and
                        // "video_height"; null is returned unless both values are positive.
                        if (videoWidth <= 0 || videoHeight <= 0) {
                            videoWidth = track.getInt("video_width", 0);
                            videoHeight = track.getInt("video_height", 0);
                        }
                        if (videoWidth > 0 && videoHeight > 0) {
                            return new int[]{videoWidth, videoHeight};
                        }
                    }
                }
            } catch (Exception e) {
                LogManager.getLogger("XFA:AminoVideoMedia").debug("readVideoSize: %s, e=%s", describe(), e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Apply the mute option to the player.
     */
    public final void setVolume() {
        if (this.player2 != null) {
            try {
                boolean mute = this.options.getOptionOrDefault("mute", "0").equals("1");
                this.player2.setMute(mute);
            } catch (Exception e) {
                LogManager.getLogger("XFA:AminoVideoMedia").debug("setVolume: %s, e=%s", describe(), e.getMessage());
            }
        }
    }

    /**
     * Show the video view in its bounds and start playback.
     */
    public final void startVideo(SurfaceView view) {
        LogManager.getLogger("XFA:AminoVideoMedia").info("startVideo called: %s", describe());
        // Set first so scheduleTimeout no longer arms and start2 cannot start the video a second
        // time.
        this.startRequested = true;

        if (this.durationSeconds == 0) {
            // Fallback task a little after the expected end of the video
            this.startHandler = new Handler();
            // Example: a 30000 ms video posts startTask after 30000 + 20000 + 3000 = 53000 ms.
            long delay = this.videoDuration + 20000;
            this.startHandler.postDelayed(this.startTask, delay + 3000L);
        }

        boolean transitioned = hasTransIn();
        if (transitioned) {
            try {
                this.options.createAnimation(this.region.layout.screenSize, view, this.displayRect,
                        "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                // A failed transition falls back to placing the view directly.
                transitioned = false;
            }
        }
        if (!transitioned) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(this.displayRect.width, this.displayRect.height,
                    this.displayRect.left, this.displayRect.top));
        }

        LogManager.getLogger("XFA:AminoVideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s",
                describe(), this.seekPosition, this.videoDuration);

        long seekTo = this.seekPosition;
        // A seek beyond the known duration restarts from 0.
        if (seekTo > 0L && seekTo > this.videoDuration) {
            LogManager.getLogger("XFA:AminoVideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", describe());
            seekTo = 0L;
        }

        if (!view.isInLayout()) {
            view.requestLayout();
        }

        if (this.player2 != null) {
            try {
                // Resume a video that was paused on its first frame during preload
                if (this.pausedFirstFrame) {
                    this.player2.setSpeed(1.0f);
                    this.pausedFirstFrame = false;
                }
                this.player2.seek(seekTo);
                setVolume();
            } catch (Exception e) {
                LogManager.getLogger("XFA:AminoVideoMedia").debug("startVideoView: %s, resume/seek/volume failed: %s", describe(), e.getMessage());
            }
        }

        if (this.durationSeconds == 0) {
            long now = SystemClock.uptimeMillis();
            // Example: now 100000, duration 30000 and seek 0 give an expiry of 130000 on the
            // uptime clock.
            long end = this.videoDuration + now - this.seekPosition;
            this.startTimeMillis = now;
            this.endTimeMillis = end;
            sendStartStats();
            startChild();
        } else {
            // With a fixed duration, the base class handles timing from the seek position.
            super.start2((int) this.seekPosition);
        }
    }

    /**
     * Start the video, or post the start for later when a delayed start
     * time is set.
     */
    public final void startVideoAfterDelay(SurfaceView view) {
        long startAt = this.delayedStartAt;
        // delayedStartAt is compared with uptimeMillis; only a future time defers the start.
        if (startAt > 0L && startAt > SystemClock.uptimeMillis()) {
            LogManager.getLogger("XFA:AminoVideoMedia").info("startVideoAfterDelay: %s, delay start until %s", describe(), this.delayedStartAt);
            this.handler.postAtTime(new TargetTask(this, 22, view), this.delayedStartAt);
            return;
        }
        startVideo(view);
    }

    // ==================== Lifecycle: Stop ====================

    /**
     * Clean up all VideoMedia resources and invoke parent cleanup.
     */
    @Override
    public final void destroy() {
        LogManager.getLogger("XFA:AminoVideoMedia").info("preDestroy: %s", describe());

        // Destroy the view — this cancels timeouts, cleans up PlayerClient
        // and SurfaceView, and deletes any cached file.
        destroyView();

        super.destroy();
    }

    /**
     * Used to preload the video.
     */
    @Override
    public final void preload() {
        LogManager.getLogger("XFA:AminoVideoMedia").info("preLoad: %s", describe());

        // A stop still in progress records the preload for later and returns.
        if (this.paused) {
            // Not yet stopped, flag for preload when we do stop
            LogManager.getLogger("XFA:AminoVideoMedia").info("preLoad: still stopping %s", describe());
            this.preloadRequested = true;
            return;
        }

        // Repeated preload calls leave state untouched and do not set preloadDone.
        if (this.preloaded) {
            // We've already been preloaded
            LogManager.getLogger("XFA:AminoVideoMedia").info("preLoad: has already been called. %s", describe());
            return;
        } else {
            // Don't allow start by setting a flag.
            this.started = false;

            // Reset video state flags
            this.createRequested = false;
            this.viewCreated = false;
            this.startRequested = false;
            this.prepared = false;
            this.prepareFailed = false;
            this.enforceWakeLock = false;
            this.hasPlayed = false;
            this.pausedFirstFrame = false;

            // Mark as preloaded
            this.preloaded = true;

            // Preload now if requested.
            if (PlayerSettings.isMultipleDecoderAllowed(this.player.getApplicationContext())) {
                LogManager.getLogger("XFA:AminoVideoMedia").info("preLoad: pre-building SDK %s", describe());
                // Set so start2 waits for prepare instead of building a second player.
                this.createRequested = true;
                this.player.runOnUiThread(this.preloadTask);
            }
        }

        // Reached only on a first preload, whether or not preloading is enabled.
        this.preloadDone = true;
    }

    @Override
    public final boolean canRun() {
        switch (mode) {
            case 0:
                if (!this.isRunning())
                    return false;
                // Mode 0 needs only a non-empty uri; other modes need the file to be available.
                return !Strings.isNullOrEmpty(this.options.getRawOption("uri"));
            default:
                if (!this.isRunning()) {
                    return false;
                } else {
                    return MediaFiles.getInstance(this.player)
                            .isAvailable(this.player, this.options.getRawOption("uri"));
                }
        }
    }

    @Override
    public final View getView() {
        return this.surfaceView;
    }

    @Override
    public final boolean isOverlay() {
        // True between createView and destroyView.
        return this.surfaceView != null;
    }

    @Override
    public final void markRunning() {
        switch (mode) {
            case 0:
                configureFullScreen();
                try {
                    // The uri option is URL-decoded as UTF-8; if that throws, the widget is marked
                    // not running.
                    this.videoUri = Uri.parse(URLDecoder.decode(this.options.getRawOption("uri"), "UTF-8"));
                    setRunning(true);
                } catch (UnsupportedEncodingException e) {
                    setRunning(false);
                }
                return;
            default:
                this.configureFullScreen();
                File file = MediaFiles.getFile(this.player, this.options.getRawOption("uri"));
                // A missing path or a directory marks the widget not running.
                if (file.exists() && file.isFile()) {
                    this.videoUri = Uri.parse("file://" + file.getAbsolutePath());
                    this.setRunning(true);
                } else {
                    this.setRunning(false);
                }
        }
    }
}
