package events;

/**
 * The schedule-change alarm fired at the next schedule boundary.
 */
public class ScheduleChangeEvent {
}
