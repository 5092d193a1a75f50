package exceptions;

/** The schedule has no layout to play. */
public class EmptyScheduleException extends Exception {
}
