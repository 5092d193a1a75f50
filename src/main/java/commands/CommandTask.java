package commands;

import android.content.Context;

import java.util.Locale;

import app.core.DeviceUtils;
import app.core.RemotePlayer;
import command.DeviceCommand;
import logging.LogMessage;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Runs a CMS command on the background queue. Kind 1 runs the command string, "type|value": "shell|..." runs value
 * in the device's shell, "tpv|..." goes to the display as a device command, and the display commands (reboot,
 * screenon, screenoff, mute, unmute, autostart, timezone|zone) go to the device helper; other types are reported as
 * not supported on this player.
 */
public final class CommandTask implements Runnable {
    public final Context context;
    public final int kind;
    public final Command command;

    public CommandTask(Context context, int kind, Command command) {
        this.context = context;
        this.kind = kind;
        this.command = command;
    }

    @Override
    public final void run() {
        // Only kind 1 is handled; other kinds do nothing.
        switch (this.kind) {
            case 1: {
                // Limit 2 keeps any later '|' in the value, so "shell|a|b" gives "shell" and
                // "a|b". With no '|', parts[1] throws for shell and timezone, and that is reported
                // below.
                String[] parts = this.command.commandString.split("\\|", 2);
                try {
                    // The helper is fetched for every type, so a failure here stops even shell
                    // commands.
                    RemotePlayer helper = DeviceUtils.getHelper(this.context);
                    // Locale.ROOT keeps the match independent of the device's locale.
                    switch (parts[0].toLowerCase(Locale.ROOT)) {
                        case "shell":
                            if (!DeviceAdmin.runShell(this.context, parts[1]).success) {
                                throw new Exception("the shell command failed");
                            }
                            break;
                        case "tpv":
                            // The whole command goes on, and DeviceCommand takes the action after
                            // the first '|' itself.
                            new DeviceCommand(2).execute(this.command);
                            break;
                        case "reboot":
                            helper.reboot();
                            break;
                        case "screenon":
                            helper.screenOn();
                            break;
                        case "screenoff":
                            helper.screenOff();
                            break;
                        case "mute":
                            helper.setMute(true);
                            break;
                        case "unmute":
                            helper.setMute(false);
                            break;
                        case "autostart":
                            helper.setAutoStart();
                            break;
                        case "timezone":
                            helper.setTimeZone(parts[1]);
                            break;
                        default:
                            throw new Exception("unsupported command type " + parts[0]);
                    }
                    LogManager.getLogger("XFA:CommandTask").info("run: %s done", this.command.code);
                } catch (Exception e) {
                    // Every failure is reported here, and none escapes run().
                    ErrorReporter.report(new LogMessage(this.context, 1, "XFA:CommandTask",
                            "Unable to run command " + this.command.code + ": " + e.getMessage()), true);
                }
                return;
            }
        }
    }
}
