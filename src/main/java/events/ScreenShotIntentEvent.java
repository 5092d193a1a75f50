package events;

/**
 * Asks for the status text to be sent to the CMS.
 */
public class ScreenShotIntentEvent {
}
