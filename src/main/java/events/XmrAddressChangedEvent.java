package events;

/**
 * Asks for the XMR binding to be set up again; heartbeatTimeout says XMR stopped sending
 * heartbeats.
 */
public class XmrAddressChangedEvent {
    public boolean heartbeatTimeout;

    public XmrAddressChangedEvent() {
    }

    // The int is not used.
    public XmrAddressChangedEvent(int unused) {
    }
}
