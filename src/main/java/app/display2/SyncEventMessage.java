package app.display2;

import de.greenrobot.event.EventBus;

import events.SyncPubScheduleNextEvent;

/**
 * Sync lead: tells the followers that the schedule's sync event comes next.
 */
public final class SyncEventMessage implements Runnable {
    public final int scheduleId;

    public SyncEventMessage(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public final void run() {
        // Goes out on the default EventBus, so every subscriber registered there gets the schedule
        // id.
        EventBus.getDefault().post(new SyncPubScheduleNextEvent(this.scheduleId));
    }
}
