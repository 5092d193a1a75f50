package sony;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import app.core.DeviceUtils;
import app.core.GenericDevice;
import app.core.LoopbackSocketClient;
import sicp.control.EntryFilter;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Device helper for Sony devices: the generic device controls, with the MAC address (and so the serial) asked of the
 * display over its Simple IP control port (setting sonyPort).
 */
public class SonyDevice extends GenericDevice {
    public SonyDevice(Context context) {
        super(context);
    }

    @Override
    public String getMacAddress() {
        // The enquiry for the MAC address of eth0 is answered by a "*SAMADR" record of 12 hex digits.
        byte[] reply = new LoopbackSocketClient(PlayerSettings.sonyPort)
                .sendAndReceive(DeviceUtils.buildHeader('E', "MADR", "eth0############"), new EntryFilter(1));
        String text = new String(reply, StandardCharsets.US_ASCII);
        int record = text.indexOf("*SAMADR");
        // "*SAMADR" is 7 characters, so the 12 digits sit at record+7 up to record+19. A short
        // reply, or non-hex digits, falls back to the generic address.
        if (record >= 0 && text.length() >= record + 19 && text.substring(record + 7, record + 19).matches("[0-9A-Fa-f]{12}")) {
            // e.g. "0123456789AB" gives "01:23:45:67:89:ab"; the lookahead keeps a colon off the
            // end.
            return text.substring(record + 7, record + 19).replaceAll("(..)(?!$)", "$1:").toLowerCase();
        }
        LogManager.getLogger("Sony").warn("getMacAddress: no answer from the display on port %s", PlayerSettings.sonyPort);
        return super.getMacAddress();
    }
}
