package app.sync;

import android.os.IInterface;

/**
 * Callback the publisher service is given on registration; the service never calls it back.
 */
public interface ISyncPublisherActivity extends IInterface {
}
