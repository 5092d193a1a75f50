/*
 * Handles binder calls for the ISyncPublisherService descriptor and puts the messages it receives
 * on the publisher thread's queue. onTransact checks the descriptor, answers the interface query,
 * and routes code 2 to sendMessage. Code 1 is accepted and acknowledged, and registerActivity has
 * an empty body.
 */
package app.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.sync.SyncPublisherService;

public final class SyncPublisherStub extends Binder implements SyncPublisherInterface {
    public static final int NO_FLAGS = 0;
    public final SyncPublisherService service;

    public SyncPublisherStub(SyncPublisherService service) {
        this.service = service;
        attachInterface(this, "uk.org.galrivio.sync.ISyncPublisherService");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final void registerActivity(ISyncPublisherActivity activity) {
    }

    @Override
    public final void sendMessage(String title, String message) throws RemoteException {
        LogManager.getLogger("XFA:SyncPublishService").log("ISyncPublisherService: sendMessage: Sync Message Received. channel: %s, message %s", title, message);
        // Any message equal to "PING", in any case, is logged and then dropped without reaching
        // the publisher.
        if (message.equalsIgnoreCase("PING")) {
            return;
        }
        SyncPublisher syncPublisher = this.service.publishThread;
        // When the service has no publisher thread, the caller gets a RemoteException instead of
        // the message being queued.
        if (syncPublisher == null) {
            throw new RemoteException("Publisher disconnected");
        }
        SyncMessage syncMessage = new SyncMessage();
        syncMessage.title = title;
        syncMessage.message = message;
        try {
            // Queuing only hands the message over. The publisher thread sends it later, so success
            // here does not mean the message was published.
            syncPublisher.queue.put(syncMessage);
        } catch (InterruptedException e) {
            Log.e("XFA:SyncPublishService", "ISyncPublisherService: interrupted, message not sent.");
        } catch (Exception e) {
            Log.e("XFA:SyncPublishService", "ISyncPublisherService: exception, message not sent. E = " + e.getMessage());
        }
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 to 16777215 are the user transaction range. Each such call must carry the
        // matching interface token, and enforceInterface throws if it does not.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("uk.org.galrivio.sync.ISyncPublisherService");
        }
        // IBinder.INTERFACE_TRANSACTION, which asks the binder for its descriptor. It is answered
        // without a descriptor check.
        if (code == 1598968902) {
            reply.writeString("uk.org.galrivio.sync.ISyncPublisherService");
            return true;
        }
        if (code == 1) {
            // Reads the activity binder so the parcel is consumed in order. A binder from another
            // process resolves to null here.
            IBinder binder = data.readStrongBinder();
            ISyncPublisherActivity activity = null;
            if (binder != null) {
                IInterface localInterface = binder.queryLocalInterface("uk.org.galrivio.sync.ISyncPublisherActivity");
                activity = (localInterface == null || !(localInterface instanceof ISyncPublisherActivity)) ? null : (ISyncPublisherActivity) localInterface;
            }
            reply.writeNoException();
            return true;
        }
        if (code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        // The title is read before the message, so a caller must write the two strings in that
        // order.
        sendMessage(data.readString(), data.readString());
        reply.writeNoException();
        return true;
    }
}
