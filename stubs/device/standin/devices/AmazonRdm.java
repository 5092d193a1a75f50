package standin.devices;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rdm.AmazonRdmStub;

/**
 * Stand-in for the Amazon EMA device management service (com.amazon.ads.ema.sys/...DeviceManagementService), bound
 * through Robolectric: answers the calls of the stand-in proxy rdm.AmazonRdmStub with code 200, keeps the display
 * power, mute and rotation that were set, and prints and keeps each call.
 */
public final class AmazonRdm extends Binder {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile boolean displayOn = true;
    public volatile boolean muted;
    public volatile String rotation = "landscape";

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(AmazonRdmStub.DESCRIPTOR);
        String method = data.readString();
        String argument = data.readString();
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        switch (method) {
            case "getHdmiStatus":
                result.put("data", Map.of("connected", true, "power", Map.of("displayOn", displayOn)));
                break;
            case "setDisplayPower":
                displayOn = Boolean.parseBoolean(argument);
                break;
            case "setMute":
                muted = Boolean.parseBoolean(argument);
                break;
            case "getScreenRotation":
                result.put("data", Map.of("rotation", rotation));
                break;
            case "setScreenRotation":
                rotation = argument;
                break;
            case "getDeviceInfo":
                result.put("data", Map.of("dsn", "AMZ-STANDIN-0001"));
                break;
            case "getNetworkStatus":
                result.put("data", Map.of("wifi", Map.of("ipAddress", "127.0.0.1", "macAddress", "02:41:4d:00:00:01")));
                break;
            case "takeScreenshot": {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
                result.put("data", Map.of("imageData", image.toByteArray()));
                break;
            }
        }
        String call = argument == null ? method : method + " " + argument;
        calls.add(call);
        System.out.println("stand-in Amazon: " + call);
        reply.writeNoException();
        reply.writeString(new Gson().toJson(result));
        return true;
    }
}
