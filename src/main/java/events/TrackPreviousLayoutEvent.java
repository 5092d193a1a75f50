package events;

/**
 * Asks for the layout with this id to be stopped.
 */
public class TrackPreviousLayoutEvent {
    /**
     * Holds the layout's id as an int, not a Layout.
     */
    public int layout;
}
