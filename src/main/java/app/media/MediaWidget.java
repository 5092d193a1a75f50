/*
 * Base type for everything a region plays. createWidget maps a type string to a subclass, setup
 * copies the region's geometry, duration and options into it, and start2 and stop run its timed
 * life. start2 records the start time, posts stopRunnable for the remaining time and starts the
 * first child audio. scheduleStop and setExpireAt cancel that pending stop before posting a new
 * one. stop sends end stats and ad tracking tasks, stops the current child and may queue a
 * preload, and destroy then drops the references most methods need.
 */
package app.media;

import uk.org.galrivio.xmds.TaskQueue;

import android.content.Context;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import app.closeable.CompatUtils;
import app.core.DeviceUtils;
import app.display2.LocationTracker;
import app.display2.Region;
import app.display2.Scene;
import app.sync.PlaybackRunnable;
import logging.LogMessage;
import de.greenrobot.event.EventBus;
import geometry.Bounds;
import util.LogUtils;
import events.PlaybackStateChangedEvent;
import uk.org.galrivio.adspace.AdCreative;
import uk.org.galrivio.adspace.AdStatTask;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;

public abstract class MediaWidget {
    protected static final String LOG_KEY = "XFA:Media";
    protected static final String LOG_SCENE_KEY = "Scene";
    public String regionId;
    public String mediaId;
    /**
     * Guards running for setRunning and isRunning; no other field is read or written under it.
     */
    public final Object lock = new Object();
    /**
     * In the range 20 to 10019. It tells apart instances that share a region and type, in view
     * tags and in log lines.
     */
    public final int randomSuffix = new Random().nextInt(10000) + 20;
    public boolean loaded = false;
    public boolean running = false;
    public boolean paused = false;
    public Handler handler;
    // Null for child audio, which has no region.
    public Region region;
    public Player player;
    public Scene scene;
    public String regionName;
    /**
     * A value of 0 is replaced with 10 when start2 runs.
     */
    public int durationSeconds;
    /**
     * Taken from SystemClock.uptimeMillis, so scheduleStop and endTimeMillis compare against that
     * clock, not wall time.
     */
    public long startTimeMillis = 0;
    public long endTimeMillis = 0;
    /**
     * An absolute uptimeMillis time, the same base that postAtTime uses in setExpireAt.
     */
    public long expireAtMillis = 0;
    public long delayedStartAt = 0;
    public int width = 0;
    public int height = 0;
    public int top = 0;
    public int left = 0;
    public boolean statEnabled = true;
    public String widgetType;
    public MediaOptions options;
    public DateTime startedAt;
    public DateTime endedAt;
    public LocalDateTime statStartTime;
    public final ArrayList<String> errorTags = new ArrayList<>();
    public boolean preloadRequested = false;
    public boolean prepared = false;
    public boolean expiring = false;
    public boolean heavy = false;
    public MediaWidget parentWidget;
    // Set on child audio by the region that builds it.
    public Region parentRegion;
    public String source;
    // Cleared by the region for the widgets from a sequence change onwards.
    public boolean inUse = true;

    public int childIndex = -1;

    public final Object statsLock = new Object();

    /**
     * A no-arg Handler binds to the calling thread's Looper, so the first call should come from
     * the thread that will run stopRunnable. handlerCreated lets stop know a handler exists before
     * it cancels callbacks.
     */
    public final void ensureHandler() {
        if (handler == null) {
            handler = new Handler();
            handlerCreated = true;
        }
    }
    public boolean handlerCreated = false;

    public boolean preloadDone = false;
    public boolean completed = false;

    /**
     * Called at the start of start2, so the completion and expiry state of a previous run does not
     * carry into the next.
     */
    public final void resetFlags() {
        preloadDone = false;
        completed = false;
        expiring = false;
    }
    public final MediaRunnable preloadRunnable = new MediaRunnable(this, 1);

    /**
     * The single object posted for every timed stop, so one removeCallbacks with it cancels
     * whatever start2, scheduleStop or setExpireAt queued.
     */
    public final PlaybackRunnable stopRunnable = new PlaybackRunnable(this, 12);

    /**
     * childIndex is -1 while no child has started; startChild and playNextChild move it forward,
     * and stop puts it back to -1.
     */
    public ArrayList<AudioMedia> children = new ArrayList<>();

    public final ArrayList<String> audioUrls = new ArrayList<>();
    public final ArrayList<String> errorUrls = new ArrayList<>();
    public Location lastLocation = null;

    // Stops the current child audio and starts the next one, if any.
    public static void playNextChild(MediaWidget widget) {
        ArrayList<AudioMedia> list = widget.children;
        // The child at the current index is stopped before the index moves on. Once past the last
        // child nothing starts, and the index stays at the list size; for example, with 2 children
        // and index 1 the index ends at 2. The bounds check in stop then skips it.
        if (list != null && list.size() != 0) {
            widget.children.get(widget.childIndex).stop();
            if (++widget.childIndex < widget.children.size()) {
                widget.children.get(widget.childIndex).start2(0);
            }
        }
    }

    /**
     * source is read only when no type matched, so "html" sources get a TransparentMedia, flagged
     * when the type is "global". For "video" and "localvideo", player settings choose among three
     * classes, with 1 and 0 passed as the constructor argument. "videoin" on a device that is
     * neither kind falls through to the source check, and anything left over throws.
     */
    public static MediaWidget createWidget(Context context, String source, String type) throws Exception {
        MediaWidget module;
        if (type.equals("image")) {
            module = new ImageMedia();
        } else if (type.equals("video")) {
            if (PlayerSettings.isAminoWithLegacyPlayer()) {
                module = new VideoMedia(1);
            } else if (PlayerSettings.isExoPlayerEngine(context)) {
                module = new UriVideoMedia(1);
            } else {
                module = new UriMedia(1);
            }
        } else if (type.equals("localvideo")) {
            if (PlayerSettings.isAminoWithLegacyPlayer()) {
                module = new VideoMedia(0);
            } else if (PlayerSettings.isExoPlayerEngine(context)) {
                module = new UriVideoMedia(0);
            } else {
                module = new UriMedia(0);
            }
        } else if (type.equals("hls")) {
            module = new UriVideoMedia(2);
        } else if (type.equals("text")) {
            module = new WebPageMedia(2);
        } else if (type.equals("webpage")) {
            module = new WebPageMedia(3);
        } else if (type.equals("flash")) {
            module = new WebPageMedia(1);
        } else if (type.equals("ticker")) {
            module = new TransparentMedia();
        } else if (type.equals("embedded")) {
            module = new WebPageMedia(0);
        } else if (type.equals("datasetview")) {
            module = new DelayedMedia();
        } else if (type.equals("shellcommand")) {
            module = new ShellCommandMedia();
        } else if (type.equals("audio")) {
            module = new AudioMedia();
        } else if (type.equals("htmlpackage")) {
            module = new HtmlPackageMedia();
        } else if (type.equals("videoin") && DeviceUtils.isTpvDevice()) {
            module = new InputMedia(0);
        } else if (type.equals("videoin") && DeviceUtils.blackboxDevice) {
            module = new DuplicateMedia();
        } else if (type.equals("spacer")) {
            module = new InputMedia(1);
        } else if (type.equals("ssp")) {
            module = new SspMedia();
        } else if (source.equals("html")) {
            module = new TransparentMedia(type.equals("global"));
        } else {
            throw new Exception("Unknown Type");
        }
        return module;
    }

    /**
     * An ad widget fills its whole region with a single "uri" option, a fixed mediaId "axe" and
     * stats turned off. errorTags go onto the end event, audioUrls drive the tracking tasks sent
     * at start and stop, and errorUrls feed reportErrors. setup does not set player or scene, so
     * they are assigned here first.
     */
    public static MediaWidget createAdWidget(Player player, Scene scene, Region region, AdCreative adInfo) throws Exception {
        final MediaWidget module = MediaWidget.createWidget(player.getApplicationContext(), "native", adInfo.type);
        module.player = player;
        module.scene = scene;
        module.errorTags.add("id: " + adInfo.id + "," + "adId:null" + "," + "creativeId:" + adInfo.creativeId);
        module.audioUrls.addAll(adInfo.audioUrls);
        module.errorUrls.addAll(adInfo.errorUrls);
        Bounds bounds = region.getRegionRect();
        MediaOptions options = new MediaOptions();
        options.setOption("uri", adInfo.getUrl());
        module.setup(region, "axe", adInfo.type, bounds.width,
                bounds.height, bounds.top, bounds.left, AdCreative.parseDuration(adInfo.duration), false, options);
        return module;
    }

    /**
     * A spacer covers its whole region for a fixed 2 seconds, with stats turned off and no
     * options.
     */
    public static MediaWidget createSpacerWidget(Player player, Scene scene, Region region, String mediaId) throws Exception {
        final MediaWidget module = MediaWidget.createWidget(player.getApplicationContext(), "native", "spacer");
        module.player = player;
        module.scene = scene;
        Bounds bounds = region.getRegionRect();
        MediaOptions options = new MediaOptions();
        module.setup(region, mediaId, "spacer", bounds.width,
                bounds.height, bounds.top, bounds.left, 2, false, options);
        return module;
    }

    /**
     * region must not be null, since its tag is read first. player and scene are not set here; the
     * factory methods above assign them.
     */
    public final void setup(Region region, String mediaId, String widgetType, int width, int height, int top, int left, int durationSeconds, boolean statEnabled, MediaOptions options) {
        this.regionName = region.getRegionTag();
        this.regionId = region.regionId;
        this.mediaId = mediaId;
        this.widgetType = widgetType;
        this.region = region;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.durationSeconds = durationSeconds;
        this.statEnabled = statEnabled;
        this.options = options;
    }

    /**
     * Inserts the view at the region's viewIndex, which keeps z-order between regions. When
     * the scene has fewer children than that index, the view is appended instead, since addView
     * with an index past the end would throw.
     */
    public final void addViewToScene() {
        LogManager.getLogger(LOG_SCENE_KEY).debug("addViewToScene: %s, zIndex:%s, startingViewIndex: %s, viewStubIndex: %s, children: %s", describe(), region.zOrder, region.viewIndex, region.stubView == null ? region.viewIndex : region.viewContainer.root.indexOfChild(region.stubView), scene.root.getChildCount());
        final View view = getView();
        if (view != null) {
            // The region's place is where its placeholder is now: views brought to the front since
            // the region started (overlays) have moved it down.
            if (region.stubView != null && region.stubView.getParent() == scene.root) {
                region.viewIndex = scene.root.indexOfChild(region.stubView);
            }
            if (scene.root.getChildCount() < region.viewIndex) {
                // The tag is set before the view is added, so the scene can match the view to this
                // widget by regionId, suffix and type.
                view.setTag(makeTag());
                scene.root.addView(view);
            } else {
                view.setTag(makeTag());
                scene.root.addView(view, region.viewIndex);
            }
        } else {
            LogManager.getLogger(LOG_SCENE_KEY).error("addViewToScene: %s, view is null. Widget type is %s.", describe(), widgetType);
        }
    }

    public final void removeViewFromScene() {
        // When getView returns null there is nothing to detach and only the log line runs.
        LogManager.getLogger(LOG_SCENE_KEY).debug("removeViewFromScene: %s, children: %s", describe(), scene.root.getChildCount());
        final View view = getView();
        if (view != null) {
            view.setTag(makeTag());
            scene.root.removeView(view);
        }
    }

    public final void setRunning(boolean value) {
        synchronized (lock) {
            this.running = value;
        }
    }

    public void markRunning() {
        running = true;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * The argument is the new total duration. The time already played is subtracted, e.g. 30 s
     * total with 12 s elapsed posts the stop 18 s from now. A total of zero or less stops at once.
     */
    public final void scheduleStop(int durationSeconds) {
        // Whole seconds, truncated, e.g. 12.9 s counts as 12, so the new stop can land up to a
        // second after the exact remaining time.
        final int progress = (int) ((SystemClock.uptimeMillis() - startTimeMillis) / 1000);
        LogManager.getLogger("XFA:Media").debug("setDuration: %s. duration: %s, progress: %s", describe(), durationSeconds, progress);
        final int remainingDuration = durationSeconds - progress;
        // Cancelling first means only the newly computed stop stays pending.
        handler.removeCallbacks(stopRunnable);
        if (durationSeconds <= 0) {
            expiring = true;
            player.runOnUiThread(stopRunnable);
        } else {
            handler.postDelayed(stopRunnable, remainingDuration * 1000L);
        }
    }

    public abstract boolean isOverlay();
    public abstract boolean canRun();
    public final boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * offset is in milliseconds already played. For example, a 30 s widget with offset 5000 gets
     * 25000 ms, and endTimeMillis is the start plus 25000. An offset of 30000 or more brings back
     * the full 30000 ms rather than a stop at once.
     */
    public void start2(int offset) {
        LogManager.getLogger(LOG_KEY).debug("start: %s", describe());
        resetFlags();
        ensureHandler();
        sendStartStats();
        if (durationSeconds == 0) {
            durationSeconds = 10;
        }
        startTimeMillis = SystemClock.uptimeMillis();
        int remainingDuration = durationSeconds * 1000 - offset;
        if (remainingDuration <= 0) {
            remainingDuration = durationSeconds * 1000;
        }
        endTimeMillis = startTimeMillis + remainingDuration;
        LogManager.getLogger(LOG_KEY).debug("start: %s, remainingDuration: %s, start: %s, end: %s", describe(), remainingDuration, startTimeMillis, endTimeMillis);
        handler.postDelayed(stopRunnable, remainingDuration);
        // Child audio starts after the stop timer is posted, so a failing child does not keep the
        // widget from ending.
        startChild();
    }

    /**
     * Moves childIndex from -1 to 0 and starts that child. If the start throws, the error is
     * reported and the index goes back to -1, so stop will not stop a child that never ran.
     */
    public final void startChild() {
        if (children.size() > 0) {
            try {
                children.get(++childIndex).start2(0);
            } catch (Exception e) {
                ErrorReporter.report(new LogMessage(player.getApplicationContext(), "Media - Start", LogUtils.describe(e, new StringBuilder("Unable to start child audio. E = "))), true);
                childIndex = -1;
            }
        }
    }

    /**
     * statStartTime opens the interval that stop closes. Location is captured only for widgets
     * with audio tracking URLs and when geo recording is on. Child audio has no region, so it
     * posts no start event.
     */
    public final void sendStartStats() {
        statStartTime = new LocalDateTime();
        if (audioUrls.size() > 0) {
            if (PlayerSettings.recordGeoLocation && LocationTracker.hasLocation) {
                lastLocation = LocationTracker.lastLocation;
            }
        }
        if (region != null && region.layout != null) {
            PlaybackStateChangedEvent ev = new PlaybackStateChangedEvent("widget_start", statEnabled);
            // The "W" prefix plus describe() makes the key that ties this start event to the end
            // event posted in stop.
            String id = "W" + describe();
            int layoutInfoId = region.layout.layoutInfo.scheduleId;
            int layoutId = region.layout.layoutId;
            ev.key = id;
            ev.scheduleId = layoutInfoId;
            ev.layoutId = layoutId;
            ev.widgetId = mediaId;
            EventBus.getDefault().post(ev);
        } else {
            LogManager.getLogger("XFA:Media").debug("startStat: skipping stats as there is no region. Probably child audio.");
        }
    }

    public void preload() {
        this.preloadDone = true;
    }

    public void stop() {
        LogManager.getLogger("XFA:Media").debug("stop: %s", describe());

        // statStartTime is cleared after use, so a second stop without a new start sends no
        // duplicate tracking tasks or end event.
        if (statStartTime != null && region != null && region.layout != null) {
            if (audioUrls.size() > 0) {
                for (String url : audioUrls) {
                    AdStatTask task;
                    // With geo recording, each task gets both the current location and the one
                    // captured at start.
                    if (PlayerSettings.recordGeoLocation && LocationTracker.hasLocation) {
                        task = new AdStatTask(player.getApplicationContext(), url, statStartTime, new LocalDateTime(), LocationTracker.lastLocation, lastLocation);
                    } else {
                        task = new AdStatTask(player.getApplicationContext(), url, statStartTime, new LocalDateTime());
                    }
                    TaskQueue.submit(task);
                }
            }
            statStartTime = null;
            PlaybackStateChangedEvent ev = new PlaybackStateChangedEvent("widget_end", statEnabled);
            String id = "W" + describe();
            int layoutInfoId = region.layout.layoutInfo.scheduleId;
            int layoutId = region.layout.layoutId;
            ev.key = id;
            ev.scheduleId = layoutInfoId;
            ev.layoutId = layoutId;
            ev.widgetId = mediaId;
            if (errorTags.size() > 0) {
                for (String s : errorTags) {
                    ev.tags.add(s);
                }
            }
            EventBus.getDefault().post(ev);
        }

        // Cancels any pending timed stop, so a manual stop is not followed by a second stop from
        // the timer.
        if (handlerCreated) if (handler != null) handler.removeCallbacks(stopRunnable);

        // The bounds check covers childIndex left at the list size by playNextChild, and -1 when
        // no child ran.
        if (childIndex > -1 && childIndex < children.size()) {
            children.get(childIndex).setRunning(false);
            children.get(childIndex).stop();
        }
        // The next run starts again from the first child.
        childIndex = -1;

        setPaused(false);
        // clearing this request flag.
        preloadDone = false;
        // A preload asked for during playback is deferred until the widget stops, then posted 500
        // ms later on a new Handler bound to the calling thread.
        if (preloadRequested) {
            LogManager.getLogger("XFA:Media").debug("stop: preload is requested, queuing preload.");
            preloadRequested = false;
            try {
                new Handler().postDelayed(preloadRunnable, 500);
            } catch (Exception e) {
                LogManager.getLogger("XFA:Media").error("stop: queued preload failed.");
            }
        }
    }

    public abstract View getView();

    /**
     * The format is regionId_randomSuffix_widgetType, e.g. "7_4312_image". Views are re-tagged on
     * add and remove.
     */
    public final String makeTag() {
        final StringBuilder sb = new StringBuilder();
        sb.append(regionId).append("_");
        sb.append(randomSuffix).append("_");
        sb.append(widgetType);
        return sb.toString();
    }

    public final String getParentWidgetId() {
        // Returns "" when the option is not set.
        return options.getOptionOrDefault("parentWidgetId", "");
    }
    public final String describe() {
        // Produces "regionName, mediaId: id(suffix)", the form used across this class's log lines.
        return LogUtils.concat(new StringBuilder().append(regionName).append(", mediaId: ").append(mediaId).append("("), randomSuffix, ")");
    }

    /**
     * Non-numeric ids, such as the "axe" given to ad widgets, map to 0.
     */
    public final int getMediaIdInt() {
        try {
            return Integer.parseInt(mediaId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final void positionOffScreen() {
        LogManager.getLogger("XFA:Media").debug("positionOffScreen: %s, region dimensions.", describe());

        applyOffScreenPosition(region.getRegionRect());
    }

    /**
     * Moves the view one screen length off along one axis only, keeping the region size. E or an
     * empty or unknown direction puts x at minus the screen width, e.g. -1920; W uses plus the
     * width, N puts y at the screen height and S at minus it. Without a transIn transition, the
     * view always goes off to the left.
     */
    public final void applyOffScreenPosition(final Bounds bound) {
        LogManager.getLogger("XFA:Media").debug("positionOffScreen: %s, in = %s", describe(), bound.describe());
        int y = bound.top;
        int x = bound.left;
        int w = bound.width;
        int h = bound.height;
        String direction = options.getOptionOrDefault("transInDirection", "");
        if (options.isTransition("transIn")) {
            switch (direction) {
                default:
                case "E":
                    x = region.layout.screenSize.width * -1;
                    break;
                case "W":
                    x = region.layout.screenSize.width;
                    break;
                case "N":
                    y = region.layout.screenSize.height;
                    break;
                case "S":
                    y = region.layout.screenSize.height * -1;
                    break;
            }
        } else {
            x = region.layout.screenSize.width * -1;
        }
        getView().setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
        LogManager.getLogger("XFA:Media").debug("positionOffScreen: %s, out = %s", describe(), w + "x" + h + "(" + y + "," + x + ")");
    }

    /**
     * Releases references so a destroyed widget holds no player, scene or handler. Children are
     * destroyed first. Any later call that needs these will throw.
     */
    public void destroy() {
        LogManager.getLogger(LOG_KEY).debug("preDestroy: %s - %s", mediaId, widgetType);
        setRunning(false);

        // The MediaOptions object is emptied and loses its map, so any other holder of the same
        // object sees no values either.
        if (options != null) {
            options.options.clear();
            options.options = null;
        }

        if (children != null) {
            // Children are destroyed in turn before the list is dropped.
            for (AudioMedia child : children) {
                child.destroy();
            }
            children.clear();
            children = null;
        }

        options = null;
        region = null;
        player = null;
        scene = null;
        handler = null;
    }

    /**
     * expireAt is an absolute uptimeMillis time; ticks only decides between stopping now and
     * posting for later. For example, now + 5000 posts the stop for that time, while a time
     * already past runs it on the UI thread at once. expiring is set either way.
     */
    public final void setExpireAt(long expireAt) {
        final long ticks = expireAt - SystemClock.uptimeMillis();
        this.expireAtMillis = expireAt;
        LogManager.getLogger("XFA:Media").debug("expireAt: %s, expire after %s to make tick: %s", describe(), ticks, expireAt);

        // reset any current delays
        handler.removeCallbacks(stopRunnable);

        if (ticks <= 0) {
            // stop now
            expiring = true;
            player.runOnUiThread(stopRunnable);
        } else {
            // delay the stop
            expiring = true;
            handler.postAtTime(stopRunnable, expireAt);
        }
    }

    public final boolean hasTransIn() {
        return options.isTransition("transIn");
    }

    /**
     * Any probe failure leaves heavy false, and the retriever is released in the finally block on
     * every path.
     */
    public final void probeHeavy(File file) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file.getAbsolutePath());
            heavy = CompatUtils.isHeavyVideo(r);
        } catch (Exception e) {
            LogManager.getLogger("XFA:VideoProbe").warn("isHeavy: unable to probe %s, e = %s", file, e.getMessage());
            heavy = false;
        } finally {
            CompatUtils.releaseQuietly(r);
        }
    }

    /**
     * This variant needs player as a Context to resolve the Uri; with no player or no Uri, heavy
     * is set false without probing.
     */
    public final void probeHeavy(Uri uri) {
        if (player == null) {
            heavy = false;
        } else if (uri == null) {
            heavy = false;
        } else {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(player, uri);
                heavy = CompatUtils.isHeavyVideo(r);
            } catch (Exception e) {
                LogManager.getLogger("XFA:VideoProbe").warn("isHeavy: unable to probe %s, e = %s", uri, e.getMessage());
                heavy = false;
            } finally {
                CompatUtils.releaseQuietly(r);
            }
        }
    }

    /**
     * Only a heavy video can be too heavy. If the device helper cannot be reached, the answer is
     * true, so the device's decoders are not assumed to handle it.
     */
    public final boolean isTooHeavy() {
        if (!heavy) {
            return false;
        }
        try {
            return !DeviceUtils.getHelper(player.getApplicationContext()).supportsConcurrentHeavyDecode();
        } catch (Exception e) {
            return true;
        }
    }

    public boolean errorsReported = false;

    public final void reportErrors() {
        // Each error URL gets its [ERRORCODE] placeholder replaced with 405 and is submitted as a
        // tracking task stamped now; the reassignment changes only the loop variable, not the
        // list.
        if (!errorUrls.isEmpty()) {
            for (String url : errorUrls) {
                url = url.replace("[ERRORCODE]", "405");
                AdStatTask task = new AdStatTask(player.getApplicationContext(), url, new LocalDateTime());
                TaskQueue.submit(task);
            }

        }
    }
}
