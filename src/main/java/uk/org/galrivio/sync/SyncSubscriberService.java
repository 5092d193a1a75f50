/*
 * A bound service that, on bind, reads SYNC_ADDRESS and SYNC_PORT and starts four threads: a
 * controller, a primary socket thread on address:port, a pinger on address:port+1, and a plain
 * thread running workerTask. The first three share one new ZeroMQ context. The two SubscriberTask
 * instances differ only by the int they are built with: 0 for the worker, 1 for unbind. Unbinding
 * runs unbindTask on AsyncTask's executor.
 */
package uk.org.galrivio.sync;

import app.sync.ControllerThread;
import app.sync.SyncPinger;
import app.sync.PrimarySocketThread;
import app.sync.SyncSubscriberStub;
import app.sync.SubscriberTask;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import org.zeromq.ZContext;

public class SyncSubscriberService extends Service
{
  public ZContext context = null;

  public final SyncSubscriberStub binder = new SyncSubscriberStub(this);

  public final SubscriberTask workerTask  = new SubscriberTask(this, 0);
  public final SubscriberTask unbindTask  = new SubscriberTask(this, 1);

  public Thread          workerThread;
  public ControllerThread subscriberThread;
  public PrimarySocketThread primarySocketThread;
  public SyncPinger secondarySocketThread;

  public int     port;
  public String  address;

  @Override
  public final IBinder onBind(Intent paramIntent)
  {
    Bundle bundle = paramIntent.getExtras();
    // Without extras, nothing starts and binding returns null.
    if (bundle == null) {
      return null;
    }

    this.address = bundle.getString("SYNC_ADDRESS");
    this.port    = bundle.getInt("SYNC_PORT");

    this.context          = new ZContext();
    this.subscriberThread = new ControllerThread(this.context); this.subscriberThread.start();

    // For example, address A and port 5556 give A:5556 here and A:5557 for the pinger.
    this.primarySocketThread = new PrimarySocketThread(this.context, this.address + ":" + this.port);
    this.primarySocketThread.start();

    this.secondarySocketThread = new SyncPinger(this.context, this.address + ":" + (this.port + 1));
    this.secondarySocketThread.start();

    this.workerThread = new Thread(this.workerTask);
    this.workerThread.start();

    return this.binder;
  }

  @Override
  public final boolean onUnbind(Intent paramIntent)
  {
    AsyncTask.execute(this.unbindTask);

    return super.onUnbind(paramIntent);
  }
}
