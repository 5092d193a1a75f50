/*
 * Delayed task that AmazonDeviceControl schedules 500 ms after a wake: action 0 turns the display
 * on, and any other value turns it off. Each path reads the HDMI status first and calls
 * setDisplayPower only when the display is not already in the wanted state. All failures are
 * logged and never thrown to the executor.
 */
package app.display;

import com.amazon.ads.ema.api.model.HdmiStatus;

import rdm.AmazonRdmStub;

import uk.org.galrivio.log.LogManager;

public final class ScreenPowerTask implements Runnable {

    public final int action;
    public final AmazonDeviceControl owner;

    public ScreenPowerTask(AmazonDeviceControl owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                powerOn(owner);
                break;
            default:
                powerOff(owner);
                break;
        }
    }

    private static void powerOn(AmazonDeviceControl owner) {
        try {
            HdmiStatus status = ((AmazonRdmStub) owner.getRdmService()).getHdmiStatus();
            // Fails when the status read is not 200 or HDMI is not connected. Because of the &&
            // short-circuit, setDisplayPower(true) is called only when displayOn is false, and
            // then its code must be 200.
            if (status.code != 200 || !status.data.connected || (!status.data.power.displayOn && ((AmazonRdmStub) owner.getRdmService()).setDisplayPower(true).code != 200)) {
                throw new Exception("Amazon API returned error code: " + status.code);
            }
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("screenOn: e = %s", e.getMessage());
        }
    }

    private static void powerOff(AmazonDeviceControl owner) {
        try {
            HdmiStatus status = ((AmazonRdmStub) owner.getRdmService()).getHdmiStatus();
            // Mirrors powerOn: setDisplayPower(false) is called only while displayOn is true, so
            // an already-off display needs no set call.
            if (status.code != 200 || !status.data.connected || (status.data.power.displayOn && ((AmazonRdmStub) owner.getRdmService()).setDisplayPower(false).code != 200)) {
                throw new Exception("Amazon API returned error code: " + status.code);
            }
        } catch (Exception e) {
            LogManager.getLogger("Amazon").error("screenOff: e = %s", e.getMessage());
        }
    }

}
