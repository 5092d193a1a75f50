/*
 * Receives callbacks from the publisher service through Binder. The manager passes this object to
 * the service with registerActivity. onTransact answers transaction code 1 by unparcelling a
 * SyncMessage and logging it when it carries an error.
 */
package app.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.sync.SyncMessage;

public final class SyncPublisherActivityStub extends Binder implements ISyncPublisherActivity {
    public SyncPublisherActivityStub() {
        super();
        this.attachInterface(this, "uk.org.galrivio.sync.ISyncPublisherActivity");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Calls 1 through 16777215 must carry this interface token, and enforceInterface throws if it
     * does not match. The descriptor code is answered with the interface name, and other codes go
     * to Binder. Code 1 reads an int marker (0 means no message), then the parcelled message, and
     * replies with no exception.
     */
    @Override  // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if(code >= 1 && code <= 16777215) {
            data.enforceInterface("uk.org.galrivio.sync.ISyncPublisherActivity");
        }

        if(code == 1598968902) {
            reply.writeString("uk.org.galrivio.sync.ISyncPublisherActivity");
            return true;
        }

        if(code != 1) {
            return super.onTransact(code, data, reply, flags);
        }

        SyncMessage message = data.readInt() == 0 ? null : SyncMessage.CREATOR.createFromParcel(data);
        if(message.error) {
            LogManager.getLogger("XFA:SyncManager").error("mSyncPublisherActivity: error = %s ", message.message);
        }

        reply.writeNoException();
        return true;
    }
}
