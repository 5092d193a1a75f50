/*
 * Logs the value returned by a script run in a data connector web view, reaching the connector
 * through the page client that created the callback. Kind 0 labels the value as the initialise
 * result, and any other kind labels it as the setDisplayTags result.
 */
package app.web;

import android.webkit.ValueCallback;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.log.LogWriter;

/**
 * Callback for evaluateJavascript calls on the data connector web view.
 */
public final class ScriptResultCallback implements ValueCallback
{
    public final PageClient owner;
    public final int kind;

    public ScriptResultCallback(PageClient owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceiveValue(Object value) {
        // The result arrives as a JSON-encoded string, for example "null" when the script returns
        // nothing.
        String string = (String)value;
        switch (kind) {
            default:
                Object obj1 = owner.owner;
                LogWriter logWriter = LogManager.getLogger("DataConnector");
                Object describe = ((DataConnector)obj1).describe();
                logWriter.debug("xiboDC.setDisplayTags: %s, callback: %s", describe, string);
                break;

            case 0:
                Object obj = owner.owner;
                LogWriter logWriter1 = LogManager.getLogger("DataConnector");
                Object descJ = ((DataConnector)obj).describe();
                logWriter1.debug("xiboDC.initialise: %s, callback: %s", descJ, string);
                break;
        }
    }
}
