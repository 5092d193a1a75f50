package app.schedule;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Holds the format shared by log lines; HH is the 24-hour clock, so 2:30 pm shows as 14:30.
 */
public abstract class ScheduleState {
    /** The date and time format of the log lines, e.g. 2024-03-15 14:30:05. */
    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
}
