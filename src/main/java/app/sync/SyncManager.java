/*
 * Binds the app to a sync publisher service or a sync subscriber service, depending on whether
 * PlayerSettings marks this player as sync lead or follower. SyncServiceConnection callbacks set
 * publisher, publishing and subscribed once a bind completes, and this class reads those fields to
 * decide whether to send or to bind again. The event methods follow greenrobot EventBus handler
 * naming: config changes bind or unbind services, and schedule, widget and layout events are sent
 * to the publisher as "M" messages carrying JSON. Each send happens only while this player is lead
 * and publishing is true.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import logging.LogMessage;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.PeriodFormat;
import org.json.JSONException;
import org.json.JSONObject;

import events.SyncConfigChangedEvent;
import events.SyncPubLayoutStartEvent;
import events.SyncPubScheduleNextEvent;
import events.SyncPubScheduleNormalEvent;
import events.SyncPubWidgetStartEvent;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.sync.SyncSubscriberService;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;

public final class SyncManager {
    public final SyncServiceConnection publisherConnection;
    /**
     * Set by the publisher connection callback and cleared on disconnect or stopPublishing; null
     * means there is no live publisher.
     */
    public SyncPublisherInterface publisher;
    public boolean publishing;
    /**
     * Binder handed to the publisher service on connect so that it can report messages back.
     */
    public final SyncPublisherActivityStub publisherActivity;
    /**
     * Binder handed to the subscriber service on connect; incoming sync messages reach its receive
     * method.
     */
    public final SyncSubscriberActivityStub subscriberActivity;
    public final SyncServiceConnection subscriberConnection;
    public boolean subscribed;
    public final Context context;

    /**
     * Mode 0 makes the subscriber connection and mode 1 the publisher connection;
     * SyncServiceConnection switches on that value.
     */
    public SyncManager(Context context) {
        super();
        this.publisher = null;
        this.publishing = false;
        this.subscribed = false;
        this.subscriberConnection = new SyncServiceConnection(this, 0);
        this.subscriberActivity = new SyncSubscriberActivityStub(this);
        this.publisherConnection = new SyncServiceConnection(this, 1);
        this.publisherActivity = new SyncPublisherActivityStub();
        this.context = context;
    }

    /**
     * Tears down both roles. While publishing, it first sends a NormalSchedule message so that
     * followers leave synced playback, then unbinds. If unbind throws, publishing stays true, but
     * publisher is cleared and subscribing is stopped either way.
     */
    public final void stopPublishing() {
        LogManager.getLogger("XFA:SyncManager").debug("stopPub");
        if(this.publishing) {
            try {
                this.onEventBackgroundThread(new SyncPubScheduleNormalEvent());
            }
            catch(Exception e) {
                LogManager.getLogger("XFA:SyncManager").error("stopPub: e = %s", new Object[]{e.getMessage()});
            }

            try {
                this.context.unbindService(this.publisherConnection);
                this.publishing = false;
            }
            catch(Exception e) {
                LogManager.getLogger("XFA:SyncManager").error("stopPub: e = %s", new Object[]{e.getMessage()});
            }
        }

        this.publisher = null;
        this.stopSubscribing();
    }

    /**
     * Unbinds only while subscribed is true, so repeated calls are harmless. A failed unbind
     * leaves subscribed set and is only logged.
     */
    public final void stopSubscribing() {
        LogManager.getLogger("XFA:SyncManager").debug("stopSub");
        if(this.subscribed) {
            try {
                this.context.unbindService(this.subscriberConnection);
                this.subscribed = false;
            }
            catch(Exception e) {
                LogManager.getLogger("XFA:SyncManager").error("stopSub: e = %s", new Object[]{e.getMessage()});
            }
        }
    }

    /**
     * Applies the current sync role. If a restart is requested, both services are dropped first. A
     * lead that already publishes sends a PING and returns; if the PING fails, it falls through
     * and binds again. A follower drops a stale subscription and binds if not subscribed. A player
     * with neither role stops both.
     */
    public void onEventAsync(SyncConfigChangedEvent event) {
        LogManager.getLogger("XFA:SyncManager").debug("SyncConfigureEvent");
        if(event.restart) {
            LogManager.getLogger("XFA:SyncManager").debug("SyncConfigureEvent: restart necessary");
            this.stopPublishing();
        }

        if(PlayerSettings.isSyncLead()) {
            LogManager.getLogger("XFA:SyncManager").debug("SyncConfigureEvent: we are publishing.");
            if(this.publishing) {
                try {
                    this.publisher.sendMessage("", "PING");
                    return;
                }
                catch(RemoteException e) {
                    LogManager.getLogger("XFA:SyncManager").error("SyncConfigureEvent:  Cannot send message: %s", new Object[]{e.getMessage()});
                }
            }

            Intent intent = new Intent(this.context, SyncPublisherService.class);
            intent.putExtra("SYNC_PUB_PORT", PlayerSettings.syncPublisherPort);
            // BIND_AUTO_CREATE starts the service if needed; publishing becomes true only when
            // onServiceConnected runs later.
            this.context.bindService(intent, this.publisherConnection, Context.BIND_AUTO_CREATE);
        }
        else if(PlayerSettings.isSyncFollower()) {
            LogManager.getLogger("XFA:SyncManager").debug("SyncConfigureEvent: we are following on %s", PlayerSettings.syncGroup);
            LogManager.getLogger("XFA:SyncManager").info("SyncSubscribeEvent: Last Sync Message is from %s ago.", new Object[]{PeriodFormat.getDefault().print(new Period(Xibo.getLastSyncMessageTime(), new DateTime()))});
            // Drop a stale subscription so that it is bound again below.
            DateTime lastSync = Xibo.getLastSyncMessageTime();
            // 15 minutes are added to the last sync time to get a staleness deadline.
            BaseDateTime staleAt = lastSync.plusMinutes(15);
            long currentTimeMillis = System.currentTimeMillis();
            if(staleAt.getMillis() < currentTimeMillis) {
                this.stopSubscribing();
            }

            if(!this.subscribed) {
                Intent intent = new Intent(this.context, SyncSubscriberService.class);
                // The sync group setting is used as the publisher host in the TCP address, and the
                // publisher port is passed separately.
                intent.putExtra("SYNC_ADDRESS", "tcp://" + PlayerSettings.syncGroup);
                intent.putExtra("SYNC_PORT", PlayerSettings.syncPublisherPort);
                this.context.bindService(intent, this.subscriberConnection, Context.BIND_AUTO_CREATE);
            }
        }
        else {
            this.stopPublishing();
        }
    }

    /**
     * Forwards the next-schedule event as JSON under title "M"; nothing is sent unless this player
     * is lead and connected. Format and remote errors go to ErrorReporter.
     */
    public void onEventBackgroundThread(SyncPubScheduleNextEvent event) {
        Context context = this.context;
        if(PlayerSettings.isSyncLead()) {
            if(this.publishing) {
                try {
                    this.publisher.sendMessage("M", event.toJson());
                    return;
                }
                catch(JSONException e) {
                    ErrorReporter.report(new LogMessage(context, "XFA:SyncManager", "SyncPubScheduleNext: Message format incorrect: " + e.getMessage()), true);
                    return;
                }
                catch(RemoteException e) {
                    ErrorReporter.report(new LogMessage(context, "XFA:SyncManager", "SyncPubScheduleNext: Cannot send message: " + e.getMessage()), true);
                    return;
                }
            }
        }
    }

    /**
     * Builds {"type":"NormalSchedule"}, which the subscriber stub turns into a
     * NormalScheduleEvent.
     */
    public void onEventBackgroundThread(SyncPubScheduleNormalEvent event) {
        Context context = this.context;
        if(PlayerSettings.isSyncLead()) {
            if(this.publishing) {
                try {
                    SyncPublisherInterface publisher = this.publisher;
                    JSONObject object = new JSONObject();
                    object.put("type", "NormalSchedule");
                    publisher.sendMessage("M", object.toString());
                    return;
                }
                catch(JSONException e) {
                    ErrorReporter.report(new LogMessage(context, "XFA:SyncManager", "SyncPubScheduleNormal: Message format incorrect: " + e.getMessage()), true);
                    return;
                }
                catch(RemoteException e) {
                    ErrorReporter.report(new LogMessage(context, "XFA:SyncManager", "SyncPubScheduleNormal: Cannot send message: " + e.getMessage()), true);
                    return;
                }
            }
        }
    }

    /**
     * Same send path as the schedule events, using the widget event's own JSON.
     */
    public void onEventBackgroundThread(SyncPubWidgetStartEvent event) {
        Context context = this.context;
        if(PlayerSettings.isSyncLead()) {
            if(this.publishing) {
                try {
                    this.publisher.sendMessage("M", event.toJson());
                    return;
                }
                catch(JSONException e) {
                    ErrorReporter.report(new LogMessage(context, "XFA:SyncManager", "SyncPubWidgetStart: Message format incorrect: " + e.getMessage()), true);
                    return;
                }
                catch(RemoteException e) {
                    ErrorReporter.report(new LogMessage(context, "XFA:SyncManager", "SyncPubWidgetStart: Cannot send message: " + e.getMessage()), true);
                    return;
                }
            }
        }
    }

    /**
     * Same send path for layout start, but runs on an async handler, not the background thread.
     */
    public void onEventAsync(SyncPubLayoutStartEvent event) {
        if(PlayerSettings.isSyncLead()) {
            if(this.publishing) {
                try {
                    this.publisher.sendMessage("M", event.toJson());
                    return;
                }
                catch(JSONException e) {
                    ErrorReporter.report(new LogMessage(this.context, "XFA:SyncManager", "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()), true);
                    return;
                }
                catch(RemoteException e) {
                    ErrorReporter.report(new LogMessage(this.context, "XFA:SyncManager", "SyncPubLayoutStart: Cannot send message: " + e.getMessage()), true);
                }
            }
        }
    }
}
