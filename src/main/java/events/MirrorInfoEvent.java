package events;

/**
 * Shrinks the display to percentage of the screen, placed at position (for example "bottom-right").
 */
public class MirrorInfoEvent {
    /**
     * A whole-number percentage; no range is checked here.
     */
    public int percentage;
    public String position;
}
