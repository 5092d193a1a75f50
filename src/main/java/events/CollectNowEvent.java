package events;

/**
 * Asks for the schedule to be assessed now. force runs it even while another assessment is
 * pending.
 */
public class CollectNowEvent {
    /**
     * Defaults to false; neither constructor sets it, so callers assign it.
     */
    public boolean force;

    public CollectNowEvent() {
    }

    // The int is not used.
    public CollectNowEvent(int unused) {
    }
}
