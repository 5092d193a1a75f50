/*
 * Logs the string result of JavaScript evaluated in a web view, tagged with the media item's
 * description. Mode 0 and mode 1 each pick their own message, and any other mode falls to a third.
 */
package app.media;

import android.webkit.ValueCallback;

import uk.org.galrivio.log.LogManager;

public final class WebCallback implements ValueCallback {

    // public class to allow for onReceiveValue callback for evaluated javascript

    public final int wcmode;
    public final BaseMediaItem media;

    public WebCallback(BaseMediaItem media, int mode) {
        this.wcmode = mode;
        this.media = media;
    }

    @Override
    public final void onReceiveValue(Object oval) {
        // The cast assumes a String result, which is what WebView.evaluateJavascript delivers.
        String value = (String)oval;
        switch (wcmode) {
            case 0:
                LogManager.getLogger("XFA:WebView").info("xiboIcSetVisible: %s, callback: %s", media.describe(), value);
                break;
            case 1:
                LogManager.getLogger("XFA:WebView").info("xiboIcNotify: %s, callback: %s", media.describe(), value);
                break;
            // Any mode other than 0 or 1 lands here.
            default:
                LogManager.getLogger("XFA:WebView").info("xiboIcSetDisplayTags: %s, callback: %s", media.describe(), value);
                break;
        }
    }
}
