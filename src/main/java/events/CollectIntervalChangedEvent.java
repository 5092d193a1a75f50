package events;

/**
 * The collect interval setting changed, so the XMDS alarm is set again.
 */
public class CollectIntervalChangedEvent {
}
