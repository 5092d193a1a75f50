package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;

import geometry.Bounds;

import listeners.VideoErrorListener;
import listeners.VideoPreparedListener;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;
import uk.org.galrivio.xmds.PlayerSettings;
import app.support.TargetTask;

/**
 * Base for video media. Kind 0 plays through ExoPlayer, any other kind through a VideoView
 * or a texture based video view.
 */
public abstract class UriMediaBase extends MediaWidget {
    public Uri uri;

    /**
     * The region the view is moved into at play time; until then the view sits off screen.
     */
    public Bounds layoutBounds;
    public Handler handler2;
    /**
     * Set only when durationSeconds is 0; it carries the check that ends a video that runs past
     * its expected length.
     */
    public Handler delayHandler;
    public boolean preLoaded = false;
    public boolean preparing = false;
    public boolean finished = false;
    public boolean started = false;
    public boolean videoStarted = false;
    public boolean prepareFailed = false;
    /**
     * Used as milliseconds, being added to millisecond delays and to uptimeMillis.
     */
    public int duration = 0;
    /**
     * These are typed Object because their contents depend on kind. For kind 0 mediaPlayer is an
     * ExoPlayer, videoView a SurfaceView and errorListener the Boolean streaming flag; otherwise
     * each holds a WeakReference to the created view.
     */
    public Object errorListener;
    public Object mediaPlayer;
    public Object videoView;

    /**
     * These are fixed by the constructor, and their concrete classes differ by kind, so every use
     * casts them to what that kind expects.
     */
    public final Object completionListener;
    public final Runnable createViewRunnable;
    public final Object preparedListener;
    public final Runnable expireRunnable;
    /**
     * The start offset in milliseconds. start2 resets it to 0, and a value above duration is
     * ignored at play time.
     */
    public long seekPosition = 0;

    // Mute the player if the media options ask for it
    public static void applyMute(final UriMediaBase media) {
        if (media.options.getOptionOrDefault("mute", "0").equals("1")) {
            ((ExoPlayer) media.mediaPlayer).setVolume(0.0F);
        }
    }

    @Override
    public final boolean isOverlay() {
        // For kind 0 the media counts as an overlay only once its view exists. For other kinds
        // either weak reference being set is enough, even if its referent has been collected.
        switch (kind) {
            case 0: return getView() != null;
            default: return mediaPlayer != null || videoView != null;
        }
    }

    @Override
    public final void stop() {
        // Clearing preLoaded lets the next preload run its preload again rather than log that
        // it already ran.
        switch (kind) {
            case 0:
                LogManager.getLogger("XFA:ExoVideoMedia").info("stop: %s", describe());
                preLoaded = false;
                started = false;
                preparing = false;
                finished = false;
                videoStarted = false;
                prepared = false;
                prepareFailed = false;
                destroyExoView();
                super.stop();
                break;
            default:
                LogManager.getLogger("XFA:VideoMedia").info("stop: %s", describe());
                preLoaded = false;
                started = false;
                preparing = false;
                finished = false;
                videoStarted = false;
                prepared = false;
                prepareFailed = false;
                destroyView();
                super.stop();
                break;
        }
    }

    @Override
    public final View getView() {
        // For kind 0 the field read depends on useSurfaceVideoView. Otherwise mediaPlayer is
        // preferred over videoView, and null comes back when neither is set or its referent was
        // collected.
        switch (kind) {
            case 0:
                return (PlayerSettings.useSurfaceVideoView
                            ? (SurfaceView) videoView
                            : (TextureView) textureView);
            default:
                View view = null;
                if (mediaPlayer != null) {
                    view = (View) ((WeakReference) mediaPlayer).get();
                } else if (videoView != null) {
                    view = (View) ((WeakReference) videoView).get();
                }
                return view;
        }
    }

    @Override
    public void markRunning() {
        // With showFullScreen set to "1", the screen bounds replace the region geometry. Both
        // branches are identical.
        switch (kind) {
            case 0:
                running = true;
                // Does the user want a full-screen video?
                if (options.getOptionOrDefault("showFullScreen", "0").equals("1")) {
                    // Get the screen size and set the video view to that size.
                    Bounds resolution = region.layout.screenSize;
                    left = resolution.left;
                    top = resolution.top;
                    width = resolution.width;
                    height = resolution.height;
                }
                break;
            default:
                running = true;
                // Does the user want a full-screen video?
                if (options.getOptionOrDefault("showFullScreen", "0").equals("1")) {
                    // Get the screen size and set the video view to that size.
                    Bounds resolution = region.layout.screenSize;
                    left = resolution.left;
                    top = resolution.top;
                    width = resolution.width;
                    height = resolution.height;
                }
                break;
        }
    }

    public Object textureView;

    @Override
    public final void start2(int position) {
        // The position argument is not used: seekPosition is reset to 0, and 0 is the position
        // logged.
        switch (kind) {
            case 0:
                LogManager.getLogger("XFA:ExoVideoMedia").info("start: Video %s start on position %s", describe(), 0);
                this.resetFlags();
                this.started = true;
                if (this.prepareFailed) {
                    LogManager.getLogger("XFA:ExoVideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", describe());
                    // A failed prepare ends the media via stopTask after one second.
                    this.handler.postDelayed(this.stopRunnable, 1000L);
                } else {
                    this.seekPosition = 0;
                    // There are three cases. With no preload running, build the view now. With the
                    // preload prepared but not yet playing, play it. Otherwise only log and wait,
                    // since nothing is started here.
                    if (!this.preparing) {
                        this.createExoView();
                    } else if (this.prepared && !this.videoStarted) {
                        this.startExoVideoAfterDelay(this.getView());
                    } else {
                        LogManager.getLogger("XFA:ExoVideoMedia").info("start: Waiting for onPrepare to finish: %s",
                                this.describe());
                    }
                    // A new Handler is made on each start and fires after 5 seconds. The destroy
                    // path removes the callback and nulls the field.
                    this.handler2 = new Handler();
                    this.handler2.postDelayed(this.expireRunnable, 5000L);
                }
                break;
            default:
                LogManager.getLogger("XFA:VideoMedia").info("start: Video %s start on position %s", describe(), 0);
                this.resetFlags();
                this.started = true;
                if (this.prepareFailed) {
                    LogManager.getLogger("XFA:VideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", describe());
                    this.handler.postDelayed(this.stopRunnable, 1000L);
                } else {
                    this.seekPosition = 0;
                    if (!this.preparing) {
                        this.createView();
                    } else if (this.prepared && !this.videoStarted) {
                        this.startVideoAfterDelay(this.getView());
                    } else {
                        LogManager.getLogger("XFA:VideoMedia").info("start: Waiting for onPrepare to finish: %s",
                                this.describe());
                    }
                    this.handler2 = new Handler();
                    this.handler2.postDelayed((VideoTimeoutCheck) this.textureView, 5000L);
                }
                break;
        }
    }

    @Override
    public final void destroy() {
        switch (kind) {
            case 0:
                LogManager.getLogger("XFA:ExoVideoMedia").info("preDestroy: %s", describe());
                destroyExoView();
                super.destroy();
                break;
            default:
                LogManager.getLogger("XFA:VideoMedia").info("preDestroy: %s", describe());
                destroyView();
                super.destroy();
                break;
        }
    }

    @Override
    public final void preload() {
        switch (kind) {
            case 0:
                LogManager.getLogger("XFA:ExoVideoMedia").info("preLoad: %s", describe());

                // A preload that arrives while a stop is still in progress is recorded in
                // preloadRequested rather than dropped.
                if (this.paused) {
                    LogManager.getLogger("XFA:ExoVideoMedia").info("preLoad: still stopping %s", describe());
                    this.preloadRequested = true;
                } else if (preLoaded) {
                    LogManager.getLogger("XFA:ExoVideoMedia").info("preLoad: has already been called. %s", describe());
                } else {
                    this.started = false;
                    this.preparing = false;
                    this.finished = false;
                    this.videoStarted = false;
                    this.prepared = false;
                    this.prepareFailed = false;
                    this.preLoaded = true;
                    // The view is built ahead of start2 only when multiple decoders are allowed
                    // and isTooHeavy() is false. Setting preparing to true makes start2 skip
                    // building a second one.
                    if (PlayerSettings.isMultipleDecoderAllowed(player.getApplicationContext()) && !this.isTooHeavy()) {
                        this.preparing = true;
                        LogManager.getLogger("XFA:ExoVideoMedia").info(
                                "preLoad: use multiple decoders, calling create video. %s", describe());
                        // The view must be created on the UI thread.
                        player.runOnUiThread(this.createViewRunnable);
                    } else {
                        LogManager.getLogger("XFA:ExoVideoMedia").info(
                                "preLoad: not pre-creating decoder (multipleDecoders=%s, heavy=%s). %s",
                                PlayerSettings.isMultipleDecoderAllowed(player.getApplicationContext()), this.heavy, describe());
                    }
                    // loaded is set whether or not the decoder was built early.
                    this.loaded = true;
                }
                break;
            default:
                LogManager.getLogger("XFA:VideoMedia").info("preLoad: %s", describe());

                if (this.paused) {
                    LogManager.getLogger("XFA:VideoMedia").info("preLoad: still stopping %s", describe());
                    this.preloadRequested = true;
                } else if (preLoaded) {
                    LogManager.getLogger("XFA:VideoMedia").info("preLoad: has already been called. %s", describe());
                } else {
                    this.started = false;
                    this.preparing = false;
                    this.finished = false;
                    this.videoStarted = false;
                    this.prepared = false;
                    this.prepareFailed = false;
                    this.preLoaded = true;
                    if (PlayerSettings.isMultipleDecoderAllowed(player.getApplicationContext()) && !this.isTooHeavy()) {
                        this.preparing = true;
                        LogManager.getLogger("XFA:VideoMedia").info(
                                "preLoad: use multiple decoders, calling create video. %s", describe());
                        player.runOnUiThread(this.createViewRunnable);
                    } else {
                        LogManager.getLogger("XFA:VideoMedia").info(
                                "preLoad: not pre-creating decoder (multipleDecoders=%s, heavy=%s). %s",
                                PlayerSettings.isMultipleDecoderAllowed(player.getApplicationContext()), this.heavy, describe());
                    }
                    this.loaded = true;
                }
                break;
        }
    }

    /**
     * Builds the ExoPlayer, its output view and its media item, then adds the view off screen. It
     * returns early if the widget is no longer running.
     */
    public void createExoView() {
        LogManager.getLogger("XFA:ExoVideoMedia").info("createViewVideo: %s", describe());

        if (!this.isRunning()) {
            LogManager.getLogger("XFA:ExoVideoMedia").warn("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }

        if (this.finished) {
            LogManager.getLogger("XFA:ExoVideoMedia").warn("createViewVideo: %s, already finished", describe());
        }

        this.ensureHandler();

        // Create our ExoPlayer
        final Context context = player.getApplicationContext();
        final ExoPlayer.Builder builder = new ExoPlayer.Builder(context, new DefaultRenderersFactory(context));
        // A missing scaleType counts as "aspect"; any other value takes the second branch.
        if (this.options.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } else {
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
        mediaPlayer = builder.build();

        // The view type chosen here must match the field getView reads for kind 0, or getView
        // returns null.
        if (PlayerSettings.useSurfaceVideoView) {
            final SurfaceView surfaceView = new SurfaceView(context);
            videoView = surfaceView;
            ((ExoPlayer) mediaPlayer).setVideoSurfaceView(surfaceView);
        } else {
            final TextureView view = new TextureView(context);
            textureView = view;
            ((ExoPlayer) mediaPlayer).setVideoTextureView(view);
        }

        // Position off screen
        positionOffScreen();

        // Don't play as soon as the media is ready
        ((ExoPlayer) mediaPlayer).setPlayWhenReady(false);

        // Listen to the player
        // The listener is registered before the media item is set and the player prepared.
        // destroyExoView removes this same instance.
        ((ExoPlayer) mediaPlayer).addListener((PlaybackListener) preparedListener);

        // set the media item for the URI
        ((ExoPlayer) mediaPlayer).setMediaItem(MediaItem.fromUri(uri));

        // Prepare the player
        ((ExoPlayer) mediaPlayer).prepare();

        // Add the view before we set the layout parameters for it, but make sure it's positioned off screen until
        // we've had a chance to size it.
        addViewToScene();
        // finished is set once the view is in the scene; a later createExoView call only logs
        // a warning about it.
        finished = true;
    }

    /**
     * Plays the prepared player inside the region. With durationSeconds 0 the video's own length
     * drives the end time and stats; otherwise super.start2 handles timing.
     */
    public void startExoVideo(final View view) {
        // Start the video playing
        LogManager.getLogger("XFA:ExoVideoMedia").info("startVideo called: %s", describe());

        videoStarted = true;

        // Without a duration set, expect the video to complete within its length plus 23 seconds,
        // otherwise the completion runnable ends it.
        if (durationSeconds == 0) {
            delayHandler = new Handler();
            // Example: duration 60000 posts the check after 83000 ms.
            delayHandler.postDelayed((MediaTimeoutCheck) completionListener, (20000 + duration) + 3000);
        }

        // Check for transitions
        boolean hasTransition = hasTransIn();
        if (hasTransition) {
            // If creating or starting the transition throws, the view is placed directly at the
            // region bounds instead.
            try {
                options.createAnimation(region.layout.screenSize, view, layoutBounds, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                hasTransition = false;
            }
        }

        // Set the layout parameters of the video (according to the region)
        if (!hasTransition) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(layoutBounds.width, layoutBounds.height, layoutBounds.left, layoutBounds.top));
        }

        // Play the video
        LogManager.getLogger("XFA:ExoVideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", describe(), seekPosition, duration);

        // Check if the seek value is greater than the video duration
        // if it is then we should reset the seekValue, as it will look like the video has finished
        long seekTo = seekPosition;
        // Example: duration 30000 and seekPosition 45000 give seekTo 0. A seekTo of 0 is never
        // passed to a seek call.
        if (seekTo > 0 && seekTo > duration) {
            LogManager.getLogger("XFA:ExoVideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", describe());
            seekTo = 0;
        }

        // A layout pass is requested so the new layout parameters apply before playback begins.
        if (!view.isInLayout()) {
            view.requestLayout();
        }

        if (seekTo > 0) {
            ((ExoPlayer) mediaPlayer).seekTo(seekTo);
        }

        // Start playing
        ((ExoPlayer) mediaPlayer).play();

        // Store the start time and the end time
        if (durationSeconds == 0) {
            startTimeMillis = SystemClock.uptimeMillis();
            // Example: start uptime 1000000, duration 60000 and seekPosition 10000 give an end
            // time of 1050000.
            endTimeMillis = startTimeMillis + duration - seekPosition;

            // Send a log message
            sendStartStats();

            // Start our child widgets (the overlays)
            startChild();
        } else {
            // The int cast is exact only for positions up to Integer.MAX_VALUE ms.
            super.start2((int) seekPosition);
        }
    }

    /**
     * Keeps only a WeakReference to the new view, in videoView for the surface setting and in
     * mediaPlayer otherwise. getView and destroyView depend on which field is set.
     */
    public void createView() {
        LogManager.getLogger("XFA:VideoMedia").info("createViewVideo: %s", describe());

        if (!this.isRunning()) {
            LogManager.getLogger("XFA:VideoMedia").warn("createViewVideo: %s, Media no longer initialised", this.describe());
            return;
        }

        if (this.finished) {
            LogManager.getLogger("XFA:VideoMedia").warn("createViewVideo: %s, already finished", describe());
        }

        if (PlayerSettings.useSurfaceVideoView) {
            // Create a new VideoView and set as callbacks
            VideoView vv;
            if (options.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                vv = new VideoView(player.getApplicationContext());
            } else {
                // Stretch the video to the region
                vv = new StretchVideoView(player.getApplicationContext());
            }
            videoView = new WeakReference<>(vv);

            this.ensureHandler();

            // Listeners are set before setVideoURI so callbacks for this URI reach them.
            vv.setOnCompletionListener((MediaCompletionListener) completionListener);
            vv.setOnErrorListener((VideoErrorListener) errorListener);
            vv.setOnPreparedListener((VideoPreparedListener) preparedListener);

            // Set the URI that we have been given
            vv.setVideoURI(uri);
        } else {
            XiboTextureVideoView vv = new XiboTextureVideoView(player.getApplicationContext(), null);
            mediaPlayer = new WeakReference<>(vv);
            // Any scaleType other than "aspect" makes the texture view override its own measuring.
            if (!options.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                vv.setOverrideOnMeasure(true);
            }

            this.ensureHandler();

            vv.setOnCompletionListener((MediaCompletionListener) completionListener);
            vv.setOnErrorListener((VideoErrorListener) errorListener);
            vv.setOnPreparedListener((VideoPreparedListener) preparedListener);

            // Set the URI that we have been given
            vv.setVideoURI(uri);
        }

        // Add the view before we set the layout parameters for it, but make sure it's positioned off screen until
        // we've had a chance to size it.
        positionOffScreen();
        addViewToScene();
        finished = true;
    }

    public void startVideo(final View view) {
        // Start the video playing
        LogManager.getLogger("XFA:VideoMedia").info("startVideo called: %s", describe());

        videoStarted = true;

        // Without a duration set, expect the video to complete within its length plus 13 seconds,
        // otherwise the expire runnable ends it.
        if (this.durationSeconds == 0) {
            this.delayHandler = new Handler();
            // Example: duration 60000 posts the check after 73000 ms.
            this.delayHandler.postDelayed(this.expireRunnable, (10000 + this.duration) + 3000);
        }

        // Check for transitions
        boolean hasTransition = this.hasTransIn();
        if (hasTransition) {
            try {
                options.createAnimation(region.layout.screenSize, view, this.layoutBounds, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                hasTransition = false;
            }
        }

        // Set the layout parameters of the video (according to the region)
        if (!hasTransition) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(this.layoutBounds.width, this.layoutBounds.height, this.layoutBounds.left, this.layoutBounds.top));
        }

        // Play the video
        LogManager.getLogger("XFA:VideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", this.describe(), this.seekPosition, this.duration);

        // Check the seek value isn't greater than the video duration
        // if it is then we should reset the seekValue, as it will look like the video has finished
        long seekTo = this.seekPosition;
        if (seekTo > 0 && seekTo > duration) {
            LogManager.getLogger("XFA:VideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", this.describe());
            seekTo = 0;
        }

        if (!view.isInLayout()) {
            view.requestLayout();
        }

        // Any view that is not a VideoView is cast to XiboTextureVideoView, so other View types
        // fail here.
        if (view instanceof VideoView) {
            if (seekTo > 0) {
                ((VideoView) view).seekTo((int) seekTo);
            }
            if (!((VideoView) view).isPlaying()) {
                ((VideoView) view).start();
            }
        } else {
            if (seekTo > 0) {
                ((XiboTextureVideoView) view).seekTo((int) seekTo);
            }
            if (!((XiboTextureVideoView) view).isPlaying()) {
                ((XiboTextureVideoView) view).start();
            }
        }

        // Store the start time and the end time
        if (this.durationSeconds == 0) {
            this.startTimeMillis = SystemClock.uptimeMillis();
            this.endTimeMillis = this.startTimeMillis + this.duration - this.seekPosition;

            // Send a log message
            this.sendStartStats();

            // Start our child widgets (the overlays)
            this.startChild();
        } else {
            super.start2((int) seekPosition);
        }
    }

    /**
     * Clears the timers, detaches the listener and output, and drops the views. Any exception is
     * logged and swallowed, so stop() and destroy() still reach their super calls.
     */
    public void destroyExoView() {
        LogManager.getLogger("XFA:ExoVideoMedia").info("destroyView: %s", describe());

        try {
            // Each handler field is nulled after its callback is removed, so a repeated call skips
            // it.
            if (this.handler2 != null) {
                this.handler2.removeCallbacks(this.expireRunnable);
                this.handler2 = null;
            }

            if (this.delayHandler != null) {
                this.delayHandler.removeCallbacks((MediaTimeoutCheck) this.completionListener);
                this.delayHandler = null;
            }

            if (this.mediaPlayer != null) {
                // Remove our listener from the player
                ExoPlayer exoPlayer = (ExoPlayer) this.mediaPlayer;
                exoPlayer.removeListener((PlaybackListener) this.preparedListener);

                // Stop the player
                exoPlayer.stop();

                // Detach the video output
                exoPlayer.clearVideoSurface();

                exoPlayer.release();

                // The view leaves the scene only when a player existed; videoView and textureView
                // are cleared either way.
                removeViewFromScene();
                this.mediaPlayer = null;
            }

            if (videoView != null) {
                videoView = null;
            }
            if (textureView != null) {
                textureView = null;
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:ExoVideoMedia").error("destroyView: %s, error: %s", this.describe(), e.getMessage());
        }
    }

    /**
     * Starts now unless delayedStartAt is positive and still ahead of uptimeMillis; then the start
     * is posted for that time.
     */
    public void startExoVideoAfterDelay(final View view) {
        if (this.delayedStartAt > 0 && this.delayedStartAt > SystemClock.uptimeMillis()) {
            LogManager.getLogger("XFA:ExoVideoMedia").info("startVideoAfterDelay: %s, delay start until %s", this.describe(), this.delayedStartAt);
            this.handler.postAtTime(new TargetTask(this, 23, view), this.delayedStartAt);
        } else {
            this.startExoVideo(view);
        }
    }

    public void destroyView() {
        LogManager.getLogger("XFA:VideoMedia").info("destroyView: %s", describe());

        try {
            // The referent may already be collected; the reference is still cleared and the field
            // nulled.
            if (this.mediaPlayer != null) {
                XiboTextureVideoView vv = (XiboTextureVideoView) ((WeakReference) this.mediaPlayer).get();
                if (vv != null) {
                    if (vv.isPlaying()) {
                        vv.stopPlayback();
                    }
                }
                removeViewFromScene();
                ((WeakReference) this.mediaPlayer).clear();
                this.mediaPlayer = null;
            }

            if (videoView != null) {
                VideoView vv = (VideoView) ((WeakReference) videoView).get();
                if (vv != null) {
                    if (vv.isPlaying()) {
                        vv.stopPlayback();
                    }
                }
                removeViewFromScene();
                ((WeakReference) videoView).clear();
                videoView = null;
            }

            if (this.handler2 != null) {
                this.handler2.removeCallbacks((VideoTimeoutCheck) this.textureView);
                this.handler2 = null;
            }

            if (this.delayHandler != null) {
                this.delayHandler.removeCallbacks(this.expireRunnable);
                this.delayHandler = null;
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:VideoMedia").error("destroyView: %s, error: %s", this.describe(), e.getMessage());
        }
    }

    /**
     * Starts now unless delayedStartAt is positive and still ahead of uptimeMillis; then the start
     * is posted for that time.
     */
    public void startVideoAfterDelay(final View view) {
        if (this.delayedStartAt > 0L && this.delayedStartAt > SystemClock.uptimeMillis()) {
            LogManager.getLogger("XFA:VideoMedia").info("startVideoAfterDelay: %s, delay start until %s", this.describe(), this.delayedStartAt);
            this.handler.postAtTime(new TargetTask(this, 24, view), this.delayedStartAt);
        } else {
            this.startVideo(view);
        }
    }

    public final int kind;

    /**
     * The listeners and runnables are final and built once here, so the very same objects can
     * later be removed from the handlers and from the player.
     */
    public UriMediaBase(final int kind) {
        this.kind = kind;
        switch (this.kind) {
            case 1:
                this.preLoaded = false;
                this.preparing = false;
                this.finished = false;
                this.started = false;
                this.videoStarted = false;
                this.prepared = false;
                this.prepareFailed = false;
                this.duration = 0;
                // For kind 1 textureView holds a VideoTimeoutCheck. start2 posts that same object
                // and destroyView removes it.
                this.textureView = new VideoTimeoutCheck(this, 0);
                this.expireRunnable = new VideoTimeoutCheck(this, 1);
                this.seekPosition = 0L;
                this.completionListener = new MediaCompletionListener(this, 1);
                this.errorListener = new VideoErrorListener(this, 1);
                this.preparedListener = new VideoPreparedListener(this, 1);
                this.createViewRunnable = new VideoTimeoutCheck(this, 2);
                break;
            default:
                this.preLoaded = false;
                this.preparing = false;
                this.finished = false;
                this.started = false;
                this.videoStarted = false;
                this.prepared = false;
                this.prepareFailed = false;
                this.duration = 0;
                this.expireRunnable = new MediaTimeoutCheck(this, 0);
                this.completionListener = new MediaTimeoutCheck(this, 1);
                this.errorListener = false;
                this.seekPosition = 0L;
                this.preparedListener = new PlaybackListener(this);
                this.createViewRunnable = new MediaTimeoutCheck(this, 2);
                break;
        }
    }
}
