package events;

/**
 * Asks DisplayManager2 to refresh the Adspace Exchange (the adspace alarm fired).
 */
public class AdspaceRefreshEvent {
}
