package events;

/**
 * Shows the info screen for this many seconds.
 */
public class ShowInfoScreenEvent {
    /**
     * Seconds, not milliseconds; starts at 0 until the poster sets it.
     */
    public int seconds;
}
