package device;

import android.content.Context;
import android.util.Log;

import common.GiadaHelper;

/**
 * Stand-in for the Giada device SDK's manager (a vendor jar that is not available). Its helper never
 * connects to a Giada service, so every call through it reports "not connected" (1003).
 */
public class GiadaManager {
    public static final GiadaHelper helper = new GiadaHelper();

    public static GiadaManager create(Context context) {
        return new GiadaManager();
    }

    public static void sendCommand(byte[] data, int command) {
        Log.w("GiadaManager", "sendCommand " + command + ": no Giada service");
    }
}
