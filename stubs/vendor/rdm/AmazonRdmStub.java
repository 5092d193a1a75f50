package rdm;

import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;

/**
 * Stand-in for the client proxy of the Amazon EMA device management (RDM) AIDL interface. The
 * vendor's interface (descriptor, transaction codes, parcel layouts) is not available, so every
 * call fails with a RemoteException, as a call to a service that is gone does.
 */
public final class AmazonRdmStub implements AmazonRdmService {
    public final IBinder remote;

    public AmazonRdmStub(IBinder remote) {
        this.remote = remote;
    }

    public HdmiStatus getHdmiStatus() throws RemoteException {
        throw unavailable();
    }

    public ApiResponse setDisplayPower(boolean on) throws RemoteException {
        throw unavailable();
    }

    public ApiResponse setMute(boolean mute) throws RemoteException {
        throw unavailable();
    }

    public ScreenshotResult takeScreenshot() throws RemoteException {
        throw unavailable();
    }

    public ApiResponse wake() throws RemoteException {
        throw unavailable();
    }

    public ApiResponse getScreenRotation() throws RemoteException {
        throw unavailable();
    }

    public ApiResponse setScreenRotation(String rotation) throws RemoteException {
        throw unavailable();
    }

    public DeviceInfo getDeviceInfo() throws RemoteException {
        throw unavailable();
    }

    public ApiResponse reboot() throws RemoteException {
        throw unavailable();
    }

    public NetworkStatus getNetworkStatus() throws RemoteException {
        throw unavailable();
    }

    private static RemoteException unavailable() {
        return new RemoteException("Amazon EMA device management interface not available");
    }
}
