package events;

/**
 * A widget could not be expired after its duration ran out.
 */
public class ExpiryFailedEvent {
}
