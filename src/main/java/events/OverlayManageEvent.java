package events;

/**
 * Asks DisplayManager2 to start the scheduled overlays and end the orphaned ones.
 */
public class OverlayManageEvent {
}
