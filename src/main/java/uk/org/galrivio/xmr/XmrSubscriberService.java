package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

import org.zeromq.ZContext;

import app.sync.ControllerThread;

/**
 * The XMR push channel: while bound, subscribes to the CMS's XMR publisher for its heartbeat and
 * for the commands sent on this display's channel.
 */
public class XmrSubscriberService extends Service
{
  public ZContext context;
  public ControllerThread controllerThread;
  public XmrSocketThread socketThread;

  @Override
  public final IBinder onBind(Intent intent)
  {
    Bundle bundle = intent.getExtras();
    // Without extras no context or thread is created and no binder is returned.
    if (bundle == null) {
      return null;
    }

    String address = bundle.getString("XMR_ADDRESS");
    String channel = bundle.getString("XMR_CHANNEL");

    // One context for both threads; the socket thread closes it when it stops.
    this.context = new ZContext();

    // Sends TERM on inproc://xmrctl when it is interrupted, which stops the socket thread
    this.controllerThread = new ControllerThread();
    this.controllerThread.queue = new LinkedBlockingQueue();
    this.controllerThread.context = this.context;
    this.controllerThread.start();

    this.socketThread = new XmrSocketThread(this.context, address, channel);
    this.socketThread.start();

    return new Binder();
  }

  @Override
  public final boolean onUnbind(Intent intent)
  {
    // Stops through the controller thread, since the socket thread's poll waits without a timeout
    // and only TERM wakes it.
    this.controllerThread.interruptQueue();

    return super.onUnbind(intent);
  }
}
