package events;

/**
 * A data connector set a criteria value.
 */
public class CriteriaChangedEvent {
}
