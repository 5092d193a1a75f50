/*
 * Binder interface for the subscriber service; the proxy sends registerActivity as transaction 1.
 */
package app.sync;

import android.os.IInterface;
import android.os.RemoteException;

public interface SyncSubscriberInterface extends IInterface {
    void registerActivity(SyncSubscriberActivity activity) throws RemoteException;
}
