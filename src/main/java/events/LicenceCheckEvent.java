package events;

/**
 * Asks for a manual licence check.
 */
public class LicenceCheckEvent {
}
