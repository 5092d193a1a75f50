package events;

/**
 * Sync follower: the lead's next layout is for this schedule.
 */
public class NextScheduleEvent {
    public int scheduleId;

    /**
     * scheduleId is stored as given and is not checked here.
     */
    public NextScheduleEvent(int scheduleId) {
        this.scheduleId = scheduleId;
    }
}
