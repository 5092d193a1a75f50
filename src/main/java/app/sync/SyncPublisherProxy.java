/*
 * Client side of the publisher service for when the binder is in another process. Each call writes
 * the service's interface token and its arguments into a Parcel, transacts on the remote binder,
 * and rethrows any exception the service wrote into the reply.
 */
package app.sync;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SyncPublisherProxy implements SyncPublisherInterface {
    /**
     * Set by SyncServiceConnection right after construction; every call goes through it.
     */
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /**
     * Writes title then message, the order the service must read them in. Flags 0 makes the call
     * wait for the reply, and the finally block recycles both parcels even when transact throws.
     */
    @Override
    public final void sendMessage(String title, String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("uk.org.galrivio.sync.ISyncPublisherService");
            data.writeString(title);
            data.writeString(message);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void registerActivity(ISyncPublisherActivity activity) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("uk.org.galrivio.sync.ISyncPublisherService");
            data.writeStrongInterface(activity);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
}
