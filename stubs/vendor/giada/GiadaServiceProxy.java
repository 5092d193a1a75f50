package giada;

import android.os.RemoteException;

/**
 * Stand-in for the Giada device SDK's service proxy (a vendor jar that is not available). There is
 * no Giada service to call, so every call fails with a RemoteException.
 */
public class GiadaServiceProxy implements GiadaServiceInterface {
    public void reboot() throws RemoteException {
        throw unavailable();
    }

    public int setAppAutoStart(String packageName) throws RemoteException {
        throw unavailable();
    }

    public int setDeviceTimeZone(String timeZone) throws RemoteException {
        throw unavailable();
    }

    public int setDeviceTime(long timeMillis) throws RemoteException {
        throw unavailable();
    }

    public int takeScreenshot(String path) throws RemoteException {
        throw unavailable();
    }

    public int setScreenRotation(int degrees) throws RemoteException {
        throw unavailable();
    }

    public int installPackage(String apkPath) throws RemoteException {
        throw unavailable();
    }

    public String getSerialNumber() throws RemoteException {
        throw unavailable();
    }

    private static RemoteException unavailable() {
        return new RemoteException("Giada service not available");
    }
}
