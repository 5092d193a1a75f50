package events;

/**
 * Sync follower: start the layout of this schedule at the lead's uptime tick.
 */
public class StartScheduleEvent {
    public int scheduleId;
    public long tick;

    /**
     * Same fields as the lead's StartSchedule message from SyncPubLayoutStartEvent.
     */
    public StartScheduleEvent(int scheduleId, long tick) {
        this.scheduleId = scheduleId;
        this.tick = tick;
    }
}
