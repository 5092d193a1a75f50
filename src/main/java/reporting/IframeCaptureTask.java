package reporting;

import android.content.Context;

import java.io.File;

import de.greenrobot.event.EventBus;

import events.ScreenShotExternalEvent;
import tasks.ShellCommand;

import uk.org.galrivio.xmds.TaskQueue;

/**
 * The two steps of a capture of the screen frame, run in order on the task queue: kind 1 captures
 * the screen into a file in the app's cache, kind 0 hands that file on to be sent as the
 * screenshot.
 */
public final class IframeCaptureTask implements Runnable {
    public final int kind;
    public final Context context;
    public TaskQueue taskQueue;

    public IframeCaptureTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        // Both kinds build the same path, so the file kind 1 writes is the one kind 0 hands on.
        String path = new File(this.context.getCacheDir(), "iframe.png").getPath();

        switch (this.kind) {
            case 1:
                // Runs on this thread and waits for the command to exit, so the file is written
                // before the task returns.
                new ShellCommand(this.context, "/system/bin/screencap -p " + path).run();
                return;
            // Any kind but 1 posts the path without checking that the file exists.
            default:
                EventBus.getDefault().post(new ScreenShotExternalEvent(path));
                return;
        }
    }
}
