package rdm;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.google.gson.Gson;

/**
 * Stand-in for the client proxy of the Amazon EMA device management (RDM) AIDL interface. The vendor's interface
 * (descriptor, transaction codes, parcel layouts) is not available, so each call is one transaction of this
 * stand-in's own: the method's name and argument, answered with the result as JSON. The stand-in service the start
 * and the tests bind (stubs/device/standin) answers it.
 */
public final class AmazonRdmStub implements AmazonRdmService {
    public static final String DESCRIPTOR = "rdm.AmazonRdmService";

    public final IBinder remote;

    public AmazonRdmStub(IBinder remote) {
        this.remote = remote;
    }

    public HdmiStatus getHdmiStatus() throws RemoteException {
        return call("getHdmiStatus", null, HdmiStatus.class);
    }

    public ApiResponse setDisplayPower(boolean on) throws RemoteException {
        return call("setDisplayPower", String.valueOf(on), ApiResponse.class);
    }

    public ApiResponse setMute(boolean mute) throws RemoteException {
        return call("setMute", String.valueOf(mute), ApiResponse.class);
    }

    public ScreenshotResult takeScreenshot() throws RemoteException {
        return call("takeScreenshot", null, ScreenshotResult.class);
    }

    public ApiResponse wake() throws RemoteException {
        return call("wake", null, ApiResponse.class);
    }

    public ApiResponse getScreenRotation() throws RemoteException {
        return call("getScreenRotation", null, ApiResponse.class);
    }

    public ApiResponse setScreenRotation(String rotation) throws RemoteException {
        return call("setScreenRotation", rotation, ApiResponse.class);
    }

    public DeviceInfo getDeviceInfo() throws RemoteException {
        return call("getDeviceInfo", null, DeviceInfo.class);
    }

    public ApiResponse reboot() throws RemoteException {
        return call("reboot", null, ApiResponse.class);
    }

    public NetworkStatus getNetworkStatus() throws RemoteException {
        return call("getNetworkStatus", null, NetworkStatus.class);
    }

    private <T> T call(String method, String argument, Class<T> type) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(method);
            data.writeString(argument);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return new Gson().fromJson(reply.readString(), type);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
