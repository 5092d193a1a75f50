package events;

/**
 * The screenshot interval setting changed.
 */
public class ScreenShotIntervalChangedEvent {
}
