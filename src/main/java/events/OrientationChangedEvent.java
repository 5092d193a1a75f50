package events;

/**
 * The orientation setting changed.
 */
public class OrientationChangedEvent {
}
