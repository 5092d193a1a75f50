package app.display2;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.media.BaseMediaItem;
import app.media.MediaWidget;
import app.media.WebCallback;
import app.web.Action;
import de.greenrobot.event.EventBus;
import events.LayoutExpiredEvent;
import events.PlaybackStateChangedEvent;
import exceptions.LayoutException;
import geometry.Bounds;
import network.NetworkStatus2;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

/**
 * One layout read from its XLF file, "<layoutId>.xlf" in the library:
 * {@code <layout width height bgcolor background>} holding {@code <region id width height top left
 * zindex>} elements (each with {@code <options>} and {@code <media>} widgets), an optional
 * {@code <drawer>} of widgets reached by navigation, and {@code <actions>} at every level. The
 * design size is scaled to fit the screen bounds it is given, and centred in them.
 */
public final class Layout {
    private static final String TAG = "XFA:Layout";
    private static final AtomicInteger instances = new AtomicInteger();

    public final Player player;
    public final Bounds screenSize;
    public final ScheduleItem layoutInfo;
    public final Scene scene;
    public final int layoutId;
    /**
     * Unique per Layout object, even for the same layout id, so view tags and stat keys of two
     * instances never clash.
     */
    public final int instanceId = instances.incrementAndGet();
    public final String fileName;
    public long fileModified;
    public double scale = 1;
    public String bgColour = "#000000";
    public String background = "";
    public final CopyOnWriteArrayList<Region> regions = new CopyOnWriteArrayList<>();
    public final ArrayList<Action> actions = new ArrayList<>();
    // The drawer: widgets that are not played in turn, only shown by navWidget actions.
    public Region drawer;

    private Bounds layoutBounds;
    private ImageView backgroundView;
    private boolean statsEnabled;
    /**
     * active lasts from start to stop, and stopping from stop to exit. destroyed is never cleared.
     * expired makes the end event fire only once.
     */
    private boolean active = false, stopping = false, destroyed = false, expired = false;

    public Layout(Player player, Bounds screenSize, ScheduleItem layoutInfo, Scene scene) {
        this.player = player;
        this.screenSize = screenSize;
        this.layoutInfo = layoutInfo;
        this.scene = scene;
        this.layoutId = layoutInfo.layoutId;
        this.fileName = layoutInfo.fileName;
    }

    /**
     * Reads the XLF and builds the regions and their widgets; it makes no views, so it may run off
     * the UI thread. A region none of whose widgets can be built is left out.
     */
    public final void constructFromFile() throws Exception {
        // The ad layout: the ad exchange's next creative, full screen.
        if (layoutInfo.adspaceItem) {
            // The ad layout takes the screen bounds as they are, so scale stays 1.
            layoutBounds = new Bounds(screenSize);
            Region region = new Region(player, scene);
            region.setRegionData(this, "axe", screenSize.left, screenSize.top, screenSize.width, screenSize.height, 0);
            // so that the region's exit stops the ad, which fires its impressions
            region.preloading = true;
            region.addMedia(player.displayManager.getAdspaceManager().nextAdWidget(player, scene, region));
            regions.add(region);
            return;
        }

        File file = MediaFiles.getFile(player, fileName);
        // Kept so canRun can tell when the file is replaced after it was read.
        fileModified = file.lastModified();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();

        double width = number(root, "width");
        double height = number(root, "height");
        // Absent attributes read as 0, so a layout with no size fails here rather than dividing by
        // zero below.
        if (width <= 0 || height <= 0) {
            throw new LayoutException("Layout " + fileName + " has no size");
        }
        // Fits inside the screen without stretching. A 1920x1080 design on a 1280x1024 screen
        // gives min(0.667, 0.948) = 0.667.
        scale = Math.min(screenSize.width / width, screenSize.height / height);
        // Centres the scaled design. At 0.667 it is 1280x720, so top moves down by (1024-720)/2 =
        // 152 and left by 0.
        layoutBounds = new Bounds(screenSize.top + (int) ((screenSize.height - height * scale) / 2),
                screenSize.left + (int) ((screenSize.width - width * scale) / 2),
                (int) (width * scale), (int) (height * scale));
        if (root.hasAttribute("bgcolor")) {
            bgColour = root.getAttribute("bgcolor");
        }
        // A missing attribute gives an empty string, which start treats as no image.
        background = root.getAttribute("background");
        // Stats are off for 0.xlf and when enableStat is "0". Any other value, or none, leaves
        // them on.
        statsEnabled = !fileName.equals("0.xlf") && !root.getAttribute("enableStat").equals("0");
        actions.addAll(Action.fromNodeList(NetworkStatus2.getActionNodes(root),
                layoutBounds.width, layoutBounds.height, layoutBounds.left, layoutBounds.top, false));

        int duration = 0;
        // Only direct children of the root are read. Text nodes and other tags are skipped.
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element)) {
                continue;
            }
            Element element = (Element) nodes.item(i);
            boolean isDrawer = element.getTagName().equals("drawer");
            if (!isDrawer && !element.getTagName().equals("region")) {
                continue;
            }
            Region region = createRegion(element);
            if (isDrawer) {
                drawer = region;
            } else if (region.mediaCount == 0) {
                LogManager.getLogger(TAG).info("constructFromFile: %s, region %s has no widget that can run", getDebugInfo(), region.regionId);
                region.destroy();
            } else {
                // The layout's duration is its longest region, and each region is the sum of its
                // widgets. Regions of 10+20 s and 45 s give 45 s.
                int regionDuration = 0;
                for (Object media : region.mediaList) {
                    regionDuration += ((MediaWidget) media).durationSeconds;
                }
                duration = Math.max(duration, regionDuration);
                regions.add(region);
            }
        }
        // Stored even when 0, which happens when no region could run.
        DurationCache.getInstance(player).durations.put(layoutId, duration);
        LogManager.getLogger(TAG).debug("constructFromFile: %s, %s regions, duration %s", getDebugInfo(), regions.size(), duration);
    }

    private Region createRegion(Element element) {
        double width = number(element, "width");
        double height = number(element, "height");
        // Design units are scaled, then offset by the centred layout origin. Left 100 at scale 0.5
        // with layout left 40 gives 90.
        int x = layoutBounds.left + (int) (number(element, "left") * scale);
        int y = layoutBounds.top + (int) (number(element, "top") * scale);
        Region region = new Region(player, scene);
        // getElementsByTagName searches every descendant, not only direct children. The unscaled
        // design size is passed as well as the scaled one.
        region.setRegionNodes(this, element.getAttribute("id"), x, y, (int) (width * scale), (int) (height * scale),
                (int) number(element, "zindex"), element.getElementsByTagName("media"),
                element.getElementsByTagName("options"), (int) width, (int) height, element.getAttribute("syncKey"));
        actions.addAll(Action.fromNodeList(NetworkStatus2.getActionNodes(element),
                region.regionWidth, region.regionHeight, region.regionX, region.regionY, false));
        actions.addAll(region.childActions);
        return region;
    }

    private static double number(Element element, String name) {
        String value = element.getAttribute(name);
        // An absent or empty attribute reads as 0. A value that is not a number throws, which
        // fails the whole read.
        return Strings.isNullOrEmpty(value) ? 0 : Double.parseDouble(value);
    }

    /**
     * A layout can run while it has a region to play and its file is the one it was read from.
     */
    public final boolean canRun() {
        // A missing file reads as 0, so it no longer matches unless the time was 0 when read too.
        return !destroyed && !regions.isEmpty() && MediaFiles.getFile(player, fileName).lastModified() == fileModified;
    }

    /**
     * Puts the background (an overlay has none: it shows only its regions) and a placeholder for
     * each region into the scene, then starts every region on its first widget. Runs on the UI
     * thread.
     */
    public final void start() throws Exception {
        // A second start would add a second background and set of placeholders.
        if (active) {
            return;
        }
        LogManager.getLogger(TAG).info("start: %s", getDebugInfo());
        active = true;
        // A layout started again while stopping is no longer stopping.
        stopping = false;
        AbsoluteLayout container = scene.root;

        if (!layoutInfo.isOverlay) {
            backgroundView = new ImageView(player);
            backgroundView.setTag(instanceId + "_background");
            backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
            try {
                // An unreadable colour leaves the view's default background, and the layout still
                // starts.
                backgroundView.setBackgroundColor(Color.parseColor(bgColour));
            } catch (IllegalArgumentException e) {
                LogManager.getLogger(TAG).info("start: %s, cannot read bgcolor %s", getDebugInfo(), bgColour);
            }
            File image = MediaFiles.getFile(player, background);
            // The image is shown only when a name is set and names an existing file. Otherwise
            // only the colour shows.
            if (!Strings.isNullOrEmpty(background) && image.isFile()) {
                backgroundView.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
            }
            backgroundView.setLayoutParams(new AbsoluteLayout.LayoutParams(layoutBounds.width, layoutBounds.height, layoutBounds.left, layoutBounds.top));
            container.addView(backgroundView);
        }

        // Lower zindex first, so higher ones are added later and drawn on top. Equal zindex keep
        // file order.
        regions.sort(Comparator.comparingInt(region -> region.zOrder));
        for (Region region : regions) {
            region.stubView = new ViewStub(player);
            region.stubView.setTag(instanceId + "_stub");
            container.addView(region.stubView);
        }
        // All placeholders are in before any region starts, so each index is read with the full
        // set in place.
        for (Region region : regions) {
            region.viewIndex = container.indexOfChild(region.stubView);
            // Running regions preload their next widget and stop their current one when they exit
            region.preloading = true;
            region.startNext(false);
        }
        postStat("layout_start");
    }

    /**
     * Stops every region, at once or through its transition out; the layout exits once the last
     * region has.
     */
    public final void stop(boolean immediate) {
        if (!active) {
            return;
        }
        LogManager.getLogger(TAG).info("stop: %s, immediate: %s", getDebugInfo(), immediate);
        // Cleared first so a second stop does nothing.
        active = false;
        stopping = true;
        postStat("layout_end");
        for (Region region : regions) {
            try {
                region.stopMedia(immediate);
            } catch (Exception e) {
                region.regionExit();
            }
        }
    }

    /**
     * Called once no region is running any more, after a stop.
     */
    public final void exit() {
        LogManager.getLogger(TAG).debug("exit: %s", getDebugInfo());
        // Calling destroy again does nothing, since the destroyed flag is checked first.
        stopping = false;
        destroy();
    }

    public final void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        active = false;
        for (Region region : regions) {
            region.destroy();
        }
        regions.clear();
        if (drawer != null) {
            drawer.destroy();
            drawer = null;
        }
        if (backgroundView != null) {
            scene.root.removeView(backgroundView);
            backgroundView = null;
        }
        actions.clear();
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean isStopping() {
        return stopping;
    }

    public final boolean isDestroyed() {
        return destroyed;
    }

    public final boolean hasRunningRegions() {
        for (Region region : regions) {
            // A region with any widget in its list counts, whether or not it is showing one.
            if (region.mediaList != null && !region.mediaList.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the whole layout has expired: every region has played through at least
     * once. The first time, the layout's end is announced so the next layout starts. An overlay
     * never expires; its regions keep playing round.
     */
    public final synchronized boolean notifyRegionExpired(String regionId) {
        LogManager.getLogger(TAG).debug("notifyRegionExpired: %s, region %s", getDebugInfo(), regionId);
        for (Region region : regions) {
            if (!region.regionExpired) {
                return false;
            }
        }
        // Checked after the loop, so an overlay never returns true even when all its regions have
        // expired.
        if (layoutInfo.isOverlay) {
            return false;
        }
        if (!expired) {
            expired = true;
            EventBus.getDefault().post(new LayoutExpiredEvent(layoutId, layoutInfo, getDebugInfo()));
        }
        return true;
    }

    /**
     * Puts the layout's views on top of the scene, in region order, and the region placeholders
     * at the places new widget views are put in.
     */
    public final void bringToFront() {
        AbsoluteLayout container = scene.root;
        if (backgroundView != null) {
            backgroundView.bringToFront();
        }
        for (Region region : regions) {
            MediaWidget current = null;
            try {
                current = region.getCurrentMedia();
            } catch (Exception e) {
                // not started yet
            }
            // Only views already in the scene container are raised. The current widget is raised
            // last so it ends above the region's other views.
            for (Object media : region.mediaList) {
                if (media != current) {
                    bringToFront(container, ((MediaWidget) media).getView());
                }
            }
            if (current != null) {
                bringToFront(container, current.getView());
            }
            if (region.stubView != null) {
                // The placeholder goes above the region's views, and its new index is where the
                // next widget view is put in.
                region.stubView.bringToFront();
                region.viewIndex = container.indexOfChild(region.stubView);
            }
        }
    }

    private static void bringToFront(AbsoluteLayout container, View view) {
        if (view != null && view.getParent() == container) {
            view.bringToFront();
        }
    }

    /**
     * Scales the layout, its regions and the views on screen to new screen bounds.
     */
    public final void resize(Bounds bounds) {
        // Computed before screenSize is overwritten. The smaller side's ratio keeps the aspect:
        // 1920x1080 to 1280x720 gives 0.667.
        double ratio = Math.min((double) bounds.width / screenSize.width, (double) bounds.height / screenSize.height);
        // The old bounds are copied because screenSize is changed in place, and anything holding
        // the same Bounds sees the new values.
        Bounds from = new Bounds(screenSize);
        screenSize.top = bounds.top;
        screenSize.left = bounds.left;
        screenSize.width = bounds.width;
        screenSize.height = bounds.height;
        scale *= ratio;
        // Before the file is read there are no bounds, so only the screen and scale change.
        if (layoutBounds == null) {
            return;
        }
        resize(layoutBounds, from, ratio);
        if (backgroundView != null) {
            backgroundView.setLayoutParams(new AbsoluteLayout.LayoutParams(layoutBounds.width, layoutBounds.height, layoutBounds.left, layoutBounds.top));
        }
        for (Region region : regions) {
            Bounds rect = region.getRegionRect();
            resize(rect, from, ratio);
            region.regionX = rect.left;
            region.regionY = rect.top;
            region.regionWidth = rect.width;
            region.regionHeight = rect.height;
            for (Object media : region.mediaList) {
                MediaWidget widget = (MediaWidget) media;
                // The widget holds its bounds as separate fields, so they are copied out, scaled
                // and written back.
                Bounds widgetRect = new Bounds(widget.top, widget.left, widget.width, widget.height);
                resize(widgetRect, from, ratio);
                widget.top = widgetRect.top;
                widget.left = widgetRect.left;
                widget.width = widgetRect.width;
                widget.height = widgetRect.height;
                View view = widget.getView();
                if (view != null) {
                    view.setLayoutParams(new AbsoluteLayout.LayoutParams(widget.width, widget.height, widget.left, widget.top));
                }
            }
        }
    }

    private void resize(Bounds rect, Bounds from, double ratio) {
        // Each edge keeps its offset from the screen corner, scaled. Top 300 under old top 0, at
        // ratio 0.5 with new top 20, becomes 170.
        rect.top = screenSize.top + (int) ((rect.top - from.top) * ratio);
        rect.left = screenSize.left + (int) ((rect.left - from.left) * ratio);
        rect.width = (int) (rect.width * ratio);
        rect.height = (int) (rect.height * ratio);
    }

    private Region findRegion(int regionId) {
        for (Region region : regions) {
            // Region ids are text from the XLF, so the number is compared as text. An id of "07"
            // would not match 7.
            if (region.regionId.equals("" + regionId)) {
                return region;
            }
        }
        return null;
    }

    public final boolean hasWidget(String widgetId) {
        for (Region region : regions) {
            for (Object media : region.mediaList) {
                if (((MediaWidget) media).mediaId.equals(widgetId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the widget is the one showing in its region and the point falls inside it.
     */
    public final boolean containsWidget(String widgetId, float x, float y) {
        for (Region region : regions) {
            MediaWidget widget = region.getCurrentMedia();
            if (widget.mediaId.equals(widgetId)
                    && new Bounds(widget.top, widget.left, widget.width, widget.height).contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sync follower: moves the region with this sync key to a widget at the lead's tick, both ticks brought to
     * this display's clock by the sync offset.
     */
    public final void changeRegionToSequence(String syncKey, int sequence, long tick, long videoPauseTick) {
        for (Region region : regions) {
            // A region without a syncKey option is matched by its own region id.
            if (region.mediaOptions.getOptionOrDefault("syncKey", region.regionId).equals(syncKey)) {
                region.changeToSequence(sequence, tick + Xibo.serverTimeOffset, videoPauseTick + Xibo.serverTimeOffset);
            }
        }
    }

    /**
     * Gives the widget playing in a region more seconds.
     */
    public final void extendDuration(int regionId, int seconds) {
        Region region = findRegion(regionId);
        if (region != null) {
            MediaWidget widget = region.getCurrentMedia();
            // The stop is scheduled again for the new total.
            widget.durationSeconds += seconds;
            widget.scheduleStop(widget.durationSeconds);
        }
    }

    /**
     * Ends the widget playing in a region now, so the region moves on to its next.
     */
    public final void restartRegion(int regionId) {
        Region region = findRegion(regionId);
        if (region != null) {
            // Setting the expiry to now, rather than stopping directly, lets the region move to
            // its next widget in its usual way.
            region.getCurrentMedia().setExpireAt(SystemClock.uptimeMillis());
        }
    }

    /**
     * Moves a region back to the widget before the one playing.
     */
    public final void previousRegion(int regionId) {
        Region region = findRegion(regionId);
        if (region != null && region.mediaCount > 0) {
            // Adding mediaCount before the modulo keeps the index from going negative. Sequence 0
            // of 3 widgets gives 2.
            region.changeToSequence((region.sequence - 1 + region.mediaCount) % region.mediaCount, SystemClock.uptimeMillis(), 0);
        }
    }

    /**
     * navWidget into a region: a widget of the region is moved to; a drawer widget is played in the
     * region's place until it ends, then the region carries on.
     */
    public final void showWidget(int regionId, int widgetId) {
        Region region = findRegion(regionId);
        if (region == null) {
            return;
        }
        MediaWidget own = region.findMediaById(widgetId);
        if (own != null) {
            region.changeToSequence(region.mediaList.indexOf(own), SystemClock.uptimeMillis(), 0);
            return;
        }
        // The drawer is searched only when the region has no widget with this id.
        MediaWidget widget = drawer == null ? null : drawer.findMediaById(widgetId);
        if (widget == null) {
            return;
        }
        MediaWidget current = region.getCurrentMedia();
        // The drawer widget takes this region's size and place, and keeps its own id, type,
        // duration and options.
        widget.setup(region, widget.mediaId, widget.widgetType, region.regionWidth, region.regionHeight,
                region.regionY, region.regionX, widget.durationSeconds, widget.statEnabled, widget.options);
        region.navigatedMedia = widget;
        region.startMedia(widget);
        // current was read before the drawer widget started, so the widget stopped is the one that
        // was showing.
        current.stop();
    }

    /**
     * navWidget to the screen: a drawer widget is played as it is, such as a shell command, on top
     * of the scene until it ends (see Region.mediaExpired).
     */
    public final void showDrawerWidget(int widgetId) {
        MediaWidget widget = drawer == null ? null : drawer.findMediaById(widgetId);
        if (widget != null) {
            // past the last child: its view is added on top
            drawer.viewIndex = Integer.MAX_VALUE;
            drawer.navigatedMedia = widget;
            widget.start2(0);
        }
    }

    /**
     * New data has arrived for a widget: its page is told through xiboIC, and a page without it is
     * reloaded, so that it reads its data from the web server again.
     */
    public final void notifyWidgets(String widgetId) {
        for (Region region : regions) {
            for (Object media : region.mediaList) {
                MediaWidget widget = (MediaWidget) media;
                // Only web widgets whose page is loaded get the notice. Other widgets with this id
                // are passed over.
                if (widget.mediaId.equals(widgetId) && widget instanceof BaseMediaItem && ((BaseMediaItem) widget).webView != null) {
                    ((BaseMediaItem) widget).webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.notify();} else {location.reload();}",
                            new WebCallback((BaseMediaItem) widget, 1));
                }
            }
        }
    }

    /**
     * A layout that cannot run forgets where its cycle-playback widgets were up to, so they start
     * again from the first.
     */
    public final void resetWidgets() {
        MediaFiles files = MediaFiles.getInstance(player);
        for (Region region : regions) {
            for (Object media : region.mediaList) {
                String parentWidgetId = ((MediaWidget) media).getParentWidgetId();
                // Keyed by parent widget id, so widgets sharing a parent are reset together.
                files.indexes.remove(parentWidgetId);
                files.playCounts.remove(parentWidgetId);
            }
        }
    }

    private void postStat(String type) {
        PlaybackStateChangedEvent event = new PlaybackStateChangedEvent(type, statsEnabled);
        // The key names this instance, so start and end of one run share it, and two instances of
        // one layout do not.
        event.key = "L" + instanceId;
        event.scheduleId = layoutInfo.scheduleId;
        event.layoutId = layoutId;
        // Only at the end, and only when the schedule has an hourly limit.
        if (type.equals("layout_end") && layoutInfo.maxPlaysPerHour > 0) {
            // the schedule is assessed again once the plays of this hour reach the limit
            PlayCountStore plays = player.displayManager.statManager;
            // Total plays minus this hour's plays plus the limit. With 40 total, 3 this hour and a
            // limit of 5, this gives 42, the total at which this hour's limit is reached.
            event.collectAfterPlays = plays.getPlayCount(layoutInfo.scheduleId) - plays.getHourlyPlays(layoutInfo.scheduleId) + layoutInfo.maxPlaysPerHour;
        }
        EventBus.getDefault().post(event);
    }

    public final String getDebugInfo() {
        return "layoutId: " + layoutId + ", instanceId: " + instanceId + ", scheduleId: " + layoutInfo.scheduleId;
    }
}
