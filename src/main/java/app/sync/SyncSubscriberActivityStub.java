/*
 * Receives sync messages from the subscriber service and acts on them, both when called directly
 * and through onTransact. Title "H" is a heartbeat that records the receipt time and replaces the
 * server time offset. Title "T" logs how old the last message is and, when the network is down,
 * for how long. Any other title is parsed as JSON whose "type" selects a schedule event, which is
 * posted on the default EventBus with fields taken from the same object.
 */
package app.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import network.NetworkStatus2;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.json.JSONObject;

import events.NextScheduleEvent;
import events.NormalScheduleEvent;
import events.StartScheduleEvent;
import events.StartSequenceEvent;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncMessage;

public final class SyncSubscriberActivityStub extends Binder implements SyncSubscriberActivity {
    /**
     * Used only for its context when checking network status on a timeout message.
     */
    public final SyncManager manager;

    public SyncSubscriberActivityStub(SyncManager manager) {
        super();
        this.manager = manager;
        this.attachInterface(this, "uk.org.galrivio.sync.ISyncSubscriberActivity");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final void receive(SyncMessage message) {
        LogManager.getLogger("XFA:SyncManager").debug("mSyncActivity: received message: %s", message);
        if(message.error) {
            LogManager.getLogger("XFA:SyncManager").error("mSyncActivity: error = %s ", message.message);
            return;
        }

        // Heartbeat carrying the publisher's time offset.
        if(message.title.equalsIgnoreCase("H")) {
            Xibo.lastSyncMessageTS = new DateTime();
            try {
                // Example: offset 1500 with current 1200 logs movement 300, then 1500 replaces the
                // stored offset. Non-numeric text keeps the old offset, but the receipt time above
                // is already updated.
                long offset = Long.parseLong(message.message);
                long current = Xibo.serverTimeOffset;
                long movement = Math.abs(offset - current);
                LogManager.getLogger("XFA:SyncManager").info("mSyncSubscriber: offset: %s, current: %s, movement: %s", offset, current, movement);
                Xibo.serverTimeOffset = offset;
            }
            catch(NumberFormatException e) {
                LogManager.getLogger("XFA:SyncManager").error("mSyncSubscriber: receiveMessage: Unexpected data in heartbeat.");
            }

            return;
        }

        // Timeout: no sync message received recently.
        if(message.title.equalsIgnoreCase("T")) {
            boolean connected = NetworkStatus2.isConnected(this.manager.context);
            Period period = new Period(Xibo.getLastSyncMessageTime(), new DateTime());
            // When connected, the stale message is logged alone; only a network outage adds the
            // down duration, or an empty string when none is known.
            if(connected) {
                LogManager.getLogger("XFA:SyncManager").error("mSyncSubscriber: Last Sync Message is old [%s]", PeriodFormat.getDefault().print(period));
                return;
            }

            Period downPeriod = NetworkStatus2.getDownDuration();
            LogManager.getLogger("XFA:SyncManager").error("mSyncSubscriber: Last Sync Message is old [%s], but network is down %s", PeriodFormat.getDefault().print(period), downPeriod == null ? "" : PeriodFormat.getDefault().print(downPeriod));
            return;
        }

        LogManager.getLogger("SyncMessage").debug("readAndActionMessage: %s", message.message);
        try {
            JSONObject object = new JSONObject(message.message);
            String type = object.getString("type");
            int action;
            // Maps the type string to an action number first, then posts the event in a second
            // switch; unknown types get -1 and are logged.
            switch(type) {
                case "StartSequence": {
                    action = 1;
                    break;
                }
                case "NextSchedule": {
                    action = 2;
                    break;
                }
                case "NormalSchedule": {
                    action = 3;
                    break;
                }
                case "StartSchedule": {
                    action = 0;
                    break;
                }
                default: {
                    action = -1;
                    break;
                }
            }

            switch(action) {
                case 0: {
                    // Each getInt, getLong or getString throws if its key is missing, so the event
                    // is not posted and the catch below logs the failure.
                    EventBus.getDefault().post(new StartScheduleEvent(object.getInt("scheduleId"), object.getLong("tick")));
                    return;
                }
                case 1: {
                    EventBus.getDefault().post(new StartSequenceEvent(object.getInt("scheduleId"), object.getInt("sequence"), object.getString("region"), object.getLong("tick"), object.getLong("videoPauseTick")));
                    return;
                }
                case 2: {
                    EventBus.getDefault().post(new NextScheduleEvent(object.getInt("scheduleId")));
                    return;
                }
                case 3: {
                    EventBus.getDefault().post(new NormalScheduleEvent());
                    return;
                }
                default: {
                    LogManager.getLogger("SyncMessage").info("readAndActionMessage: Unknown Message Received: %s", object.getString("type"));
                    return;
                }
            }
        }
        catch(Exception e) {
            LogManager.getLogger("SyncMessage").error("readAndActionMessage: Unable to open message: %s / %s", e.getClass().getCanonicalName(), e.getMessage());
        }
    }

    @Override  // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if(code >= 1 && code <= 16777215) {
            data.enforceInterface("uk.org.galrivio.sync.ISyncSubscriberActivity");
        }

        if(code == 1598968902) {
            reply.writeString("uk.org.galrivio.sync.ISyncSubscriberActivity");
            return true;
        }

        SyncMessage message = null;
        if(code != 1) {
            return super.onTransact(code, data, reply, flags);
        }

        if(data.readInt() != 0) {
            message = SyncMessage.CREATOR.createFromParcel(data);
        }

        this.receive(message);
        reply.writeNoException();
        return true;
    }
}
