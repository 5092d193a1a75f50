/*
 * Routes JavaScript console messages and alerts from a web view into the log, choosing the owner
 * type and logger by kind. Kind 0 treats the owner as a data connector and any other value as a
 * media item. Alerts are logged and cancelled instead of being shown.
 */
package app.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.media.BaseMediaItem;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.log.LogWriter;

/**
 * A chrome client that logs JavaScript console messages and alerts.
 * Used by both the widget and data-connector web views.
 */
public final class ConsoleChromeClient extends WebChromeClient
{
    /**
     * The owner must match kind, because each callback casts it without checking. A mismatch
     * throws ClassCastException.
     */
    public ConsoleChromeClient(Object owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    public final Object owner;
    public final int kind;

    /**
     * Media item messages are logged at info level and data connector messages at debug level.
     * Returning true marks the message as handled by this client.
     */
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        switch (kind) {
            default:
                LogWriter logWriter = LogManager.getLogger("XFA:WebView");
                Object widgetLabel1 = ((BaseMediaItem)owner).describe();
                String message = consoleMessage.message();
                int lineNumber = consoleMessage.lineNumber();
                String sourceId = consoleMessage.sourceId();
                logWriter.info("console: %s. %s @ %s: %s", widgetLabel1, message, lineNumber, sourceId);
                return true;

            case 0:
                LogWriter logWriter0 = LogManager.getLogger("DataConnector");
                String dcToString = ((DataConnector)owner).describe();
                String message0 = consoleMessage.message();
                int lineNumber0 = consoleMessage.lineNumber();
                String sourceId0 = consoleMessage.sourceId();
                logWriter0.debug("console: %s. %s @ %s: %s", dcToString, message0, lineNumber0, sourceId0);
                return true;
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        switch (kind) {
            default:
                LogWriter logWriter1 = LogManager.getLogger("XFA:WebView");
                Object label1 = ((BaseMediaItem)owner).describe();
                logWriter1.debug("jsAlert: %s. %s from %s", label1, message, url);
                // Cancelling the result dismisses the alert without showing a dialog, so the
                // page's script goes on instead of waiting for a user.
                result.cancel();
                return true;

            case 0:
                LogWriter logWriter0 = LogManager.getLogger("DataConnector");
                String dcToString = ((DataConnector)owner).describe();
                logWriter0.debug("jsAlert: %s. %s from %s", dcToString, message, url);
                result.cancel();
                return true;
        }
    }
}
