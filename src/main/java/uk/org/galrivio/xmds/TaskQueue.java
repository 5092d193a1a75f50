package uk.org.galrivio.xmds;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the player's background requests (XMDS submissions, commands, widget data, ad beacons) one at a time.
 */
public final class TaskQueue {
    public static final TaskQueue instance = new TaskQueue();

    /**
     * With a single thread, tasks run in the order submitted, and a slow request holds back the
     * rest.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskQueue() {
    }

    public static void submit(Runnable task) {
        instance.executor.execute(task);
    }
}
