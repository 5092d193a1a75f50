/*
 * Runnable that posts a ScreenShotExternalEvent carrying its payload on the default EventBus when
 * run; kind selects a switch case, but every case, including the default, posts the same event.
 */
package app.core;

import events.ScreenShotExternalEvent;
import de.greenrobot.event.EventBus;

public final class EventDispatchTask implements Runnable {
    public final int kind;
    public final String payload;

    public EventDispatchTask(String payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                EventBus.getDefault().post(new ScreenShotExternalEvent(payload));
                break;
            case 1:
                EventBus.getDefault().post(new ScreenShotExternalEvent(payload));
                break;
            default:
                EventBus.getDefault().post(new ScreenShotExternalEvent(payload));
        }
    }
}
