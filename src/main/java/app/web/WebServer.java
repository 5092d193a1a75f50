package app.web;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.display2.LocalDataManager;
import app.display2.TextHolder;
import de.greenrobot.event.EventBus;
import events.WebHookDurationActionEvent;
import events.WebHookTriggerActionEvent;
import fi.iki.elonen.SimpleWebServer;

/**
 * The player's local web server: serves the library folder to the widget and data connector web
 * views (a widget's data is its file <widgetId>.json there), answers /status for the heartbeat check,
 * /localdata/<source> with what a data connector set, and takes the webhooks of widget pages and
 * outside callers: POST /trigger?trigger=code[&id=sourceId] and /duration/set|extend|expire?id=widgetId&duration=seconds.
 */
public final class WebServer extends SimpleWebServer {
    // A null host listens on every interface, "localhost" only on this device.
    public WebServer(String host, int port, File root) {
        // The true argument is the quiet flag, which turns off request logging.
        super(host, port, root, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Checked before anything else, so the heartbeat check never touches the file system.
        if (uri.equals("/status")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
        }
        if (uri.startsWith("/localdata/")) {
            // substring(11) drops "/localdata/", so /localdata/weather looks up "weather". An
            // unknown source gives 404.
            TextHolder holder = LocalDataManager.getInstance().data.get(uri.substring(11));
            return holder == null ? getNotFoundResponse() : newFixedLengthResponse(Response.Status.OK, "application/json", holder.text);
        }
        if (uri.equals("/trigger") || uri.startsWith("/duration/")) {
            return webhook(session, uri);
        }

        return super.serve(session);
    }

    private Response webhook(IHTTPSession session, String uri) {
        try {
            // Form parameters of a POST join those of the query
            session.parseBody(new HashMap<>());
            Map<String, String> params = session.getParms();
            if (uri.equals("/trigger")) {
                if (params.get("trigger") == null) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "trigger=code[&id=sourceId]");
                }
                // A missing id becomes 0. An id that is not a number throws, and the request gets
                // 400 with the message.
                EventBus.getDefault().post(new WebHookTriggerActionEvent(params.get("trigger"), Integer.parseInt(params.getOrDefault("id", "0"))));
            } else {
                WebHookDurationActionEvent event = new WebHookDurationActionEvent();
                // substring(10) drops "/duration/", so /duration/extend gives "extend". Any other
                // suffix is passed on unchanged.
                event.trigger = uri.substring(10);
                // The id is required: when it is missing, parseInt(null) throws and the request
                // gets 400.
                event.widgetId = Integer.parseInt(params.get("id"));
                event.duration = Integer.parseInt(params.getOrDefault("duration", "0"));
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            // valueOf turns an exception without a message into the text "null" instead of a null
            // body.
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
    }
}
