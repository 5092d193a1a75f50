package events;

/**
 * Asks for a screenshot of the player's own view to be sent to the CMS.
 */
public class ScreenShotRequestedEvent {
}
