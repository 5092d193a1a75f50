package events;

/**
 * Puts the main layout and the overlays back in their stacking order.
 */
public class HomeRequest {
}
