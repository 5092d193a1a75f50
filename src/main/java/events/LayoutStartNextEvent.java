package events;

/**
 * Starts the next layout: at the uptime tick when scheduled, otherwise straight away.
 */
public class LayoutStartNextEvent {
    public long tick;
    public boolean scheduled;

    /**
     * Leaves tick 0 and scheduled false, so the layout starts straight away.
     */
    public LayoutStartNextEvent() {
    }

    public LayoutStartNextEvent(long tick, boolean scheduled) {
        this.tick = tick;
        this.scheduled = scheduled;
    }
}
