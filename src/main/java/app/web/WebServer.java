package app.web;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * The player's local web server: serves the library folder to the widget and data connector web
 * views, and answers /status for the heartbeat check.
 */
public final class WebServer extends SimpleWebServer {
    // A null host listens on every interface, "localhost" only on this device.
    public WebServer(String host, int port, File root) {
        super(host, port, root, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getUri().equals("/status")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
        }

        return super.serve(session);
    }
}
