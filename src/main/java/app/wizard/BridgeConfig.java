package app.wizard;

import android.app.Activity;

/**
 * What the configuration page's bridge is given: the activity that shows the page, and whether its
 * WebView is older than version 80.
 */
public final class BridgeConfig {
    public Activity activity;
    public boolean oldWebView;
}
