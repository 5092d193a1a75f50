package app.media;

import android.view.View;

import commands.CommandTask;
import logging.LogMessage;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.TaskQueue;

/**
 * Shows nothing: when it starts it runs the player command named by its commandCode option.
 */
public final class ShellCommandMedia extends MediaWidget {
    @Override
    public final boolean isOverlay() {
        return false;
    }

    @Override
    public final boolean canRun() {
        return isRunning();
    }

    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final void start2(int offset) {
        // The base start runs first, so a missing command does not keep the widget from starting.
        super.start2(offset);
        try {
            TaskQueue.submit(new CommandTask(this.player.getApplicationContext(), 1, PlayerSettings.findCommand(this.options.getRawOption("commandCode"))));
        } catch (Exception e) {
            // Any failure in looking up or submitting the command is reported as a missing code.
            ErrorReporter.report(new LogMessage(this.player.getApplicationContext(), 1, "XFA:ShellCommand",
                    "start: no command for code " + this.options.getRawOption("commandCode")), true);
        }
    }
}
