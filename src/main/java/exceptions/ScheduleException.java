package exceptions;

/** The schedule file could not be read. */
public class ScheduleException extends Exception {
}
