package events;

/**
 * Sync lead: tells the followers to return to the normal schedule.
 */
public class SyncPubScheduleNormalEvent {
}
