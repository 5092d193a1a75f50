package events;

/**
 * Carries no data; only its type matters to a receiver.
 */
public class HeartBeatEvent {
}
