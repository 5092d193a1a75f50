/*
 * Client side of the subscriber service for a binder in another process; SyncServiceConnection
 * sets remote before registerActivity is called.
 */
package app.sync;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SyncSubscriberProxy implements SyncSubscriberInterface {
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void registerActivity(SyncSubscriberActivity activity) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("uk.org.galrivio.sync.ISyncSubscriberService");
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
