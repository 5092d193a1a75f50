package events;

/**
 * Posted once, shortly after the display manager starts.
 */
public class StartupRequestEvent {
}
