package events;

/**
 * Asks for an I-frame capture of the screen.
 */
public class IframeCaptureEvent {
}
