package amino;

import android.content.Context;

import app.core.GenericDevice;

/**
 * Device helper for Amino devices; it has the generic device controls.
 */
public class AminoDevice extends GenericDevice {
    /**
     * Passes the context straight to GenericDevice; this class adds no behaviour of its own.
     */
    public AminoDevice(Context context) {
        super(context);
    }
}
