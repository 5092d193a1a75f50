package events;

/**
 * A region has switched its widget: the main layout and the overlays go back in their stacking order.
 */
public class RegionMediaSwitchedEvent {
}
