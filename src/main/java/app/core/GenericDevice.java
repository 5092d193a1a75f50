/*
 * Implements the RemotePlayer controls for a generic Android device. When the app is a device
 * admin it acts through DeviceAdmin policy calls; otherwise it falls back to shell commands,
 * system services, system properties or sysfs files. Many display settings, such as brightness,
 * contrast and mute, only log that they are unsupported. getMacAddress tries one source after
 * another until isPlaceholderMacAddress accepts a value, and getSerialNumber builds on that
 * result. The only instance state is the Context given at construction, which every device call
 * uses.
 */
package app.core;

import uk.org.galrivio.xmds.TaskQueue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.Session;
import android.content.pm.PackageInstaller.SessionParams;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;

import com.app.dmplayer.R;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import app.display.AmazonDeviceControl;
import app.support.TypefaceCompatBase;
import shell.RootShell;
import sicp.control.PhilipsDisplay;
import tasks.ShellCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;

public class GenericDevice implements RemotePlayer {

    /**
     * getOutputResolution reads these properties through getprop in this order, and the first
     * non-blank value wins, so the order sets precedence.
     */
    public static final String[] DISPLAY_SIZE_PROPERTIES = {
            "vendor.display-size",
            "sys.display-size",
            "persist.sys.display-size",
            "ubootenv.var.outputmode"
    };

    /**
     * These files are read, in this order, only after every property in DISPLAY_SIZE_PROPERTIES
     * came back blank.
     */
    public static final String[] MODE_FILES = {
            "/sys/class/display/mode",
            "/sys/class/graphics/fb0/mode"
    };

    static {
        Pattern.compile("^[A-Za-z0-9._:-]+$");
    }

    /**
     * isPlaceholderMacAddress treats these values as no real address, so getMacAddress moves on to
     * its next source when one of them is returned.
     */
    private static final String PLACEHOLDER_ETHER = "02:00:00:00:00:00";
    private static final String PLACEHOLDER_WIFI = "00:00:00:00:00:00";
    private static final String PLACEHOLDER_BOARD = "00:15:18:01:81:31";

    public final Context context;

    public GenericDevice(Context context) {
        this.context = context;
    }

    @Override
    public void screenOn() {
        // Two CEC command writes go through the shell in this order. screenOff writes to the same
        // two targets with a different second byte.
        DeviceAdmin.runShell(context, "echo 0x40 0x04 > /sys/class/cec/cmd");
        DeviceAdmin.runShell(context, "echo 0xF0 0x04 > /sys/class/cec/cmd");
    }

    @Override
    public void screenOff() {
        DeviceAdmin.runShell(context, "echo 0x40 0x36 > /sys/class/cec/cmd");
        DeviceAdmin.runShell(context, "echo 0xF0 0x36 > /sys/class/cec/cmd");
    }

    @Override
    public void setBrightness(int brightness) {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).info("setBrightness: not supported");
    }

    @Override
    public void setGammaMode(int gammaMode) {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).info("setGammaMode: not supported");
    }

    @Override
    public void setMute(boolean mute) {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).info("setMute: not supported");
    }

    @Override
    public void setDeviceOrientation(int orientation, boolean isStartup) {
        LogManager
                .getLogger(GenericDevice.class.getSimpleName())
                .debug("setDeviceOrientation: not supported on this device, %s",
                        orientation);
    }

    @Override
    public void setColourTemperature(int colourTemperature) {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).info("setColourTemperature: not supported");
    }

    @Override
    public void setContrast(int contrast) {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).info("setContrast: not supported");
    }

    @Override
    public void setDynamicContrast(int dynamicContrast) {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).info("setDynamicContrast: not supported");
    }

    @Override
    public void setTime(LocalDateTime time) {
        // A device admin sets the clock through the policy call. Otherwise the shell `date`
        // command is used, which only works where the shell has that right.
        if (DeviceAdmin.isDeviceAdmin(context)) {
            DeviceAdmin.setTime(context, time);
            return;
        }

        // For example, 5 March 2024 14:07:09 prints as "0305140724.09": month, day, hour, minute,
        // two-digit year, then seconds after the dot.
        String formattedTime = DateTimeFormat.forPattern("MMddHHmmYY.ss").print(time);
        String shellCommand = "date " + formattedTime;

        LogManager.getLogger(GenericDevice.class.getSimpleName()).debug("setTime: Running %s", shellCommand);
        DeviceAdmin.runShell(context, shellCommand);
    }

    @Override
    public void setTimeZone(String timeZone) {
        if (DeviceAdmin.isDeviceAdmin(context)) {
            DeviceAdmin.setTimeZone(context, timeZone);
            return;
        }

        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZone);
    }

    @Override
    public String getMacAddress() {
        // Starts empty, so on a non-admin device the first placeholder check is already true and
        // the fallback chain begins with the wlan0 interface.
        String wifiMacAddress = "";
        if (DeviceAdmin.isDeviceAdmin(context)) {
            wifiMacAddress = DeviceAdmin.getDpm(context).getWifiMacAddress(
                    DeviceAdmin.getComponentName(context));
        }

        // Each later source is tried only while the value is still empty or a placeholder. The
        // order is admin policy, wlan0 interface, WifiManager, eth0 interface, eth0 sysfs file,
        // wlan0 sysfs file. If every source fails, the result can still be empty or a placeholder,
        // and getSerialNumber checks for that.
        if (isPlaceholderMacAddress(wifiMacAddress)) {
            wifiMacAddress = readMacAddress("wlan0");
        }

        if (isPlaceholderMacAddress(wifiMacAddress)) {
            wifiMacAddress = getWifiMacAddress();
        }

        if (isPlaceholderMacAddress(wifiMacAddress)) {
            wifiMacAddress = readMacAddress("eth0");
        }

        if (isPlaceholderMacAddress(wifiMacAddress)) {
            wifiMacAddress = getEthernetMacAddressFromFile();
        }

        if (isPlaceholderMacAddress(wifiMacAddress)) {
            wifiMacAddress = getWifiMacAddressFromFile();
        }

        return wifiMacAddress;
    }

    @Override
    public String getLabel() {
        try {
            // Any error, including a failed interface enumeration, lands in the catch below and
            // yields an empty string.
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress address : addresses) {
                    // Returns the first non-loopback IPv4 address in enumeration order. IPv6
                    // addresses are skipped.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // fall through and return an empty address
        }

        return "";
    }

    @Override
    public String getOutputResolution() {
        for (String property : DISPLAY_SIZE_PROPERTIES) {
            String value = null;
            try {
                // Takes the first non-blank line of the command output. A shell failure is
                // swallowed, and the loop moves on to the next property.
                List<String> lines = DeviceAdmin.runShell(context, "getprop " + property).output;
                for (String line : lines) {
                    if (line != null && !line.trim().isEmpty()) {
                        value = line.trim();
                        break;
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
            if (!Strings.isNullOrEmpty(value)) {
                return value;
            }
        }

        for (String modePath : MODE_FILES) {
            String mode = null;
            try {
                // The file contents are trimmed, so a file holding only whitespace counts as empty
                // and the next path is tried.
                mode = Files.toString(new File(modePath), Charsets.UTF_8).trim();
            } catch (Exception e) {
                // do nothing
            }
            if (!Strings.isNullOrEmpty(mode)) {
                return mode;
            }
        }

        // Null means no property and no mode file gave a value.
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void reset() {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).verbose("destroy");
    }

    @Override
    public void setAutoStart() {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).debug("setAutoStart: not supported on this device");
    }

    @Override
    public void reboot() {
        if (DeviceAdmin.isDeviceAdmin(context)) {
            DeviceAdmin.reboot(context);
            return;
        }

        DeviceAdmin.runShell(context, "reboot");
    }

    public static String getSystemProperty(String key) {
        try {
            // android.os.SystemProperties is reached by reflection because it is not part of the
            // public SDK. A missing class or method lands in the catch and returns null.
            String value = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, key);
            // Empty is normalised to null, so callers test a single absent case.
            if (Strings.isNullOrEmpty(value)) {
                return null;
            }
            return value.trim();
        } catch (Exception e) {
            LogManager.getLogger(GenericDevice.class.getSimpleName())
                    .debug("getSystemProperty: %s unavailable: %s", key, e.getMessage());
            return null;
        }
    }

    public static boolean isPlaceholderMacAddress(String macAddress) {
        // Null or empty counts as a placeholder, so this test also covers sources that returned
        // nothing.
        return Strings.isNullOrEmpty(macAddress)
                || macAddress.equals(PLACEHOLDER_WIFI)
                || macAddress.equals(PLACEHOLDER_ETHER)
                || macAddress.equals("00:90:4c:11:22:33")
                || macAddress.equals(PLACEHOLDER_BOARD);
    }

    public static String readMacAddress(String interfaceName) {
        try {
            // An unknown interface name gives null here and is reported as an empty string.
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface == null) {
                return "";
            }

            // A null hardware address makes the loop below throw, and the catch turns that into an
            // empty string.
            byte[] hardwareAddress = networkInterface.getHardwareAddress();
            StringBuilder builder = new StringBuilder(18);
            for (byte b : hardwareAddress) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                // Each byte is written as two lowercase hex digits joined by colons, so six bytes
                // give a 17-character string such as "0a:1b:2c:3d:4e:5f".
                builder.append(String.format("%02x", b));
            }

            return builder.toString();
        } catch (Exception e) {
            LogManager.getLogger(GenericDevice.class.getSimpleName()).debug("getMacAddressFromNetworkInterface: e = %s", e.getMessage());
            return "";
        }
    }

    private String getWifiMacAddressFromFile() {
        try {
            // The substring keeps the 17 characters of a colon-separated six-byte address and
            // drops the trailing newline. A shorter file throws, and the catch returns an empty
            // string.
            String value = Files.toString(
                    new File("/sys/class/net/wlan0/address"), Charsets.UTF_8).substring(0, 17);
            return value;
        } catch (Exception e) {
            LogManager.getLogger(GenericDevice.class.getSimpleName()).debug("getWifiMacAddressFromFile: e = %s", e.getMessage());
        }

        return "";
    }

    private String getEthernetMacAddressFromFile() {
        try {
            String value = Files.toString(
                    new File("/sys/class/net/eth0/address"), Charsets.UTF_8).substring(0, 17);
            return value;
        } catch (Exception e) {
            LogManager.getLogger(GenericDevice.class.getSimpleName()).debug("getEthernetMacAddressFromFile: e = %s", e.getMessage());
        }

        return "";
    }

    private String getWifiMacAddress() {
        try {
            // Any failure here, such as a missing service or connection info, is logged and gives
            // an empty string.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String macAddress = wifiInfo.getMacAddress();
            return macAddress;
        } catch (Exception e) {
            LogManager.getLogger(GenericDevice.class.getSimpleName()).debug("getWifiMacAddress: e = %s", e.getMessage());
        }

        return "";
    }

    public final void launchPlayer() {
        Context ctx = context;
        try {
            Intent intent = new Intent();
            // The player activity is named by class inside this app's own package. NEW_TASK is
            // needed when starting from a non-activity context, and CLEAR_TASK drops any existing
            // task so the player starts fresh.
            intent.setClassName(ctx.getPackageName(), "uk.org.galrivio.player.Player");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            LogManager.getLogger(GenericDevice.class.getSimpleName())
                    .error("launchPlayer: unable to launch activity, e = %s", e.getMessage());
        }
    }

    public final void setAutoTime(boolean enabled) {
        if (DeviceAdmin.isDeviceAdmin(context)) {
            DeviceAdmin.setAutoTime(context, enabled);
            return;
        }

        // Without admin rights the global auto_time setting is written through the shell. A failed
        // command is only logged.
        if (!DeviceAdmin.runShell(context,
                "settings put global auto_time " + (enabled ? "1" : "0")).success) {
            LogManager.getLogger(GenericDevice.class.getSimpleName())
                    .error("setAutoTime: not available on this device");
        }
    }

    @Override
    public boolean isPlaying() {
        // True only when this object is an AmazonDeviceControl. isActive gives the same answer,
        // and isReady gives the opposite.
        return this instanceof AmazonDeviceControl;
    }

    @Override
    public void setBacklight(int backlight) {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).info("setBacklight: not supported");
    }

    @Override
    public void setSaturation(int saturation) {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).info("setSaturation: not supported");
    }

    @Override
    public int getPosition() {
        // Always reports the fixed value 100.
        return 100;
    }

    @Override
    public void installApk(File file, boolean allowDowngrade) throws RemoteException, IOException {
        // Device admins install through a PackageInstaller session. All other callers fall through
        // to the shell install further down.
        if (DeviceAdmin.isDeviceAdmin(context)) {
            Session session = null;
            OutputStream outputStream = null;
            try (InputStream inputStream = new FileInputStream(file)) {
                Context ctx = context;
                String pkgName = ctx.getPackageName();
                PackageInstaller packageInstaller = ctx.getPackageManager().getPackageInstaller();
                SessionParams sessionParams = new SessionParams(SessionParams.MODE_FULL_INSTALL);
                sessionParams.setAppPackageName(pkgName);

                if (allowDowngrade) {
                    try {
                        // setRequestDowngrade is looked up by reflection. If it cannot be found or
                        // invoked, the error is logged and the install goes ahead without the
                        // downgrade request.
                        PackageInstaller.SessionParams.class
                                .getMethod("setRequestDowngrade", boolean.class)
                                .invoke(sessionParams, true);
                    } catch (Throwable setRequestDowngradeError) {
                        LogManager.getLogger(GenericDevice.class.getSimpleName())
                                .debug("installPackage: setRequestDowngrade unavailable: %s",
                                        setRequestDowngradeError.getMessage());
                    }
                }

                // The session id is reused below as the PendingIntent request code.
                int sessionId = packageInstaller.createSession(sessionParams);
                session = packageInstaller.openSession(sessionId);
                String splitName = "COSU"; 
                // Writes a single entry named "COSU" from offset 0. A length of -1 means the size
                // is not known in advance.
                outputStream = session.openWrite(splitName, 0, -1);
                byte[] buffer = new byte[65536];
                int numRead;
                while ((numRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, numRead);
                }
                // The data is synced to the session before the write stream is closed and the session
                // is committed; the input stream closes with the try.
                session.fsync(outputStream);

                outputStream.close();

                Intent intent = new Intent("uk.org.galrivio.player.INSTALL_COMPLETE");
                intent.setPackage(ctx.getPackageName());
                // Using the session id as the request code keeps one PendingIntent per session.
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                        sessionId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                IntentSender statusReceiver = pendingIntent.getIntentSender();

                // commit returns at once. The install result arrives later as the INSTALL_COMPLETE
                // broadcast, not as this method's outcome.
                session.commit(statusReceiver);
                return;
            } finally {
                // However the install ends, the write stream and the session are closed too.
                if (outputStream != null) {
                    outputStream.close();
                }
                if (session != null) {
                    session.close();
                }
            }
        }

        // A build resource decides whether the app runs with the system uid. Without it, the app
        // must be able to run su.
        boolean isSystemUid = context.getResources().getBoolean(R.bool.is_system_uid);
        if (!isSystemUid) {
            // If the su test fails, the method throws before any command runs.
            List<String> testOutput = RootShell.run("su", RootShell.testCommands);
            if (!RootShell.isAvailable(testOutput, true)) {
                // sneakyThrow throws the checked Exception without declaring it. The leading
                // `throw` only satisfies the compiler, since the call never returns.
                throw sneakyThrow(new Exception("Not a system application and SuperUser Mode not enabled, cannot continue."));
            }
        }

        List<String> commands = new ArrayList<>();

        // Makes the APK world-readable so the installer process can open it.
        commands.add("chmod 644 " + file.getAbsolutePath());

        // The -r flag replaces the installed app and -d allows a downgrade. The LD_LIBRARY_PATH
        // prefix is added only when the matching setting is on.
        if (PlayerSettings.installWithAdb) {
            commands.add((PlayerSettings.installWithLoadedLinkLibraries
                    ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "")
                    + " adb install -r -d " + file.getAbsolutePath());
        } else {
            commands.add((PlayerSettings.installWithLoadedLinkLibraries ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "")
                    + " pm install -r -d " + file.getAbsolutePath());
        }

        List<String> output;
        if (isSystemUid) {
            // The system uid runs the commands through plain sh. Otherwise they go through su.
            output = RootShell.run("sh", commands.toArray(new String[commands.size()]));
        } else {
            output = RootShell.run("su", commands.toArray(new String[commands.size()]));
        }

        // The output is only logged, and the method returns normally whatever the commands
        // printed.
        if (output != null && output.size() > 0) {
            LogManager.getLogger(GenericDevice.class.getSimpleName()).debug("Install command output: ");
            for (String line : output) {
                LogManager.getLogger(GenericDevice.class.getSimpleName()).debug(line);
            }
        }
    }

    @Override
    public void setItems(List powerTimers) {
        LogManager.getLogger(GenericDevice.class.getSimpleName()).info("setPowerTimers: not supported");
    }

    @Override
    public boolean isReady() {
        return !(this instanceof AmazonDeviceControl);
    }

    @Override
    public boolean isEnabled() {
        return !(this instanceof PhilipsDisplay);
    }

    @Override
    public boolean takeScreenshot() {
        // There are three cases. "screencap" captures with the shell tool, an empty setting
        // returns false, and any other value is broadcast as an intent action.
        if (!Strings.isNullOrEmpty(PlayerSettings.screenShotIntent)
                && PlayerSettings.screenShotIntent.equalsIgnoreCase("screencap")) {

            // The capture is written to screen.jpg in the root of external storage.
            String outputFile = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";

            TaskQueue.submit(
                    new ShellCommand(context, "/system/bin/screencap -p " + outputFile));

            // new Handler() binds to the calling thread's Looper, so this branch must run on a
            // thread that has one.
            Handler handler = new Handler();
            // The task is posted 10 seconds later, giving the queued screencap time to finish
            // writing the file.
            handler.postDelayed(new EventDispatchTask(outputFile, 0), 10000);
        } else if (Strings.isNullOrEmpty(PlayerSettings.screenShotIntent)) {
            return false;
        } else {
            Intent intent = new Intent();
            intent.setAction(PlayerSettings.screenShotIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // also deliver to receivers of apps in the background
                intent.addFlags(16777216);
            }
            context.sendBroadcast(intent);
        }
        return true;
    }

    @Override
    public boolean isActive() {
        return this instanceof AmazonDeviceControl;
    }

    @Override
    public String getSerialNumber() {
        // A real MAC address is used as the serial. For a placeholder or empty MAC, ro.serialno is
        // tried, then ro.boot.serialno, and a value of "unknown" is discarded. For example, an
        // empty MAC with ro.serialno "unknown" falls through to getDeviceId.
        String serialNumberRaw = getMacAddress();
        String serialNumber = "";
        if (isPlaceholderMacAddress(serialNumberRaw)) {
            serialNumber = getSystemProperty("ro.serialno");
            if (Strings.isNullOrEmpty(serialNumber)) {
                serialNumber = getSystemProperty("ro.boot.serialno");
            }
            if (serialNumber != null && serialNumber.equalsIgnoreCase("unknown")) {
                serialNumber = null;
            }
        } else {
            serialNumber = serialNumberRaw;
        }

        if (Strings.isNullOrEmpty(serialNumber)) {
            serialNumber = TypefaceCompatBase.getDeviceId(context);
        }

        LogManager.getLogger(GenericDevice.class.getSimpleName()).verbose(
                "getSerialNumber: Generic Device = %s", serialNumber);
        return serialNumber;
    }

    @Override
    public boolean supportsConcurrentHeavyDecode() {
        try {
            // Any failure while querying codecs is logged and reported as false.
            return TypefaceCompatBase.queryCodecs(context).supportsConcurrent4k();
        } catch (Exception e) {
            LogManager.getLogger(GenericDevice.class.getSimpleName())
                    .debug("supportsConcurrentHeavyDecode: %s", e.getMessage());
        }

        return false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the type parameter lets a checked exception escape without a
        // throws clause.
        throw (T) thrown;
    }

}
