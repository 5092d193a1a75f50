/*
 * Callback interface through which the subscriber service delivers each SyncMessage.
 */
package app.sync;

import android.os.IInterface;
import android.os.RemoteException;

import uk.org.galrivio.sync.SyncMessage;

public interface SyncSubscriberActivity extends IInterface {
    void receive(SyncMessage message) throws RemoteException;
}
