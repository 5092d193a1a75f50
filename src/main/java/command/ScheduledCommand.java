package command;

import org.joda.time.LocalDateTime;

/**
 * A command the schedule asks to run at a given time; executed is set once it has been handed on.
 */
public final class ScheduledCommand {
    public String code;
    /**
     * A local time with no zone, as Joda's LocalDateTime keeps it.
     */
    public LocalDateTime date;
    public boolean executed;
}
