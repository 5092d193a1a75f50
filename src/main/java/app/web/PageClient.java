/*
 * Handles page lifecycle events for two owner types, chosen by kind. For a data connector (kind
 * 0), a finished page is initialised with the data set id and parameters, then given the display
 * tags, through two script calls whose results are logged. For a media item, a finished page
 * receives the display tags and starts the item if a start was pending. Load errors, render
 * process loss, auth requests and URL loading get item-specific handling only when kind is 1.
 * Other kinds fall back to the default behaviour for those events.
 */
package app.web;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;

import org.json.JSONObject;

import events.WebHookTriggerActionEvent;
import app.media.BaseMediaItem;
import app.media.WebCallback;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.log.LogWriter;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * A web view client for both the widget and the data connector web views.
 */
public final class PageClient extends WebViewClient {
    public PageClient(Object owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    public final Object owner;
    public final int kind;

    @Override
    public void onPageFinished(WebView webView, String url) {
        switch (kind) {
            default:
                LogWriter logWriter0 = LogManager.getLogger("XFA:WebView");
                Object widgetLabel1 = ((BaseMediaItem)owner).describe();
                logWriter0.info("onPageFinished: %s, url: %s", widgetLabel1, url);
                BaseMediaItem widget = (BaseMediaItem)owner;
                if (widget.webView != null) {
                    // The typeof guard means a page without that object raises no script error.
                    // The tags JSON goes straight into the script text.
                    widget.webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.set(" + widget.getMediaIdInt() + ", 'displayTags', " + PlayerSettings.getTagsJson() + ");}", new WebCallback(widget, 2));
                }
                // A start that was requested before the page loaded runs now that the page is
                // ready.
                if (widget.startPending) {
                    widget.start();
                }
                break;

            case 0:
                LogWriter logWriter = LogManager.getLogger("DataConnector");
                Object dc = owner;
                String describe = ((DataConnector)dc).describe();
                // JSONObject.quote turns the decoded parameters into a valid script string
                // literal, and a null params is passed as the literal null. The initialise call is
                // issued before the setDisplayTags call.
                logWriter.debug("onPageFinished: %s, url: %s", describe, url);
                ((DataConnector)dc).webView.evaluateJavascript(
                    "window.xiboDC.initialise(" + ((DataConnector)dc).dataSetId + ", " + (((DataConnector)dc).params == null ? "null" : JSONObject.quote(((DataConnector)dc).params)) + ");",
                    new ScriptResultCallback(this, 0));
                ((DataConnector)dc).webView.evaluateJavascript(
                    "window.xiboDC.setDisplayTags(" + PlayerSettings.getTagsJson() + ");",
                    new ScriptResultCallback(this, 1));
                break;
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        switch (kind) {
            default:
                super.onReceivedError(webView, errorCode, description, failingUrl);
                break;

            case 1:
                LogWriter logWriter = LogManager.getLogger("XFA:WebView");
                logWriter.error("onReceivedError: %s, Code = %s, Description = %s", failingUrl, errorCode, description);
                BaseMediaItem widget = (BaseMediaItem)owner;
                String trigger = widget.pageLoadTrigger;
                // When there is a page load trigger, the failed view is hidden and the trigger
                // fires as a webhook event. Without one, the widget removes its view.
                if (!Strings.isNullOrEmpty(trigger)) {
                    LogManager.getLogger("XFA:WebView").info("onReceivedError: processing page load trigger %s", trigger);
                    webView.setVisibility(View.GONE);
                    EventBus.getDefault().post(new WebHookTriggerActionEvent(trigger, 0));
                } else {
                    LogManager.getLogger("Scene").info("onReceivedError: removing view on web view error.");
                    widget.removeView();
                }
                break;
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        switch (kind) {
            default:
                super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
                break;

            case 1:
                BaseMediaItem widget = (BaseMediaItem)owner;
                try {
                    // Credentials are supplied only when both options are non-empty. A
                    // NullPointerException from the option lookup or from isEmpty is swallowed.
                    String username = widget.options.getRawOption("username");
                    String password = widget.options.getRawOption("password");
                    if (!username.isEmpty() && !password.isEmpty()) {
                        httpAuthHandler.proceed(username, password);
                    }
                } catch (NullPointerException ignored) {
                }
                break;
        }
    }

    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (kind) {
            case 1:
                // didCrash needs API 26, so older versions log an unknown reason.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean didCrash = detail.didCrash();
                    if (!didCrash) {
                        LogManager.getLogger("XFA:WebView").error("onRenderProcessGone: web view ran out of memory");
                    } else {
                        LogManager.getLogger("XFA:WebView").error("onRenderProcessGone: web view crashed");
                    }
                } else {
                    LogManager.getLogger("XFA:WebView").error("onRenderProcessGone: unknown reason");
                }
                ((BaseMediaItem) owner).removeView();
                Activity activity = ((BaseMediaItem) owner).player;
                if (activity != null && ((BaseMediaItem) owner).startPending) {
                    activity.runOnUiThread(((BaseMediaItem) owner).startRunnable);
                    return true;
                }
                return true;

            default:
                return super.onRenderProcessGone(view, detail);
        }
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        switch (kind) {
            default:
                return super.shouldOverrideUrlLoading(webView, url);

            case 1:
                // Returning false lets the web view load each navigated URL itself instead of
                // handing it elsewhere.
                return false;
        }
    }
}
