package events;

/**
 * Posted as each layout starts: checks that the heartbeat alarm has not been missed, and the state
 * of the views.
 */
public class HeartBeatInterlockEvent {
}
