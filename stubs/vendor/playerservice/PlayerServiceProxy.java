package playerservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.SurfaceControlViewHost;

/**
 * Stand-in for the AIDL Proxy of Amino's IPlayerService (the vendor player service's SDK is not
 * available). Each call writes the descriptor and its arguments in order and transacts with the
 * code below; a Bundle or SurfacePackage travels as an int flag (0 = null) followed by its
 * parcel. The real service's codes are unknown, so a stand-in service must use these.
 */
public final class PlayerServiceProxy implements PlayerService {
    public static final String DESCRIPTOR = "com.aminocom.playerservice.IPlayerService";
    public static final int TRANSACTION_registerInstance = IBinder.FIRST_CALL_TRANSACTION;
    public static final int TRANSACTION_unregisterInstance = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int TRANSACTION_executeCommand = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int TRANSACTION_createSurfacePackage = IBinder.FIRST_CALL_TRANSACTION + 3;
    public static final int TRANSACTION_getSurfacePackage = IBinder.FIRST_CALL_TRANSACTION + 4;

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Returns the new player id, or -1 when the service refuses.
     */
    public int registerInstance(PlayerCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // A null callback throws here; an AIDL-generated proxy writes a null binder instead.
            data.writeStrongBinder(callback.asBinder());
            remote.transact(TRANSACTION_registerInstance, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void unregisterInstance(int playerId, PlayerCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(playerId);
            // Same as registerInstance: a null callback throws.
            data.writeStrongBinder(callback.asBinder());
            remote.transact(TRANSACTION_unregisterInstance, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public Bundle executeCommand(Bundle command) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Always 1, so a null command throws; an AIDL-generated proxy writes 0 for null.
            data.writeInt(1);
            command.writeToParcel(data, 0);
            remote.transact(TRANSACTION_executeCommand, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public SurfaceControlViewHost.SurfacePackage createSurfacePackage(int playerId, IBinder hostToken, int displayId, int width, int height) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(playerId);
            data.writeStrongBinder(hostToken);
            data.writeInt(displayId);
            data.writeInt(width);
            data.writeInt(height);
            remote.transact(TRANSACTION_createSurfacePackage, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? SurfaceControlViewHost.SurfacePackage.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public SurfaceControlViewHost.SurfacePackage getSurfacePackage(int playerId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(playerId);
            remote.transact(TRANSACTION_getSurfacePackage, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? SurfaceControlViewHost.SurfacePackage.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
