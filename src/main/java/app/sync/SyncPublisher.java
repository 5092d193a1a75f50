package app.sync;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;

import uk.org.galrivio.sync.SyncMessage;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * A background thread that binds a control socket and a TCP publisher on the given port, then
 * publishes queued messages. The stop message that interruptQueue queues ends the loop.
 */
public final class SyncPublisher extends Thread {
    public final ZContext context;
    public final int port;
    public final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    private final SyncMessage stop = new SyncMessage("TERM", "");

    public SyncPublisher(ZContext context, int port) {
        this.context = context;
        this.port = port;
    }

    public final void interruptQueue() {
        try {
            // The sentinel is recognised as this very object, so a real message sent on the
            // channel "TERM" is published like any other.
            this.queue.put(this.stop);
        } catch (InterruptedException e) {
            Log.e("XFA:SyncPublisher", "interruptQueue: " + String.valueOf(e.getClass()) + "/" + e.getMessage());
        }
    }

    @Override
    public final void run() {
        try {
            ZContext context = ZContext.shadow(this.context);
            try {
                ZMQ.Socket control = context.createSocket(SocketType.PAIR);
                control.bind("inproc://pubctl");
                ZMQ.Socket publisher = context.createSocket(SocketType.PUB);
                publisher.bind("tcp://*:" + this.port);
                while (!Thread.currentThread().isInterrupted()) {
                    SyncMessage syncMessage = (SyncMessage) this.queue.take();
                    if (syncMessage == this.stop) {
                        // On shutdown, "TERM" is sent over the inproc control socket before
                        // leaving the loop.
                        control.send("TERM".getBytes(), 0);
                        break;
                    } else {
                        // channel goes first as a multi-part frame, then the message body
                        Charset charset = ZMQ.CHARSET;
                        // SNDMORE marks the channel frame as having more parts to follow. The
                        // message frame closes the multipart send. Both are encoded in the same
                        // charset.
                        publisher.send(syncMessage.title.getBytes(charset), ZMQ.SNDMORE);
                        publisher.send(syncMessage.message.getBytes(charset), 0);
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
        } catch (Exception e) {
            Log.e("XFA:SyncPublisher", "Publisher Sync REQ: " + String.valueOf(e.getClass()) + "/" + e.getMessage());
        }
    }
}
