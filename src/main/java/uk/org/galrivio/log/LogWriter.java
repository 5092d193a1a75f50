package uk.org.galrivio.log;

import android.util.Log;

/**
 * Writes formatted messages for one tag to the Android log. A message without arguments is written as it is.
 */
public final class LogWriter {
    private final String tag;

    LogWriter(String tag) {
        this.tag = tag;
    }

    private static String format(String format, Object... args) {
        // Text without arguments skips String.format, so a literal % in it cannot throw.
        return args.length == 0 ? format : String.format(format, args);
    }

    /**
     * trace and verbose both write at verbose level.
     */
    public void trace(String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public void verbose(String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    /**
     * log writes at debug level, the same as debug.
     */
    public void log(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }
}
