package exceptions;

/** The ad exchange has no ad to play. */
public class NoAdspaceException extends Exception {
}
