package common;

import android.os.RemoteException;
import android.util.Log;

import giada.GiadaServiceInterface;

/**
 * Stand-in for the Giada device SDK's service connection (a vendor jar that is not available):
 * nothing sets service, so it never reports connected.
 */
public class GiadaHelper {
    public GiadaServiceInterface service;

    public boolean isConnected() {
        return service != null;
    }

    public static void logRemoteException(String method, RemoteException e) {
        Log.e("GiadaManager", method + ": " + e.getMessage());
    }
}
