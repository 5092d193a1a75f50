package exceptions;

/** A region could not start any of its widgets. */
public class RegionStartException extends RuntimeException {
    /**
     * Unchecked, unlike LayoutException, so it need not be declared where thrown.
     */
    public RegionStartException(String message) {
        super(message);
    }
}
