/*
 * Measures the offset between this device's uptime clock and a remote endpoint over a ZeroMQ REQ
 * socket, on its own thread. Each string put on the queue triggers one PING. The numeric reply is
 * turned into an offset and passed to the listener as an "H" message. interruptQueue queues
 * "TERM", which ends the loop, and the socket's shadow context is closed on every exit path.
 */
package app.sync;

import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Strings;

import java.util.concurrent.LinkedBlockingQueue;

import uk.org.galrivio.sync.SyncMessage;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public final class SyncPinger extends Thread {
    public final ZContext context;
    public long lastUpdate;
    public SyncSubscriberActivity listener;
    public final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    public final String endpoint;

    public SyncPinger(ZContext context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
        this.lastUpdate = System.currentTimeMillis();
    }

    /**
     * The queue is unbounded, so put does not wait for space. Because tokens are compared with
     * equals, any queued string "TERM" stops the thread.
     */
    public final void interruptQueue() {
        try {
            this.queue.put("TERM");
        } catch (InterruptedException e) {
            Log.e("XFA:SyncPinger", "interruptQueue: " + String.valueOf(e.getClass()) + "/" + e.getMessage());
        }
    }

    @Override
    public final void run() {
        try {
            // A shadow context shares the parent's I/O. Closing it closes only the sockets made
            // here and leaves the parent context usable.
            ZContext context = ZContext.shadow(this.context);
            try {
                ZMQ.Socket socket = context.createSocket(SocketType.REQ);
                socket.setReceiveTimeOut(2000);
                socket.setSendTimeOut(2000);
                // Correlation tags each request, so a late reply to a ping that timed out is
                // dropped instead of being read as the answer to the next one.
                socket.setReqCorrelate(true);
                // Relaxed, so a request whose reply timed out does not block the next send.
                socket.setReqRelaxed(true);
                socket.connect(this.endpoint);
                while (!Thread.currentThread().isInterrupted()) {
                    // Blocks until a token arrives. An interrupt while waiting throws outside the
                    // per-ping catch, so the socket context is closed and the error is logged
                    // below.
                    String token = (String) this.queue.take();
                    if (token.equals("TERM")) {
                        break;
                    }
                    try {
                        // Uptime is used for the round-trip bounds, as for the lead's reply, so the
                        // offset is on the clock of the ticks it is added to, which wall-clock
                        // changes do not skew.
                        long startTime = SystemClock.uptimeMillis();
                        socket.send("PING".getBytes(ZMQ.CHARSET), 0);
                        String reply = socket.recvStr();
                        long endTime = SystemClock.uptimeMillis();
                        // Throwing sends a missing or empty reply to the per-ping catch, so one
                        // failed ping is logged and the loop goes on.
                        if (Strings.isNullOrEmpty(reply)) {
                            throw new Exception("Empty");
                        }
                        // A non-numeric reply makes parseLong throw and is handled like any other
                        // failed ping. For example, with start 1000, end 1100 and reply 5050, the
                        // offset is -((5050-1100)+(5050-1000))/2 = -4000, which is the midpoint
                        // 1050 minus 5050.
                        long serverTime = Long.parseLong(reply);
                        // offset from the reply time to the midpoint of the round trip, negated
                        long offset = (((serverTime - endTime) + (serverTime - startTime)) / 2) * (-1);
                        // Wall-clock time of the last successful ping. It is set at construction
                        // and changes only after a reply parses.
                        this.lastUpdate = System.currentTimeMillis();
                        StringBuilder sb = new StringBuilder();
                        sb.append(offset);
                        String string = sb.toString();
                        SyncSubscriberActivity syncSubscriberActivity = this.listener;
                        if (syncSubscriberActivity != null) {
                            syncSubscriberActivity.receive(new SyncMessage("H", string));
                        }
                    } catch (Exception e) {
                        Log.e("XFA:SyncPinger", "Ping failed, e=" + e.getMessage());
                    }
                }
            } catch (Throwable th) {
                try {
                    context.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            context.close();
        } catch (Exception e2) {
            Log.e("XFA:SyncPinger", "Pinger: " + String.valueOf(e2.getClass()) + "/" + e2.getMessage());
        }
    }
}
