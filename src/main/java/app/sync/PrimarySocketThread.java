package app.sync;

import android.os.RemoteException;
import android.util.Log;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import zmq.ZError;

import uk.org.galrivio.sync.SyncMessage;

public final class PrimarySocketThread extends Thread {
    /**
     * Receives every message and every error; while it is null, messages are still read from the
     * socket but dropped.
     */
    public SyncSubscriberActivity listener;

    public final ZContext context;
    public final String endpoint;

    public PrimarySocketThread(ZContext context, String endpoint) {
        super();
        this.context = context;
        this.endpoint = endpoint;
    }

    @Override
    public final void run() {
        // Closing the shadow context at the end destroys the sockets made here, while the context
        // passed in stays open for its owner to close.
        try (ZContext context = ZContext.shadow(this.context)) {
            ZMQ.Poller poller = context.createPoller(2);
            // Control Socket to terminate thread
            ZMQ.Socket controlSocket = context.createSocket(SocketType.PAIR);
            controlSocket.connect("inproc://subctl");
            ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
            subscriber.connect(this.endpoint);
            // The subscriber subscribes twice, to "H" and then "M".
            subscriber.subscribe("H".getBytes());
            subscriber.subscribe("M".getBytes());
            poller.register(controlSocket);
            poller.register(subscriber);

            while (true) {
                if (Thread.currentThread().isInterrupted())
                    break;
                try {
                    poller.poll();
                    // Poller indexes follow registration order: 0 is the control socket and 1 is
                    // the subscriber.
                    if (poller.pollin(0)) {
                        controlSocket.recvStr();
                        break;
                    }
                    if (!poller.pollin(1))
                        continue;

                    SyncMessage m = new SyncMessage();
                    m.title = subscriber.recvStr();
                    m.message = subscriber.recvStr();

                    if (this.listener != null) {
                        this.listener.receive(m);
                    }
                } catch (RemoteException e) {
                    // A listener that fails to take a message loses that one, not the later ones.
                    Log.e("XFA:SyncSubscriber", "Unable to deliver message: " + e.getMessage());
                } catch (ZMQException e) {
                    // the queue has been terminated, stop the thread
                    if (e.getErrorCode() == ZError.ETERM)
                        break;
                    Log.e("XFA:SyncSubscriber", "Error processing message: " + e.getMessage());
                    // The error message gets no title; only its text and its error flag are set.
                    SyncMessage m = new SyncMessage();
                    m.message = e.getMessage();
                    m.error = true;

                    if (this.listener != null) {
                        this.listener.receive(m);
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside the per-message handling, such as a failed connect during setup,
            // end the thread and are reported once to the listener as an error.
            Log.e("XFA:SyncSubscriber", "Unable to start Sync queue: " + e.getClass() + "/" + e.getMessage());
            if (this.listener != null) {
                SyncMessage m = new SyncMessage();
                m.message = e.getMessage();
                m.error = true;
                try {
                    this.listener.receive(m);
                } catch (RemoteException e1) {
                    Log.e("XFA:SyncSubscriber", "Unable to start XMR queue: " + e1.getClass() + "/" + e1.getMessage());
                }
            }
        }
    }
}
