/*
 * Binder interface for the publisher service; the proxy sends registerActivity as transaction 1
 * and sendMessage as transaction 2.
 */
package app.sync;

import android.os.IInterface;
import android.os.RemoteException;

public interface SyncPublisherInterface extends IInterface {
    void registerActivity(ISyncPublisherActivity activity) throws RemoteException;

    void sendMessage(String title, String message) throws RemoteException;
}
