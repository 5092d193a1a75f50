package uk.org.galrivio.device;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

import app.core.DeviceUtils;

import uk.org.galrivio.log.LogManager;

/**
 * The player's device admin receiver, and the device controls it gives: through the DevicePolicyManager when
 * the player is the device owner, and shell commands otherwise.
 */
public class DeviceAdmin extends DeviceAdminReceiver {

    /** What a shell command printed, and whether it exited with 0. */
    public static final class ShellResult {
        public final List<String> output = new ArrayList<>();
        public boolean success = false;
    }

    public static DevicePolicyManager getDpm(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static ComponentName getComponentName(Context context) {
        // The package comes from the application context, so the name is the same whatever context
        // is passed.
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }

    /** Whether the player is the device owner, so the policy manager's device controls are open to it. */
    public static boolean isDeviceAdmin(Context context) {
        DevicePolicyManager dpm = getDpm(context);
        // True only when the package is the device owner. A missing policy service counts as
        // false.
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    public static void setTime(Context context, LocalDateTime time) {
        // These calls do no check of their own: without device ownership the policy manager
        // throws, and a missing manager gives a NullPointerException. The local time becomes epoch
        // millis through the default time zone.
        getDpm(context).setTime(getComponentName(context), time.toDate().getTime());
    }

    public static void setTimeZone(Context context, String timeZone) {
        getDpm(context).setTimeZone(getComponentName(context), timeZone);
    }

    public static void setAutoTime(Context context, boolean enabled) {
        getDpm(context).setAutoTimeRequired(getComponentName(context), enabled);
    }

    public static void reboot(Context context) {
        getDpm(context).reboot(getComponentName(context));
    }

    /**
     * Runs the command in a shell, as root through su where the device has it, and collects its output; failures
     * are logged, not thrown.
     */
    public static ShellResult runShell(Context context, String command) {
        ShellResult result = new ShellResult();
        try {
            // su when the device has shell access, else sh. The whole command is one -c argument,
            // so the shell parses it.
            Process process = Runtime.getRuntime().exec(new String[] {DeviceUtils.hasShellAccess() ? "su" : "sh", "-c", command});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 BufferedReader errors = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                // Standard output is read to its end before the error stream is read.
                while ((line = reader.readLine()) != null) {
                    result.output.add(line);
                }
                // Error lines are only logged, never added to the output.
                while ((line = errors.readLine()) != null) {
                    LogManager.getLogger("DeviceAdmin").debug("runShell: %s", line);
                }
            }
            // True only on exit code 0. Any exception leaves it false, with whatever output had
            // been read.
            result.success = process.waitFor() == 0;
        } catch (Exception e) {
            LogManager.getLogger("DeviceAdmin").error("runShell: %s failed, e = %s", command, e.getMessage());
        }
        return result;
    }
}
