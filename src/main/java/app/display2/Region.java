package app.display2;

import de.greenrobot.event.EventBus;

import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewStub;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.media.AudioMedia;
import app.media.MediaAnimationListener;
import app.media.MediaOptions;
import app.media.MediaRunnable;
import app.media.MediaWidget;
import app.web.Action;

import events.RegionMediaSwitchedEvent;
import events.NormalScheduleEvent;
import events.SyncPubWidgetStartEvent;
import exceptions.RegionStartException;
import geometry.Bounds;
import logging.LogMessage;
import network.NetworkStatus2;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * One region of a layout: holds its widgets in play order, tracks the current position in that
 * order and drives starting, stopping, transitions and sync timing for them.
 */
public final class Region {
    public String regionId;
    public boolean interrupted = false;
    public int instanceId;
    public String layoutName;
    public Layout layout;
    public Boolean preloading = false;
    public Boolean regionExpired = false;
    public MediaWidget stoppingMedia;
    public MediaWidget navigatedMedia;
    /**
     * Starts at -1 so that the first startNext moves it to 0 and shows the first widget.
     */
    public int sequence = -1;
    public long transitionDuration = 0;
    /**
     * -1 means no jump is waiting; any other value is the sequence that the next startNext moves
     * to instead of the following one.
     */
    public int pendingSequence = -1;
    public Boolean syncEnabled = false;
    public int viewIndex = 0;
    public int regionX = 0;
    public int regionY = 0;
    public int regionWidth = 0;
    public int regionHeight = 0;
    public int zOrder = 1;
    public int mediaCount = 0;
    public ArrayList mediaList = new ArrayList<>();
    public MediaOptions mediaOptions;
    public final Scene viewContainer;
    public final ArrayList childActions = new ArrayList<>();
    public Player player;
    public ViewStub stubView;
    public final RegionAction finishStopTask = new RegionAction(this, 0);
    public final RegionAction stopTask = new RegionAction(this, 1);
    public final RegionAction unusedTask = new RegionAction(this, 2);

    /**
     * The view container is fixed for the life of the region; position, size and widgets are
     * filled in later by setRegionData or setRegionNodes.
     */
    public Region(Player player, Scene viewContainer) {
        super();

        this.player = player;
        this.viewContainer = viewContainer;
    }

    /**
     * Called when the current media has expired. Works out whether the region has expired
     * and otherwise moves the region on to its next media.
     *
     * @throws Exception if the media cannot be stopped.
     */
    public synchronized void mediaExpired() throws Exception {
        // The drawer's widget that a navWidget showed on the screen is taken off it when it ends.
        if (this.layout != null && this.layout.drawer == this) {
            this.navigatedMedia.stop();
            this.navigatedMedia = null;
            return;
        }
        // A widget reached by navigation is outside the normal order, so none of the expiry checks
        // apply and it is simply switched away from.
        if (navigatedMedia != null) {
            LogManager.getLogger("XFA:Region")
                    .debug("mediaExpired: %s, navigated widgetId: %s", this.getRegionTag(), this.navigatedMedia.mediaId);
        } else {
            LogManager.getLogger("XFA:Region")
                    .debug("mediaExpired: %s, sequence is %s", this.getRegionTag(), this.sequence);

            // A sync follower that has heard nothing from the lead for over 60 seconds goes back
            // to normal scheduling, but still handles this expiry as usual.
            if (PlayerSettings.isSyncFollower() && this.syncEnabled && Xibo.isSyncMessageOlderThan(60)) {
                LogManager.getLogger("XFA:Region")
                        .warn("mediaExpired: %s, last sync message is old, reverting to normal scheduling", this.getRegionTag());

                EventBus.getDefault().post(new NormalScheduleEvent());
            }

            // A single widget that does not loop is never switched; the region expires and the
            // widget is left as it is.
            if ((this.mediaCount == 1) && !this.mediaOptions
                    .getOptionOrDefault("loop", "0").equals("1")) {

                this.regionExpired = true;
                this.layout.notifyRegionExpired(this.regionId);

                return;
            }
            // True when the current widget is the last one and no jump is waiting. For example,
            // with mediaCount 3 and sequence 2, 2 + 2 = 4 > 3, so the region expires.
            if (((this.sequence + 2) > this.mediaCount) && (this.pendingSequence == -1)) {
                LogManager.getLogger("XFA:Region")
                        .debug("mediaExpired: %s, this Region has expired.", this.getRegionTag());

                this.regionExpired = true;

                /*
                 * If the layout has expired, then just stop here
                 */
                if (this.layout.notifyRegionExpired(this.regionId)) {
                    LogManager.getLogger("XFA:Region")
                            .debug("mediaExpired: %s, the whole Layout has expired, doing nothing.", this.getRegionTag());

                    return;
                } else {
                    LogManager.getLogger("XFA:Region")
                            .debug("mediaExpired: %s, the Layout has not expired, will continue.", this.getRegionTag());
                }
            }
        }

        /*
         * An overlay widget with a transition out is stopped through its animation,
         * anything else is switched straight away.
         */
        MediaWidget current = this.getCurrentMedia();

        // Recorded so that stopWithTransition and the delayed finish can act on the widget being
        // replaced.
        this.stoppingMedia = current;

        // Only an overlay widget with a transOut transition leaves through an animation; every
        // other widget is replaced at once.
        boolean stopWithoutTransition = !this.stoppingMedia.isOverlay()
                || !this.stoppingMedia.options.isTransition("transOut");

        // widget has a transition out
        // start the animation here
        if (!stopWithoutTransition) {
            this.stopWithTransition();
        } else {
            try {
                // As sync lead, the old widget stays paused on screen for the sync switch delay,
                // so the followers can switch at the same moment.
                if (PlayerSettings.isSyncLead() && this.syncEnabled) {
                    // pause the stopping media and finish it after the sync switch delay
                    this.stoppingMedia.setPaused(true);
                    new Handler().postDelayed(
                            new MediaRunnable(stoppingMedia, 3),
                            PlayerSettings.syncSwitchDelay
                    );
                } else if (this.shouldUseGapLess()) {
                    this.stoppingMedia.setPaused(true);
                    new Handler().postDelayed(
                            new MediaRunnable(stoppingMedia, 3),
                            300L
                    );
                }
                // switchMedia leaves a paused stopping widget alone; the delayed runnable posted
                // above finishes it.
                this.switchMedia();  // will swap current and next, and start the new
            } catch (Exception e) {
                LogManager.getLogger("XFA:Region").error("Exception calling stop. e = %s", e.getMessage());
            }
        }
    }

    /**
     * The work happens on the UI thread, because widgets must be started there.
     */
    public void preLoad() {
        LogManager.getLogger("XFA:Region").debug("preLoad: %s", this.getRegionTag());
        this.player.runOnUiThread(new RegionAction(this, 3));
    }

    /**
     * Asks the widget at windowSequence to stop, so it can be prepared before it is shown. Does
     * nothing unless the region is preloading or force is set.
     */
    public void preLoadNext(int windowSequence, long videoPauseTime, boolean force) {
        try {
            LogManager.getLogger("XFA:Region")
                    .debug("preLoadNext: %s, sequence = %s. force = %s, videoPause = %s",
                            this.getRegionTag(),
                            windowSequence,
                            force,
                            videoPauseTime
                    );

            // Handle case where we only have a single media object
            if (!this.preloading && !force) {
                return;
            }

            // An index past the end wraps to the first widget. For example, with 3 widgets,
            // windowSequence 3 becomes 0.
            if (windowSequence + 1 > this.mediaList.size()) {
                windowSequence = 0;
            }

            boolean ready = false;
            // Only a running widget with no stop already requested is stopped here, so calling
            // this twice for the same widget is harmless.
            if (((MediaWidget) this.mediaList.get(windowSequence)).isRunning()) {
                MediaWidget media = (MediaWidget) this.mediaList.get(windowSequence);
                synchronized (media.lock) {
                    ready = !media.preloadDone;
                }
            }

            if (!ready) {
                LogManager.getLogger("XFA:Region").debug(
                        "preLoadNext: %s, media not initialised or already preloaded", this.getRegionTag()
                );

                return;
            }

            ((MediaWidget) this.mediaList.get(windowSequence)).preload();

            // A pause time is passed to video widgets only; 0 or less leaves the widget's own
            // value unchanged.
            if (videoPauseTime > 0
                    && ((MediaWidget) this.mediaList.get(windowSequence))
                    .widgetType
                    .equalsIgnoreCase("video")) {
                ((MediaWidget) this.mediaList.get(windowSequence)).delayedStartAt = videoPauseTime;
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:Region")
                    .error("preLoadNext: %s, exception pre-loading media: %s", this.getRegionTag(), e.getMessage());
        }
    }

    /**
     * Stops and destroys every widget in the region, then ends the layout once no region is left
     * running. Errors are logged and never rethrown.
     */
    public void regionExit() {
        try {
            // The current widget is only stopped explicitly while preloading; destroy below
            // handles all the rest.
            if (this.preloading) {
                try {
                    this.getCurrentMedia().stop();
                } catch (Exception e) {
                    LogManager.getLogger("XFA:Region")
                            .info("regionExit: %s. Exception stopping media in region exit at sequence %s. e = %s",
                                    this.getRegionTag(),
                                    this.sequence,
                                    e.getMessage()
                            );
                }
            }
            if (this.mediaList != null) {
                Iterator iter = this.mediaList.iterator();
                while (iter.hasNext()) {
                    MediaWidget m = (MediaWidget) iter.next();
                    // One widget failing to destroy must not keep the others from being destroyed.
                    try {
                        m.destroy();
                    } catch (Exception e) {
                        LogManager.getLogger("XFA:Region")
                                .info("regionExit: %s. Exception cleaning up media, e =  %s",
                                        this.getRegionTag(), e.getMessage());
                    }
                }
                this.mediaList.clear();
            }
            this.preloading = false;

            LogManager.getLogger("XFA:Region").debug("regionExit: %s", this.getRegionTag());

            // Let the layout know this region has exited
            Layout layout = this.layout;
            // Locking on the layout keeps two regions exiting at once from both seeing no running
            // regions and both calling exit.
            synchronized (layout) {
                LogManager.getLogger("XFA:Layout").debug("notifyRegionExited: %s", layout.getDebugInfo());
                if (!layout.hasRunningRegions()) {
                    layout.exit();
                }
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:Region")
                    .info("regionExit: %s, error: %s", this.getRegionTag(), e.getMessage());
        }
    }

    /**
     * Set all region data in background (thread friendly)
     * Widgets need starting on UI thread.
     *
     * @param layout   the layout associated with this region
     * @param regionId the region id
     * @param x        x position
     * @param y        y position
     * @param width    region width
     * @param height   region height
     * @param zOrder   the zOrder of the region
     */
    public void setRegionData(
            Layout layout,
            String regionId,
            int x,
            int y,
            int width,
            int height,
            int zOrder
    ) {

        this.layoutName = layout.getDebugInfo();
        this.instanceId = layout.instanceId;
        this.regionId = regionId;
        this.layout = layout;

        this.regionX = x;
        this.regionY = y;
        this.regionWidth = width;
        this.regionHeight = height;
        this.zOrder = zOrder;

        this.mediaOptions = new MediaOptions();
    }

    /**
     * Reads the region options and widget nodes from the layout file and builds mediaList in play
     * order. Each cycle playback group takes up one slot, holding the widget chosen for this pass.
     */
    public void setRegionNodes(
            Layout layout,
            String regionId,
            int x,
            int y,
            int width,
            int height,
            int zOrder,
            NodeList nodelist,
            NodeList optionNodeList,
            int originalWidth,
            int originalHeight,
            String syncKey
    ) {
        this.layoutName = layout.getDebugInfo();
        this.instanceId = layout.instanceId;
        this.regionId = regionId;
        this.layout = layout;

        this.regionX = x;
        this.regionY = y;
        this.regionWidth = width;
        this.regionHeight = height;
        this.zOrder = zOrder;

        // Only option elements whose grandparent is a region element are taken, so options
        // belonging to widgets are not mixed into the region's options.
        if (optionNodeList.getLength() > 0) {
            MediaOptions options = new MediaOptions();

            for (int positionCount = 0; positionCount < optionNodeList.getLength(); positionCount++) {

                Node nNode = optionNodeList.item(positionCount);
                NodeList nNodeList = nNode.getChildNodes();

                for (int cPositionCount = 0; cPositionCount < nNodeList.getLength(); cPositionCount++) {

                    nNode = nNodeList.item(cPositionCount);

                    if (nNode instanceof Element) {
                        Element eElement = (Element) nNode;
                        if (eElement
                                .getParentNode()
                                .getParentNode()
                                .getNodeName()
                                .equals("region")) {
                            options.setOption(eElement.getTagName(), eElement.getTextContent());
                        }
                    }
                }
            }
            this.mediaOptions = options;
        } else {
            this.mediaOptions = new MediaOptions();
        }

        this.syncEnabled = layout.layoutInfo.isSyncEvent;
        // The sync key falls back to the region id when none is given, so every region still
        // publishes under some key.
        this.mediaOptions.setOption("syncKey", Strings.isNullOrEmpty(syncKey) ? this.regionId : syncKey);

        // Group the widgets; cycle playback widgets are kept per parent widget id
        Hashtable<String, ArrayList<MediaWidget>> cycleMap = new Hashtable<>();

        ArrayList<MediaWidget> flatList = new ArrayList<>();
        // The "flat" list keeps the play order. The other entries, keyed by parent widget id, hold
        // every member of one cycle group.
        cycleMap.put("flat", flatList);

        for (int loopIndex = 0; loopIndex < nodelist.getLength(); loopIndex++) {

            // process the node for the given index.
            MediaWidget mediaWidget = this.processNode(
                    nodelist, originalWidth, originalHeight, loopIndex, false
            );

            if (mediaWidget != null) {
                if (mediaWidget.options.getBooleanOption("cyclePlayback")) {

                    // The first member of a cycle group reserves the group's slot in the flat
                    // list; later members only join the group.
                    if (!cycleMap.containsKey(mediaWidget.getParentWidgetId())) {
                        cycleMap.put(mediaWidget.getParentWidgetId(), new ArrayList<MediaWidget>());
                        Objects.requireNonNull(flatList).add(mediaWidget);
                    }

                    Objects
                            .requireNonNull(cycleMap.get(mediaWidget.getParentWidgetId()))
                            .add(mediaWidget);
                } else {
                    Objects.requireNonNull(flatList).add(mediaWidget);
                }
            }
        }

        // Every flat entry that is a cycle group member stands for its whole group. The member
        // actually added is picked from the stored index and play count.
        for (MediaWidget m : Objects.requireNonNull(flatList)) {
            if (!m.options.getBooleanOption("cyclePlayback")) {
                this.mediaList.add(m);
                continue;
            }

            // The stored indexes and play counts are shared state across loads, which lets cycling
            // carry on between passes of the layout.
            MediaFiles mf = MediaFiles.getInstance(this.player.getApplicationContext());
            String parentWidgetId = m.getParentWidgetId();

            int previousIndex = -1;
            int currentIndex;
            int playbackCount = 0;
            int countOfWidgets;

            boolean sameWidget = mf.indexes.containsKey(parentWidgetId);
            if (sameWidget) {
                //find index for the given parentWidgetId
                previousIndex = (int) mf.indexes.get(parentWidgetId);
            }

            boolean past = mf.playCounts.containsKey(m.getParentWidgetId());
            if (past) {
                // for same media, increment the playbackCount
                playbackCount = (int) mf.playCounts.get(m.getParentWidgetId());
            }

            // The last chosen member repeats until it has been played playCount times. This needs
            // a previous pick and a playCount above 1.
            if (((previousIndex > -1) && m.options.getIntOption(0, "playCount") > 1)
                    && playbackCount < m.options.getIntOption(0, "playCount")) {

                this.mediaList.add(Objects.requireNonNull(cycleMap.get(m.getParentWidgetId())).get(previousIndex));

            } else {
                countOfWidgets = Objects.requireNonNull(cycleMap.get(m.getParentWidgetId())).size();
                if (m.options.getBooleanOption("isRandom")) {
                    // A random pick can choose the same member again.
                    currentIndex = new Random().nextInt(countOfWidgets);
                } else {
                    // Sequential
                    currentIndex = previousIndex + 1;
                    if (currentIndex >= countOfWidgets) {
                        currentIndex = 0;
                    }
                }

                this.mediaList.add(Objects.requireNonNull(cycleMap.get(m.getParentWidgetId())).get(currentIndex));
                String cycleTrackingId = m.getParentWidgetId();

                //Remove the cycle tracking index if it exists
                if (mf.indexes.containsKey(cycleTrackingId)) mf.indexes.remove(cycleTrackingId);

                //Store the new cycle tracking index for the next time it is called
                mf.indexes.put(cycleTrackingId, currentIndex);

                //Reset the playbackCount
                String parentId = m.getParentWidgetId();
                if (mf.playCounts.containsKey(parentId)) mf.playCounts.remove(parentId);
                // The count for a new pick restarts at 0, and the update below brings it to 1 for
                // this play.
                mf.playCounts.put(parentId, 0);
            }

            //Update the Play Count every time it is played
            String currentPlayCountTrackerItem = m.getParentWidgetId();
            // Runs for both repeated and new picks, so the count always includes the current load.
            int playCount = 0;
            if (mf.playCounts.containsKey(currentPlayCountTrackerItem)) {
                playCount = (int) mf.playCounts.get(currentPlayCountTrackerItem);
                mf.playCounts.remove(currentPlayCountTrackerItem);
            }
            playCount = playCount + 1;
            mf.playCounts.put(currentPlayCountTrackerItem, playCount);
        }

        // Set the media count
        this.mediaCount = this.mediaList.size();

        // A looping region needs at least two entries to switch between, so its only widget is
        // built a second time.
        if (this.mediaCount == 1
                && this.mediaOptions.getOptionOrDefault("loop", "0").equals("1")) {

            LogManager.getLogger("XFA:Region")
                    .info("set_regionData: %s, Region Loop is enabled and only 1 node is present. Cloning it.",
                            this.getRegionTag());
            // a looping region with a single widget gets a clone of that widget
            this.mediaList.add(this.processNode(nodelist, originalWidth, originalHeight, 0, true));
        }
    }

    /**
     * Builds one widget from the widget node at loopIndex. Returns null for non-element nodes,
     * widgets that cannot be created, widgets outside their date range and widgets that fail their
     * health check.
     */
    public MediaWidget processNode(
            NodeList nodelist, int originalWidth, int originalHeight, int loopIndex, boolean loop
    ) {
        Node node = nodelist.item(loopIndex);

        if (!(node instanceof Element)) {
            return null;
        }

        Element eElement = (Element) node;
        String type = eElement.getAttribute("type");
        String render = eElement.getAttribute("render");

        String mediaId = eElement.getAttribute("id");
        // The duration attribute must hold an integer; a missing or non-numeric value throws here
        // and no widget is built.
        int duration = Integer.parseInt(eElement.getAttribute("duration"));

        // we need to provide a unique id
        if (Strings.isNullOrEmpty(mediaId)) {
            // A widget without an id gets a random one starting with "x", so lookups and logs
            // still have something to key on.
            mediaId = "x" + new Random().nextLong();
        }

        boolean enableStat = !eElement.hasAttribute("enableStat")
                || !eElement.getAttribute("enableStat").equals("0");

        // Widgets in the layout file named 0.xlf never record stats.
        if (this.layout.fileName.equals("0.xlf")) {
            enableStat = false;
        }

        // Each widget element is expected to contain both an options and a raw element.
        NodeList optionsNodelist = eElement.getElementsByTagName("options").item(0).getChildNodes();
        NodeList rawNodelist = eElement.getElementsByTagName("raw").item(0).getChildNodes();
        MediaOptions options = new MediaOptions();

        for (int oNodeLoop = 0; oNodeLoop < optionsNodelist.getLength(); oNodeLoop++) {
            Node optionNode = optionsNodelist.item(oNodeLoop);
            if (optionNode instanceof Element) {
                Element optionElement = (Element) optionNode;
                options.setOption(optionElement.getTagName(), optionElement.getTextContent());
            }
        }

        for (int oNodeLoop = 0; oNodeLoop < rawNodelist.getLength(); oNodeLoop++) {
            Node optionNode = rawNodelist.item(oNodeLoop);
            if (optionNode instanceof Element) {
                Element optionElement = (Element) optionNode;
                options.setOption(optionElement.getTagName(), optionElement.getTextContent());
            }
        }

        // Layout-wide values are copied into each widget's options so the widget can scale itself
        // and draw its background without the layout.
        options.setOption("scaleFactor", String.valueOf(this.layout.scale));
        options.setOption("background-color", this.layout.bgColour);
        options.setOption("background-image", this.layout.background);

        options.setOption("originalWidth", String.valueOf(originalWidth));
        options.setOption("originalHeight", String.valueOf(originalHeight));

        // The cycle attributes are copied into the options so setRegionNodes can read them for
        // grouping.
        options.setOption("cyclePlayback", eElement.getAttribute("cyclePlayback"));
        options.setOption("isRandom", eElement.getAttribute("isRandom"));
        options.setOption("playCount", eElement.getAttribute("playCount"));
        options.setOption("parentWidgetId", eElement.getAttribute("parentWidgetId"));
        if (eElement.hasAttribute("fileId")) {
            options.setOption("fileId", eElement.getAttribute("fileId"));
        }

        // Do we have any child audio nodes
        NodeList audioList = eElement.getElementsByTagName("audio");
        ArrayList<MediaOptions> audioOptions = new ArrayList<>();

        // We have some children
        if (audioList.getLength() > 0) {

            // Use this nodelist instead.
            NodeList audioNodes = audioList.item(0).getChildNodes();

            // Make audio options from these
            for (int aNodeLoop = 0; aNodeLoop < audioNodes.getLength(); aNodeLoop++) {
                Node audioNode = audioNodes.item(aNodeLoop);

                if (audioNode instanceof Element) {
                    Element audioElement = (Element) audioNode;

                    MediaOptions audioOption = new MediaOptions();
                    // A child audio item has duration 0, so it does not set how long the parent is
                    // shown.
                    audioOption.setOption("duration", "0");
                    audioOption.setOption("loop", audioElement.getAttribute("loop"));
                    audioOption.setOption("volume", audioElement.getAttribute("volume"));
                    audioOption.setOption("uri", audioElement.getTextContent());

                    audioOptions.add(audioOption);
                }
            }
        }

        // Initialise the type class
        MediaWidget mediaWidget;

        try {
            mediaWidget = MediaWidget.createWidget(this.player.getApplicationContext(), render, type);
        } catch (Exception e) {
            LogManager.getLogger("XFA:Region").info("processNode: cannot initialise widget. e: %s", e.getMessage());

            return null;
        }

        mediaWidget.player = this.player;
        mediaWidget.scene = this.viewContainer;
        mediaWidget.setup(this, mediaId, type, regionWidth, regionHeight, regionY,
                regionX, duration, enableStat, options);

        // Both dates are read in the form yyyy-MM-dd HH:mm:ss. A date that cannot be parsed is
        // reported and treated as missing, so it falls back to the ten-year default below.
        DateTimeFormatter dateParsers = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        if (eElement.hasAttribute("fromDt")) {
            try {
                mediaWidget.startedAt = dateParsers.parseDateTime(eElement.getAttribute("fromDt"));
            } catch (Exception e) {
                ErrorReporter.report(
                        new LogMessage(
                                this.player.getApplicationContext(),
                                1,
                                "XFA:Region",
                                "setRegionData: Unable to parse fromDt: " + e.getMessage()
                        ),
                        true
                );
            }

        }
        if (eElement.hasAttribute("toDt")) {
            try {
                mediaWidget.endedAt = dateParsers.parseDateTime(eElement.getAttribute("toDt"));
            } catch (Exception e) {
                ErrorReporter.report(
                        new LogMessage(
                                this.player.getApplicationContext(),
                                1,
                                "XFA:Region",
                                "setRegionData: Unable to parse toDt: " + e.getMessage()
                        ),
                        true
                );
            }
        }
        // check the date, missing dates default to ten years either side of now
        DateTime now = new DateTime();
        BaseDateTime start = mediaWidget.startedAt;

        if (start == null) {
            DateTime reference = new DateTime();
            start = reference.minusYears(10);
        }
        DateTime end = mediaWidget.endedAt;

        if (end == null) {
            DateTime reference = new DateTime();
            end = reference.plusYears(10);
        }

        // The widget is kept only when now is strictly after its start and strictly before its
        // end; a widget starting exactly now is skipped.
        if (now.getMillis() <= start.getMillis() || now.getMillis() >= DateTimeUtils.getInstantMillis(end)) {
            ErrorReporter.report(
                    new LogMessage(
                            this.player.getApplicationContext(),
                            2,
                            "XFA:Region",
                            "setRegionData: media " + mediaId + " not in date, skipping."
                    ),
                    true
            );

            // returning null here will not add mediawidget to the region list
            return null;
        }

        /*
         * getting all the actions for the media from the xlf layout file.
         */
        if (!loop) {
            try {
                this.childActions.addAll(Action.fromNodeList(
                        NetworkStatus2.getActionNodes(eElement),
                        this.regionWidth,
                        this.regionHeight,
                        this.regionX,
                        this.regionY,
                        this.interrupted
                ));
            } catch (Exception e) {
                LogManager.getLogger("XFA:Region")
                        .info("processNode: failed to parse actions. e = %s", e.getMessage());
            }
        }

        // Force the media to health check itself
        mediaWidget.markRunning();

        if (!mediaWidget.isRunning()) {
            LogManager.getLogger("XFA:Region")
                    .info("processNode: %s. Media will not initialise.", this.getRegionTag());

            // destroy and remove from memory
            mediaWidget.destroy();

            return null;
        }

        // Add the audio nodes
        for (int i = 0; i < audioOptions.size(); i++) {
            // make a new media node for the given options
            AudioMedia audioWidget = new AudioMedia();
            audioWidget.player = this.player;
            audioWidget.scene = this.viewContainer;

            // get the options
            MediaOptions childOptions = audioOptions.get(i);

            audioWidget.parentWidget = mediaWidget;
            audioWidget.regionName = mediaWidget.describe();
            audioWidget.parentRegion = mediaWidget.region;
            audioWidget.widgetType = "audio";
            audioWidget.source = null;
            audioWidget.left = 0;
            audioWidget.top = 0;
            audioWidget.width = 0;
            audioWidget.height = 0;
            audioWidget.durationSeconds = 0;
            audioWidget.statEnabled = false;
            audioWidget.options = childOptions;

            // Force the media to health check itself
            audioWidget.markRunning();

            if (audioWidget.isRunning()) {
                mediaWidget.children.add(audioWidget);
            } else {
                LogManager.getLogger("XFA:Region")
                        .info("processNode: %s. Child Audio Media not initialised.", this.getRegionTag());
            }
        }
        audioOptions.clear();

        return mediaWidget;
    }

    /**
     * Tell the region to start at the next media index. Therefore with a freshly loaded region we start the 0th mediaWidget as it
     * has a default value of -1 and we increment by 1 every
     * time we start a new mediaWidget
     */
    public void startNext(boolean forceTransitions) {
        // Advances to the next playable widget and starts it. A widget that fails to start is
        // destroyed and the one after it is tried.
        MediaWidget next;

        LogManager.getLogger("XFA:Region")
                .debug("startNext: %s at %s", this.getRegionTag(), SystemClock.uptimeMillis());

        int startingSequence = this.sequence;

        boolean processed = false;
        int tries = 0;

        while (!processed) {
            // The jump in pendingSequence is applied after the wrap, so a requested sequence
            // always wins over the normal next one.
            this.sequence++;

            // If we're at the end of the list, then we need to cycle back to the 0 index.
            if (this.sequence + 1 > this.mediaList.size()) {
                this.sequence = 0;  // reset to 0 for looping
            }

            if (this.pendingSequence != -1) {
                this.sequence = this.pendingSequence;
                this.pendingSequence = -1;
            }

            next = null;

            try {
                // If calling start should ensure that the sequence has increased
                if (!forceTransitions && this.sequence == startingSequence) {
                    throw new Exception("Restarting not allowed");
                }

                next = this.getCurrentMedia();
                this.startMedia(next);
                processed = true;
            } catch (Exception e) {
                LogManager.getLogger("XFA:Region")
                        .warn("startNext: %s, Exception starting media: %s", this.getRegionTag(), e.getMessage());

                if (next != null) {
                    try {
                        // Tidy up the failed mediaWidget
                        next.destroy();
                    } catch (Exception ex) {
                        // Dont care
                    }
                }

                // With one widget or none, a failure counts twice, so the loop gives up after one
                // attempt.
                if (this.mediaList.size() <= 1) {
                    tries++;
                }
            }

            // Try to avoid a wayward app by ensuring we don't do this too many times
            tries++;
            if (processed || tries <= this.mediaList.size()) {
                continue;
            }

            LogManager.getLogger("XFA:Region")
                    .warn("startNext: %s, Region failed to start after %s attempts",
                            this.getRegionTag(),
                            tries
                    );

            // Skip to the next layout if this fails
            if (!forceTransitions) {
                this.regionExpired = true;
                this.layout.notifyRegionExpired(this.regionId);
            } else {
                // else fail the navigation to the layout to prevent creation of unusable regions
                throw new RegionStartException("Region failed to start after " + tries + " attempts");
            }

            break;
        }
    }

    /**
     * Change to the given sequence number
     *
     * @param sequencePointer the sequence number to change to
     * @param expireTick      the tick expiry for this change
     * @param videoPauseTick  the tick at which a video should be paused
     */
    public void changeToSequence(int sequencePointer, long expireTick, long videoPauseTick) {
        LogManager.getLogger("XFA:Region").debug(
                "changeToSequence: %s, sequence: %s, tick: %s, videoPauseTick: %s",
                this.getRegionTag(),
                sequencePointer,
                expireTick,
                videoPauseTick
        );

        // Mark the media from this sequence onwards as not in use
        if (!this.regionExpired) {
            // Widgets from the target onward are marked as not in use.
            for (int sequence = sequencePointer;
                 sequence < this.mediaList.size();
                 sequence++
            ) {
                ((MediaWidget) this.mediaList.get(sequence)).inUse = false;
            }
            // nothing to change when sequence 0 is requested while already showing it
            if (this.sequence == 0 && sequencePointer == 0) {
                // When sequence 0 is already showing, only a later pause tick is passed on;
                // otherwise nothing changes.
                if (videoPauseTick > expireTick) {
                    LogManager.getLogger("XFA:Region")
                            .info("changeToSequence: %s, sequence is %s, already showing sequence 0, set videoPauseTick %s", this.getRegionTag(), sequencePointer, videoPauseTick);

                    ((MediaWidget) this.mediaList.get(0)).delayedStartAt = videoPauseTick;

                    return;
                }

                LogManager.getLogger("XFA:Region")
                        .info("changeToSequence: %s, sequence is %s, already showing sequence 0, do nothing.", this.getRegionTag(), sequencePointer);

                return;
            }
        } else {
            LogManager.getLogger("XFA:Region")
                    .info("changeToSequence: %s, sequence is %s, region already expired.", this.getRegionTag(), sequencePointer);
        }

        // Mark the region as pending change and preload
        this.pendingSequence = sequencePointer;
        // The target widget is only prepared when it differs from the current one, and only while
        // preloading, because force is false.
        if (this.sequence != sequencePointer) {
            LogManager.getLogger("XFA:Region")
                    .info("changeToSequence: %s, current sequence is %s, preloading %s.", this.getRegionTag(), this.sequence, sequencePointer);
            this.preLoadNext(this.pendingSequence, videoPauseTick, false);
        }

        try {
            // Expire immediately
            this.getCurrentMedia().setExpireAt(expireTick);
        } catch (Exception e) {
            ErrorReporter.report(
                    new LogMessage(this.player.getApplicationContext(),
                            1,
                            "XFA:Region",
                            "changeToSequence: Exception expiring media: " + e.getMessage()
                    ),
                    true
            );

            // If the current widget cannot be given its expiry, the jump is dropped, so a later
            // switch does not land on it unexpectedly.
            this.pendingSequence = -1;
        }
    }

    /**
     * A sync lead announces each start to the followers. Only the first widget of an unexpired
     * region starts at once; any other waits syncSwitchDelay. For example, with a delay of 500 ms,
     * startAt is now + 500 and pauseAt is startAt + syncVideoPauseDelay.
     */
    public void startMedia(MediaWidget mediaToStart) {
        if (this.syncEnabled && PlayerSettings.isSyncLead()) {
            long startAt;
            long delay;

            if (this.regionExpired || this.sequence != 0) {
                delay = PlayerSettings.syncSwitchDelay;
            } else {
                delay = 0;
            }

            startAt = SystemClock.uptimeMillis() + delay;

            // videos pause after the sync video pause delay
            long pauseAt = startAt + PlayerSettings.syncVideoPauseDelay;

            LogManager.getLogger("XFA:Region")
                    .debug("startNext: %s, start at %s which is a %s delay", this.getRegionTag(), startAt, delay);

            EventBus.getDefault().post(new SyncPubWidgetStartEvent(
                    this.layout.layoutInfo.scheduleId,
                    this.sequence,
                    this.mediaOptions.getOptionOrDefault("syncKey", this.regionId),
                    startAt,
                    pauseAt
            ));

            // A video is held paused until pauseAt, so every display begins playing it at the same
            // tick.
            if (mediaToStart.widgetType.equalsIgnoreCase("video")) {
                LogManager.getLogger("XFA:Region").debug("startNext: %s, pausing video until %s", this.getRegionTag(), pauseAt);
                LogManager.getLogger("XFA:Media").debug("pauseUntilTick: %s, tick: %s", mediaToStart.describe(), pauseAt);

                mediaToStart.delayedStartAt = pauseAt;
            }

            // is there a start delay?
            if (delay > 0) {
                LogManager.getLogger("XFA:Media").debug("startWithDelay: %s, tick: %s", mediaToStart.describe(), startAt);
                mediaToStart.ensureHandler();
                // postAtTime is measured against uptimeMillis, the same clock used to work out
                // startAt.
                mediaToStart.handler.postAtTime(new MediaRunnable(mediaToStart, 0), startAt);
            } else {
                mediaToStart.start2(0);
            }
        } else {
            mediaToStart.start2(0);
        }
    }

    /**
     * Replaces the current widget with the next one. Any failure expires the region, so the layout
     * can move on.
     */
    public void switchMedia() {
        try {
            LogManager.getLogger("XFA:Region")
                    .debug("switchMedia: %s", this.getRegionTag());

            // stop the media in the previously active window now that we know there will be a new one
            this.stoppingMedia = this.getCurrentMedia();

            // reset the navigatedMedia is here if it has been set
            if (this.navigatedMedia != null) {
                // we go back to the previous index
                // so that the next one after this starts properly
                this.sequence--;
            }
            this.navigatedMedia = null;

            this.startNext(false);

            // media that is not paused is stopped straight away
            if(!this.stoppingMedia.isPaused()) {
                this.stoppingMedia.stop();
                this.stoppingMedia = null;
            }

            // trigger preload for next in the region
            if (this.mediaCount > 1) {
                LogManager.getLogger("XFA:Region")
                        .debug("switchMedia: %s, current swapped, calling preLoadNext", this.getRegionTag());

                this.preLoadNext(this.sequence + 1, 0, false);
            } else {
                LogManager.getLogger("XFA:Region").debug(
                        "switchMedia: %s, current swapped, cannot preLoadNext as only 1 Widget in Region",
                        this.getRegionTag()
                );
            }

            EventBus.getDefault().post(new RegionMediaSwitchedEvent());
        } catch (Exception e) {
            LogManager.getLogger("XFA:Region")
                    .info("switchMedia: %s, Exception switching media at sequence %s. e = %s",
                            this.getRegionTag(), this.sequence, e.getMessage());

            // switchTo to next layout
            this.regionExpired = true;
            this.layout.notifyRegionExpired(this.regionId);
        }
    }

    // Start up the stopping transition for the current media's transOut properties
    // This is the main entry point to starting the transOut animation.
    public void stopWithTransition() throws Exception {
        // Start the stopping transition
        if (this.stoppingMedia == null) {
            return;
        }

        boolean stopImmediately = !this.stoppingMedia.isOverlay()
                || !this.stoppingMedia.options.isTransition("transOut");

        if (stopImmediately) {
            LogManager.getLogger("XFA:Region")
                    .error("stopWithTransition: %s, called without transition. Should never happen.", this.getRegionTag());

            this.stoppingMedia.stop();
            this.stoppingMedia = null;

            // Schedule a new call to a worker to finish stopping
            new Handler().postDelayed(this.finishStopTask, 10);
        } else {
            // Pause the media
            this.stoppingMedia.setPaused(true);

            // Start the transition animation.
            AnimatorSet set = this.stoppingMedia.options.createAnimation(
                    this.layout.screenSize,
                    this.stoppingMedia.getView(),
                    null,
                    "transOut",
                    "transOutDuration",
                    "transOutDirection"
            );
            // Kept so stopMedia can wait for this animation before exiting the region.
            this.transitionDuration = set.getDuration();
            set.addListener(new MediaAnimationListener(this, 1));

            // A sync lead delays the animation by the switch delay, matching the delay the
            // followers use.
            if (PlayerSettings.isSyncLead() && this.syncEnabled) {
                set.setStartDelay(PlayerSettings.syncSwitchDelay);
            }

            // Schedule a new call to a worker to finish stopping
            new Handler().postDelayed(this.finishStopTask, 10);

            // Go
            set.start();
        }
    }

    // Stop the media immediately/directly, OR start the transition out animation if there is one.
    public void stopMedia(boolean immediate) throws Exception {
        // Check the current media widget
        MediaWidget currentMedia = this.getCurrentMedia();
        // A paused widget is already on its way out, so it is not animated a second time.
        boolean animate = !currentMedia.isPaused();

        if (!animate) {
            LogManager.getLogger("XFA:Region")
                    .info("stop: %s, current media in this region is already stopping. Do not animate again.", this.getRegionTag());
        }

        boolean hasTransition = false;
        // The region's own transition takes precedence over the widget's transOut.
        if (this.mediaOptions.isTransition("transitionType")) {
            hasTransition = true;
        } else if (currentMedia.options != null && currentMedia.options.isTransition("transOut")) {
            hasTransition = true;
        }

        // If we're animating, and we have an overlay and a transition is defined, then start the transition out.
        // If there is no stoppingMedia, then that means this is the first in the region trying to stop.
        if (animate && !immediate && hasTransition && currentMedia.isOverlay() && this.stoppingMedia == null) {
            AnimatorSet animatorSet;

            if (this.mediaOptions.isTransition("transitionType")) {
                animatorSet = this.mediaOptions.createAnimation(
                        this.layout.screenSize,
                        currentMedia.getView(),
                        null,
                        "transitionType",
                        "transitionDuration",
                        "transitionDirection"
                );
            } else {
                animatorSet = this.getCurrentMedia().options.createAnimation(
                        this.layout.screenSize,
                        currentMedia.getView(),
                        null,
                        "transOut",
                        "transOutDuration",
                        "transOutDirection"
                );
            }

            this.transitionDuration = animatorSet.getDuration();
            animatorSet.addListener(new StopAnimationListener(this, currentMedia));
            animatorSet.start();
        } else {
            // The delay is skipped when immediate is set, for a video when multiple decoders are
            // not allowed, and when isTooHeavy is true for the widget.
            boolean shouldStopDelayed = !immediate
                    && (PlayerSettings.isMultipleDecoderAllowed(this.player.getApplicationContext())
                    || !currentMedia.widgetType.equals("video"))
                    && !currentMedia.isTooHeavy();

            if (!shouldStopDelayed) {
                LogManager.getLogger("XFA:Region")
                        .info("stop: %s, stopping immediately for display manager, video without multiple decoders, or heavy decode",
                                this.getRegionTag());

                this.regionExit();
            } else {
                // We're waiting for the previous media to finish its transition
                if (this.stoppingMedia != null && this.transitionDuration > 0) {
                    // The exit waits for the running transition plus 200 ms, so the outgoing
                    // animation is not cut short.
                    new Handler().postDelayed(this.stopTask, this.transitionDuration + 200);
                } else if (PlayerSettings.isSyncLead() && this.syncEnabled
                        && currentMedia.isOverlay()) {

                    // Give the sync call time to reach the followers
                    this.transitionDuration = PlayerSettings.syncSwitchDelay;
                    new Handler().postDelayed(this.stopTask, PlayerSettings.syncSwitchDelay);
                } else {
                    // add some extra delay in before we finish stopping it
                    this.transitionDuration = 300L;
                    new Handler().postDelayed(this.stopTask, 300L);
                }
            }
        }
    }

    /**
     * A navigated widget takes precedence over the position in the sequence. The sequence must be
     * a valid index; before the first start it is -1 and get throws.
     */
    public MediaWidget getCurrentMedia() {
        return (this.navigatedMedia != null)
                ? this.navigatedMedia
                : (MediaWidget) this.mediaList.get(this.sequence);
    }

    /**
     * Releases the widgets, actions, stub view and references. After this call the region cannot
     * be used again, because mediaList and mediaOptions are set to null.
     */
    public void destroy() {
        Scene scene = this.viewContainer;

        // Iterate through and destroy all the mediaWidget widgets.
        if (this.mediaList != null) {
            Iterator iter = this.mediaList.iterator();
            while (iter.hasNext()) {
                MediaWidget m = (MediaWidget) iter.next();
                // One widget failing to destroy must not keep the others from being destroyed.
                try {
                    m.destroy();
                } catch (Exception e) {
                    LogManager.getLogger("XFA:Region")
                            .error("destroy: %s. Unable to Destroy Media, this is odd.", this.getRegionTag(), e.getMessage());
                }
            }
            this.mediaList.clear();
        } else {
            LogManager.getLogger("XFA:Region")
                    .debug("stop: %s. Media null, this is odd.", this.getRegionTag());
        }

        // Clear the Actions
        this.childActions.clear();

        // Remove this region from the layout
        try {
            LogManager.getLogger("Scene")
                    .debug("destroy: removeViewStub: %s, children: %s", this.getRegionTag(), scene.root.getChildCount());

            if (this.stubView != null) {
                // The stub is tagged with the layout's instance id before it is removed from the container.
                String tag = this.instanceId + "_stub";
                this.stubView.setTag(tag);

                scene.root.removeView(this.stubView);
                this.stubView = null;
            }
        } catch (Exception e) {
            // Do nothing.
        }

        this.player = null;
        this.regionId = null;
        this.layout = null;
        this.mediaList = null;
        this.navigatedMedia = null;
        this.stoppingMedia = null;
        this.mediaCount = 0;

        // Clear the media options
        this.mediaOptions.options.clear();
        this.mediaOptions.options = null;
        this.mediaOptions = null;
    }

    /**
     * Bounds takes top and left first, then width and height.
     */
    public Bounds getRegionRect() {
        return new Bounds(this.regionY,
                this.regionX,
                this.regionWidth,
                this.regionHeight);
    }

    /**
     * Ids are stored as strings, so the number is compared in its decimal text form.
     */
    public MediaWidget findMediaById(int mediaId) {
        for (Object o : this.mediaList) {
            if (((MediaWidget) o).mediaId.equals("" + mediaId)) {
                return (MediaWidget) o;
            }
        }

        return null;
    }

    public void addMedia(MediaWidget mediaWidget) {
        mediaWidget.markRunning();

        // Check if this has been terminated if so, destroy it now and leave it out.
        if (!mediaWidget.isRunning()) {
            mediaWidget.destroy();
            return;
        }

        this.mediaList.add(mediaWidget);
        this.mediaCount++;
    }

    public String getRegionTag() {
        return this.layoutName
                + ", regionId: "
                + this.regionId;
    }

    /**
     * Decides whether the next widget starts while the current one is still on screen. Navigation
     * always switches directly, and any error while checking means gapless.
     */
    public boolean shouldUseGapLess() {
        if (this.navigatedMedia != null) {
            return false;
        }

        try {
            // The next widget wraps to the first after the last, the same way startNext does.
            int sequence = this.sequence + 1;
            if (sequence >= this.mediaList.size()) {
                sequence = 0;
            }

            // Next widget and current widget
            MediaWidget next = (MediaWidget) this.mediaList.get(sequence);
            MediaWidget current = this.getCurrentMedia();

            // A non-video next widget qualifies. A video qualifies only when multiple decoders are
            // allowed and isTooHeavy is false for both widgets. Even then, gapless is used only for
            // widgets with a transition in, videos and images.
            if (!next.widgetType.equals("video")
                    || (PlayerSettings.isMultipleDecoderAllowed(this.player.getApplicationContext())
                    && !next.isTooHeavy() && (current == null || !current.isTooHeavy()))) {
                return next.hasTransIn()
                        || next.widgetType.equals("video")
                        || next.widgetType.equals("image");
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:Region")
                    .info("shouldUseGapLess: defaulting true, e = " + e.getMessage());

            return true;
        }

        // Don't attempt a gapLess as we might have multiple video
        return false;
    }
}
