/*
 * Checked exception that carries a message together with its underlying cause.
 */
package app.callback;

public final class WrappedException extends Exception {
    public WrappedException(String errorMessage, Throwable err) {
        super(errorMessage, err);
    }
}
