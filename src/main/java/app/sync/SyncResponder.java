package app.sync;

import android.os.SystemClock;
import android.util.Log;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import zmq.ZError;

public final class SyncResponder extends Thread {
    /**
     * Both context and port must be set before the thread starts, since run reads them once during
     * setup.
     */
    public ZContext context;
    public int port;

    @Override
    public final void run() {
        Log.v("XFA:SyncResponder", "run: started");
        try (ZContext context = ZContext.shadow(this.context)) {
            ZMQ.Poller poller = context.createPoller(2);
            // Control Socket to terminate thread
            ZMQ.Socket controlSocket = context.createSocket(SocketType.PAIR);
            controlSocket.connect("inproc://pubctl");
            // A REP socket must alternate receive and send, so each request is read before its
            // reply goes out, and exactly one reply follows each request.
            ZMQ.Socket in = context.createSocket(SocketType.REP);
            String address = "tcp://*:" + port;
            in.bind(address);
            poller.register(controlSocket);
            poller.register(in);

            while (true) {
                if (Thread.currentThread().isInterrupted())
                    break;
                try {
                    poller.poll();
                    // Any readable control message ends the loop; the message itself is left
                    // unread.
                    if (poller.pollin(0))
                        break;
                    else if (poller.pollin(1)) {
                        // Retrieve the message.
                        in.recvStr();
                        // The reply is this device's uptimeMillis, the clock of its ticks, as
                        // decimal text, for example "123456".
                        String data = "" + SystemClock.uptimeMillis();
                        in.send(data.getBytes(), 0);
                    }
                } catch (ZMQException e) {
                    // the queue has been terminated, stop the thread
                    if (e.getErrorCode() == ZError.ETERM)
                        break;
                    Log.e("XFA:SyncResponder", "Error processing message: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("XFA:SyncResponder", "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        }
    }
}
