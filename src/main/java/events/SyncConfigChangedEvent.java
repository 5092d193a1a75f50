package events;

/**
 * The sync settings may have changed; restart rebinds the sync services from scratch.
 */
public class SyncConfigChangedEvent {
    public boolean restart;

    /**
     * Both constructors leave restart false; set it after building to rebind.
     */
    public SyncConfigChangedEvent() {
    }

    // The int is not used.
    public SyncConfigChangedEvent(int unused) {
    }
}
