package events;

/**
 * The default layout could not run, so the schedule needs assessing again.
 */
public class ScheduleUpdatedEvent {
}
