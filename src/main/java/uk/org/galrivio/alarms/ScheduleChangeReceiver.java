/*
 * Triggers a collection whenever its broadcast arrives by posting a CollectNowEvent on the default
 * EventBus; it schedules no alarm itself.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import events.CollectNowEvent;

public class ScheduleChangeReceiver extends BroadcastReceiver {
    public static final int requestCode = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new CollectNowEvent());
    }
}
