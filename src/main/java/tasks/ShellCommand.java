package tasks;

import android.content.Context;

import uk.org.galrivio.device.DeviceAdmin;

/**
 * Runs one shell command, off the caller's thread when handed to the task queue.
 */
public final class ShellCommand implements Runnable {
    public final Context context;
    public final String command;

    public ShellCommand(Context context, String command) {
        this.context = context;
        this.command = command;
    }

    @Override
    public final void run() {
        // Blocks until the command exits; its output and exit status are dropped.
        DeviceAdmin.runShell(context, command);
    }
}
