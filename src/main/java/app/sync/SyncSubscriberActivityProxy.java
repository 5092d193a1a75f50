/*
 * Sends a SyncMessage to a subscriber activity binder in another process as transaction 1, under
 * the subscriber activity token.
 */
package app.sync;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import uk.org.galrivio.sync.SyncMessage;

public final class SyncSubscriberActivityProxy implements SyncSubscriberActivity {
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void receive(SyncMessage message) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("uk.org.galrivio.sync.ISyncSubscriberActivity");
            // Writes 1 as a non-null marker before the message; the stub reads this int and treats
            // 0 as no message.
            data.writeInt(1);
            message.writeToParcel(data, 0);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        }
        finally {
            reply.recycle();
            data.recycle();
        }
    }
}
