/*
 * Picks one display-control helper per process from brand and model checks, and caches it together
 * with the root-shell result. It also provides stateless utilities: non-blocking channel setup, a
 * fixed 24-byte header, a null-tolerant comparison, mapping an IOException to a code, and a count
 * of stored log rows. Both cached lookups are synchronized on the class, so concurrent first calls
 * create one helper and run the shell test once.
 */
package app.core;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Build;
import android.util.Log;

import amino.AminoDevice;
import app.display.AmazonDeviceControl;
import app.storage.DatabaseHelper;
import app.display.vendor.VendorDisplayManager;
import dsc.DscDevice;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;

import shell.RootShell;

import sicp.control.PhilipsDisplay;
import sony.SonyDevice;

/**
 * Static helpers for device selection, the Sony control packet and sockets. The public static
 * caches are filled lazily on first use.
 */
public abstract class DeviceUtils {

    /**
     * Set by getHelper and never cleared there, so the first device match is kept for the rest of
     * the process.
     */
    public static GenericDevice cachedHelper;

    /**
     * Null means the shell has not been tested yet. After the test it holds the result, true or
     * false.
     */
    public static Boolean cachedBoolean;

    public static boolean isTelevision;

    // Nothing in the sources sets it, so it stays false.
    public static boolean blackboxDevice;

    /**
     * Channels are switched in argument order; if one throws, the channels after it stay in their
     * current mode.
     */
    public static void configureNonBlocking(SelectableChannel... channels) throws IOException {
        for (final SelectableChannel channel : channels) {
            channel.configureBlocking(false);
        }
    }

    /**
     * Layout: two fixed bytes, then flag at index 2, the first 4 chars of iv at 3-6, the first 16
     * chars of key at 7-22, and a fixed closing byte at 23. Each char keeps only its low 8 bits,
     * and a shorter iv or key throws StringIndexOutOfBoundsException.
     */
    public static byte[] buildHeader(char flag, String iv, String key) {
        byte[] header = new byte[24];
        header[0] = (byte) 0x2A;
        header[1] = (byte) 0x53;
        header[2] = (byte) flag;

        for (int i = 0; i < 4; i++) {
            header[3 + i] = (byte) iv.charAt(i);
        }

        for (int j = 0; j < 16; j++) {
            header[7 + j] = (byte) key.charAt(j);
        }

        header[23] = (byte) 0x0A;
        return header;
    }

    /**
     * Null sorts first: (null, null) gives 0 through the identity check, (null, "a") gives -1 and
     * ("a", null) gives 1.
     */
    public static int compareNullable(Comparable a, Comparable b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    public static int errorCode(IOException cause) {
        if (cause instanceof SocketException) {
            return 156384818;
        } else if (cause instanceof ClosedByInterruptException) {
            return 0x00000004;
        } else if (cause instanceof ClosedChannelException) {
            return 0x00000039;
        } else {
            return 156384817;
        }
    }

    /**
     * The checks run in order and the first match wins. The context from the first call is kept,
     * and later contexts are ignored once a helper exists.
     */
    public static synchronized RemotePlayer getHelper(Context context) {
        if (cachedHelper == null) {
            if (isDscDevice()) {
                cachedHelper = new DscDevice(context);
            } else if (Build.BRAND.equalsIgnoreCase("Hisense") && (Build.MODEL.startsWith("DM") || Build.MODEL.equalsIgnoreCase("VIDAA_TV"))) {
                cachedHelper = new VendorDisplayManager(context, 1);
            } else if (isTpvDevice()) {
                cachedHelper = new PhilipsDisplay(context);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                cachedHelper = new SonyDevice(context);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Amino")) {
                cachedHelper = new AminoDevice(context);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Giada") && Build.MODEL.equalsIgnoreCase("DN83")) {
                cachedHelper = new VendorDisplayManager(context, 0);
            } else if (isAmazonFireStick()) {
                cachedHelper = new AmazonDeviceControl(context);
            } else {
                cachedHelper = new GenericDevice(context);
            }
        }
        return cachedHelper;
    }

    /**
     * Whether a root shell (su) works, so settings the app cannot change itself can be changed
     * through the shell. Checked once.
     */
    public static synchronized boolean hasShellAccess() {
        if (cachedBoolean == null) {
            // The result is cached even when false, so shell access gained later is not seen while
            // the cached value remains.
            cachedBoolean = RootShell.isAvailable(RootShell.run("su", RootShell.testCommands), true);
        }
        return cachedBoolean;
    }

    public static long getRecordedLogCount(Context context) {
        // Any failure, such as a missing table, returns 0, so callers cannot tell an error from an
        // empty log.
        try {
            long count = DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "log");
            return count;
        } catch (Exception e) {
            Log.e("LogStatus", "getTotalRecorded: failed to count, returning 0", e);
            return 0L;
        }
    }

    public static boolean isAmazonFireStick() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && Build.MODEL.equalsIgnoreCase("AFKLNK");
    }

    public static boolean isDscDevice() {
        return Build.MODEL.equalsIgnoreCase("dscs9x") || Build.MODEL.equalsIgnoreCase("dscs95");
    }

    public static boolean isTpvDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("TPV");
    }
}
