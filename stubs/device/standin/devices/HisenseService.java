package standin.devices;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Hisense display service (com.xbh.sdk.demo/com.android.server.hisense.HisenseService), bound
 * through Robolectric: answers the transactions that VendorDisplayManager and HisenseAidlProxy make, keeps what was
 * set (by transaction code) and the power timer slots, and prints each call.
 */
public final class HisenseService extends Binder {
    /** Each reading transaction and the setting one whose value it reads back. */
    private static final Map<Integer, Integer> READS = Map.of(175, 174, 177, 176, 179, 178, 181, 180, 184, 183, 186, 185, 46, 45, 39, 43);

    /** The int arguments of each setting transaction, by its code. */
    public final Map<Integer, int[]> values = new ConcurrentHashMap<>();
    /** The values of each power timer slot (transaction 202), by slot. */
    public final Map<Integer, int[]> slots = new ConcurrentHashMap<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.android.server.hisense.IHisenseAidlInterface");
        reply.writeNoException();
        int[] arguments;
        switch (code) {
            case 143: // serial number, MAC and IP address, output resolution
            case 134:
            case 133:
            case 49:
                reply.writeString(code == 143 ? "HS-STANDIN-0001" : code == 134 ? "02:48:53:00:00:01" : code == 133 ? "127.0.0.1" : "1920x1080");
                arguments = new int[0];
                break;
            case 171: // input source: Android
                reply.writeInt(2562);
                arguments = new int[0];
                break;
            case 202: { // a power timer slot: bank, 0, slot, 0, 0, 0, values
                arguments = new int[] {data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt()};
                slots.put(arguments[2], data.createIntArray());
                reply.writeInt(1);
                System.out.println("stand-in Hisense: power timer slot " + arguments[2] + " = " + Arrays.toString(slots.get(arguments[2])));
                return true;
            }
            default:
                if (READS.containsKey(code)) {
                    int[] value = values.get(READS.get(code));
                    reply.writeInt(value == null || value.length == 0 ? 0 : value[0]);
                    arguments = new int[0];
                } else {
                    arguments = new int[data.dataAvail() / 4];
                    for (int i = 0; i < arguments.length; i++) {
                        arguments[i] = data.readInt();
                    }
                    values.put(code, arguments);
                    reply.writeInt(1);
                }
        }
        System.out.println("stand-in Hisense: transaction " + code + " " + Arrays.toString(arguments));
        return true;
    }
}
