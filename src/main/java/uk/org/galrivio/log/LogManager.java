package uk.org.galrivio.log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the app's loggers, one {@link LogWriter} per tag.
 */
public final class LogManager {
    private static final ConcurrentHashMap<String, LogWriter> writers = new ConcurrentHashMap<>();

    private LogManager() {
    }

    public static LogWriter getLogger(String tag) {
        // computeIfAbsent makes concurrent first calls for a tag share one writer.
        return writers.computeIfAbsent(tag, LogWriter::new);
    }
}
