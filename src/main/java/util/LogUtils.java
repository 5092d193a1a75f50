package util;

/**
 * String helpers for log and file-name text.
 */
public final class LogUtils {
    private LogUtils() {
    }

    /** The builder's text followed by the exception's message. */
    public static String describe(Throwable e, StringBuilder sb) {
        // A null message appends "null".
        return sb.append(e.getMessage()).toString();
    }

    /** The builder's text followed by {@code value} and {@code suffix}. */
    public static String concat(StringBuilder sb, Object value, String suffix) {
        // A null value appends "null", as does a null suffix.
        return sb.append(value).append(suffix).toString();
    }
}
