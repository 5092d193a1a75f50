package app.wizard;

import com.amazon.ads.ema.api.model.ApiResponse;

import app.display.AmazonDeviceControl;

import rdm.AmazonRdmStub;

import uk.org.galrivio.log.LogManager;

/**
 * Kind 1 applies the mute setting on an Amazon device through its device management service.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final AmazonDeviceControl owner;
    public final boolean flag;

    public ActionRunnable(int kind, AmazonDeviceControl owner, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Kinds other than 1 do nothing.
        switch (kind) {
            case 1:
                try {
                    // The service is cast to the RDM stub. Any code but 200 becomes an exception,
                    // so a refused call is logged like a failed one.
                    ApiResponse response = ((AmazonRdmStub) owner.getRdmService()).setMute(flag);
                    if (response.code != 200) {
                        throw new Exception("Amazon API returned error code: " + response.code);
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Amazon").error("setMute: e = %s", e.getMessage());
                }
                break;
        }
    }
}
