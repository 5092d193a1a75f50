package app.media;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import display.DisplayHelper;

import k1.c1_2;

import layout.Bounds;

import listeners.VideoErrorListener;
import listeners.VideoPreparedListener;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;
import uk.org.galrivio.xmds.PlayerSettings;

import v0.ExoPlayerImpl;
import v0.t0_2;
import v0.v0_2;
import v0.z0_2;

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
    public boolean prepared = false;
    public boolean prepareFailed = false;
    /**
     * Used as milliseconds, being added to millisecond delays and to uptimeMillis.
     */
    public int duration = 0;
    /**
     * These are typed Object because their contents depend on kind. For kind 0 mediaPlayer is an
     * ExoPlayerImpl and videoView a SurfaceView; otherwise each holds a WeakReference to the
     * created view.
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
        if (media.options.getOption("mute", "0").equals("1")) {
            ExoPlayerImpl exoPlayer = (ExoPlayerImpl) media.mediaPlayer;
            exoPlayer.A();
            float volume = r0.u_2.h(0.0F, 0.0F, 1.0F);
            // Nothing more is done when X already equals the new volume, so repeated calls have no
            // further effect.
            if (exoPlayer.X != volume) {
                exoPlayer.X = volume;
                exoPlayer.u(1, 2, exoPlayer.z.e * volume);
                v0.s_2 volumeEvent = new v0.s_2(volume);
                exoPlayer.m.e(22, volumeEvent);
            }
        }
    }

    @Override
    public final boolean isOverlay() {
        // For kind 0 the media counts as an overlay only once its view exists. For other kinds
        // either weak reference being set is enough, even if its referent has been collected.
        switch (kind) {
            case 0: return getView() != null;
            default: return (WeakReference) mediaPlayer != null || (WeakReference) videoView != null;
        }
    }

    @Override
    public final void stop() {
        // Clearing preLoaded lets the next requestStop run its preload again rather than log that
        // it already ran.
        switch (kind) {
            case 0:
                LogManager.get("XFA:ExoVideoMedia").info("stop: %s", getDescription());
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
                LogManager.get("XFA:VideoMedia").info("stop: %s", getDescription());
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
                if ((WeakReference) mediaPlayer != null) {
                    view = (View) ((WeakReference) mediaPlayer).get();
                } else if ((WeakReference) videoView != null) {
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
                if (options.getOption("showFullScreen", "0").equals("1")) {
                    // Get the screen size and set the video view to that size.
                    Bounds resolution = DisplayHelper.getScreenBounds();
                    left = resolution.x;
                    top = resolution.y;
                    width = resolution.width;
                    height = resolution.height;
                }
                break;
            default:
                running = true;
                // Does the user want a full-screen video?
                if (options.getOption("showFullScreen", "0").equals("1")) {
                    // Get the screen size and set the video view to that size.
                    Bounds resolution = DisplayHelper.getScreenBounds();
                    left = resolution.x;
                    top = resolution.y;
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
                LogManager.get("XFA:ExoVideoMedia").info("start: Video %s start on position %s", getDescription(), 0);
                this.prepareStart();
                this.started = true;
                if (this.prepareFailed) {
                    LogManager.get("XFA:ExoVideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", getDescription());
                    // A failed prepare ends the media via stopTask after one second.
                    this.handler.postDelayed(this.stopTask, 1000L);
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
                        LogManager.get("XFA:ExoVideoMedia").info("start: Waiting for onPrepare to finish: %s",
                                this.getDescription());
                    }
                    // A new Handler is made on each start and fires after 5 seconds. The destroy
                    // path removes the callback and nulls the field.
                    this.handler2 = new Handler();
                    this.handler2.postDelayed(this.expireRunnable, 5000L);
                }
                break;
            default:
                LogManager.get("XFA:VideoMedia").info("start: Video %s start on position %s", getDescription(), 0);
                this.prepareStart();
                this.started = true;
                if (this.prepareFailed) {
                    LogManager.get("XFA:VideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", getDescription());
                    this.handler.postDelayed(this.stopTask, 1000L);
                } else {
                    this.seekPosition = 0;
                    if (!this.preparing) {
                        this.createView();
                    } else if (this.prepared && !this.videoStarted) {
                        this.startVideoAfterDelay(this.getView());
                    } else {
                        LogManager.get("XFA:VideoMedia").info("start: Waiting for onPrepare to finish: %s",
                                this.getDescription());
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
                LogManager.get("XFA:ExoVideoMedia").info("preDestroy: %s", getDescription());
                destroyExoView();
                super.destroy();
                break;
            default:
                LogManager.get("XFA:VideoMedia").info("preDestroy: %s", getDescription());
                destroyView();
                super.destroy();
                break;
        }
    }

    @Override
    public final void requestStop() {
        switch (kind) {
            case 0:
                LogManager.get("XFA:ExoVideoMedia").info("preLoad: %s", getDescription());

                // A preload that arrives while a stop is still in progress is recorded in
                // preloadRequested rather than dropped.
                if (this.stopRequested) {
                    LogManager.get("XFA:ExoVideoMedia").info("preLoad: still stopping %s", getDescription());
                    this.preloadRequested = true;
                } else if (preLoaded) {
                    LogManager.get("XFA:ExoVideoMedia").info("preLoad: has already been called. %s", getDescription());
                } else {
                    this.started = false;
                    this.preparing = false;
                    this.finished = false;
                    this.videoStarted = false;
                    this.prepared = false;
                    this.prepareFailed = false;
                    this.preLoaded = true;
                    // The view is built ahead of start2 only when multiple decoders are allowed
                    // and isAllowed() is false. Setting preparing to true makes start2 skip
                    // building a second one.
                    if (PlayerSettings.isMultipleDecoderAllowed(player.getApplicationContext()) && !this.isAllowed()) {
                        this.preparing = true;
                        LogManager.get("XFA:ExoVideoMedia").info(
                                "preLoad: use multiple decoders, calling create video. %s", getDescription());
                        // The view must be created on the UI thread.
                        player.runOnUiThread(this.createViewRunnable);
                    } else {
                        LogManager.get("XFA:ExoVideoMedia").info(
                                "preLoad: not pre-creating decoder (multipleDecoders=%s, heavy=%s). %s",
                                PlayerSettings.isMultipleDecoderAllowed(player.getApplicationContext()), this.heavy, getDescription());
                    }
                    // preLoadDone is set whether or not the decoder was built early.
                    this.preLoadDone = true;
                }
                break;
            default:
                LogManager.get("XFA:VideoMedia").info("preLoad: %s", getDescription());

                if (this.stopRequested) {
                    LogManager.get("XFA:VideoMedia").info("preLoad: still stopping %s", getDescription());
                    this.preloadRequested = true;
                } else if (preLoaded) {
                    LogManager.get("XFA:VideoMedia").info("preLoad: has already been called. %s", getDescription());
                } else {
                    this.started = false;
                    this.preparing = false;
                    this.finished = false;
                    this.videoStarted = false;
                    this.prepared = false;
                    this.prepareFailed = false;
                    this.preLoaded = true;
                    if (PlayerSettings.isMultipleDecoderAllowed(player.getApplicationContext()) && !this.isAllowed()) {
                        this.preparing = true;
                        LogManager.get("XFA:VideoMedia").info(
                                "preLoad: use multiple decoders, calling create video. %s", getDescription());
                        player.runOnUiThread(this.createViewRunnable);
                    } else {
                        LogManager.get("XFA:VideoMedia").info(
                                "preLoad: not pre-creating decoder (multipleDecoders=%s, heavy=%s). %s",
                                PlayerSettings.isMultipleDecoderAllowed(player.getApplicationContext()), this.heavy, getDescription());
                    }
                    this.preLoadDone = true;
                }
                break;
        }
    }

    /**
     * Builds the ExoPlayer, its output view and its media item, then adds the view off screen. It
     * returns early if the widget is no longer running.
     */
    public void createExoView() {
        LogManager.get("XFA:ExoVideoMedia").info("createViewVideo: %s", getDescription());

        if (!this.isRunning()) {
            LogManager.get("XFA:ExoVideoMedia").warn("createViewVideo: %s, Media no longer initialised", getDescription());
            return;
        }

        if (this.finished) {
            LogManager.get("XFA:ExoVideoMedia").warn("createViewVideo: %s, already finished", getDescription());
        }

        this.ensureHandler();

        // Create our ExoPlayer
        final Context context = player.getApplicationContext();
        final a.c_2 factory = new a.c_2();
        factory.b = context;
        factory.c = new androidx.emoji2.text.m_2(context, false);
        factory.a_3 = true;
        final v0.m_2 builder = new v0.m_2(player.getApplicationContext(), factory);
        // A missing scaleType counts as "aspect"; any other value takes the second branch.
        if (this.options.getOption("scaleType", "aspect").equals("aspect")) {
            r0.a_2.k(!builder.q);
            builder.j = 1;
        } else {
            r0.a_2.k(!builder.q);
            builder.j = 2;
        }

        // q is set only after every builder field is written, and each of those writes sits behind
        // a check on !builder.q.
        r0.a_2.k(!builder.q);
        builder.q = true;
        mediaPlayer = new ExoPlayerImpl(builder);

        // The view type chosen here must match the field getView reads for kind 0, or getView
        // returns null.
        if (PlayerSettings.useSurfaceVideoView) {
            Context appContext = player.getApplicationContext();
            final SurfaceView surfaceView = new SurfaceView(appContext);
            videoView = surfaceView;

            ExoPlayerImpl player1 = (ExoPlayerImpl) mediaPlayer;
            player1.A();

            if (surfaceView instanceof q1.p_2) {
                player1.t();
                player1.v(surfaceView);
                SurfaceHolder surfaceHolder = surfaceView.getHolder();
                player1.R = false;
                player1.P = surfaceHolder;
                surfaceHolder.addCallback(player1.w);
                Surface surface = player1.P.getSurface();
                if (surface != null && surface.isValid()) {
                    Rect frame = player1.P.getSurfaceFrame();
                    player1.r(frame.width(), frame.height());
                } else {
                    player1.r(0, 0);
                }
            } else {
                final ExoPlayerImpl surfacePlayer = player1;
                final v0.x_2 componentListener = surfacePlayer.w;
                SurfaceHolder surfaceHolder = surfaceView.getHolder();
                surfacePlayer.A();
                // Without a holder the output is cleared and a size of 0 by 0 is passed on.
                if (surfaceHolder == null) {
                    surfacePlayer.A();
                    surfacePlayer.t();
                    surfacePlayer.v(null);
                    surfacePlayer.r(0, 0);
                } else {
                    surfacePlayer.t();
                    surfacePlayer.R = true;
                    surfacePlayer.P = surfaceHolder;
                    surfaceHolder.addCallback(componentListener);
                    final Surface holderSurface = surfaceHolder.getSurface();
                    // Output is attached only to a valid surface; otherwise it stays null with
                    // size 0 by 0.
                    if (holderSurface != null && holderSurface.isValid()) {
                        surfacePlayer.v(holderSurface);
                        final Rect rect = surfaceHolder.getSurfaceFrame();
                        surfacePlayer.r(rect.width(), rect.height());
                    } else {
                        surfacePlayer.v(null);
                        surfacePlayer.r(0, 0);
                    }
                }
            }
        } else {
            Context appContext = player.getApplicationContext();
            final TextureView view = new TextureView(appContext);
            textureView = view;

            final ExoPlayerImpl exoPlayer = (ExoPlayerImpl) mediaPlayer;
            exoPlayer.A();
            exoPlayer.t();
            exoPlayer.S = view;
            // An existing listener on the view is replaced, and a warning is logged.
            if (view.getSurfaceTextureListener() != null) {
                r0.a_2.z("ExoPlayerImpl", "Replacing existing SurfaceTextureListener.");
            }
            view.setSurfaceTextureListener(exoPlayer.w);
            final SurfaceTexture surfaceTexture;
            // A TextureView that is not yet available has no SurfaceTexture, so output starts as
            // null at 0 by 0.
            if (view.isAvailable()) {
                surfaceTexture = view.getSurfaceTexture();
            } else {
                surfaceTexture = null;
            }
            if (surfaceTexture == null) {
                exoPlayer.v(null);
                exoPlayer.r(0, 0);
            } else {
                final Surface surface = new Surface(surfaceTexture);
                exoPlayer.v(surface);
                exoPlayer.O = surface;
                exoPlayer.r(view.getWidth(), view.getHeight());
            }
        }

        // Position off screen
        positionOffScreen();

        // Don't play as soon as the media is ready
        ((ExoPlayerImpl) mediaPlayer).A();
        ((ExoPlayerImpl) mediaPlayer).A();
        int currentState = ((ExoPlayerImpl) mediaPlayer).d0.e;
        int stateCommand = ((ExoPlayerImpl) mediaPlayer).z.c(currentState, false);
        ((ExoPlayerImpl) mediaPlayer).x(false, stateCommand, stateCommand == -1 ? 2 : 1);

        // Listen to the player
        PlaybackListener listener = (PlaybackListener) preparedListener;
        ExoPlayerImpl player1 = (ExoPlayerImpl) mediaPlayer;
        player1.getClass();
        listener.getClass();
        // The listener is registered before the media item is set and the player prepared.
        // destroyExoView removes this same instance.
        player1.m.a(listener);

        // Build the media item for the URI
        n3.a_2 customPlaybackState = new n3.a_2();
        ImmutableMap.of();
        ImmutableList.of();
        List adaptiveMimeTypes = Collections.emptyList();
        ImmutableList emptyItems = ImmutableList.of();
        o0.q_2 advanceController = new o0.q_2();
        o0.t_2 mediaType = o0.t_2.a;
        // A null uri gives a media item with no local configuration. The constant
        // -9223372036854775807L equals Long.MIN_VALUE + 1.
        final o0.s_2 localConfiguration = (uri != null) ?
                                               new o0.s_2(uri, null, null, adaptiveMimeTypes, emptyItems, -9223372036854775807L) : null;
        o0.v_2 mediaItem = new o0.v_2(
                        "",
                        new o0.p_2(customPlaybackState),
                        localConfiguration,
                        new o0.r_2(advanceController),
                        o0.x_2.y,
                        mediaType);

        // set media items
        ExoPlayerImpl player2 = (ExoPlayerImpl) mediaPlayer;
        player2.getClass();
        // The list always holds one item, so the loops below run once.
        List<o0.v_2> list = ImmutableList.of(mediaItem);
        player2.A();
        final ArrayList mediaSources = new ArrayList();

        for (int index1 = 0; index1 < list.size(); ++index1) {
            final o0.v_2 item = (o0.v_2) list.get(index1);
            mediaSources.add(player2.r.b(item));
        }

        player2.A();
        player2.k(player2.d0);
        player2.A();
        player2.i(player2.d0);
        int ignored = r0.u_2.a;
        player2.D += 1;
        ArrayList timeline1 = player2.p;
        boolean hasHolders = !timeline1.isEmpty();
        if (hasHolders) {
            int size = timeline1.size();

            // Entries are removed from the end backwards so the indices still to be removed stay
            // valid while the list shrinks.
            for (int index2 = size - 1; index2 >= 0; --index2) {
                timeline1.remove(index2);
            }

            // Drop the removed entries from the shuffle order
            c1_2 sampleStream = player2.H;
            final int[] shuffled = sampleStream.b;
            int[] remaining = new int[shuffled.length - size];
            int index4 = 0;
            int index5 = 0;

            while (true) {
                final int length2 = shuffled.length;
                if (index4 >= length2) {
                    long nextLong = sampleStream.a.nextLong();
                    final Random random2 = new Random(nextLong);
                    player2.H = new c1_2(remaining, random2);
                    break;
                }
                final int value2 = shuffled[index4];
                // Indices of removed entries (0 to size - 1) are dropped, larger ones shift down
                // by size, and negative ones are kept as they are. Example: size 2 and order {3,
                // 0, 2, 1} gives {1, 0}.
                if (value2 < 0 || value2 >= size) {
                    remaining[index5] = value2 >= 0 ? value2 - size : value2;
                    ++index5;
                }
                ++index4;
            }
        }

        ArrayList<t0_2> mediaSourceHolders = new ArrayList();

        for (int index6 = 0; index6 < mediaSources.size(); ++index6) {
            k1.a_2 mediaSource = (k1.a_2) mediaSources.get(index6);
            boolean useLazyPreparation = player2.q;
            t0_2 holder = new t0_2(mediaSource, useLazyPreparation);
            mediaSourceHolders.add(holder);
            Object uid = holder.b;
            k1.y_2 mediaItem1 = holder.a;
            // Each timeline entry is inserted at the same index as its holder, so both lists keep
            // one order.
            timeline1.add(index6, new v0.z_2(uid, mediaItem1));
        }

        c1_2 sampleStream = player2.H;
        int holderCount = mediaSourceHolders.size();
        player2.H = sampleStream.a(holderCount);
        z0_2 timeline2 = new z0_2(timeline1, player2.H);
        boolean isEmptyTimeline1 = timeline2.p();
        int windowCount = timeline2.d;
        if (!isEmptyTimeline1 && -1 >= windowCount) {
            throw new o0.m_2();
        } else {
            int firstWindowIndex = timeline2.a(false);
            long durationMs = -9223372036854775807L;
            v0_2 currentMediaItemIndex1 = player2.p(player2.d0, timeline2, player2.q(timeline2, firstWindowIndex, durationMs));
            int newState = currentMediaItemIndex1.e;
            // Unless the state is 1 or there is no first window, the state becomes 2 when the
            // timeline holds that window and 4 otherwise.
            if (firstWindowIndex != -1 && newState != 1) {
                if (!timeline2.p() && firstWindowIndex < windowCount) {
                    newState = 2;
                } else {
                    newState = 4;
                }
            }
            v0_2 newPlaybackInfo = currentMediaItemIndex1.f(newState);

            long startPositionMs = r0.u_2.K(-9223372036854775807L);
            c1_2 tiSample = player2.H;
            v0.c0_2 mediaId = new v0.c0_2(mediaSourceHolders, tiSample, firstWindowIndex, startPositionMs);
            player2.l.n.a(17, mediaId).b();
            // This is true only when the old timeline is non-empty and its first period id differs
            // from the new one.
            boolean periodChanged = !player2.d0.b.a.equals(newPlaybackInfo.b.a) && !player2.d0.a.p();
            player2.y(newPlaybackInfo, 0, periodChanged, 4, player2.i(newPlaybackInfo), -1);

            // Prepare the player
            ExoPlayerImpl player7 = (ExoPlayerImpl) mediaPlayer;
            player7.A();
            boolean playWhenReady = player7.m();
            final int playbackSuppressionReason1 = player7.z.c(2, playWhenReady);
            player7.x(playWhenReady, playbackSuppressionReason1,
                    playbackSuppressionReason1 == -1 ? 2 : 1);

            v0_2 playbackInfo = player7.d0;
            // Only a player still in state 1 gets a new state here: 4 for an empty timeline,
            // otherwise 2.
            if (playbackInfo.e == 1) {
                v0_2 transferringHandler = playbackInfo.e(null);
                v0_2 stopHandler = transferringHandler.f(transferringHandler.a.p() ? 4 : 2);
                player7.D += 1;
                r0.s_2 sendMessageFromLabel = player7.l.n;
                sendMessageFromLabel.getClass();
                r0.r_2 messageBuilder = r0.s_2.b();
                Handler handler1 = sendMessageFromLabel.a;
                messageBuilder.a = handler1.obtainMessage(29);
                messageBuilder.b();
                player7.y(stopHandler, 1, false, 5, -9223372036854775807L, -1);
            }

            // Add the view before we set the layout parameters for it, but make sure it's positioned off screen until
            // we've had a chance to size it.
            addViewToScene();
            // finished is set once the view is in the scene; a later createExoView call only logs
            // a warning about it.
            finished = true;
        }
    }

    /**
     * Plays the prepared player inside the region. With durationSeconds 0 the video's own length
     * drives the end time and stats; otherwise super.start2 handles timing.
     */
    public void startExoVideo(final View view) {
        // Start the video playing
        LogManager.get("XFA:ExoVideoMedia").info("startVideo called: %s", getDescription());

        videoStarted = true;

        // Without a duration set, expect the video to complete within its length plus 23 seconds,
        // otherwise the completion runnable ends it.
        if (durationSeconds == 0) {
            delayHandler = new Handler();
            Date startDate = Xibo.startDate;
            // Example: duration 60000 posts the check after 83000 ms.
            delayHandler.postDelayed((MediaTimeoutCheck) completionListener, (20000 + duration) + 3000);
        }

        // Check for transitions
        boolean hasTransition = hasTransIn();
        if (hasTransition) {
            // If creating or starting the transition throws, the view is placed directly at the
            // region bounds instead.
            try {
                options.createTransition(DisplayHelper.context, view, layoutBounds, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                hasTransition = false;
            }
        }

        // Set the layout parameters of the video (according to the region)
        if (!hasTransition) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(layoutBounds.width, layoutBounds.height, layoutBounds.x, layoutBounds.y));
        }

        // Play the video
        LogManager.get("XFA:ExoVideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", getDescription(), seekPosition, duration);

        // Check if the seek value is greater than the video duration
        // if it is then we should reset the seekValue, as it will look like the video has finished
        long seekTo = seekPosition;
        // Example: duration 30000 and seekPosition 45000 give seekTo 0. A seekTo of 0 is never
        // passed to a seek call.
        if (seekTo > 0 && seekTo > duration) {
            LogManager.get("XFA:ExoVideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", getDescription());
            seekTo = 0;
        }

        // A layout pass is requested so the new layout parameters apply before playback begins.
        if (!view.isInLayout()) {
            view.requestLayout();
        }

        if (seekTo > 0) {
            ((ExoPlayerImpl) mediaPlayer).b(seekTo);
        }

        // Start playing
        ExoPlayerImpl exoPlayer = (ExoPlayerImpl) mediaPlayer;
        exoPlayer.getClass();
        exoPlayer.A();
        exoPlayer.A();
        int playbackState = exoPlayer.d0.e;
        int stateCommand = exoPlayer.z.c(playbackState, true);
        exoPlayer.x(true, stateCommand, stateCommand == -1 ? 2 : 1);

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
        LogManager.get("XFA:VideoMedia").info("createViewVideo: %s", getDescription());

        if (!this.isRunning()) {
            LogManager.get("XFA:VideoMedia").warn("createViewVideo: %s, Media no longer initialised", this.getDescription());
            return;
        }

        if (this.finished) {
            LogManager.get("XFA:VideoMedia").warn("createViewVideo: %s, already finished", getDescription());
        }

        if (PlayerSettings.useSurfaceVideoView) {
            // Create a new VideoView and set as callbacks
            VideoView vv;
            if (options.getOption("scaleType", "aspect").equals("aspect")) {
                vv = new VideoView(player.getApplicationContext());
            } else {
                // Stretch the video to the region
                vv = new StretchVideoView(player.getApplicationContext());
            }
            videoView = new WeakReference<>((VideoView) vv);

            this.ensureHandler();

            // Listeners are set before setVideoURI so callbacks for this URI reach them.
            vv.setOnCompletionListener((DisplayManager2) completionListener);
            vv.setOnErrorListener((VideoErrorListener) errorListener);
            vv.setOnPreparedListener((VideoPreparedListener) preparedListener);

            // Set the URI that we have been given
            vv.setVideoURI(uri);
        } else {
            XiboTextureVideoView vv = new XiboTextureVideoView(player.getApplicationContext(), null);
            mediaPlayer = new WeakReference<>((XiboTextureVideoView) vv);
            // Any scaleType other than "aspect" makes the texture view override its own measuring.
            if (!options.getOption("scaleType", "aspect").equals("aspect")) {
                vv.setOverrideOnMeasure(true);
            }

            this.ensureHandler();

            vv.setOnCompletionListener((DisplayManager2) completionListener);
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
        LogManager.get("XFA:VideoMedia").info("startVideo called: %s", getDescription());

        videoStarted = true;

        // Without a duration set, expect the video to complete within its length plus 13 seconds,
        // otherwise the expire runnable ends it.
        if (this.durationSeconds == 0) {
            this.delayHandler = new Handler();
            Date startDate = Xibo.startDate;
            // Example: duration 60000 posts the check after 73000 ms.
            this.delayHandler.postDelayed(this.expireRunnable, (10000 + this.duration) + 3000);
        }

        // Check for transitions
        boolean hasTransition = this.hasTransIn();
        if (hasTransition) {
            try {
                options.createTransition(DisplayHelper.context, view, this.layoutBounds, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                hasTransition = false;
            }
        }

        // Set the layout parameters of the video (according to the region)
        if (!hasTransition) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(this.layoutBounds.width, this.layoutBounds.height, this.layoutBounds.x, this.layoutBounds.y));
        }

        // Play the video
        LogManager.get("XFA:VideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", this.getDescription(), this.seekPosition, this.duration);

        // Check the seek value isn't greater than the video duration
        // if it is then we should reset the seekValue, as it will look like the video has finished
        long seekTo = this.seekPosition;
        if (seekTo > 0 && seekTo > duration) {
            LogManager.get("XFA:VideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", this.getDescription());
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
        LogManager.get("XFA:ExoVideoMedia").info("destroyView: %s", getDescription());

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
                ExoPlayerImpl exoPlayer = (ExoPlayerImpl) this.mediaPlayer;
                PlaybackListener listener = (PlaybackListener) this.preparedListener;
                exoPlayer.A();
                listener.getClass();
                r0.k_2 listenerSet = exoPlayer.m;
                listenerSet.f();
                CopyOnWriteArraySet copyOnWriteArraySet = listenerSet.d;
                // Removing from a CopyOnWriteArraySet inside this loop is allowed, because the
                // loop walks a snapshot of the set.
                for (r0.j_2 next : (CopyOnWriteArraySet<r0.j_2>) copyOnWriteArraySet) {
                    if (next.a.equals(listener)) {
                        r0.i_2 finishedEvent = listenerSet.c;
                        next.d = true;
                        if (next.c) {
                            next.c = false;
                            o0.k_2 flags = next.b.c();
                            finishedEvent.a(next.a, flags);
                        }
                        copyOnWriteArraySet.remove(next);
                    }
                }

                // Stop the player
                ((ExoPlayerImpl) this.mediaPlayer).A();
                ((ExoPlayerImpl) this.mediaPlayer).z.c(1, ((ExoPlayerImpl) this.mediaPlayer).m());
                ((ExoPlayerImpl) this.mediaPlayer).w(null);
                ImmutableList cues = ImmutableList.of();
                long resetPosition = ((ExoPlayerImpl) this.mediaPlayer).d0.s;
                q0.c_2 cueGroup = new q0.c_2(cues);

                // Detach the video output
                ExoPlayerImpl player = (ExoPlayerImpl) this.mediaPlayer;
                player.A();
                player.t();
                player.v(null);
                player.r(0, 0);

                ((ExoPlayerImpl) this.mediaPlayer).s();

                // The view leaves the scene only when a player existed; videoView and textureView
                // are cleared either way.
                removeViewFromScene();
                this.mediaPlayer = null;
            }

            if ((SurfaceView) videoView != null) {
                videoView = null;
            }
            if ((TextureView) textureView != null) {
                textureView = null;
            }
        } catch (Exception e) {
            LogManager.get("XFA:ExoVideoMedia").error("destroyView: %s, error: %s", this.getDescription(), e.getMessage());
        }
    }

    /**
     * Starts now unless unusedTime is positive and still ahead of elapsedRealtime; then the start
     * is posted for that time.
     */
    public void startExoVideoAfterDelay(final View view) {
        if (this.unusedTime > 0 && this.unusedTime > SystemClock.elapsedRealtime()) {
            LogManager.get("XFA:ExoVideoMedia").info("startVideoAfterDelay: %s, delay start until %s", this.getDescription(), this.unusedTime);
            this.handler.postAtTime(new androidx.appcompat.app.o_2(this, 23, view), this.unusedTime);
        } else {
            this.startExoVideo(view);
        }
    }

    public void destroyView() {
        LogManager.get("XFA:VideoMedia").info("destroyView: %s", getDescription());

        try {
            // The referent may already be collected; the reference is still cleared and the field
            // nulled.
            if ((WeakReference) this.mediaPlayer != null) {
                XiboTextureVideoView vv = (XiboTextureVideoView) ((WeakReference) this.mediaPlayer).get();
                if (vv != null) {
                    if (vv.isPlaying()) {
                        vv.e();
                    }
                }
                removeViewFromScene();
                ((WeakReference) this.mediaPlayer).clear();
                this.mediaPlayer = null;
            }

            if ((WeakReference) videoView != null) {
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
            LogManager.get("XFA:VideoMedia").error("destroyView: %s, error: %s", this.getDescription(), e.getMessage());
        }
    }

    /**
     * Starts now unless unusedTime is positive and still ahead of elapsedRealtime; then the start
     * is posted for that time.
     */
    public void startVideoAfterDelay(final View view) {
        if (this.unusedTime > 0L && this.unusedTime > SystemClock.elapsedRealtime()) {
            LogManager.get("XFA:VideoMedia").info("startVideoAfterDelay: %s, delay start until %s", this.getDescription(), this.unusedTime);
            this.handler.postAtTime(new androidx.appcompat.app.o_2(this, 24, view), this.unusedTime);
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
                this.completionListener = new DisplayManager2(this, 1);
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
