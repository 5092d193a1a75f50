package events;

/**
 * Asks the layout manager to prepare the next layout again.
 */
public class RestartRequest {
}
