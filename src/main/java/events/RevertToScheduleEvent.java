package events;

/**
 * Drops all queued layout-change actions and returns to the schedule.
 */
public class RevertToScheduleEvent {
}
