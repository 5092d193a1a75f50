/*
 * Reacts to the death of a remote service for one of two device controllers, chosen by kind: 0
 * means an AmazonDeviceControl, and any other value means a VendorDisplayManager. Each branch
 * unbinds the owner's connection, unlinks itself from the remote binder and clears the owner's
 * service field.
 */
package app.display;

import android.os.IBinder;

import connection.ServiceConnectionCallback;

import app.core.GenericDevice;

import app.display.vendor.VendorDisplayManager;

import hisense.aidl.HisenseAidlProxy;

import rdm.AmazonRdmStub;

import uk.org.galrivio.log.LogManager;

public final class DeathWatcher implements IBinder.DeathRecipient {

    public final GenericDevice owner;
    public final int kind;

    public DeathWatcher(GenericDevice owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void binderDied() {
        // kind must match the owner's real class, otherwise the cast in the chosen branch throws
        // ClassCastException.
        switch (kind) {
            case 0:
                binderDiedAmazon();
                break;
            default:
                binderDiedHisense();
                break;
        }
    }

    private void binderDiedAmazon() {
        LogManager.getLogger("Amazon").error("binderDied");

        AmazonDeviceControl owner = (AmazonDeviceControl) this.owner;
        // The guard skips the cleanup when reset has already unbound and cleared the service, so
        // it never unbinds twice.
        if (owner.rdmService != null) {
            owner.context2.unbindService(owner.serviceConnection);
            ((AmazonRdmStub) owner.rdmService).remote.unlinkToDeath(owner.deathWatcher, 0);
            owner.rdmService = null;
        }
    }

    private void binderDiedHisense() {
        LogManager.getLogger("Hisense").error("binderDied");

        VendorDisplayManager owner = (VendorDisplayManager) this.owner;
        if (owner.service != null) {
            owner.context.unbindService((ServiceConnectionCallback) owner.connection);
            ((HisenseAidlProxy) owner.service).binder.unlinkToDeath((DeathWatcher) owner.worker, 0);
            owner.service = null;
        }
    }

}
