/*
 * A bound service that, on bind, creates a ZeroMQ context and starts two threads sharing it: a
 * publisher on the SYNC_PUB_PORT extra and a responder on the next port. The returned binder stub
 * and the unbind task are both built around this service. On unbind, unbindTask runs on
 * AsyncTask's executor instead of the main thread.
 */
package uk.org.galrivio.sync;

import app.sync.PlaybackRunnable;
import app.sync.SyncPublisher;
import app.sync.SyncPublisherStub;
import app.sync.SyncResponder;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.zeromq.ZContext;

import uk.org.galrivio.log.LogManager;

public class SyncPublisherService extends Service
{
  public ZContext context = null;

  public final SyncPublisherStub binder  = new SyncPublisherStub(this);
  public final PlaybackRunnable    unbindTask = new PlaybackRunnable(this, 0);

  public SyncPublisher   publishThread;
  public SyncResponder forwarderThread;

  @Override
  public final IBinder onBind(Intent paramIntent)
  {
    Bundle bundle = paramIntent.getExtras();
    // With no extras, binding returns null and no context or thread is created.
    if (bundle == null) {
      return null;
    }

    // Reads 0 if the key is absent.
    int port = bundle.getInt("SYNC_PUB_PORT");

    Log.v("XFA:SyncPublishService", "onBind: binding a PUB socket to " + port);

    context       = new ZContext();
    publishThread = new SyncPublisher(context, port);
    publishThread.start();

    // The forwarder listens on the port after the publisher's
    forwarderThread = new SyncResponder();
    forwarderThread.context = context;
    // For example, publisher port 5556 puts the responder on 5557.
    forwarderThread.port = port + 1;
    forwarderThread.start();

    return this.binder;
  }

  @Override
  public final boolean onUnbind(Intent paramIntent)
  {
    LogManager.getLogger("XFA:SyncPublishService").info("onUnbind");

    AsyncTask.execute(this.unbindTask);

    return super.onUnbind(paramIntent);
  }
}
