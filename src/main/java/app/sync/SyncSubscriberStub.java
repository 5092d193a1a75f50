/*
 * Binder stub that lets other processes call registerActivity on a sync subscriber service.
 * Transaction 1 carries a callback binder, which is used directly when it is a local
 * SyncSubscriberActivity and otherwise wrapped in a proxy. That callback is then set as the
 * listener on both the primary and secondary socket threads.
 */
package app.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import uk.org.galrivio.sync.SyncSubscriberService;

public final class SyncSubscriberStub extends Binder implements SyncSubscriberInterface {
    public static final int NONE = 0;
    public final SyncSubscriberService service;

    public SyncSubscriberStub(SyncSubscriberService service) {
        super();
        this.service = service;
        // Makes queryLocalInterface on this binder return this object for that descriptor, so
        // callers in the same process get it directly.
        this.attachInterface(this, "uk.org.galrivio.sync.ISyncSubscriberService");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final void registerActivity(SyncSubscriberActivity listener) {
        service.primarySocketThread.listener = listener;
        service.secondarySocketThread.listener = listener;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 to 0xffffff are Binder's user call range, whose data must begin with the
        // matching interface token; 1598968902 is Binder's interface-descriptor query.
        if (code >= 1 && code <= 0xffffff) {
            data.enforceInterface("uk.org.galrivio.sync.ISyncSubscriberService");
        }
        if (code == 1598968902) {
            reply.writeString("uk.org.galrivio.sync.ISyncSubscriberService");
            return true;
        }
        if (code == 1) {
            IBinder callback = data.readStrongBinder();
            // A null binder registers null, which clears the listener on both threads.
            SyncSubscriberActivity arg = null;
            if (callback != null) {
                final IInterface attachedInterface = callback.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberActivity");
                if ((attachedInterface == null) || !(attachedInterface instanceof SyncSubscriberActivity)) {
                    arg = new SyncSubscriberActivityProxy();
                    ((SyncSubscriberActivityProxy) arg).remote = callback;
                } else {
                    arg = (SyncSubscriberActivity) attachedInterface;
                }
            }
            this.registerActivity(arg);
            reply.writeNoException();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
