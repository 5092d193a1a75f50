package standin.devices;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.robolectric.Shadows;

/**
 * The vendor stand-ins of a run or a test: the Amazon device management and Hisense display services, registered
 * with Robolectric for the component names the app binds, and the SICP and Simple IP control ports on this machine,
 * whose ports go into the player's settings (sicpPort, sonyPort).
 */
public final class DeviceStandIns {
    public final AmazonRdm amazon = new AmazonRdm();
    public final HisenseService hisense = new HisenseService();
    public final ControlPort sicp = new ControlPort(false, 0);
    public final ControlPort sony = new ControlPort(true, 0);

    public DeviceStandIns(Application application) throws IOException {
        register(application, "com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService", amazon);
        register(application, "com.xbh.sdk.demo", "com.android.server.hisense.HisenseService", hisense);
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("sicpPort", String.valueOf(sicp.server.getLocalPort()))
                .putString("sonyPort", String.valueOf(sony.server.getLocalPort()))
                .commit();
    }

    private static void register(Application application, String packageName, String className, IBinder service) {
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(packageName, className), new ComponentName(packageName, className), service);
    }

    public void close() throws IOException {
        sicp.server.close();
        sony.server.close();
    }
}
