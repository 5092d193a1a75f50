package app.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.display2.BridgeConfig;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * The configuration page's bridge, "Android" to its scripts: shows the CMS address, CMS key, display
 * name and hardware key, saves them into the settings the player loads, and returns to the player
 * below, which then starts (or, still without an address, opens the wizard again).
 */
public final class ConfigInterface {
    public final Context context;
    public final WebView webView;
    public final BridgeConfig config;

    public ConfigInterface(Context context, WebView webView, BridgeConfig config) {
        this.context = context;
        this.webView = webView;
        this.config = config;
    }

    @JavascriptInterface
    public String getCmsAddress() {
        return PlayerSettings.serverAddress;
    }

    @JavascriptInterface
    public String getCmsKey() {
        return PlayerSettings.serverKey;
    }

    @JavascriptInterface
    public String getDisplayName() {
        return PlayerSettings.displayName;
    }

    @JavascriptInterface
    public String getHardwareKey() {
        return PlayerSettings.hardwareKey;
    }

    /** Saves the settings, loads them into the player's settings and goes back to the player. */
    @JavascriptInterface
    public void save(String cmsAddress, String cmsKey, String displayName, String hardwareKey) {
        LogManager.getLogger("ConfigInterface").info("save: CMS address %s", cmsAddress);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // commit() writes before it returns, so the values are stored before the player settings
        // are reloaded and the activity finishes.
        prefs.edit()
                .putString("serverAddress", cmsAddress)
                .putString("serverKey", cmsKey)
                .putString("displayName", displayName)
                .putString("hardwareKey", hardwareKey)
                .commit();
        // The values are read back from the preferences just written, so the player's static
        // settings match what was saved.
        PlayerSettings.loadFromPreferences(prefs, this.context, true);

        // Bridge methods are called off the UI thread, so finish is posted to it.
        this.config.activity.runOnUiThread(this.config.activity::finish);
    }

    public void stop() {
        // Uses the same name, "Android", that the page's scripts call the bridge by.
        this.webView.removeJavascriptInterface("Android");
    }
}
