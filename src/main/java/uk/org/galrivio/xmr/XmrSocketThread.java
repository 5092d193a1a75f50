package uk.org.galrivio.xmr;

import android.util.Log;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import de.greenrobot.event.EventBus;

import app.display2.BridgeConfig;
import events.CommandActionEvent;
import events.CriteriaChangedEvent;
import events.LayoutEntry;
import events.LicenceCheckEvent;
import events.LocationRequestEvent;
import events.PurgeAllEvent;
import events.RevertToScheduleEvent;
import events.ScreenShotRequestedEvent;
import events.ShowInfoScreenEvent;
import events.WeatherRequestEvent;
import events.WebHookTriggerActionEvent;
import events.WidgetDataUpdateEvent;

import uk.org.galrivio.player.Xibo;

/**
 * Reads the XMR publisher until TERM arrives on inproc://xmrctl. A message is the channel frame
 * followed by its frames, the last one the body: on channel "H" it is a heartbeat, on the
 * display's channel a JSON command whose "action" is turned into the matching event. A command
 * whose ttl (seconds) has passed since its createdDt is dropped; messages are plain JSON, nothing
 * in the player decrypts them.
 */
public final class XmrSocketThread extends Thread {
    public final ZContext context;
    public final String address;
    public final String channel;

    public XmrSocketThread(ZContext context, String address, String channel) {
        super();
        this.context = context;
        this.address = address;
        this.channel = channel;
    }

    @Override
    public final void run() {
        // Sockets come from a shadow, so closing it at the end of the try closes only this
        // thread's sockets.
        try (ZContext context = ZContext.shadow(this.context)) {
            // Registered first, because input index 0 is the stop signal.
            ZMQ.Socket controlSocket = context.createSocket(SocketType.PAIR);
            controlSocket.connect("inproc://xmrctl");
            ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
            subscriber.connect(this.address);
            // Subscriptions match by prefix, so every topic starting with H arrives; only exactly
            // "H" is taken as a heartbeat below.
            subscriber.subscribe("H");
            subscriber.subscribe(this.channel);
            ZMQ.Poller poller = context.createPoller(2);
            poller.register(controlSocket, ZMQ.Poller.POLLIN);
            poller.register(subscriber, ZMQ.Poller.POLLIN);

            while (!Thread.currentThread().isInterrupted()) {
                // Blocks without a timeout, so the interrupt check only runs after input arrives;
                // TERM on the control socket is what wakes the thread to stop.
                poller.poll();
                // Checked before the subscriber so a stop wins over messages still waiting.
                if (poller.pollin(0)) {
                    // Only the arrival matters; the text is read to empty the socket.
                    controlSocket.recvStr();
                    break;
                }
                if (!poller.pollin(1))
                    continue;

                String topic = subscriber.recvStr();
                String body = "";
                // Every frame is read so the next receive starts a new message; only the last is
                // kept, and a topic-only message leaves "" which fails as JSON and is logged.
                while (subscriber.hasReceiveMore()) {
                    body = subscriber.recvStr();
                }

                if (topic.equals("H")) {
                    Xibo.lastXmrHeartbeat = new DateTime();
                } else {
                    try {
                        // A bad message is logged and the loop carries on.
                        handle(new JSONObject(body));
                    } catch (Exception e) {
                        Log.e("XFA:XmrSubscriber", "Unable to process message: " + e.getClass() + "/" + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("XFA:XmrSubscriber", "Unable to start XMR queue: " + e.getClass() + "/" + e.getMessage());
        }

        // Runs after a TERM and after a startup failure alike; this closes the context shared with
        // the controller thread too.
        this.context.close();
    }

    private static void handle(JSONObject message) throws Exception {
        Log.i("XFA:XmrSubscriber", "message: " + message);

        // Either field missing means no expiry. With createdDt 10:00:00 and ttl 30, the message is
        // dropped from 10:00:30. A createdDt Joda cannot parse throws and the message is logged as
        // unprocessable.
        if (message.has("createdDt") && message.has("ttl")
                && new DateTime(message.getString("createdDt")).plusSeconds(message.getInt("ttl")).isBeforeNow()) {
            Log.i("XFA:XmrSubscriber", "expired message dropped: " + message.optString("action"));
            return;
        }

        switch (message.optString("action")) {
            case "collectNow":
                EventBus.getDefault().post(new WeatherRequestEvent());
                break;

            case "screenShot":
                EventBus.getDefault().post(new ScreenShotRequestedEvent());
                break;

            case "changeLayout":
            case "overlayLayout":
                LayoutEntry entry = new LayoutEntry();
                // A missing layoutId gives 0.
                entry.layoutId = message.optInt("layoutId");
                // Every message gets its own action id, even one repeating an earlier layout.
                entry.actionId = UUID.randomUUID().toString();
                entry.changeMode = message.optString("changeMode", "replace");
                entry.awaitProvisioning = message.optBoolean("downloadRequired");
                entry.isOverlay = message.optString("action").equals("overlayLayout");
                entry.date = new LocalDateTime();
                EventBus.getDefault().post(entry);
                break;

            case "revertToSchedule":
                EventBus.getDefault().post(new RevertToScheduleEvent());
                break;

            case "commandAction":
                CommandActionEvent command = new CommandActionEvent();
                command.code = message.optString("commandCode");
                EventBus.getDefault().post(command);
                break;

            case "licenceCheck":
                EventBus.getDefault().post(new LicenceCheckEvent());
                break;

            case "showStatusWindow":
                ShowInfoScreenEvent info = new ShowInfoScreenEvent();
                // Shown for 30 seconds unless the message says otherwise.
                info.seconds = message.optInt("seconds", 30);
                EventBus.getDefault().post(info);
                break;

            case "purgeAll":
                EventBus.getDefault().post(new PurgeAllEvent());
                break;

            case "triggerWebhook":
                EventBus.getDefault().post(new WebHookTriggerActionEvent(message.optString("triggerCode"), 0));
                break;

            case "dataUpdate":
                WidgetDataUpdateEvent data = new WidgetDataUpdateEvent();
                data.widgetId = message.optString("widgetId");
                // The CMS pushes when it has new data, so it is fetched unless the message says otherwise
                data.force = message.optBoolean("force", true);
                EventBus.getDefault().post(data);
                break;

            case "criteriaUpdate":
                // A missing array, metric or value throws; criteria before the failing one stay
                // applied but no CriteriaChangedEvent is posted.
                JSONArray criteria = message.getJSONArray("criteriaUpdates");
                for (int i = 0; i < criteria.length(); i++) {
                    JSONObject criterion = criteria.getJSONObject(i);
                    // A missing ttl gives 0.
                    BridgeConfig.getInstance().addOrReplace(criterion.getString("metric"), criterion.optInt("ttl"), criterion.getString("value"));
                }
                EventBus.getDefault().post(new CriteriaChangedEvent());
                break;

            case "locationRequest":
                EventBus.getDefault().post(new LocationRequestEvent());
                break;

            case "rekey":
                Log.i("XFA:XmrSubscriber", "rekey not handled: messages are not encrypted");
                break;

            default:
                Log.e("XFA:XmrSubscriber", "unknown action: " + message.optString("action"));
                break;
        }
    }
}
