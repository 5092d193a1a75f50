package events;

/**
 * Asks the location tracker for a fresh fix.
 */
public class LocationRequestEvent {
}
