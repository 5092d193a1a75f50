package app.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public final class ControllerThread extends Thread {
    // 0 drives the sync subscriber control socket, 1 drives the XMR control socket.
    public final int kind;

    /**
     * Sets kind 1 but leaves queue and context null, so both must be assigned before
     * interruptQueue or run is called.
     */
    public ControllerThread() {
        super();
        kind = 1;
    }

    /**
     * Raw queue holding SyncCommand objects for kind 0 and XmrCommand objects for kind 1; run
     * casts each item it takes to the type that matches kind.
     */
    public LinkedBlockingQueue queue;

    public ZContext context;

    /**
     * Sets kind 0 and creates a fresh unbounded queue, so SyncCommand items can be queued at once.
     */
    public ControllerThread(ZContext context) {
        super();
        this.kind = 0;
        this.queue = new LinkedBlockingQueue();
        this.context = context;
    }

    /**
     * Puts a TERM command of the kind's type on the queue. The queue is unbounded, so put does not
     * wait for space; an InterruptedException is only logged.
     */
    public final void interruptQueue() {
        switch(this.kind) {
            case 0: {
                try {
                    SyncCommand command = new SyncCommand();
                    command.action = "TERM";
                    this.queue.put(command);
                }
                catch(InterruptedException e) {
                    Log.e("XFA:SyncController", "interruptQueue: " + e.getClass() + "/" + e.getMessage());
                }

                return;
            }
            default: {
                try {
                    XmrCommand command = new XmrCommand();
                    command.action = "TERM";
                    this.queue.put(command);
                }
                catch(InterruptedException e) {
                    Log.e("XFA:XmrController", "interruptQueue: " + e.getClass() + "/" + e.getMessage());
                }

                return;
            }
        }
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                try {
                    ZContext ctx = ZContext.shadow(this.context);
                    waitForTerm: {
                        try {
                            ZMQ.Socket socket = ctx.createSocket(SocketType.PAIR);
                            socket.bind("inproc://subctl");
                            // Checks the interrupt flag before each blocking take and discards
                            // every non-TERM command. An interrupt that arrives during take throws
                            // InterruptedException, which the outer catch logs.
                            do {
                                if(Thread.currentThread().isInterrupted()) {
                                    // Interrupted: close without sending TERM.
                                    break waitForTerm;
                                }
                            }
                            while(!((SyncCommand)this.queue.take()).action.equals("TERM"));

                            socket.send("TERM".getBytes(), 0);
                        }
                        catch(Throwable e) {
                            // Closes the shadow context before rethrowing, so its socket is
                            // released even on failure; a close error is attached to the original.
                            try {
                                ctx.close();
                            }
                            catch(Throwable closeError) {
                                e.addSuppressed(closeError);
                            }

                            throw e;
                        }
                    }

                    // Reached both after TERM is sent and after the labelled break for an
                    // interrupt.
                    ctx.close();
                }
                catch(Exception e) {
                    Log.e("XFA:SyncController", e.getClass() + "/" + e.getMessage());
                }

                return;
            }
            default: {
                ZContext ctx = ZContext.shadow(this.context);
                try {
                    ZMQ.Socket socket = ctx.createSocket(SocketType.PAIR);
                    socket.bind("inproc://xmrctl");
                    // Same wait as the kind 0 branch, but an interrupt returns at once; the
                    // finally block still closes the context.
                    do {
                        if(Thread.currentThread().isInterrupted()) {
                            return;
                        }
                    }
                    while(!((XmrCommand)this.queue.take()).action.equals("TERM"));

                    socket.send("TERM".getBytes(), 0);
                }
                catch(Exception e) {
                    Log.e("XFA:XmrController", e.getClass() + "/" + e.getMessage());
                }
                finally {
                    ctx.close();
                }

                return;
            }
        }
    }
}
