package commands;

import android.content.Context;

import logging.LogMessage;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Runs a CMS command on the background queue. Kind 1 runs the command string, "type|value":
 * "shell|..." runs value in a shell; other types are reported as not supported on this player.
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
        switch (this.kind) {
            case 1: {
                String[] parts = this.command.commandString.split("\\|", 2);
                try {
                    if (!parts[0].equals("shell") || parts.length < 2) {
                        throw new Exception("unsupported command type " + parts[0]);
                    }
                    int exitCode = Runtime.getRuntime().exec(new String[]{"sh", "-c", parts[1]}).waitFor();
                    LogManager.getLogger("XFA:CommandTask").info("run: %s finished with exit code %s", this.command.code, exitCode);
                } catch (Exception e) {
                    ErrorReporter.report(new LogMessage(this.context, 1, "XFA:CommandTask",
                            "Unable to run command " + this.command.code + ": " + e.getMessage()), true);
                }
                return;
            }
        }
    }
}
