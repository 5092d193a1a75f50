/*
 * Hosts the player's configuration screen, a WebView that loads a bundled HTML page and calls back
 * into Java through a ConfigInterface bridge that scripts see as the global "Android". onCreate
 * sets up the WebView and reads the major version of the installed WebView provider to set the
 * bridge's oldWebView flag. It also asks for the overlay and runtime permissions the device still
 * lacks. onStart makes sure a hardware key exists, handing off to LoadingActivity when no
 * identifier is ready yet, then cancels the XMDS service alarm and loads the page. onDestroy stops
 * the bridge that onCreate built, so it relies on onCreate having run.
 */
package uk.org.galrivio.wizard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;

import app.wizard.AssetWebViewClient;
import app.wizard.ConfigInterface;
import app.display2.BridgeConfig;
import app.core.DeviceUtils;

import com.app.dmplayer.R;
import com.google.common.base.Strings;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.PlayerSettings;

public class ConfigActivity extends Activity {

    /**
     * Created in onCreate and stopped in onDestroy; this same object is what page scripts reach as
     * the Android global.
     */
    public ConfigInterface bridge;
    /**
     * Set when a runtime permission request is sent and cleared in onRequestPermissionsResult, so
     * onCreate skips asking again on this instance while a request is outstanding.
     */
    public boolean permissionRequested = false;
    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogManager.getLogger("ConfigActivity").info("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        Xibo.initialise();

        // request overlay permissions
        final String manufacturer = Build.MANUFACTURER;
        // Skipped for the two listed manufacturers and below Android 11 (R); elsewhere the system
        // overlay settings screen opens only if drawing over other apps is not yet allowed, and
        // the activity carries on without waiting for the user's choice.
        if (!manufacturer.equalsIgnoreCase("Amino") && !manufacturer.equalsIgnoreCase("Sony") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                LogManager.getLogger("ConfigActivity").debug("onCreate: manage overlay permissions needed, requesting");
                final Intent requestIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivity(requestIntent);
            }
        }

        // Serves files under the /assets/ path from the app's asset folder to the WebView, through
        // the client set below.
        final WebViewAssetLoader assetHandler = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        webView = this.findViewById(R.id.configWebView);
        AssetWebViewClient assetWebViewClient = new AssetWebViewClient(assetHandler);
        webView.setWebViewClient(assetWebViewClient);
        // The config page needs JavaScript to call the bridge registered later in this method.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // What version of webView?
        boolean oldWebView = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Context context = getApplicationContext();
                PackageInfo info = null;
                PackageInfo currentPackage;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    currentPackage = WebView.getCurrentWebViewPackage();
                } else {
                    currentPackage = WebViewCompat.getCurrentWebViewPackage(context);
                }
                // When the platform reports no current package, the provider name is read
                // reflectively from the update service and resolved through PackageManager; any
                // failure on that path leaves info null.
                if (currentPackage != null) {
                    info = currentPackage;
                } else {
                    // Ask the update service for the provider package name instead
                    String providerName;
                    try {
                        providerName = (String) Class.forName("android.webkit.WebViewUpdateService")
                                .getMethod("getCurrentWebViewPackageName").invoke(null);
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        providerName = null;
                    }
                    if (providerName != null) {
                        final PackageManager packageManager = context.getPackageManager();
                        try {
                            info = packageManager.getPackageInfo(providerName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            info = null;
                        }
                    }
                }
                if (info != null) {
                    final String version = info.versionName;
                    LogManager.getLogger("ConfigActivity").info("onCreate: WebViewInfo, WebView Provider: " + info.packageName);
                    LogManager.getLogger("ConfigActivity").info("onCreate: WebViewInfo, WebView Provider Version: " + version + " (" + info.versionCode + ")");
                    // Only the leading number is compared. For example, "86.0.4240.99" splits to
                    // "86", and 86 >= 80 sets oldWebView to false, while "74.0.3729.186" leaves it
                    // true; a null or non-numeric version throws and is handled by the catch
                    // below.
                    final String[] results = version.split("\\.");
                    final String firstVersionPart = results[0];
                    final int majorVn = Integer.parseInt(firstVersionPart);
                    if (majorVn >= 80) {
                        oldWebView = false;
                    }
                } else {
                    oldWebView = false;
                }
            }
        } catch (final Exception e) {
            LogManager.getLogger("ConfigActivity").error("onCreate: unable to detect WebView version");
            oldWebView = false;
        }

        // Bind the android interface to the JS layer
        final BridgeConfig bridgeConfig = new BridgeConfig();
        bridgeConfig.activity = this;
        bridgeConfig.oldWebView = oldWebView;
        bridge = new ConfigInterface(getApplicationContext(), webView, bridgeConfig);
        webView.addJavascriptInterface(bridge, "Android");

        // Collects only permissions not yet granted: storage and fine location on every device,
        // and manage-external-storage on Android 12 and later for the matched device models. Media
        // images is added on Android 13 and later except for one manufacturer, and a
        // device-management permission on devices DeviceUtils detects. All of them go out in one
        // request with code 1.
        if (!permissionRequested) {
            final ArrayList<String> perms = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R &&
                    (DeviceUtils.isTpvDevice() || (Build.MANUFACTURER.equalsIgnoreCase("Giada") && Build.MODEL.equalsIgnoreCase("DN83")))) {
                if (checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                }
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && !Build.MANUFACTURER.equalsIgnoreCase("Amino")) {
                if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.READ_MEDIA_IMAGES);
                }
            }

            // If on Amazon Fire Stick or FireTV, then request permissions so that
            // we can call the Amazon EMA APIs.
            if (DeviceUtils.isAmazonFireStick()) {
                if (checkSelfPermission("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT") != PackageManager.PERMISSION_GRANTED) {
                    perms.add("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT");
                }
            }

            // An empty list means no request is sent and permissionRequested stays false.
            if (perms.isEmpty()) {
                LogManager.getLogger("ConfigActivity").debug("onStart: All protected permissions are granted.");
            } else {
                LogManager.getLogger("ConfigActivity").debug("onStart: requesting %s.", perms.toString());
                permissionRequested = true;
                requestPermissions(perms.toArray(new String[0]), 1);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Stops the bridge created in onCreate before the platform tears the activity down.
        bridge.stop();

        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared as soon as any answer arrives, whatever its request code.
        permissionRequested = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // requestCode is currently always 1
        if (requestCode == 1) {
            int i = 0;
            // grantResults and permissions are parallel arrays, so index i pairs each result with
            // its permission name; each outcome is only logged, and a denial changes nothing else.
            for (final int grantResult : grantResults) {
                final String permission = permissions[i];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    LogManager.getLogger("ConfigActivity").debug("onRequestPermissionsResult: %s permission granted", permission);
                } else {
                    LogManager.getLogger("ConfigActivity").error("onRequestPermissionsResult: %s permission denied", permission);
                }
                i++;
            }
        }
    }

    @Override
    public final void onStart() {
        LogManager.getLogger("ConfigActivity").info("onStart");

        super.onStart();

        // Without a hardware key, either wait for a device identifier or store it as the key
        if (Strings.isNullOrEmpty(PlayerSettings.hardwareKey)) {
            if (DeviceUtils.getHelper(getApplicationContext()).isActive()) {
                // We don't have a unique identifier so show the loading page
                startActivity(new Intent(this, LoadingActivity.class));
                return;
            }

            PlayerSettings.setHardwareKey(getApplicationContext(), DeviceUtils.getHelper(getApplicationContext()).getSerialNumber());
        }

        DeviceUtils.getHelper(getApplicationContext());

        // Cancel the XMDS service alarm
        XmdsServiceReceiver.cancelAlarm(getApplicationContext());

        // Runs on every start, after the alarm is cancelled, so the page reloads each time the
        // activity comes back to the foreground.
        webView.loadUrl("file:///android_asset/config/config.html");
        webView.requestFocus();
    }
}
