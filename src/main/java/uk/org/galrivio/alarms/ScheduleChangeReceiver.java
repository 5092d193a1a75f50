package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import i4.d;

import events.ScheduleChangeEvent;

public class ScheduleChangeReceiver extends BroadcastReceiver {
    public static final int requestCode = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        d.b().e(new ScheduleChangeEvent());
    }
}
