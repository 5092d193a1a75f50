package events;

/**
 * Asks for the XMR binding to be set up again; heartbeatTimeout says XMR stopped sending
 * heartbeats.
 */
public class XmrReconfigureEvent {
    public boolean heartbeatTimeout;

    /**
     * Both constructors leave heartbeatTimeout false; set it after building.
     */
    public XmrReconfigureEvent() {
    }

    // The int is not used.
    public XmrReconfigureEvent(int unused) {
    }
}
