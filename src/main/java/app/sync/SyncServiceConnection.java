/*
 * Receives Android service bind callbacks for SyncManager, one instance per mode. On connect it
 * turns the binder into a local interface or a proxy, records the state on the manager and
 * registers the matching activity stub for callbacks. On disconnect it clears that state, unbinds
 * and posts SyncConfigChangedEvent, so that SyncManager.onEventAsync binds again for whatever role
 * is then configured.
 */
package app.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import de.greenrobot.event.EventBus;

import events.SyncConfigChangedEvent;

import uk.org.galrivio.log.LogManager;

public final class SyncServiceConnection implements ServiceConnection {
    public SyncServiceConnection(SyncManager manager, int mode) {
        super();
        this.mode = mode;
        this.manager = manager;
    }

    // 0 connects to the subscriber service, 1 to the publisher service.
    public final int mode;
    /**
     * Shared manager whose publisher, publishing and subscribed fields this class writes.
     */
    public final SyncManager manager;

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        switch(this.mode) {
            case 0: {
                this.manager.subscribed = true;
                SyncSubscriberInterface subscriber;
                // Use the local interface when in-process, otherwise wrap the binder in a proxy.
                if(binder == null) {
                    subscriber = null;
                }
                else {
                    IInterface local = binder.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberService");
                    if(local == null || !(local instanceof SyncSubscriberInterface)) {
                        SyncSubscriberProxy proxy = new SyncSubscriberProxy();
                        subscriber = proxy;
                        proxy.remote = binder;
                    }
                    else {
                        subscriber = (SyncSubscriberInterface)local;
                    }
                }

                try {
                    // Gives the subscriber service the stub whose receive method handles incoming
                    // sync messages.
                    subscriber.registerActivity(this.manager.subscriberActivity);
                }
                catch(RemoteException e) {
                    LogManager.getLogger("XFA:SyncManager").error("mSyncSubscriber: onServiceConnected: Remote exception providing Activity Interface");
                    this.manager.subscribed = false;
                }

                return;
            }
            default: {
                LogManager.getLogger("XFA:SyncManager").debug("mSyncPublisher: onServiceConnected: ServiceConnection has connected");
                SyncPublisherInterface publisher;
                // Use the local interface when in-process, otherwise wrap the binder in a proxy.
                if(binder == null) {
                    publisher = null;
                }
                else {
                    IInterface local = binder.queryLocalInterface("uk.org.galrivio.sync.ISyncPublisherService");
                    if(local == null || !(local instanceof SyncPublisherInterface)) {
                        SyncPublisherProxy proxy = new SyncPublisherProxy();
                        publisher = proxy;
                        proxy.remote = binder;
                    }
                    else {
                        publisher = (SyncPublisherInterface)local;
                    }
                }

                this.manager.publisher = publisher;
                this.manager.publishing = true;
                try {
                    publisher.registerActivity(this.manager.publisherActivity);
                }
                catch(RemoteException e) {
                    LogManager.getLogger("XFA:SyncManager").error("mSyncPublisher: onServiceConnected: Remote exception providing Activity Interface");
                    this.manager.publisher = null;
                    this.manager.publishing = false;
                    return;
                }
                catch(NullPointerException e) {
                    LogManager.getLogger("XFA:SyncManager").error("mSyncPublisher: onServiceConnected: NPE providing Activity Interface");
                    this.manager.publishing = false;
                }

                return;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        switch(this.mode) {
            case 0: {
                LogManager.getLogger("XFA:SyncManager").info("mSyncSubscriber: onServiceDisconnected: ServiceConnection has disconnected.");
                this.manager.subscribed = false;
                this.manager.context.unbindService(this.manager.subscriberConnection);
                EventBus.getDefault().post(new SyncConfigChangedEvent());
                return;
            }
            default: {
                LogManager.getLogger("XFA:SyncManager").debug("mSyncPublisher: onServiceDisconnected: ServiceConnection has disconnected");
                this.manager.publisher = null;
                this.manager.publishing = false;
                this.manager.context.unbindService(this.manager.publisherConnection);
                EventBus.getDefault().post(new SyncConfigChangedEvent());
                return;
            }
        }
    }
}
