/*
 * Turns an incoming image share into a ScreenShotExternalEvent that carries the file path of the
 * shared Uri; anything else is ignored.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import events.ScreenShotExternalEvent;

/**
 * Broadcast receiver which receives an externally captured screenshot image
 */
public class ExternalScreenShotReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {

        // getType returns the MIME type, not the action; only types starting with image/ pass, and
        // a null type or a missing EXTRA_STREAM Uri ends the call silently.
        String action = intent.getType();
        if (action != null && (action.startsWith("image/"))) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                String imageFilePath = uri.getPath();
                EventBus.getDefault().post(new ScreenShotExternalEvent(imageFilePath));
            }
        }
    }
}
