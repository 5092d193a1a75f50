/*
 * Runs one of two jobs for a sync subscriber service, chosen by taskId. Id 0 is a heartbeat loop:
 * it keeps queuing pings through the service's pinger thread and tells the listener whenever no
 * update has arrived for 30 seconds. Any other id shuts the service down by interrupting its
 * queues, closing the messaging context and stopping its four threads.
 */
package app.sync;

import android.os.RemoteException;
import android.util.Log;

import com.google.common.base.Strings;

import java.util.concurrent.ThreadLocalRandom;

import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.sync.SyncSubscriberService;

public final class SubscriberTask implements Runnable {
    public final SyncSubscriberService service;
    public final int taskId;

    public SubscriberTask(SyncSubscriberService service, int taskId) {
        this.taskId = taskId;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                try {
                    boolean timeout;
                    // The loop ends only on interrupt, either seen here or thrown as
                    // InterruptedException out of the sleep, which is caught below without
                    // logging.
                    while (!Thread.currentThread().isInterrupted()) {
                        if (!Strings.isNullOrEmpty(service.address)) {
                            service.secondarySocketThread.queue.put("PING");
                            SyncPinger pinger = service.secondarySocketThread;
                            if (pinger != null) {
                                synchronized (pinger) {
                                    // lastUpdate is read under the pinger's own monitor. For
                                    // example, lastUpdate 100000 with a clock of 131000 gives
                                    // 130000 < 131000, which is a timeout.
                                    timeout = (pinger.lastUpdate + 30000L) < System.currentTimeMillis();
                                }
                                if (timeout && pinger.listener != null) {
                                    try {
                                        // The notice is a SyncMessage titled "T" with an empty
                                        // body, and it is sent on every pass while no update
                                        // arrives, not just once.
                                        pinger.listener.receive(new SyncMessage("T", ""));
                                    } catch (RemoteException e) {
                                        // A failed notice is only logged; the pings go on.
                                        Log.e("XFA:SyncSubService", "mHeartbeat: " + e.getClass() + "/" + e.getMessage());
                                    }
                                }
                            }
                        }
                        // sleep 1s -> 15s
                        Thread.sleep(ThreadLocalRandom.current().nextLong(1000L, 15000L));
                    }
                } catch (InterruptedException e) {
                    // Do nothing
                } catch (Exception e) {
                    Log.e("XFA:SyncSubService", "mHeartbeat: " + e.getClass() + "/" + e.getMessage());
                }
                break;
            default:
                try {
                    // Shutdown first interrupts both queues and waits 100 ms, then closes the
                    // context and clears the field.
                    service.subscriberThread.interruptQueue();
                    service.secondarySocketThread.interruptQueue();
                    Thread.sleep(100);
                    if (service.context != null) {
                        service.context.close();
                        service.context = null;
                    }
                    // Threads are interrupted and joined in turn: worker, secondary, primary,
                    // subscriber. A reference is set to null only after its join returns, so an
                    // interrupted join leaves that reference in place and the next thread is still
                    // handled.
                    if (service.workerThread != null && service.workerThread.isAlive()) {
                        try {
                            service.workerThread.interrupt();
                            service.workerThread.join();
                            service.workerThread = null;
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (service.secondarySocketThread != null && service.secondarySocketThread.isAlive()) {
                        try {
                            service.secondarySocketThread.interrupt();
                            service.secondarySocketThread.join();
                            service.secondarySocketThread = null;
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (service.primarySocketThread != null && service.primarySocketThread.isAlive()) {
                        try {
                            service.primarySocketThread.interrupt();
                            service.primarySocketThread.join();
                            service.primarySocketThread = null;
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (service.subscriberThread != null && service.subscriberThread.isAlive()) {
                        try {
                            service.subscriberThread.interrupt();
                            service.subscriberThread.join();
                            service.subscriberThread = null;
                        } catch (InterruptedException ignored) {
                        }
                    }
                } catch (Exception e) {
                    // Any other failure skips the remaining steps and is only logged.
                    Log.e("XFA:SyncSubService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
                }
                break;
        }
    }
}
