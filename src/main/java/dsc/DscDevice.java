package dsc;

import android.content.Context;

import app.core.GenericDevice;

/**
 * Device helper for DSC (dscs9x/dscs95) devices; it has the generic device controls.
 */
public class DscDevice extends GenericDevice {
    /**
     * Adds nothing to GenericDevice; the context is passed straight on.
     */
    public DscDevice(Context context) {
        super(context);
    }
}
