package events;

/**
 * Sync follower: the lead has left synced playback, so return to the normal schedule.
 */
public class NormalScheduleEvent {
}
