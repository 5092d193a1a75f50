package exceptions;

/** A layout could not be prepared or started. */
public class LayoutException extends Exception {
    /**
     * Checked, so callers must handle it; the message says what failed.
     */
    public LayoutException(String message) {
        super(message);
    }
}
