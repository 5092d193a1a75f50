/*
 * Controls an Amazon-managed display through a remote device-management service that is bound in
 * the constructor and held in rdmService. Every operation goes through getRdmService(), which
 * throws and starts a new bind while no service is held, so calls made before the connection
 * arrives fail and are only logged. Screen power and mute calls first wake the device and then do
 * the real work 500 ms later on the single-thread executor. Device info is cached after its first
 * successful read. Network status is cached for three minutes and shared by getLabel and
 * getMacAddress. reset and DeathWatcher both release the binding and clear rdmService.
 */
package app.display;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.google.common.base.Strings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import connection.ServiceConnectionCallback;

import app.core.GenericDevice;

import rdm.AmazonRdmService;
import rdm.AmazonRdmStub;

import app.wizard.ActionRunnable;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.TaskQueue;
import uk.org.galrivio.xmds.XmdsRequest;

public final class AmazonDeviceControl extends GenericDevice {

    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes; a cached network status older than this is fetched
     * again.
     */
    private static final long NETWORK_STATUS_CACHE_MS = 3 * 60 * 1000L;

    public final Context context2;
    /**
     * One background thread, so the delayed tasks queued after a wake run one at a time and never
     * overlap each other.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public final ServiceConnectionCallback serviceConnection = new ServiceConnectionCallback(this, 1);
    /**
     * Kind 0 selects the Amazon branch in DeathWatcher.binderDied.
     */
    public final DeathWatcher deathWatcher = new DeathWatcher(this, 0);

    /**
     * Null means no service is held; getRdmService treats null as not ready, and reset and the
     * death handler set it back to null.
     */
    public AmazonRdmService rdmService;

    public NetworkStatus networkStatus;
    /**
     * Starts at 0 and is paired with a null networkStatus, so the first network call always
     * fetches.
     */
    public long networkStatusTime;

    /**
     * Stored only after a 200 response and never refreshed, so the serial number is read from the
     * service once per instance.
     */
    public DeviceInfo deviceInfo;

    public AmazonDeviceControl(Context context) {
        super(context);
        this.context2 = context;
        this.networkStatusTime = 0L;
        // Binding is asynchronous on Android, so it is started here to give the connection time to
        // arrive before the first request.
        bindService();
    }

    @Override
    public final void reset() {
        // Unbinds only while a service is held, and clears rdmService so that a second reset or a
        // later death does not unbind again.
        if (rdmService != null) {
            context2.unbindService(serviceConnection);
            rdmService = null;
        }
    }

    @Override
    public final boolean takeScreenshot() {
        LogManager.getLogger("Amazon").debug("takeScreenshot");
        try {
            ScreenshotResult result = ((AmazonRdmStub) getRdmService()).takeScreenshot();
            // Any code other than 200 is turned into an exception so the catch block logs it and
            // the method returns false.
            if (result.code != 200) {
                throw new Exception("Amazon API returned error code: " + result.code);
            }

            byte[] imageData = result.data.imageData;
            Bitmap screenshot = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

            // A true result means the bitmap was queued for sending, not that it has been sent.
            TaskQueue.submit(new XmdsRequest(context2, screenshot, 1));

            return true;
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("takeScreenshot: e = %s", e.getMessage());
            return false;
        }
    }

    @Override
    public final void setMute(boolean isEnabled) {
        LogManager.getLogger("Amazon").debug("setMute");
        try {
            // Wake the device first, then apply the setting after a short delay
            ((AmazonRdmStub) getRdmService()).wake();
            // The mute change runs 500 ms later on the executor, so this method returns before it
            // is applied and cannot see its errors.
            this.executor.schedule(new ActionRunnable(1, this, isEnabled), 500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("setMute: e = %s", e.getMessage());
        }
    }

    @Override
    public final void setDeviceOrientation(int degrees, boolean isStartup) {
        String label;
        // Maps degrees to the service's rotation names; for example 180 gives "reverse_landscape".
        // Any value other than 90, 180 or 270, such as 0 or 45, falls through to "landscape".
        switch (degrees) {
            case 90: {
                label = "portrait";
                break;
            }
            case 180: {
                label = "reverse_landscape";
                break;
            }
            case 270: {
                label = "reverse_portrait";
                break;
            }
            default:
            case 0: {
                label = "landscape";
                break;
            }
        }

        LogManager.getLogger("Amazon").info("setDeviceOrientation: %s, %s", degrees, label);
        try {
            ApiResponse response = ((AmazonRdmStub) getRdmService()).getScreenRotation();
            if (response.code != 200) {
                throw new Exception("Amazon API returned error code getting the screen rotation: " + response.code);
            }

            Object value = response.data.get("rotation");
            String rotation = (value != null) ? value.toString() : null;
            // Skips the set call when the current rotation already matches, ignoring case; a
            // missing or empty rotation always leads to a set.
            if (!Strings.isNullOrEmpty(rotation) && label.equalsIgnoreCase(rotation)) {
                LogManager.getLogger("Amazon").info("setDeviceOrientation: already correctly set to %s", rotation);
                return;
            }

            response = ((AmazonRdmStub) getRdmService()).setScreenRotation(label);
            if (response.code != 200) {
                throw new Exception("Amazon API returned error code settings the screen rotation: " + response.code);
            }
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("setDeviceOrientation: e = %s", e.getMessage());
        }
    }

    @Override
    public final String getSerialNumber() {
        try {
            if (this.deviceInfo == null) {
                DeviceInfo deviceInfo = ((AmazonRdmStub) getRdmService()).getDeviceInfo();
                if (deviceInfo.code != 200) {
                    throw new Exception("Amazon API returned error code: " + deviceInfo.code);
                }
                this.deviceInfo = deviceInfo;
            }

            // dsn is the serial number returned to callers.
            return this.deviceInfo.data.dsn;
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("getSerialNumber: e = %s", e.getMessage());
        }

        // Null is returned on any failure, including when the service is not bound yet.
        return null;
    }

    @Override
    public final void reboot() {
        try {
            ((AmazonRdmStub) getRdmService()).reboot();
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("reboot: e = %s", e.getMessage());
        }
    }

    @Override
    public final void screenOn() {
        LogManager.getLogger("Amazon").debug("screenOn");
        try {
            // Wake the device first, then switch the display on after a short delay
            ((AmazonRdmStub) getRdmService()).wake();
            // Action 0 makes ScreenPowerTask take its power-on path.
            this.executor.schedule(new ScreenPowerTask(this, 0), 500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("screenOn: e = %s", e.getMessage());
        }
    }

    @Override
    public final void screenOff() {
        LogManager.getLogger("Amazon").debug("screenOff");
        try {
            // Wake the device first, then switch the display off after a short delay
            ((AmazonRdmStub) getRdmService()).wake();
            // Action 1 makes ScreenPowerTask take its power-off path.
            this.executor.schedule(new ScreenPowerTask(this, 1), 500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("screenOff: e = %s", e.getMessage());
        }
    }

    @Override
    public final String getLabel() {
        try {
            // The cache is reused up to and including the limit: fetched at time t, a call at t +
            // 180000 uses the cache, while a call at t + 180001 fetches again.
            if (networkStatus == null || System.currentTimeMillis() - networkStatusTime > NETWORK_STATUS_CACHE_MS) {
                NetworkStatus networkStatus = ((AmazonRdmStub) getRdmService()).getNetworkStatus();
                if (networkStatus.code != 200) {
                    throw new Exception("Amazon API returned error code: " + networkStatus.code);
                }
                this.networkStatus = networkStatus;
                this.networkStatusTime = System.currentTimeMillis();
            }

            // Returns the Wi-Fi IP address from the shared network status.
            return this.networkStatus.data.wifi.ipAddress;
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("getIpAddress: e = %s", e.getMessage());
        }

        return null;
    }

    @Override
    public final String getMacAddress() {
        try {
            // This uses the same cache and timestamp as getLabel, so a refresh made by either
            // method also serves the other.
            if (networkStatus == null || System.currentTimeMillis() - networkStatusTime > NETWORK_STATUS_CACHE_MS) {
                NetworkStatus networkStatus = ((AmazonRdmStub) getRdmService()).getNetworkStatus();
                if (networkStatus.code != 200) {
                    throw new Exception("Amazon API returned error code: " + networkStatus.code);
                }
                this.networkStatus = networkStatus;
                this.networkStatusTime = System.currentTimeMillis();
            }

            return this.networkStatus.data.wifi.macAddress;
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("getMacAddress: e = %s", e.getMessage());
        }

        return null;
    }

    public final AmazonRdmService getRdmService() throws Exception {
        // Because binding completes later, this call always fails while the service is missing;
        // only a later call can succeed, once the connection has set rdmService.
        if (this.rdmService == null) {
            bindService();
            throw new Exception("RDM service not ready");
        }

        return this.rdmService;
    }

    public final void bindService() {
        try {
            Intent serviceIntent = new Intent();
            // Binds to an explicit component in the Amazon system package rather than resolving an
            // action.
            serviceIntent.setClassName("com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService");
            // BIND_AUTO_CREATE starts the service if it is not already running.
            context2.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // A failed bind is only logged; the next getRdmService call tries again.
            LogManager.getLogger("Amazon").warn("bindService failed, e = %s", e.getMessage());
        }
    }

}
