/*
 * Drives what the player shows on screen. The constructor builds the Scene and LayoutManager and
 * seeds the library. start sizes the screen, creates the stats, sync, location and adspace
 * helpers, starts the local web server, registers this object on the EventBus and posts the
 * LayoutManager's next-layout task; stop undoes this and leaves a fresh scheduler for the next
 * start. After start, most work arrives as EventBus events, and the handler's method name
 * (onEventMainThread, onEventBackgroundThread, onEventAsync) picks the thread it runs on. So the
 * shared state (cached screen Bounds, queued layout change actions, scheduled and running
 * overlays, actions, data connectors) is read and replaced from several threads, and only some
 * paths hold this.lock or layoutManager.lock. Schedule work goes through scheduleUpdate onto one
 * single-thread scheduler, and the heartbeat handler checks network, XMDS, XMR, the web server,
 * sync and missed schedule checks in turn.
 */
package app.display2;

import de.greenrobot.event.EventBus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.app.dmplayer.R;
import com.bratelix.playerlicensetest.DeviceLinkActivity;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.PeriodFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import commands.CommandTask;
import app.web.Action;
import app.web.ConsoleChromeClient;
import app.web.DataConnector;
import app.web.DataConnectorInterface;
import app.web.PageClient;
import app.web.WebServer;
import app.core.DeviceReport;
import app.core.DeviceUtils;
import app.core.RemotePlayer;
import errors.DataUnavailableException;
import events.LayoutExpiredEvent;
import events.AdspaceRefreshEvent;
import events.ApkInstallRequestEvent;
import events.CollectIntervalChangedEvent;
import events.CollectNowEvent;
import events.CriteriaChangedEvent;
import events.CommandActionEvent;
import events.DisplaySettingsChangedEvent;
import events.ExecuteActionEvent;
import events.HeartBeatEvent;
import events.HeartBeatInterlockEvent;
import events.RegionMediaSwitchedEvent;
import events.IframeCaptureEvent;
import events.LayoutEntry;
import events.LayoutStartNextEvent;
import events.LicenceCheckEvent;
import events.LocationRequestEvent;
import events.MirrorInfoEvent;
import events.NextScheduleEvent;
import events.NormalScheduleEvent;
import events.OrientationChangedEvent;
import events.OverlayEndEvent;
import events.OverlayManageEvent;
import events.OverlayStartEvent;
import events.PlaybackStateChangedEvent;
import events.PowerTimersEvent;
import events.PurgeAllEvent;
import events.RestartRequest;
import events.RevertToScheduleEvent;
import events.ScheduleActionsEvent;
import events.ScheduleChangeNotifyEvent;
import events.ScheduleDataConnectorUpdateEvent;
import events.ScheduleDefaultChangeNotifyEvent;
import events.ScheduleAssessedEvent;
import events.ScreenShotIntentEvent;
import events.ScreenShotIntervalChangedEvent;
import events.ScreenShotRequestedEvent;
import events.ScreenShotExternalEvent;
import events.ShowInfoScreenEvent;
import events.StartScheduleEvent;
import events.StartSequenceEvent;
import events.SyncConfigChangedEvent;
import events.SyncPubScheduleNormalEvent;
import events.TrackPreviousLayoutEvent;
import events.WeatherRequestEvent;
import events.WebHookDurationActionEvent;
import events.WebHookTriggerActionEvent;
import events.WidgetDataAvailableEvent;
import events.WidgetDataUpdateEvent;
import events.XmdsFullyProvisionedEvent;
import events.XmrReconfigureEvent;
import sicp.control.EntryFilter;
import geometry.Bounds;
import network.NetworkStatus2;
import app.profile.XmdsBase;
import reporting.IframeCaptureTask;
import logging.LogMessage;
import reporting.StatRecord;
import reporting.StatTag;
import status.StatusUpdate;
import app.sync.SyncManager;
import util.LogUtils;
import connection.ServiceConnectionCallback;
import widgets.WidgetDataTask;

import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.LicenceCheck;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.TaskQueue;
import uk.org.galrivio.xmds.WidgetData;
import uk.org.galrivio.xmds.XmdsRequest;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmr.XmrSubscriberService;

/**
 * Built from a Player; owns the one Scene and LayoutManager that it hands to every Layout it
 * creates, so main, overlay and data connector views all share scene.root.
 */
public final class DisplayManager2
{
    /**
     * Runs the main, non-overlay layout sequence. Its own lock guards currentLayout, schedule and
     * layoutChanging, and several handlers here read those under that lock before acting on the
     * current layout.
     */
    public final LayoutManager layoutManager;

    /**
     * Monitor held by the LayoutEntry handler while it edits layoutActions, and by the
     * ExecuteActionEvent handler around the actionInProgress check and the action itself, so those
     * two don't interleave.
     */
    public final Object lock = new Object();
    /**
     * Switched on by the first start and off by stop, so start's setup block and stop's teardown
     * each run once per transition. ScheduleChangeNotifyEvent and TrackPreviousLayoutEvent also
     * check it before touching layouts.
     */
    public boolean running = false;
    /**
     * Set by scheduleUpdate so that further non-interrupting requests return early while an update
     * is pending; stop resets it together with the scheduler that held the pending task.
     */
    public boolean scheduleUpdateRunning = false;

    /**
     * A single thread, so queued schedule updates run one at a time in submission order. stop
     * calls shutdownNow, and a shut-down executor rejects new tasks, which is why stop installs a
     * new one.
     */
    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by ScheduleDefaultChangeNotifyEvent; createDefaultLayout tries it first and falls back
     * to ScheduleItem.createFallback when it is null, fails to build or cannot run.
     */
    public ScheduleItem defaultLayout;
    /**
     * Replaced as a whole by startWebServer. The heartbeat starts a new one when this is null or
     * when its status page does not answer with success.
     */
    public WebServer webServer;
    /**
     * While true, ExecuteActionEvent drops newly arriving actions. It is set there, and a
     * ManagerTask with code 4 is posted 1.5 s after each action that was handled.
     */
    public boolean actionInProgress = false;

    /**
     * stopXmrService only calls unbindService when this is true, and clears it after a successful
     * unbind.
     */
    public boolean xmrBound = false;

    // For View Layering
    public final Scene scene;

    // Cache of dimensions which we use.
    public Bounds cachedDimensions = null;

    // Holder for layout changes we've been asked to perform.
    public final ArrayList<LayoutEntry> layoutActions = new ArrayList<>();

    // Keep a timestamp of our next schedule check so we can see if we've missed it.
    public LocalDateTime nextScheduleCheck;

    // Scheduled Stuff (these 3)
    public ArrayList<ScheduleItem> scheduledOverlays = new ArrayList<>();
    /**
     * The assessed schedule and its flag, both replaced together by ScheduleAssessedEvent.
     */
    public ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();
    public boolean hasInvalidDependants;

    // Overlays
    public final CopyOnWriteArrayList<Layout> overlayLayouts = new CopyOnWriteArrayList<>();

    /**
     * Display-level actions, replaced by reference on each ScheduleActionsEvent. getAllActions
     * appends them after the current layout's and overlays' actions, so they have the lowest
     * precedence when a webhook matches several.
     */
    public ArrayList<Action> actions = new ArrayList<>();
    /**
     * The data connectors now running. Each ScheduleDataConnectorUpdateEvent diffs this list
     * against its own, and stop destroys their web views and empties it.
     */
    public final ArrayList<DataConnector> dataConnectors = new ArrayList<>();

    public final Player player;
    /**
     * Created on start and set to null on stop. PlaybackStateChangedEvent does nothing while it is
     * null, so playback events outside a running period are not recorded.
     */
    public PlayCountStore statManager;

    /**
     * The one connection object used for both bindService and unbindService of the XMR subscriber
     * service; Android needs the same object to unbind what it bound, so it is final and reused
     * across rebinds.
     */
    public final ServiceConnectionCallback xmrConnection = new ServiceConnectionCallback(this, 3);

    // Heart beat related items.
    public LocalDateTime lastHeartBeat = null;

    // Sync tracking
    public SyncManager syncManager;

    // Location tracking
    public LocationTracker locationListener;

    // Adspace Exchange manager
    public AdspaceExchangeManager adspaceManager;

    // ApplyDeviceConfig
    public final void applyDeviceConfig(DisplaySettingsChangedEvent event) {
        // All seven setters share one try, so if one throws, the later ones are skipped and only
        // the message is logged. The values go to the device helper as the event carries them,
        // with no range checks here.
        try {
            // Update DeviceUtils with the new values.
            RemotePlayer helper = DeviceUtils.getHelper(player.getApplicationContext());

            helper.setBrightness(event.brightness);
            helper.setContrast(event.contrast);
            helper.setBacklight(event.backlight);
            helper.setSaturation(event.saturation);
            helper.setColourTemperature(event.colourTemperature);
            helper.setGammaMode(event.gammaMode);
            helper.setDynamicContrast(event.dynamicContrast);
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("applyDeviceConfig: e = %s", e.getMessage());
        }
    }

    // Default Layout
    public final Layout createDefaultLayout() throws Exception {
        // With a default set, that layout is built against the cached screen size and returned if
        // canRun passes. A build failure or a failed canRun is logged at debug level and replaced
        // by the fallback item. If the fallback itself cannot be built, the exception reaches the
        // caller.
        if (this.defaultLayout != null) {
            try {
                Layout layout = new Layout(this.player, DisplayManager2.this.computeDimensions(false), this.defaultLayout, this.scene);
                layout.constructFromFile();

                if (layout.canRun()) {
                    return layout;
                } else {
                    // Throwing here sends a layout that cannot run into the same catch as one that
                    // failed to build, so both cases end up on the fallback below.
                    throw new Exception("canRun Test");
                }
            } catch (Exception e) {
                LogManager.getLogger("XFA:DisplayManager").debug("Default Layout Failed: %s", e.getMessage());
            }

            // Reached only after the default layout was rejected; the fallback gets no canRun test
            // and is returned as built.
            Layout layout = new Layout(player, DisplayManager2.this.computeDimensions(false), ScheduleItem.createFallback(), scene);
            layout.constructFromFile();
            return layout;
        } else {
            Layout layout = new Layout(player, DisplayManager2.this.computeDimensions(false), ScheduleItem.createFallback(), scene);
            layout.constructFromFile();
            return layout;
        }
    }

    // GetAllActionsIncludingLayouts
    public final ArrayList<Action> getAllActions() {
        // Actions from the Current Layout (One Layout)
        // Actions from an Overlay (Many)
        // The Display Manager Actions
        ArrayList<Action> allActions = new ArrayList<>();

        // Only the reference to the current layout's action list is read under layoutManager.lock;
        // it is copied into the result after the lock is released. With no current layout an empty
        // list stands in.
        LayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            Collection currentActions;
            synchronized (layoutManager.lock) {
                Layout currentLayout = layoutManager.currentLayout;
                currentActions = currentLayout != null ? currentLayout.actions : new ArrayList<>();
            }
            allActions.addAll(currentActions);
        }

        // overlayLayouts is a CopyOnWriteArrayList, so this loop walks a snapshot even while
        // OverlayManageEvent adds or removes overlays on another thread. Overlay actions come
        // after the current layout's, which decides precedence in WebHookTriggerActionEvent.
        for (Layout overlayLayout : this.overlayLayouts) {
            allActions.addAll(overlayLayout.actions);
        }

        allActions.addAll(this.actions);

        return allActions;
    }

    // GetCurrentAdspaceExchangeManager
    public final AdspaceExchangeManager getAdspaceManager() throws Exception {
        // The manager exists only between start and stop; callers outside that window get this
        // exception, not null.
        if (this.adspaceManager != null)
            return this.adspaceManager;

        throw new Exception("Adspace Exchange Manager not initialised");
    }

    // GetSyncStatus
    public final String getSyncStatus() {
        // Stays empty when there is no sync manager or the player is neither lead nor follower. A
        // subscribed follower reports group, port, how long ago the last sync message came
        // (formatted by the default PeriodFormat, e.g. "4 seconds") and the server time offset.
        String syncStatus = "";

        if (this.syncManager != null) {
            if (PlayerSettings.isSyncLead()) {
                syncStatus = "Sync: Lead, Video Delay: " + PlayerSettings.syncVideoPauseDelay;
            } else if (PlayerSettings.isSyncFollower()) {
                if (this.syncManager.subscribed) {
                    // Measured from the last sync message to now, so a long value shows the lead
                    // has gone quiet even while still subscribed.
                    Period toNow = new Period(Xibo.getLastSyncMessageTime(), new DateTime());
                    syncStatus = "Sync: Follower\nSubscribed to: " + PlayerSettings.syncGroup + ":" + PlayerSettings.syncPublisherPort + " (heartbeat: " + PeriodFormat.getDefault().print(toNow) + " ago)\nOffset: " + Xibo.serverTimeOffset;
                } else {
                    syncStatus = "Sync: Lost follower";
                }
            }
        }

        return syncStatus;
    }

    // GetDimensions
    public final Bounds getCurrentDimensions() {
        // Uses the cache when present. If the cache is empty the bounds are computed but not
        // stored, since only start and MirrorInfoEvent write cachedDimensions.
        return this.computeDimensions(false);
    }

    // ComputeDimensions
    public final Bounds computeDimensions(boolean force) {
        // Use the cache unless we have been asked to recalculate
        if (this.cachedDimensions != null && !force)
            return new Bounds(this.cachedDimensions);

        // Dimensions for the screen
        try {
            // Override anything
            if (!Strings.isNullOrEmpty(PlayerSettings.screenDimensions)) {
                // The override needs at least four comma-separated integers, given in the same
                // order as the Bounds(0, 0, width, height) used below, e.g. "0,0,1920,1080". Extra
                // fields are ignored. Fewer than four, or a non-number, throws into the catch,
                // which falls back to the plain display size.
                String[] sizes = PlayerSettings.screenDimensions.split(",");

                // Thrown on purpose so a short string takes the catch path and still yields a
                // usable size.
                if (sizes.length < 4)
                    throw new Exception("Incorrect Dimensions string");

                // Built fresh each call, so callers such as MirrorInfoEvent can change the result
                // without touching the cache.
                return new Bounds(
                        Integer.parseInt(sizes[0]),
                        Integer.parseInt(sizes[1]),
                        Integer.parseInt(sizes[2]),
                        Integer.parseInt(sizes[3])
                );
            } else {
                // A null from getUsableBounds means no usable area was found, so the whole display
                // is measured instead.
                Bounds usableScreenDimensions = Bounds.getUsableBounds(this.player.getApplicationContext());

                if (usableScreenDimensions == null) {
                    // Calculate from the player
                    Point size = new Point();
                    // getRealSize gives the full display, including areas system decorations would
                    // normally take, which suits a full-screen player.
                    this.player.getWindowManager().getDefaultDisplay().getRealSize(size);

                    // Anchored at 0,0: the real display size always starts at the top-left corner.
                    usableScreenDimensions = new Bounds(0, 0, size.x, size.y);
                }

                return usableScreenDimensions;
            }
        } catch (Exception e) {
            // Get screen dimensions
            Point size = new Point();
            // The last resort uses getSize, which may leave out system decoration areas; it is
            // reached on any failure above, including a bad override string.
            this.player.getWindowManager().getDefaultDisplay().getSize(size);

            // Example: on a 1920x1080 display this gives Bounds(0, 0, 1920, 1080), and any
            // override string is ignored.
            return new Bounds(0, 0, size.x, size.y);
        }
    }

    // scheduleHasActionThatIsNotFulfillable
    public final boolean isLayoutActionFulfilled(ScheduleItem layout) {
        // Each call counts one play against the first queued action whose layoutId and actionId
        // both match, so calling it twice for one play counts twice. With no queued actions, a
        // layout whose actionId is "0", or no match, the layout counts as fulfilled.
        LogManager.getLogger("XFA:DisplayManager").info("isLayoutActionFulfilled: %s", layout.getSummary());

        if (this.layoutActions.size() > 0 && !layout.actionId.equals("0")) {
            for (LayoutEntry layoutAction : this.layoutActions) {

                // Match up the layout action id with the layoutId of the current layout.
                if (layoutAction.layoutId == layout.layoutId && layoutAction.actionId.equals(layout.actionId)) {
                    layoutAction.playCount++;
                    return layoutAction.isFulfilled();
                }
            }
        }

        return true;
    }

    /**
     * The Scene is built before the LayoutManager, which takes it. The player's main_layout view
     * is cast to AbsoluteLayout, so that view must be one.
     */
    public DisplayManager2(Player player) {
        this.player = player;

        // Create the scene
        this.scene = new Scene((AbsoluteLayout) player.findViewById(R.id.main_layout));

        // Starting at now means the heartbeat's missed-check test, which subtracts 15 minutes,
        // first fires only if no ScheduleAssessedEvent has moved this on within 15 minutes.
        this.nextScheduleCheck = new LocalDateTime();

        this.layoutManager = new LayoutManager(player, this, this.scene);

        // Seeded at construction so the fallback layout file and the data connector page exist
        // before start asks for any layout.
        this.seedLibrary();
    }

    // The player's own files, on start and again after a purge of the whole library
    private void seedLibrary() {
        // Ensure default files are in the library
        MediaFiles manager = MediaFiles.getInstance(this.player);

        // Check the default layout (the ui)
        manager.ensureFile(player, "0.xlf");
        // ensureFile is given the player and a fixed name; which of these a layout needs depends
        // on the layout files that reference them.
        manager.ensureFile(player, "logo.png");
        manager.ensureFile(player, "splash.png");

        // Check the legacy files (for the player shim).
        manager.ensureFile(player, "legacy_jquery-cycle.min.js");
        manager.ensureFile(player, "legacy_jquery.fittext.js");
        manager.ensureFile(player, "legacy_jquery.marquee.js");
        manager.ensureFile(player, "legacy_jquery.min.js");
        manager.ensureFile(player, "legacy_xibo-text-render.js");

        // Check the data connector files
        manager.ensureFile(player, "data_connector.html");
        manager.ensureFile(player, "xiboDC.js");
    }

    /**
     * The cache is cleared on every call, even when already running; from then on
     * computeDimensions(false) works out fresh bounds on each call until something stores them
     * again.
     */
    public final void start() {
        LogManager.getLogger("XFA:DisplayManager").info("start");

        // Clear our dimensions cache
        this.cachedDimensions = null;

        // Setup runs only when not yet running. A repeated start only clears the cache, posts
        // ManagerTask code 2 again and asks XMR to reconfigure.
        if (!this.running) {
            this.running = true;

            // Compute dimensions
            Bounds currentDimensions = this.computeDimensions(true);
            // The forced size is published to DeviceReport and cached before anything else asks
            // for dimensions, so layouts built afterwards share it.
            DeviceReport.width = currentDimensions.width;
            DeviceReport.height = currentDimensions.height;
            this.cachedDimensions = currentDimensions;

            // Stats manager
            if (this.statManager == null)
                this.statManager = new PlayCountStore(this.player.getApplicationContext());

            // Open records left from an earlier run are dropped, so end events for them are later
            // logged as closing without an opening record instead of being matched.
            this.statManager.openRecords.clear();

            // Sync manager
            if (this.syncManager == null)
                this.syncManager = new SyncManager(this.player.getApplicationContext());

            // Start the sync manager
            SyncManager syncManager = this.syncManager;
            LogManager.getLogger("XFA:SyncManager").info("start");
            // The sync manager is registered before SyncConfigChangedEvent is posted, so it
            // receives that first config event.
            EventBus.getDefault().register(syncManager);
            EventBus.getDefault().post(new SyncConfigChangedEvent());

            // Location tracker
            if (this.locationListener == null)
                this.locationListener = new LocationTracker(this.player.getApplicationContext());

            // Adspace Exchange manager
            if (this.adspaceManager == null)
                this.adspaceManager = new AdspaceExchangeManager(this.player.getApplicationContext());

            // new Handler() binds to the calling thread's Looper, so start must run on a thread
            // that has one (normally the main thread). ManagerTask code 0 runs 15 s later.
            new Handler().postDelayed(new ManagerTask(this, 0), 15000L);

            // Start the website if we are configured to run it.
            this.startWebServer();

            // We want to get notified of all of the events happening in the DisplayManager.
            EventBus.getDefault().register(this);

            // Start the layout manager, with the fallback layout if nothing is scheduled yet
            LayoutManager layoutManager = this.layoutManager;
            // Running is set and an empty schedule gets the fallback item under the manager's lock
            // before nextLayoutTask is posted, so the first layout run always has an item to pick.
            layoutManager.running = true;
            // Created before taking the lock and simply dropped when the schedule already has
            // items.
            ScheduleItem fallback = ScheduleItem.createFallback();
            synchronized (layoutManager.lock) {
                if (layoutManager.schedule.size() <= 0) {
                    layoutManager.schedule.add(fallback);
                }
            }

            // Create and start the screen shot service (if configured)
            if (PlayerSettings.screenShotRequestInterval > 0) {
                // Only a positive interval schedules the screenshot alarm here;
                // ScreenShotIntervalChangedEvent handles later changes.
                ScreenShotReceiver.scheduleScreenShot(this.player.getApplicationContext());
            }

            // ManagerTask code 1 is posted 10 s after setup, on the same thread's Handler as the
            // others.
            new Handler().postDelayed(new ManagerTask(this, 1), 10000L);

            // Start layouts getting run.
            new Handler().post(this.layoutManager.nextLayoutTask);
        }

        // Outside the running check, so every start call posts ManagerTask code 2 after 2.5 s and
        // sends an XmrReconfigureEvent.
        new Handler().postDelayed(new ManagerTask(this, 2), 2500L);

        // Configure XMR
        EventBus.getDefault().post(new XmrReconfigureEvent());

        // Done
        LogManager.getLogger("XFA:DisplayManager").info("started");
    }

    // startWebserverIfConfigured
    public final void startWebServer() {
        try {
            // A null host is passed when WAN access is allowed, otherwise "localhost"; the port
            // comes from PlayerSettings.serverPort.
            final String localhost = (PlayerSettings.embeddedServerAllowWan) ? null : "localhost";
            final int port = PlayerSettings.serverPort;
            // The web root is the media library, the same place seedLibrary puts
            // data_connector.html, which data connectors then load through the local server URL.
            final String content = MediaFiles.getLibraryPath(this.player.getApplicationContext());

            // Building the File does not check the directory; that is up to WebServer.
            final File rootWebDir = new File(content);
            // A running server (on an old port, or failing its status check) is stopped, so the new one can bind.
            if (this.webServer != null) {
                // The old server is stopped before the new one is built so the port is free when
                // the new one binds.
                this.webServer.stop();
            }
            // The field is replaced before start is attempted, so if start throws the field holds
            // a server that is not running. The heartbeat's status check then fails and calls this
            // method again.
            this.webServer = new WebServer(localhost, port, rootWebDir);

            // Start the server
            this.webServer.start();
        } catch (Exception e) {
            // Failures are reported, not thrown, so start and the heartbeat carry on without a web
            // server.
            ErrorReporter.report(new LogMessage(player.getApplicationContext(), "XFA:DisplayManager",
                    LogUtils.describe(e, new StringBuilder("startWebServer - cannot start webserver: "))), true);
        }
    }

    /**
     * Teardown runs only when running, but the scheduled overlay list and queued layout actions
     * are cleared on every call.
     */
    public final void stop() {
        LogManager.getLogger("XFA:DisplayManager").info("stop: running is %s", this.running);

        try {
            if (this.running) {
                // AsyncTask.execute queues ManagerTask code 3 on AsyncTask's shared serial
                // executor, so it runs off the calling thread while teardown goes on.
                AsyncTask.execute(new ManagerTask(this, 3));

                // Unsubscribe from our events bus
                EventBus.getDefault().unregister(this);

                // Clear the open stats if there are any
                if (this.statManager != null) {
                    // Open records are dropped and the manager nulled, so start makes a new
                    // PlayCountStore next time.
                    this.statManager.openRecords.clear();
                    this.statManager = null;
                }

                // Stop the sync service
                SyncManager syncManager = this.syncManager;
                if (syncManager != null) {
                    // The sync manager is unregistered from the bus before it stops publishing and
                    // subscribing, so no sync event reaches it halfway through shutdown.
                    LogManager.getLogger("XFA:SyncManager").info("stop");
                    EventBus.getDefault().unregister(syncManager);
                    syncManager.stopPublishing();
                    syncManager.stopSubscribing();
                    LogManager.getLogger("XFA:SyncManager").info("stop: finished");
                    this.syncManager = null;
                }

                // Stop the location tracker
                LocationTracker locationListener = this.locationListener;
                if (locationListener != null) {
                    // Updates are removed using the same tracker object that was given as the
                    // listener.
                    LocationManager locationManager = locationListener.locationManager;
                    if (locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    this.locationListener = null;
                }

                // Stop the adspace manager
                AdspaceExchangeManager adspaceManager = this.adspaceManager;
                if (adspaceManager != null) {
                    LogManager.getLogger("AdspaceExchangeManager").info("stop");
                    // The state is reset and the executor shut down: tasks already submitted may
                    // finish, but no new ones are accepted.
                    adspaceManager.state = 0;
                    ExecutorService executor = adspaceManager.executor;
                    if (executor != null) {
                        executor.shutdown();
                    }
                    this.adspaceManager = null;
                }

                // Stop the scheduler. A new one takes its place for the next start, and an update
                // it dropped is no longer pending.
                this.scheduler.shutdownNow();
                this.scheduler = Executors.newSingleThreadScheduledExecutor();
                this.scheduleUpdateRunning = false;
                // Cleared only after the sync, location and adspace helpers and the scheduler are
                // down; layouts and views are torn down after it.
                this.running = false;

                // Stop the layout Manager loop
                this.layoutManager.stop();

                // Stop the overlays
                if (this.overlayLayouts != null) {
                    for (Layout layout : this.overlayLayouts) {
                        // Overlays are stopped with true and destroyed one by one, then the list
                        // is emptied so the next OverlayManageEvent rebuilds them from the
                        // schedule.
                        layout.stop(true);
                        layout.destroy();
                    }

                    this.overlayLayouts.clear();
                }

                // Scene to remove all views
                this.scene.root.removeAllViews();

                // The data connectors' web views went with the views, so they are started again
                // from the next schedule.
                for (DataConnector dataConnector : this.dataConnectors) {
                    // Their views already left with removeAllViews, so each web view is destroyed
                    // and the list cleared; start does not restore connectors, the next schedule
                    // update does.
                    if (dataConnector.webView != null) {
                        dataConnector.webView.destroy();
                    }
                }
                this.dataConnectors.clear();
            }

            // Cleared even when not running, so a stopped manager keeps no overlays or queued
            // layout actions from before.
            if (this.scheduledOverlays != null) {
                this.scheduledOverlays.clear();
            }

            if (this.layoutActions != null) {
                this.layoutActions.clear();
            }
        } catch (Exception e) {
            // Any exception skips the remaining teardown steps and is logged at info level; the
            // "stopped" line below is logged either way.
            LogManager.getLogger("XFA:DisplayManager").info(LogUtils.describe(e, new StringBuilder("stop: ")));
        }

        LogManager.getLogger("XFA:DisplayManager").info("stopped");
    }

    // Stop the XMR service binding
    public final void stopXmrService() {
        // If unbindService throws, xmrBound stays true and the failure goes to ErrorReporter.
        try {
            if (xmrBound) {
                this.player.getApplicationContext().unbindService(xmrConnection);
            }
            // Also set when nothing was bound, so after this call the flag is false unless the
            // unbind threw.
            xmrBound = false;
        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(player.getApplicationContext(), 1, "DisplayManager - stopXMR",
                    "Exception stopping XMR: " + String.valueOf(e.getClass()) + "/" + e.getMessage()), true);
        }
    }

    // Layout Schedule Items
    public final void scheduleUpdate(boolean interrupt) {
        // Requests arriving while an update is pending are merged into it unless they interrupt.
        // Example: two CollectNowEvents with force false in quick succession queue one
        // ManagerTask; a third with force true queues another.
        if (this.scheduleUpdateRunning && !interrupt) {
            LogManager.getLogger("XFA:DisplayManager").debug("updateSchedule: Schedule Update already running.");
            return;
        }

        LogManager.getLogger("XFA:DisplayManager").info("updateSchedule: force: %s", interrupt);

        // Set before scheduling, so a request arriving before the task has run sees it set.
        this.scheduleUpdateRunning = true;

        // ManagerTask code 5 runs one second later on the single-thread scheduler, behind any task
        // already queued there.
        this.scheduler.schedule(new ManagerTask(this, 5), 1L, TimeUnit.SECONDS);
    }

    // ScheduleActionsEvent
    public void onEventAsync(ScheduleActionsEvent event) {
        // The event's list is stored as it is, not copied.
        this.actions = event.actions;
    }

    // ScheduleSubLayoutStart Event in Sync
    public void onEventBackgroundThread(StartScheduleEvent event) {
        // The lead's tick is moved by the server time offset onto this device's uptime clock.
        // Example: tick 100000, offset 500 and uptime 99000 give scheduleTicks 100500 and a delay
        // of 1500 ms. The delay is only logged; the start event is posted with the absolute tick.
        long scheduleTicks = event.tick + Xibo.serverTimeOffset;
        long delayTicks = scheduleTicks - SystemClock.uptimeMillis();

        LogManager.getLogger("XFA:DisplayManager").debug("SyncSubLayoutStart: scheduleId: %s, tick: %s, delay: %s", event.scheduleId, scheduleTicks, delayTicks);

        // Stays 0 when no next layout is prepared, so any event with a nonzero scheduleId takes
        // the realignment branch.
        int currentNextScheduleId = 0;

        Layout nextLayout = this.layoutManager.nextLayout;
        if (nextLayout != null) {
            currentNextScheduleId = nextLayout.layoutInfo.scheduleId;
        }

        if (currentNextScheduleId == event.scheduleId) {
            // No change needed
            LogManager.getLogger("XFA:DisplayManager").debug("SyncSubLayoutStart: Next Layout set correctly");
            // With scheduled true, LayoutStartNextEvent posts nextLayoutTask at the uptime tick,
            // and a tick already in the past runs as soon as the main thread is free.
            EventBus.getDefault().post(new LayoutStartNextEvent(scheduleTicks, true));
        } else {
            LogManager.getLogger("XFA:DisplayManager").debug("SyncSubLayoutStart: Next Layout incorrect, find sequence of next Layout and call prepare");
            // The next layout is first moved to the lead's schedule item, then started at the same
            // shared tick as in the other branch.
            this.layoutManager.setNextLayoutToMatchSyncEvent(event.scheduleId);
            EventBus.getDefault().post(new LayoutStartNextEvent(scheduleTicks, true));
        }
    }

    // ScreenShotRequestedEvent
    public void onEventMainThread(ScreenShotRequestedEvent event) {
        // Both the in-memory flag and its stored copy under "screenShotRequested" are cleared
        // before capturing, so the request counts as used even if capture fails below.
        Context appContext = this.player.getApplicationContext();

        // Consume the screen shot request
        PlayerSettings.screenShotRequested = false;

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("screenShotRequested", false);
        editor.apply();

        // Check for screen capture unavailable
        if (DeviceUtils.getHelper(this.player.getApplicationContext()).takeScreenshot())
            return;

        // Get the root view
        View view = this.player.findViewById(android.R.id.content).getRootView();

        // Draw the view hierarchy into a bitmap
        Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The fallback draws the root view into an ARGB_8888 bitmap (4 bytes per pixel, about 8.3
        // MB for 1920x1080). createBitmap rejects zero sizes, so the root view must already be
        // laid out.
        Canvas canvas = new Canvas(screenshot);
        view.draw(canvas);

        // Send the screen shot to the XMDS service
        TaskQueue.submit(new XmdsRequest(this.player.getApplicationContext(), screenshot, 1));
    }

    // Collect Now Event
    public void onEventAsync(CollectNowEvent event) {
        // force on the event turns into an interrupting update, which bypasses the pending-update
        // check.
        this.scheduleUpdate(event.force);
    }

    // A criteria value changed: the schedule is assessed again with it
    public void onEventAsync(CriteriaChangedEvent event) {
        // A non-interrupting update, so it merges with one already pending.
        this.scheduleUpdate(false);
    }

    // OnDataAvailableEvent
    public void onEventAsync(WidgetDataUpdateEvent event) {
        try {
            // A widget with no data raises DataUnavailableException, which is ignored here; other
            // failures are logged.
            final WidgetData widget = MediaFiles.getWidgetData(event.widgetId);

            // Fetching is skipped for up-to-date data unless the event forces it.
            if (event.force || !widget.isUpToDate()) {
                TaskQueue.submit(new WidgetDataTask(this.player.getApplicationContext(), widget));
            }
        } catch (DataUnavailableException ignored) {
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("onEventAsync: WidgetDataUpdateEvent: e = %s", e.getMessage());
        }
    }

    // Schedule Assessed Event
    public void onEventAsync(ScheduleAssessedEvent event) {
        // All three values are taken from the event together; nextRunDate is what the heartbeat
        // compares against to spot a missed schedule check.
        this.scheduleItems = event.scheduleItems;
        this.hasInvalidDependants = event.hasInvalidDependants;
        this.nextScheduleCheck = event.nextRunDate;
    }

    // MirrorInfoEvent
    public void onEventMainThread(MirrorInfoEvent event) {
        // Recomputed with force, so the mirror scale starts from the full screen and not from an
        // earlier mirrored cache.
        Bounds newDimensions = this.computeDimensions(true);

        int mirrorPercentage = event.percentage;

        // At 100 or more the full bounds are kept. Example: 1920x1080 at 50% with "bottom-right"
        // gives width 960, height 540, left 960 and top 540. Integer division truncates, e.g. 1366
        // at 33% gives 450.
        if (mirrorPercentage < 100) {
            int width = newDimensions.width;
            int height = newDimensions.height;

            // The size is scaled before the division, e.g. a width of 1920 at 50% gives 960.
            newDimensions.width = width * mirrorPercentage / 100;
            newDimensions.height = height * mirrorPercentage / 100;

            String position = event.position;

            // Only the "-right" and "bottom-" parts move the box; a "top-left" position keeps the
            // recomputed left and top.
            if (position.endsWith("-right")) {
                newDimensions.left = width - newDimensions.width;
            }

            if (position.startsWith("bottom-")) {
                newDimensions.top = height - newDimensions.height;
            }
        }

        // Save what we computed.
        this.cachedDimensions = newDimensions;

        // Resize all running layouts
        if (this.layoutManager.currentLayout != null) {
            // Each layout gets its own Bounds, so a layout changing its copy does not change the
            // cache or the other layout.
            this.layoutManager.currentLayout.resize(new Bounds(newDimensions));
        }

        if (this.layoutManager.nextLayout != null) {
            this.layoutManager.nextLayout.resize(new Bounds(newDimensions));
        }
    }

    // OnCollectIntervalChangeEvent
    public void onEventAsync(CollectIntervalChangedEvent event) {
        // Only the XMDS alarm is reconfigured; the new interval is read there.
        XmdsServiceReceiver.configureAlarm(this.player.getApplicationContext());
    }

    // ScheduleChangeNotifyEvent
    public void onEventBackgroundThread(ScheduleChangeNotifyEvent event) {
        // Runs off the main thread. The new main schedule, overlay list and sync schedule are
        // applied even when not running, so a later start uses them.
        LogManager.getLogger("XFA:DisplayManager").debug("ScheduleChangeNotifyEvent: processing a change in the schedule");

        try {
            // Update the layoutManager with the new schedule
            boolean layoutStillScheduled = this.layoutManager.replaceSchedule(event.layouts);

            // Replace overlays with the updated schedule
            this.scheduledOverlays.clear();
            // ArrayList.clone is a shallow copy, so this manager keeps its own list while the
            // ScheduleItem objects stay shared with the event. The clear only empties the previous
            // list.
            this.scheduledOverlays = (ArrayList<ScheduleItem>) event.overlays.clone();

            // The sync schedule is sent here too.
            this.layoutManager.replaceSyncSchedule(event.syncLayouts);

            if (!this.running) {
                LogManager.getLogger("XFA:DisplayManager").info("ScheduleChangeNotifyEvent: display manager not running.");
                return;
            }

            // Overlays are reconciled against the new list whether or not the current layout
            // survived.
            EventBus.getDefault().post(new OverlayManageEvent());

            // Does the current layout still exist?
            if (layoutStillScheduled) {
                // Completed successfully
                LogManager.getLogger("XFA:DisplayManager").info("ScheduleChangeNotifyEvent: Everything is still scheduled, so we leave it all where it was");
                return;
            }

            // A sync lead tells followers to go back to normal scheduling before it changes its
            // own layout.
            if (PlayerSettings.isSyncLead())
                EventBus.getDefault().post(new SyncPubScheduleNormalEvent());

            // RestartRequest prepares the next layout on an async thread, while the
            // LayoutStartNextEvent below posts nextLayoutTask on the main thread straight away.
            EventBus.getDefault().post(new RestartRequest());
            LogManager.getLogger("XFA:DisplayManager").info("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule. Removing it.");

            synchronized (this.layoutManager.lock) {
                // Set under layoutManager.lock, the monitor that also guards currentLayout and
                // schedule here.
                this.layoutManager.layoutChanging = true;
            }

            // scheduled is false, so the tick is not used for timing: the handler posts
            // nextLayoutTask at once.
            EventBus.getDefault().post(new LayoutStartNextEvent(SystemClock.uptimeMillis(), false));
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("ScheduleChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    // onEventAsync[ScreenShotExternalEvent]
    public void onEventAsync(ScreenShotExternalEvent event) {
        // A null or empty path is reported and nothing is sent.
        LogManager.getLogger("XFA:DisplayManager").info("onEventAsync[ScreenShotExternalEvent]");

        if (Strings.isNullOrEmpty(event.path)) {
            ErrorReporter.report(new LogMessage(this.player.getApplicationContext(), 1, "XFA:DisplayManager",
                    "External ScreenShot Event without Path"), true);
            return;
        }

        LogManager.getLogger("XFA:DisplayManager").info("onEventAsync[ScreenShotExternalEvent]: checking path %s", event.path);

        Bitmap screenshot;

        try {
            Context appContext = this.player.getApplicationContext();

            // Applies to all decodes
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The stream is closed after decoding, and the bitmap goes on the queue as an
            // XmdsRequest with code 1, the same as the on-screen capture above.
            File screenShotFile = new File(event.path);
            InputStream fileInputStream = new FileInputStream(screenShotFile);
            screenshot = BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();

            TaskQueue.submit(new XmdsRequest(appContext, screenshot, 1));
        } catch (Exception e) {
            // Any failure to open, decode or queue is reported, and no screenshot is sent.
            ErrorReporter.report(new LogMessage(this.player.getApplicationContext(), 1, "XFA:DisplayManager",
                    LogUtils.describe(e, new StringBuilder("Failed to capture external screenshot: "))), true);
        }
    }

    // LocationRequest Event
    public void onEventMainThread(LocationRequestEvent event) {
        // The tracker exists only between start and stop. Its fetched location goes straight back
        // into updateLocation on the main thread.
        LocationTracker locationListener = this.locationListener;
        locationListener.updateLocation(locationListener.fetchLocation());
    }

    // LayoutStartNextEvent: yield until the given tick, or start straight away
    public void onEventMainThread(LayoutStartNextEvent event) {
        try {
            // With scheduled true the tick is an uptimeMillis value, the time base postAtTime
            // uses; otherwise nextLayoutTask is posted to run as soon as possible.
            if (event.scheduled) {
                LogManager.getLogger("XFA:DisplayManager").debug("LayoutStartNextEvent: Yielding until %s", event.tick);

                // Trigger at the specified time
                new Handler().postAtTime(this.layoutManager.nextLayoutTask, event.tick);
            } else {
                // Start the next Layout
                LogManager.getLogger("XFA:DisplayManager").debug("LayoutStartNextEvent: call normal layout startNextLayout");

                new Handler().post(this.layoutManager.nextLayoutTask);
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error(LogUtils.describe(e, new StringBuilder("LayoutStartNextEvent: ")));
        }

        // Posted after every start request, even one that threw, so each layout change also runs
        // the heartbeat interlock and scene state log.
        EventBus.getDefault().post(new HeartBeatInterlockEvent());
    }

    // Screenshot Intent Event
    public void onEventAsync(ScreenShotIntentEvent event) {
        // Update the status screen
        try {
            // Only sent when the player has an XMDS manager; failures are reported with level 2.
            if (this.player.xmdsManager != null) {
                TaskQueue.submit(new XmdsRequest(this.player.getApplicationContext(), "statusDialog", this.player.xmdsManager.getStatusText()));
            }
        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(this.player.getApplicationContext(), 2, "XFA:DisplayManager",
                    LogUtils.describe(e, new StringBuilder("Unable to scrape info screen. "))), true);
        }
    }

    // Default Layout Change Event
    public void onEventBackgroundThread(ScheduleDefaultChangeNotifyEvent event) {
        try {
            // Only stored; it takes effect the next time createDefaultLayout runs.
            DisplayManager2.this.defaultLayout = event.layout;
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("Exception in ScheduleDefaultChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    // Start Overlay Event
    public void onEventMainThread(OverlayStartEvent event) {
        // The overlay is started only if it is not active, so the repeated OverlayStartEvents from
        // OverlayManageEvent are harmless.
        Layout layout = event.layout;
        LogManager.getLogger("XFA:DisplayManager").info("OverlayStartEvent: layoutId is %s", layout.layoutId);

        try {
            // Start the layout.
            if (!layout.isActive()) {
                layout.start();
            }

            // Bring the overlay (and maybe also the main layout) to the front
            Layout currentLayout = layoutManager.currentLayout;
            // The overlay goes on top unless the current main layout is marked to stay above
            // overlays, in which case the main layout is raised instead.
            if (currentLayout == null || !currentLayout.layoutInfo.isAboveOverlays()) {
                layout.bringToFront();
            } else {
                // Bring layoutManagers window to front
                layoutManager.bringToFront();
            }

            // Invalidate the view to re-run layout
            this.scene.root.requestLayout();
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("OverlayStartEvent: e=%s", e.getMessage());
        }
    }

    // Layout Expired Event
    public void onEventBackgroundThread(LayoutExpiredEvent event) {
        // An actionId of "0" marks a layout that did not come from a layout change action, the
        // same rule isLayoutActionFulfilled uses.
        LogManager.getLogger("XFA:DisplayManager").info("LayoutExpiredEvent: Layout expired: " + event.name);

        ScheduleItem item = event.scheduleItem;

        if (!item.actionId.equals("0")) {
            for (LayoutEntry layoutAction : this.layoutActions) {
                if (layoutAction.layoutId == event.layoutId && layoutAction.actionId.equals(item.actionId)) {
                    LogManager.getLogger("XFA:DisplayManager").info("LayoutExpiredEvent: Removing action and calling for assessing schedule.");
                    // The method returns right after removing, so the for-each loop never resumes
                    // over a list it has just changed.
                    this.layoutActions.remove(layoutAction);
                    this.scheduleUpdate(false);
                    return;
                }
            }

            // We didn't find the layout action so clear the entire queue here and now
            // we have lost track.
            LogManager.getLogger("XFA:DisplayManager").error("LayoutExpiredEvent: Lost track of an override Layout. Clearing entire queue to recover.");
            // No queued entry matches, so all are dropped, a forced update is queued and the next
            // layout is started straight away.
            this.layoutActions.clear();
            this.scheduleUpdate(true);
            layoutManager.triggerStartNextLayout();
        } else if (!item.interruptible) {
            // A normal layout that may not be interrupted moves on as soon as it expires; an
            // interruptible one is left to the layout manager.
            layoutManager.triggerStartNextLayout();
        }
    }

    // RestartRequest
    public void onEventAsync(RestartRequest event) {
        try {
            // A NullPointerException from setNextLayout is written to logcat, not to the player
            // log; other exceptions go back to the event bus.
            layoutManager.setNextLayout();
        } catch (NullPointerException e) {
            Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
        }
    }

    // Start the XMDS service
    public void onEventAsync(WeatherRequestEvent event) {
        // Also used by LayoutEntry with awaitProvisioning and by PurgeAllEvent to start
        // XmdsService.
        Intent intent = new Intent(this.player.getApplicationContext(), XmdsService.class);
        this.player.getApplicationContext().startService(intent);
    }

    // ApkInstallRequest Event
    public void onEventAsync(ApkInstallRequestEvent event) {
        // The APK location and version code go to InstallService as extras.
        Intent apkInstallService = new Intent(this.player.getApplicationContext(), InstallService.class);
        apkInstallService.putExtra("apkLocation", event.apkLocation);
        apkInstallService.putExtra("apkVersionCode", event.versionCode);
        this.player.getApplicationContext().startService(apkInstallService);
    }

    // onEventAsync[XmrReconfigureEvent]
    public void onEventAsync(XmrReconfigureEvent event) {
        // Logs whether XMR is bound and whether a heartbeat timeout caused this reconfigure.
        LogManager.getLogger("XFA:DisplayManager").debug("XmrReconfigureEvent: XmrService is %s. Heartbeat timeout is %s", xmrBound ? "bound" : "not bound", event.heartbeatTimeout);

        // Any existing binding is removed first, so xmrConnection holds at most one binding
        // afterwards.
        if (PlayerSettings.isXmrEnabled()) {
            this.stopXmrService();

            // Address, a channel from the config hash, and the CMS key are passed as extras;
            // BIND_AUTO_CREATE creates the service if it is not already running.
            Intent mServiceIntent = new Intent(this.player.getApplicationContext(), XmrSubscriberService.class);
            mServiceIntent.putExtra("XMR_ADDRESS", PlayerSettings.xmrAddress);
            mServiceIntent.putExtra("XMR_CHANNEL", PlayerSettings.getConfigHash());
            mServiceIntent.putExtra("XMR_CMS_KEY", PlayerSettings.xmrCmsKey);

            player.getApplicationContext().bindService(mServiceIntent, xmrConnection, Context.BIND_AUTO_CREATE);
        } else {
            // With XMR disabled, the handler only unbinds.
            this.stopXmrService();
        }
    }

    // Overlay End Event
    public void onEventMainThread(OverlayEndEvent event) {
        // Ends an overlay already removed from overlayLayouts by OverlayManageEvent.
        LogManager.getLogger("XFA:DisplayManager").info("OverlayEndEvent: layoutId is %s", event.layout.layoutId);

        try {
            // stop(false) is only called on an active layout.
            if (event.layout.isActive()) {
                event.layout.stop(false);
            }

            // A layout still stopping is not destroyed now: a DisplayTask carrying this event,
            // with code 21, is posted to run in 500 ms.
            if (event.layout.isStopping()) {
                LogManager.getLogger("XFA:DisplayManager").info("OverlayEndEvent: layout still stopping");

                new Handler().postDelayed(new DisplayTask(event, 21), 500L);
            } else {
                event.layout.destroy();
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("OverlayEndEvent: e=%s", e.getMessage());
        }
    }

    // TrackPlayerOfPreviousLayout Event
    public void onEventBackgroundThread(TrackPreviousLayoutEvent event) {
        // Only while running: the previous layout is stopped through the layout manager and, if
        // any overlays run, they are reconciled again. Every exception here is ignored.
        try {
            if (this.running) {
                this.layoutManager.stopLayout(event.layout);

                // Manage the overlays if we have any
                if (this.overlayLayouts.size() > 0) {
                    EventBus.getDefault().post(new OverlayManageEvent());
                }
            }
        } catch (Exception ignored) {
        }
    }

    // RegionMediaSwitchedEvent
    public void onEventMainThread(RegionMediaSwitchedEvent event) {
        // Main layout first, then overlays one by one in list order, so unless the main layout is
        // marked to stay above overlays, the overlays end up above it.
        try {
            // Ensure the main layout is on top
            layoutManager.bringToFront();

            // Bring all Overlays above the main layout, unless it stays on top
            Layout currentLayout = layoutManager.currentLayout;
            if (currentLayout == null || !currentLayout.layoutInfo.isAboveOverlays()) {
                for (Layout overlay : this.overlayLayouts) {
                    overlay.bringToFront();
                }
            }

            // Invalidate the view to re-run layout
            this.scene.root.requestLayout();
        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(this.player.getApplicationContext(), "XFA:DisplayManager",
                    LogUtils.describe(e, new StringBuilder("RegionMediaSwitchedEvent: Cannot bring overlays on top: "))), true);
        }
    }

    // ScreenShotIntervalChangedEvent
    public void onEventBackgroundThread(ScreenShotIntervalChangedEvent event) {
        // A zero interval cancels the alarm. The PendingIntent uses the same request code and
        // receiver class as the scheduled one, so it matches under Intent.filterEquals, which is
        // how AlarmManager.cancel finds the alarm. Any other value, even a negative one,
        // reschedules.
        if (PlayerSettings.screenShotRequestInterval == 0) {
            Context appContext = this.player.getApplicationContext();
            PendingIntent pf = PendingIntent.getBroadcast(appContext, ScreenShotReceiver.requestCode,
                    new Intent(appContext, ScreenShotReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pf);
        } else {
            // Set the timer going for screen shots
            ScreenShotReceiver.scheduleScreenShot(this.player.getApplicationContext());
        }
    }

    // Wipe all Stuff Event
    public void onEventAsync(PurgeAllEvent event) {
        // Runs on an async thread, so the purge and reseed do not block the UI.
        LogManager.getLogger("XFA:DisplayManager").debug("PurgeAllEvent: we will delete the entire library and download fresh files.");

        // Empty keep lists with true purge the whole library; the player's own files (the splash)
        // are seeded again at once, and the XMDS service start below fetches the rest.
        MediaFiles.purge(this.player.getApplicationContext(), new ArrayList<>(), new ArrayList<>(), true);
        this.seedLibrary();
        EventBus.getDefault().post(new WeatherRequestEvent());
    }

    // RequestLicenceTest
    public void onEventAsync(LicenceCheckEvent event) {
        // The static check runs with the application context on this async thread.
        checkLicence(this.player.getApplicationContext());
    }

    /**
     * The licence check, asked for by the CMS (XMR), the periodic check (LicenceService) and the display manager: the
     * result is kept and sent to the CMS, and a display without a licence is shown the unlicensed-device gate.
     */
    public static void checkLicence(Context context) {
        LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: starting a manual licence check with email address %s", PlayerSettings.emailAddress);

        JSONObject jsonData = new JSONObject();

        // Get the installation date
        try {
            // If the install date can't be written to JSON, the error is logged and the check goes
            // on.
            jsonData.put("installDate", XmdsSettings.getInstallDate(context).getTime());
        } catch (JSONException e) {
            LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
        }

        boolean validLicence;

        // Try the remote server.
        try {
            // The remote server is asked first, and any exception counts as unlicensed. The local
            // check runs only when remote did not say licensed, so either one is enough.
            validLicence = LicenceCheck.checkRemote(context);
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: Error from Remote: %s", e.getMessage());
            validLicence = false;
        }

        if (!validLicence) {
            try {
                // Check the local licence server.
                validLicence = LicenceCheck.checkLocal(context);
            } catch (Exception e) {
                LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: Error from Local: %s", e.getMessage());
            }
        }

        LogManager.getLogger("XFA:DisplayManager").debug("LicenceCheckEvent: complete. Display is %s", (validLicence) ? "licenced" : "not licenced");

        Context appContext = context;
        String settingsTag = XmdsSettings.tag;
        // The result is stored while holding the XmdsSettings class monitor.
        synchronized (XmdsSettings.class) {
            XmdsSettings.setLicenced(appContext, validLicence, true);
        }

        boolean licenceFault = false;

        try {
            jsonData.put("lastLicenceCheckDate", XmdsSettings.getLastLicenceCheckDate(context).getTime());
            // Set the result in JSON
            if (validLicence) {
                jsonData.put("licenceResult", "Licensed fully");
            } else if (XmdsSettings.licenceType.equals("trial")) {
                jsonData.put("licenceResult", "Trial");
                jsonData.put("trialDaysRemaining", XmdsSettings.getTrialDaysRemaining(context));
            } else {
                jsonData.put("licenceResult", "Not licenced");
                licenceFault = true;
            }
        } catch (JSONException e) {
            LogManager.getLogger("XFA:DisplayManager").error("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
            licenceFault = true;
        }

        if (licenceFault) {
            // Fault code 1000 is reported, and the gate activity starts with NEW_TASK, needed when
            // context is not an Activity, and CLEAR_TASK, which drops the player's existing task.
            ErrorReporter.report(new LogEntry(1000, "This display does not have a licence"));
            // The gate hands back to the player once the licence client allows play
            context.startActivity(new Intent(context, DeviceLinkActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            // A passing check clears the reporter's faults.
            ErrorReporter.clear();
        }

        // The JSON result is sent for every outcome, fault or not.
        TaskQueue.submit(new XmdsRequest(context, jsonData));
    }

    // Layout change action
    public void onEventBackgroundThread(LayoutEntry event) {
        // Add to the schedule as a priority
        synchronized (this.lock) {
            // "replace" drops all queued actions so the new one takes over at once; any other mode
            // adds it to the queue.
            if (event.changeMode.equals("replace")) {
                this.layoutActions.clear();
            }

            this.layoutActions.add(event);

            // If we are waiting to be fully configured, then interrupt.
            if (event.awaitProvisioning) {
                // Waiting for provisioning starts the XMDS service instead of a schedule update;
                // XmdsFullyProvisionedEvent later clears the flag and updates.
                EventBus.getDefault().post(new WeatherRequestEvent());
            } else {
                // Add the action to the queue
                this.scheduleUpdate(false);
            }
        }
    }

    // ScheduleSync Sub_Widget_start
    public void onEventMainThread(StartSequenceEvent event) {
        // Ignored unless the current layout is running; the scheduleId check below then matches
        // the sync message to that layout.
        if (!this.layoutManager.isCurrentLayoutRunning()) {
            return;
        }

        synchronized (this.layoutManager.lock) {
            Layout currentLayout = this.layoutManager.currentLayout;
            // Only the layout from the same schedule item may switch a region to the lead's
            // sequence, at its start tick and sync key.
            if (currentLayout.layoutInfo.scheduleId == event.scheduleId) {
                currentLayout.changeRegionToSequence(
                        event.regionId,
                        event.sequence,
                        event.startTick,
                        event.syncKey
                );
            } else {
                LogManager.getLogger("XFA:LayoutManager").debug("changeRegionToSequence: %s SyncSubWidgetStart. Message for Layout not currently running", this.layoutManager.currentLayout.getDebugInfo());
            }
        }
    }

    // XmdsFullyProvisionedEvent
    public void onEventBackgroundThread(XmdsFullyProvisionedEvent event) {
        // Now we are fully provisioned remove the wait for full provision flag
        if (this.layoutActions.size() > 0) {
            // Nothing happens unless actions are queued. Every queued action stops waiting, then
            // one non-interrupting update picks them up.
            LogManager.getLogger("XFA:DisplayManager").info("XmdsFullyProvisionedEvent: fully provisioned");

            for (LayoutEntry action : this.layoutActions) {
                action.awaitProvisioning = false;
            }

            // Update the schedule
            this.scheduleUpdate(false);
        }
    }

    // RevertToSchedule
    public void onEventBackgroundThread(RevertToScheduleEvent event) {
        // Clearing the queue and updating makes the plain schedule take over from any layout
        // change actions.
        if (this.layoutActions.size() > 0) {
            // Clear down any actions and trigger schedule update
            this.layoutActions.clear();
            this.scheduleUpdate(false);
        } else {
            LogManager.getLogger("XFA:DisplayManager").debug("RevertToScheduleAction: no active layout change actions");
        }
    }

    // ManageOverlayEvent
    public void onEventBackgroundThread(OverlayManageEvent event) {
        // Two passes over the same lists. First, running overlays no longer scheduled, or whose
        // file changed since they were built, get an end event and are removed. Then scheduled
        // items with no running overlay are built and started. An overlay dropped for a changed
        // file is therefore rebuilt from the new file in the same call.
        try {
            // 1. Clean up orphaned Overlays
            for (int i = 0; i < this.overlayLayouts.size(); i++) {
                Layout overlay = this.overlayLayouts.get(i);

                // Look for this overlay in what is scheduled
                boolean found = false;

                for (ScheduleItem item : this.scheduledOverlays) {
                    // lastModified returns 0 for a missing file, so a missing file only matches an
                    // overlay recorded with 0.
                    File file = MediaFiles.getFile(this.player, item.fileName);

                    // Load the file modified date, to see if it has changed since we first started this overlay.
                    long modifiedDateRawValue = file.lastModified();

                    // Is this layout the layout being checked, and is its modified date the same as the overlay.
                    if (item.equals(overlay.layoutInfo) && modifiedDateRawValue == overlay.fileModified) {
                        found = true;

                        // Ensure the overlay is shown
                        EventBus.getDefault().post(new OverlayStartEvent(overlay));
                        break;
                    }
                }

                // Did we find it
                if (!found) {
                    // If we haven't found it, then send it an overlay end event.
                    OverlayEndEvent endEvent = new OverlayEndEvent();
                    endEvent.layout = overlay;
                    EventBus.getDefault().post(endEvent);
                    this.overlayLayouts.remove(overlay);
                    // Removing from the list shifts later items down by one, so stepping back
                    // keeps the next overlay. Example: [A, B] with A removed at i 0 gives i -1,
                    // then 0, which is B.
                    i--;
                }
            }

            // 2. Populate new Overlays
            for (ScheduleItem item : this.scheduledOverlays) {
                // Look for this overlay in what we have running
                boolean found = false;

                for (Layout overlay : this.overlayLayouts) {
                    if (item.equals(overlay.layoutInfo)) {
                        found = true;

                        // Ensure the overlay is shown (it may not have started yet).
                        if (!overlay.isActive()) {
                            // A running overlay that is not active yet is started again; active
                            // ones are left alone.
                            EventBus.getDefault().post(new OverlayStartEvent(overlay));
                        }
                        break;
                    }
                }

                // If we haven't found it, then create it.
                if (!found) {
                    // Create a layout
                    Layout layout = new Layout(this.player, DisplayManager2.this.computeDimensions(false), item, this.scene);

                    layout.constructFromFile();

                    // The item's runnable flag records the outcome. A layout that cannot run is
                    // destroyed and not added, so it is tried again on the next reconciliation.
                    if (layout.canRun()) {
                        item.runnable = true;
                        this.overlayLayouts.add(layout);

                        EventBus.getDefault().post(new OverlayStartEvent(layout));
                    } else {
                        item.runnable = false;
                        layout.destroy();
                    }
                }
            }

            // Update the indices array
            scene.overlayIds.clear();
            for (final Layout overlay : this.overlayLayouts) {
                // The scene's overlay ids are rebuilt from the surviving overlays, and the
                // interlock's orphan check relies on them.
                scene.overlayIds.add(Integer.valueOf(overlay.instanceId));
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("OverlayManageEvent: e=%s", e.getMessage());
        }
    }

    // WebHookTriggerActionEvent
    public void onEventMainThread(WebHookTriggerActionEvent event) {
        // Ignore if we don't have anything running / scheduled
        if (this.actions.size() <= 0 && this.overlayLayouts.size() <= 0 && (this.layoutManager == null || !this.layoutManager.isCurrentLayoutRunning())) {
            // Skipped only when there are no display actions, no overlays and no running main
            // layout.
            LogManager.getLogger("XFA:DisplayManager").debug("WebHookTriggerActionEvent: Ignored as no running Layout");
            return;
        }

        // The first action that passes every filter wins, in getAllActions order: current layout,
        // then overlays, then display actions.
        for (Action action : this.getAllActions()) {
            // Both the webhook trigger type and the exact trigger code must match.
            if (!action.triggerType.equals("webhook") || !event.triggerCode.equals(action.triggerCode))
                continue;

            // If we have been provided a source id, then ensure that the action has the same source id
            // if it doesn't, then skip
            if (event.sourceId != 0 && action.sourceId != event.sourceId)
                // Skip
                continue;

            // Confirm the source of the trigger is available
            if (action.source.equals("widget")) {
                // A widget-sourced action fires only while its widget is in the current layout or
                // in some overlay, checked as a string id.
                int targetId = action.sourceId;
                boolean foundSource = false;

                // Is this a widget in the current layout?
                if (this.layoutManager != null && this.layoutManager.currentLayout != null && this.layoutManager.currentLayout.hasWidget("" + targetId)) {
                    foundSource = true;
                } else {
                    // Is this widget in one of the overlays?
                    for (Layout l : this.overlayLayouts) {
                        if (l.hasWidget("" + targetId)) {
                            foundSource = true;
                            break;
                        }
                    }
                }

                // If we haven't found the source for this action, then continue with the next one
                if (!foundSource)
                    continue;
            }

            // Trigger in a background task
            new Handler().postDelayed(new DelayedAction(action, 0), 20L);
            // Don't trigger anything else
            return;
        }
    }

    // OnIFrameTake
    public void onEventAsync(IframeCaptureEvent event) {
        // Take a iframe screenshot
        IframeCaptureTask firstTask = new IframeCaptureTask(this.player.getApplicationContext(), 1);
        (firstTask.taskQueue = TaskQueue.instance).executor.execute(firstTask);
        // Two capture tasks, codes 1 and 0, each handed the shared TaskQueue and run on its
        // executor; their relative order depends on that executor.
        IframeCaptureTask secondTask = new IframeCaptureTask(this.player.getApplicationContext(), 0);
        (secondTask.taskQueue = TaskQueue.instance).executor.execute(secondTask);
    }

    // WebHookDurationActionEvent
    public void onEventMainThread(WebHookDurationActionEvent event) {
        // Returns early unless a main layout is scheduled and running.
        if (this.layoutManager == null || this.layoutManager.schedule.size() <= 0 || !this.layoutManager.isCurrentLayoutRunning()) {
            LogManager.getLogger("XFA:DisplayManager").debug("WebHookDurationActionEvent: Ignored as no running Layout");
            return;
        }

        // Find the region which is showing the widget the user supplied
        int regionId = -1;
        Layout currentLayout = this.layoutManager.currentLayout;

        if (currentLayout != null) {
            try {
                for (Region region : currentLayout.regions) {
                    if (region.getCurrentMedia().mediaId.equals("" + event.widgetId)) {
                        // regionId stays -1 if no region is showing the widget, or if any region
                        // throws during the search.
                        regionId = Integer.parseInt(region.regionId);
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Take action depending on the trigger type
        String triggerType = event.trigger;

        // "set" changes only the matching region's current widget; "extend" and "expire" pass
        // regionId on as it is, -1 included.
        switch (triggerType) {
            case "set":
                // Set the duration of the widget in the currently active Layout
                synchronized (this.layoutManager.lock) {
                    Layout layout = this.layoutManager.currentLayout;
                    if (layout != null && layout.isActive()) {
                        for (Region region : this.layoutManager.currentLayout.regions) {
                            if (region.regionId.equals("" + regionId)) {
                                // Each matching region's current media is scheduled to stop after
                                // the new duration, under layoutManager.lock.
                                region.getCurrentMedia().scheduleStop(event.duration);
                            }
                        }
                    }
                }
                break;

            case "extend":
                // Extend the duration of the widget in the currently active Layout
                synchronized (this.layoutManager.lock) {
                    Layout layout = this.layoutManager.currentLayout;
                    if (layout != null && layout.isActive()) {
                        this.layoutManager.currentLayout.extendDuration(regionId, event.duration);
                    }
                }
                break;

            case "expire":
                this.layoutManager.dispatchKey(regionId);
                break;

            default:
                LogManager.getLogger("XFA:DisplayManager").info("WebHookDurationActionEvent: unmatched trigger: %s", event.trigger);
                break;
        }
    }

    // CommandActionRequiredEvent
    public void onEventAsync(CommandActionEvent event) {
        // Run this action on the screen
        try {
            // An unknown code arrives as NoSuchElementException, which is logged, and nothing is
            // queued.
            TaskQueue.submit(new CommandTask(this.player.getApplicationContext(), 1, PlayerSettings.findCommand(event.code)));
        } catch (NoSuchElementException e) {
            LogManager.getLogger("XFA:DisplayManager").error("CommandActionEvent: Unknown Command %s", event.code);
        }
    }

    // onEventAsync[HeartBeatEvent]
    public void onEventAsync(HeartBeatEvent event) {
        // Checks run in order, and the first failing check alone is reported: an overdue XMR
        // heartbeat while network and XMDS are up, then network down, then XMDS down. Only when
        // none fail does StatusUpdate run, synchronously on this thread.
        LogManager.getLogger("XFA:DisplayManager").debug("HeartBeatEvent: Received at %s", ISODateTimeFormat.dateTime().print(new DateTime()));

        // Remove any hangs
        ErrorReporter.getInstance().faults.remove("HeartBeatInterlockEvent");

        // Record the time of the last heart beat, so that the interlock can see if we're missing them
        this.lastHeartBeat = new LocalDateTime();

        Player player = this.player;
        // Is the network available?
        boolean networkAvailable = NetworkStatus2.isConnected(player.getApplicationContext());

        // Blocking reachability probe on this async thread; any result other than 0 counts as
        // reachable.
        Xibo.xmdsReachable = XmdsBase.fetchXmdsVersion(player.getApplicationContext(), PlayerSettings.xmdsUrl + "?what", false) != 0;

        // Is XMDS available?
        boolean xmdsAvailable = Xibo.isXmdsAvailable();

        // Check if the XMR heartbeat is overdue...
        DateTime lastXmrHeartBeat = Xibo.getLastXmrHeartbeat();
        // Overdue means more than 15 minutes since the last XMR heartbeat, e.g. last at 10:00 with
        // now 10:16.
        BaseDateTime cutOffTime = lastXmrHeartBeat.plusMinutes(15);
        long nowMillis = DateTimeUtils.getInstantMillis(new DateTime());

        boolean heartBeatLapsed = cutOffTime.getMillis() < nowMillis;

        if (PlayerSettings.isXmrEnabled() && heartBeatLapsed && networkAvailable && xmdsAvailable) {
            DateTime lastHeartBeat = Xibo.getLastXmrHeartbeat();
            DateTime rightNow = new DateTime();
            Period durationSinceHeartBeat = new Period(lastHeartBeat, rightNow);

            // too long since we have received an XMR heart beat.
            ErrorReporter.report(new LogMessage(player.getApplicationContext(), 1, "XFA:DisplayManager",
                    "HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: " + PeriodFormat.getDefault().print(durationSinceHeartBeat)), true);

            // The reconfigure event is flagged as a heartbeat timeout, which its handler logs.
            XmrReconfigureEvent reconfigure = new XmrReconfigureEvent(0);
            reconfigure.heartbeatTimeout = true;
            EventBus.getDefault().post(reconfigure);
        } else if (!networkAvailable) {
            Period duration = NetworkStatus2.getDownDuration();
            ErrorReporter.report(new LogMessage(player.getApplicationContext(), 1, "XFA:DisplayManager",
                    "HeartBeatEvent: Network currently down " + ((duration != null) ? PeriodFormat.getDefault().print(duration) : "")), true);
        } else if (!xmdsAvailable) {
            ErrorReporter.report(new LogMessage(player.getApplicationContext(), 1, "XFA:DisplayManager",
                    "HeartBeatEvent: XMDS not available."), true);
        } else {
            new StatusUpdate(player.getApplicationContext()).run();
        }

        // Check to see if web server is running
        if (this.webServer == null) {
            ErrorReporter.report(new LogMessage(player.getApplicationContext(), 2, "XFA:DisplayManager",
                    "HeartBeatEvent: Local Web Server isn't running (it is null). Start again."), true);
            this.startWebServer();
        } else {
            // Check the server is available (return a 200 on the status page)
            Request status = new Request.Builder()
                    .url(PlayerSettings.getLocalServerUrl() + "status")
                    .build();

            try {
                Response response = XmdsSettings.httpClient.newCall(status).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new Exception("Web Server status return unsuccessful");
                } else {
                    // The body is closed on success to free the connection, and on failure
                    // before the throw.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(new LogMessage(player.getApplicationContext(), 1, "XFA:DisplayManager",
                        LogUtils.describe(e, new StringBuilder("HeartBeatEvent: Local Web Server isnt running. e = "))), true);
                this.startWebServer();
            }
        }

        // Confirm all of our views are in the right order on the UI thread
        Scene scene = this.scene;
        // A DisplayTask with the scene and code 22 is handed to runOnUiThread, since views must be
        // touched on the main thread.
        player.runOnUiThread(new DisplayTask(scene, 22));

        // Check sync service is running
        if (PlayerSettings.isSyncFollower()) {
            // A follower whose last sync message is older than the 300 threshold goes back to its
            // own schedule.
            if (Xibo.isSyncMessageOlderThan(300)) {
                LogManager.getLogger("XFA:DisplayManager").warn("HeartBeatEvent: %s, last sync message is old, reverting to normal scheduling", Xibo.getLastSyncMessageTime());

                EventBus.getDefault().post(new NormalScheduleEvent());
            }
        }

        // Posted on every heartbeat, so the sync manager checks its configuration again.
        EventBus.getDefault().post(new SyncConfigChangedEvent());

        // Clear expired criteria
        BridgeConfig criteriaManager = BridgeConfig.getInstance();
        // Criteria entries are removed from the store in place, using EntryFilter with code 4.
        LogManager.getLogger("CriteriaManager").info("clearExpired");
        ((HashMap) criteriaManager.store).entrySet().removeIf(new EntryFilter(4));

        // Did we miss our schedule check?
        if (this.nextScheduleCheck != null) {
            // A check counts as missed once 15 minutes have passed after the expected time.
            // Example: due 10:00, a heartbeat at 10:16 compares 10:01 and triggers, while one at
            // 10:14 compares 09:59 and does not.
            LocalDateTime assumptionPointForSchedule = (new LocalDateTime()).minusMinutes(15);

            if (assumptionPointForSchedule.isAfter(this.nextScheduleCheck)) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                ErrorReporter.report(new LogMessage(player.getApplicationContext(), 1, "XFA:DisplayManager",
                        "HeartBeatEvent: We have missed our schedule check, start one manually. Next update set for: " + formatter.print(this.nextScheduleCheck)), true);

                // Run a new schedule update
                EventBus.getDefault().post(new CollectNowEvent(0));
            }
        }
    }

    // NextScheduleEvent (for sync)
    public void onEventBackgroundThread(NextScheduleEvent event) {
        // Same realignment as StartScheduleEvent, but without starting the layout.
        LogManager.getLogger("XFA:DisplayManager").debug("SyncSubLayoutNext: scheduleId: %s", event.scheduleId);

        int currentNextScheduleId = 0;

        Layout nextLayout = this.layoutManager.nextLayout;
        if (nextLayout != null) {
            currentNextScheduleId = nextLayout.layoutInfo.scheduleId;
        }

        if (currentNextScheduleId == event.scheduleId) {
            // No change needed
            LogManager.getLogger("XFA:DisplayManager").info("SyncSubLayoutNext: Next Layout set correctly");
        } else {
            LogManager.getLogger("XFA:DisplayManager").info("SyncSubLayoutNext: Next Layout incorrect, find sequence of next Layout and call prepare");
            this.layoutManager.setNextLayoutToMatchSyncEvent(event.scheduleId);
        }
    }

    // LayoutSyncScheduleEvent
    public void onEventBackgroundThread(NormalScheduleEvent event) {
        LogManager.getLogger("XFA:DisplayManager").debug("SyncSubScheduleNormal");

        if (PlayerSettings.isSyncFollower()) {
            // Check currently running layout, if we are synced then switch to normal mode.
            Layout currentLayout = this.layoutManager.currentLayout;

            // Only a follower playing a sync layout moves on; a normal layout keeps playing.
            if (currentLayout != null && currentLayout.layoutInfo.isSyncEvent) {
                // Always return to normal schedule
                LogManager.getLogger("XFA:DisplayManager").info("SyncSubScheduleNormal: currently synced, return to normal.");

                EventBus.getDefault().post(new LayoutStartNextEvent());
            }
        }
    }

    // XMR External Action Request Event
    public void onEventMainThread(ExecuteActionEvent event) {
        // Run through our actions and call this one
        LogManager.getLogger("XFA:DisplayManager").info("ExecuteActionEvent: received %s event to action.", event.action.actionType);

        // this.lock is held for the whole action, so a LayoutEntry arriving on a background thread
        // waits for it.
        synchronized (this.lock) {
            // Only if we are running
            if (this.layoutManager == null || !this.layoutManager.isCurrentLayoutRunning()) {
                LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: layout not running");
                return;
            }

            // if we aren't already dealing with an action.
            if (this.actionInProgress) {
                LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: prior action still being handled.");
            } else {
                this.actionInProgress = true;

                try {
                    // Fetch latest item
                    Action action = event.action;

                    // We have been triggered, so perform the action.
                    switch (action.actionType) {
                        case "navLayout":
                        case "navToLayout":
                            // Find the layoutId from the layout code
                            MediaFiles mediaFiles = MediaFiles.getInstance(this.player.getApplicationContext());
                            String layoutCode = action.layoutCode;
                            Hashtable layoutCodes = mediaFiles.layoutCodes;
                            int layoutId = 0;

                            try {
                                // Hashtable rejects null keys with a NullPointerException, which
                                // is caught here, so a missing code leaves layoutId 0, meaning not
                                // found.
                                if (layoutCodes.containsKey(layoutCode)) {
                                    layoutId = (Integer) layoutCodes.get(layoutCode);
                                }
                            } catch (NullPointerException ignored) {
                            }

                            if (layoutId != 0) {
                                this.layoutManager.changeLayoutTo(layoutId);
                            } else {
                                LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: layout code %s not found", action.layoutCode);
                            }
                            break;

                        case "navWidget":
                            // When the main layout is not showing the widget, the first overlay
                            // whose drawer holds it gets the action.
                            if (this.layoutManager.isElementShowing(action.widgetId)) {
                                // "screen" targets use the screen-wide path; any other target goes
                                // through its targetId.
                                if (action.target.equals("screen")) {
                                    // screen tap
                                    this.layoutManager.forwardToCurrentLayout(action.widgetId);
                                } else {
                                    // layout tap
                                    this.layoutManager.dispatchTouch(action.targetId, action.widgetId);
                                }
                            } else {
                                // See if it is the active element in any of our overlays.
                                for (Layout overlay : this.overlayLayouts) {
                                    Region drawer = overlay.drawer;

                                    // See if the overlay has this element active on it.
                                    if (drawer != null && drawer.findMediaById(action.widgetId) != null) {
                                        // Which type?
                                        if (action.target.equals("screen")) {
                                            overlay.showDrawerWidget(action.widgetId);
                                        } else {
                                            overlay.showWidget(action.targetId, action.widgetId);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;

                        case "previous":
                            // Navigate to the previous layout
                            if (action.target.equals("screen")) {
                                this.layoutManager.layoutPrevious();
                            } else {
                                this.layoutManager.dispatchTap(action.targetId);
                            }
                            break;

                        case "next":
                            if (action.target.equals("screen")) {
                                new Handler().post(this.layoutManager.nextLayoutTask);
                            } else {
                                this.layoutManager.dispatchKey(action.targetId);
                            }
                            break;

                        case "command":
                            // Lookup the command and run it
                            if (action.target.equals("screen")) {
                                // Only screen-targeted commands run; others are logged.
                                TaskQueue.submit(new CommandTask(this.player.getApplicationContext(), 1, PlayerSettings.findCommand(action.commandCode)));
                            } else {
                                // The commands we support should only ever be directed to the screen
                                LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: command actions must be targeted to the screen");
                            }
                            break;

                        default:
                            LogManager.getLogger("XFA:DisplayManager").debug("ExecuteActionEvent: unknown action type %s", action.actionType);
                            break;
                    }
                } catch (Exception e) {
                    LogManager.getLogger("XFA:DisplayManager").error("ExecuteActionEvent: exception = %s", e.getMessage());
                }

                // Clear our in progress flag after an amount of time.
                new Handler().postDelayed(new ManagerTask(this, 4), 1500L);
            }
        }
    }

    // Widget Data Available
    public void onEventMainThread(WidgetDataAvailableEvent event) {
        LogManager.getLogger("XFA:DisplayManager").debug("WidgetDataAvailableEvent: %s", event.widgetId);

        // Tell the current layout
        LayoutManager layoutManager = this.layoutManager;
        String widgetId = event.widgetId;
        // The current layout is notified only while active, under its manager's lock; overlays are
        // notified in any state.
        synchronized (layoutManager.lock) {
            Layout currentLayout = layoutManager.currentLayout;
            if (currentLayout != null && currentLayout.isActive()) {
                layoutManager.currentLayout.notifyWidgets(widgetId);
            }
        }

        // It might be that this overlay should have it.
        for (Layout overlay : this.overlayLayouts) {
            overlay.notifyWidgets(event.widgetId);
        }
    }

    // CheckLayoutsInQueue Event
    public void onEventAsync(HeartBeatInterlockEvent event) {
        // if we have missed our last heartbeat, then trigger a heartbeat
        if (this.lastHeartBeat != null) {
            // Nothing is checked until a first heartbeat has been recorded. Example: with a
            // 10-minute interval and the last heartbeat at 10:00, a check after 10:15 forces a new
            // heartbeat and an alarm 5 minutes out.
            LocalDateTime dateToEnforce = new LocalDateTime().minusMillis(HeartBeatReceiver.heartBeatInterval).minusMinutes(5);

            if (dateToEnforce.isAfter(this.lastHeartBeat)) {
                LogManager.getLogger("XFA:DisplayManager").warn("HeartBeatInterlockEvent: We have missed our heart beat, try to restart that.");

                LogEntry entry = new LogEntry(1005, "Heartbeat missed. Android alarm missed.");
                entry.setKey("HeartBeatInterlockEvent");
                // Keyed "HeartBeatInterlockEvent", so the next HeartBeatEvent removes this fault.
                ErrorReporter.report(entry);

                EventBus.getDefault().post(new HeartBeatEvent());
                HeartBeatReceiver.scheduleHeartBeat(this.player.getApplicationContext(), 5 * 60 * 1000);
            }
        }

        // Confirm statuses of Views
        Scene viewScene = this.scene;
        ViewGroup container = viewScene.root;

        JSONObject sceneObj = new JSONObject();
        JSONArray sceneViews = new JSONArray();

        int countOrphans = 0;

        // The scene state is logged as JSON. A child with no tag fails toString, which stops the
        // loop, and whatever was gathered so far is still logged.
        try {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                JSONObject view = new JSONObject();
                view.put("id", child.getTag());
                view.put("view", container.indexOfChild(child));

                // Is this child supposed to be here?
                if (viewScene.isOrphaned(child.getTag().toString())) {
                    countOrphans++;
                    view.put("orphaned", true);
                }

                sceneViews.put(view);
            }

            sceneObj.put("prior", viewScene.priorId);
            sceneObj.put("current", viewScene.currentId);
            sceneObj.put("next", viewScene.nextId);
            sceneObj.put("countOverlays", viewScene.overlayIds.size());
            sceneObj.put("countDataConnectors", viewScene.dataConnectorIds.size());
            sceneObj.put("count", container.getChildCount());
            sceneObj.put("orphans", countOrphans);
            sceneObj.put("views", sceneViews);
        } catch (Exception e) {
            LogManager.getLogger("XFA:Scene").info("logState: %s", e.getMessage());
        }

        LogManager.getLogger("XFA:Scene").info("logState: %s", sceneObj.toString());
    }

    // ScheduleSubDataConnectorUpdate
    public void onEventMainThread(ScheduleDataConnectorUpdateEvent event) {
        // Connectors are matched by contains, i.e. equals. A matched connector keeps its existing
        // object and web view, and the event's copy is not used.
        LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: there are %s data connectors currently", this.dataConnectors.size());

        // Compare the list of provided data connectors with what we have currently running
        // stop those which aren't present
        // start those which are present but can't be found.
        ArrayList<DataConnector> newDataConnectors = event.dataConnectors;

        // Reset the indices array
        this.scene.dataConnectorIds.clear();

        // iterator.remove is the safe way to drop items while walking this ArrayList.
        Iterator<DataConnector> iterator = this.dataConnectors.iterator();
        while (iterator.hasNext()) { // Delete any tasks we need to stop
            DataConnector dataConnector = iterator.next();

            if (!newDataConnectors.contains(dataConnector)) {
                LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: removing data connector %s which is no longer scheduled", dataConnector.describe());

                // Teardown
                LogManager.getLogger("DataConnector").info("stop: %s", dataConnector.describe());
                WebView webView = dataConnector.webView;

                if (webView != null) {
                    try {
                        try {
                            // Pause and cleanup are tried first in their own try, so a failure
                            // there still lets removal and destroy go ahead.
                            webView.onPause();
                            dataConnector.webView.removeAllViews();
                            dataConnector.webView.destroyDrawingCache();
                        } catch (Exception e) {
                            LogManager.getLogger("DataConnector").error("stop: %s, clear resources error: %s", dataConnector.describe(), e.getMessage());
                        }

                        // Below API 28 the page is blanked before destroy.
                        if (Build.VERSION.SDK_INT < 28) {
                            dataConnector.webView.loadUrl("about:blank");
                        }

                        String tag = dataConnector.instanceId + "_dataConnector";
                        View view = dataConnector.webView;
                        view.setTag(tag);
                        this.scene.root.removeView(view);
                        dataConnector.webView.destroy();
                    } catch (Exception e) {
                        LogManager.getLogger("DataConnector").error("stop: %s, error: %s", dataConnector.describe(), e.getMessage());
                    } finally {
                        // The web view reference is cleared even if teardown threw.
                        dataConnector.webView = null;
                    }
                }

                // Remove
                iterator.remove();
            } else {
                // dataConnectorIds was cleared above, so kept and new connectors refill it.
                this.scene.dataConnectorIds.add(Integer.valueOf(dataConnector.instanceId));
            }
        }

        for (DataConnector dataConnector : newDataConnectors) { // Output any new data connectors we need.
            if (!this.dataConnectors.contains(dataConnector)) {
                LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: new data connector %s", dataConnector.describe());

                // Add this to our array
                this.dataConnectors.add(dataConnector);
                int instanceId = dataConnector.instanceId;
                this.scene.dataConnectorIds.add(Integer.valueOf(instanceId));

                // Start
                if (dataConnector.webView == null) {
                    LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: starting data connector %s", dataConnector.describe());

                    Context applicationContext = this.player.getApplicationContext();
                    LogManager.getLogger("DataConnector").info("start: %s, dataSetId: %s", instanceId, dataConnector.dataSetId);

                    // A 1x1 view at -2,-2 sits outside the visible area but still lives in
                    // scene.root. It has JavaScript, DOM storage and file access, a JS interface
                    // named "Android", and loads the local server's data_connector.html with the
                    // connector's script as an encoded js parameter.
                    WebSettings settings = (dataConnector.webView = new WebView(applicationContext)).getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setAllowFileAccess(true);
                    dataConnector.webView.setWebChromeClient(new ConsoleChromeClient(dataConnector, 0));
                    dataConnector.webView.setWebViewClient(new PageClient(dataConnector, 0));
                    dataConnector.webView.setLayoutParams(new AbsoluteLayout.LayoutParams(1, 1, -2, -2));
                    dataConnector.webView.addJavascriptInterface(new DataConnectorInterface(), "Android");
                    dataConnector.webView.loadUrl(PlayerSettings.getLocalServerUrl() + "data_connector.html?js=" + Uri.encode(dataConnector.js));

                    // Example tag "12_dataConnector" for instance 12; stop and removal set the
                    // same pattern on the view.
                    String tag = instanceId + "_dataConnector";
                    View view = dataConnector.webView;
                    view.setTag(tag);
                    this.scene.root.addView(view);
                }
            }
        }

        LogManager.getLogger("XFA:DisplayManager").info("ScheduleDataConnectorUpdateEvent: there are %s data connectors after event", this.dataConnectors.size());
    }

    // PlaybackStateChangedEvent
    public void onEventAsync(PlaybackStateChangedEvent event) {
        // A start event opens a record under its key; the matching end event closes it, tags it
        // and sends it. All of this runs under the static PlayCountStore lock.
        PlayCountStore statManager = this.statManager;

        if (statManager != null) {
            try {
                synchronized (PlayCountStore.lock) {
                    String key = event.key;
                    LogManager.getLogger("XFA:StatManager").info("playbackStateChangedEvent: %s. key: %s", event.type, key);

                    if (event.type.equals("layout_end") || event.type.equals("widget_end")) {
                        if (statManager.openRecords.containsKey(key)) {
                            StatRecord eventToEnd = (StatRecord) statManager.openRecords.get(key);
                            Objects.requireNonNull(eventToEnd);
                            // The record is closed and removed from openRecords whether or not it
                            // is sent below.
                            eventToEnd.end = event.time;
                            statManager.openRecords.remove(key);

                            if (PlayerSettings.recordGeoLocation && LocationTracker.hasLocation) {
                                // Find the location and add
                                Location lastKnownLocation = LocationTracker.lastLocation;
                                eventToEnd.setLocation(lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude());

                                // Update the location items with the stat ID
                                int id = eventToEnd.getId();

                                for (StatTag statItem : eventToEnd.tags) {
                                    if (statItem.tag.startsWith("LOCATION")) {
                                        statItem.statId = id;
                                    }
                                }
                            }

                            // Update any criteria items with the correct stat item ID
                            int statId = eventToEnd.getId();

                            // Criteria tags (from reportCriteria at start) and location tags
                            // receive the record's id; tags supplied with the event are added with
                            // count 1.
                            for (StatTag statItem : eventToEnd.tags) {
                                if (statItem.tag.startsWith("CRITERIA|")) {
                                    statItem.statId = statId;
                                }
                            }

                            // Add any supplied element tags
                            for (String elementTag : event.tags) {
                                int tagStatId = eventToEnd.getId();
                                StatTag statTagItem = new StatTag();
                                statTagItem.tag = elementTag;
                                statTagItem.statId = tagStatId;
                                statTagItem.count = 1;

                                eventToEnd.tags.add(statTagItem);
                            }

                            // Send a copy of the record if the event is also complete.
                            if (event.complete) {
                                StatRecord copy = new StatRecord(eventToEnd);

                                if (PlayerSettings.statsEnabled) {
                                    (copy.taskQueue = TaskQueue.instance).executor.execute(copy);
                                }
                            }
                        } else {
                            LogManager.getLogger("XFA:StatManager").debug("Closing stat record without an associated opening record, %s event is: layoutId=%s, widgetId=%s", event.type, event.layoutId, event.widgetId);
                        }

                        if (event.type.equals("layout_end")) {
                            // See if we need to flush play counts
                            if (statManager.lastPlayCountUpdate.isBefore(new LocalDateTime().withMillisOfDay(0))) {
                                statManager.playCounts.clear();
                            }

                            // Increment the play count.
                            int scheduleId = event.scheduleId;
                            HashMap playCounts = statManager.playCounts;
                            int playCount;

                            if (playCounts.containsKey(scheduleId)) {
                                try {
                                    playCount = (Integer) playCounts.get(scheduleId);
                                } catch (NullPointerException e) {
                                    playCount = 0;
                                }
                            } else {
                                playCount = 0;
                            }

                            // Example: with collectAfterPlays 3, the third layout_end for a
                            // schedule brings its count to 3 and triggers a collect.
                            playCounts.put(scheduleId, playCount + 1);

                            // Mark the time we last incremented the play count.
                            statManager.lastPlayCountUpdate = new LocalDateTime();

                            // See if we should interrupt with a collect.
                            if (event.collectAfterPlays > 0 && statManager.getPlayCount(event.scheduleId) >= event.collectAfterPlays) {
                                // Interrupt with a collect.
                                EventBus.getDefault().post(new CollectNowEvent());
                            }
                        }
                    } else if (event.type.equals("layout_start")) {
                        // Layout Start
                        StatRecord stat = new StatRecord(statManager.context, event.scheduleId, event.layoutId);
                        // A start for a key that is already open replaces the open record.
                        stat.start = event.time;

                        BridgeConfig.getInstance().reportCriteria(stat);

                        // Add the current location
                        if (PlayerSettings.recordGeoLocation && LocationTracker.hasLocation) {
                            StatTag locationItem = StatTag.fromLocation(LocationTracker.lastLocation);

                            stat.tags.add(locationItem);
                        }

                        statManager.openRecords.put(key, stat);
                    } else if (event.type.equals("widget_start")) {
                        // Media Start
                        StatRecord stat = new StatRecord(statManager.context, event.scheduleId, event.layoutId, event.widgetId);
                        stat.start = event.time;

                        BridgeConfig.getInstance().reportCriteria(stat);

                        // Add the current location
                        if (PlayerSettings.recordGeoLocation && LocationTracker.hasLocation) {
                            StatTag locationItem = StatTag.fromLocation(LocationTracker.lastLocation);

                            stat.tags.add(locationItem);
                        }

                        statManager.openRecords.put(key, stat);
                    } else {
                        LogManager.getLogger("XFA:StatManager").debug("Unknown record type: %s", event.type);
                    }
                }
            } catch (Exception e) {
                LogManager.getLogger("XFA:StatManager").error("Error processing playback state change: e = %s", e.getMessage());
            }
        }
    }

    // OnShowInfoScreenRequest Event
    public void onEventMainThread(ShowInfoScreenEvent event) {
        LogManager.getLogger("XFA:DisplayManager").info("ShowInfoScreenEvent");

        Player player = this.player;
        if (player != null) {
            int seconds = event.seconds;

            // A second request while the info screen is shown is ignored.
            if (player.infoScreenShown) {
                LogManager.getLogger("XFA:Player").info("showInfoScreen: already shown");
                return;
            }

            player.toggleInfoScreen();
            // seconds * 1000L is worked out in long, so large values do not overflow int;
            // PlayerTask code 1 runs after that delay.
            new Handler().postDelayed(new PlayerTask(player, 1), seconds * 1000L);
        }
    }

    // OnChangeOrientationRequest Event
    public void onEventMainThread(OrientationChangedEvent event) {
        LogManager.getLogger("XFA:DisplayManager").info("RequestedOrientationChangedEvent");

        if (this.player != null) {
            // setPlayerOrientation is called with false.
            this.player.setPlayerOrientation(false);
        }
    }

    // DeviceConfigChangedEvent
    public void onEventMainThread(DisplaySettingsChangedEvent event) {
        LogManager.getLogger("XFA:DisplayManager").info("DeviceConfigChangedEvent");

        this.applyDeviceConfig(event);
    }

    // PowerChangedEvent
    public void onEventMainThread(PowerTimersEvent event) {
        LogManager.getLogger("XFA:DisplayManager").info("PowerTimersChangedEvent");

        try {
            // The timers are handed to the device helper, and failures are logged.
            DeviceUtils.getHelper(this.player.getApplicationContext()).setItems(event.timers);
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").error("PowerTimersChangedEvent: e = %s", e.getMessage());
        }
    }

    // AdspaceFetch
    public void onEventAsync(AdspaceRefreshEvent event) {
        // Ignored before start and after stop, when there is no adspace manager.
        AdspaceExchangeManager adspaceManager = this.adspaceManager;
        if (adspaceManager != null) {
            adspaceManager.refresh();
        }
    }
}
