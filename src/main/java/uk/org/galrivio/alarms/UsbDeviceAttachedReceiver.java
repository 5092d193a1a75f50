/*
 * Logs whether a newly attached USB device is supported and changes no state. A device counts as
 * supported when its vendor and product id pair is found in any of four key tables. Failing that,
 * it counts as supported when any of its interfaces has the CDC data class.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.codes.LongKeyTable;
import deviceids.MidKeyTable;
import app.codes.KeyTable;
import app.codes.ShortKeyTable;

import uk.org.galrivio.log.LogManager;

import app.support.TypefaceCompatBase;

public class UsbDeviceAttachedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only the attached action is handled; any other action falls through with no log.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (device != null) {
                int vendorId = device.getVendorId();
                // deviceId holds the product id, and this value paired with vendorId is what the
                // table lookups use.
                int deviceId = device.getProductId();

                // Is the device on one of our supported device lists?
                if (TypefaceCompatBase.containsPair(MidKeyTable.keys, vendorId, deviceId) ||
                        TypefaceCompatBase.containsPair(LongKeyTable.keys, vendorId, deviceId) ||
                        TypefaceCompatBase.containsPair(KeyTable.keys, vendorId, deviceId) ||
                        TypefaceCompatBase.containsPair(ShortKeyTable.keys, vendorId, deviceId)) {

                    LogManager.getLogger("UsbDeviceAttachedReceiver").info("onReceive: Supported USB Device attached: vendorId = %s, deviceId = %s, name = %s", device.getVendorId(), deviceId, device.getDeviceName());
                } else {
                    // Check the device class
                    for (int i = 0; i <= device.getInterfaceCount() - 1; i++) {
                        UsbInterface usbInterface = device.getInterface(i);

                        // Is this a data interface?
                        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                            LogManager.getLogger("UsbDeviceAttachedReceiver").info("onReceive: Supported USB Device attached: vendorId = %s, deviceId = %s, name = %s", device.getVendorId(), deviceId, device.getDeviceName());
                            return;
                        }
                    }

                    LogManager.getLogger("UsbDeviceAttachedReceiver").info("onReceive: Unsupported USB Device attached: vendorId = %s, deviceId = %s", device.getVendorId(), deviceId);
                }
            } else {
                // A missing EXTRA_DEVICE extra is logged rather than treated as an error.
                LogManager.getLogger("UsbDeviceAttachedReceiver").info("onReceive: No USB Device");
            }
        }
    }
}
