package sony;

import android.content.Context;

import app.core.GenericDevice;

/**
 * Device helper for Sony devices; it has the generic device controls.
 */
public class SonyDevice extends GenericDevice {
    public SonyDevice(Context context) {
        super(context);
    }
}
