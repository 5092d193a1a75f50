package events;

/**
 * Holds the old and the new path; both start null until set.
 */
public class StorageLocationChangedEvent {
    public String oldLocation;
    public String newLocation;
}
