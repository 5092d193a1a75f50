package connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.display.AmazonDeviceControl;
import app.display.DeathWatcher;
import app.display.vendor.VendorDisplayManager;
import app.display2.DisplayManager2;

import hisense.aidl.HisenseAidlProxy;

import rdm.AmazonRdmStub;

import uk.org.galrivio.log.LogManager;

/**
 * Service connections by kind: 1 the Amazon device management service of an AmazonDeviceControl,
 * 2 the Hisense service of a VendorDisplayManager, 3 the XMR service of a DisplayManager2.
 */
public final class ServiceConnectionCallback implements ServiceConnection {
    public final Object owner;
    public final int kind;

    public ServiceConnectionCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // owner is cast by kind, so a kind that does not match owner's class throws
        // ClassCastException.
        switch (kind) {
            case 1: {
                LogManager.getLogger("Amazon").debug("onServiceConnected");
                AmazonDeviceControl amazon = (AmazonDeviceControl) owner;
                // Stored before linking, so the stub stays set even if linkToDeath throws.
                amazon.rdmService = new AmazonRdmStub(service);
                try {
                    // The death watcher unbinds and clears rdmService, so the next call binds again.
                    service.linkToDeath(amazon.deathWatcher, 0);
                } catch (RemoteException e) {
                    // linkToDeath throws when the service has already died.
                    LogManager.getLogger("Amazon").error("linkToDeath: e = %s", e.getMessage());
                }
                break;
            }
            case 2: {
                LogManager.getLogger("Hisense").debug("onServiceConnected");
                VendorDisplayManager hisense = (VendorDisplayManager) owner;
                HisenseAidlProxy proxy = new HisenseAidlProxy();
                proxy.binder = service;
                hisense.service = proxy;
                try {
                    // hisense.worker must be a DeathWatcher, or this cast throws before linking.
                    service.linkToDeath((DeathWatcher) hisense.worker, 0);
                } catch (RemoteException e) {
                    LogManager.getLogger("Hisense").error("linkToDeath: e = %s", e.getMessage());
                }
                break;
            }
            case 3:
                // XMR service (DisplayManager2)
                ((DisplayManager2) owner).xmrBound = true;
                break;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service process is lost. The binding stays, and
        // onServiceConnected runs again when the service restarts.
        switch (kind) {
            case 1:
                ((AmazonDeviceControl) owner).rdmService = null;
                break;
            case 2:
                ((VendorDisplayManager) owner).service = null;
                break;
            case 3:
                // XMR service (DisplayManager2)
                ((DisplayManager2) owner).xmrBound = false;
                break;
        }
    }
}
