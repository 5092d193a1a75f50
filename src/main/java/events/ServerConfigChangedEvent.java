package events;

/**
 * The CMS address or keys changed.
 */
public class ServerConfigChangedEvent {
}
