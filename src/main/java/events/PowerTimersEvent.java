package events;

import java.util.List;

public class PowerTimersEvent {
    /**
     * A raw List, so the element type is not fixed here.
     */
    public List timers;

    public PowerTimersEvent(List timers) {
        this.timers = timers;
    }
}
