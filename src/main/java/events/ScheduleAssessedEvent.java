package events;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

import app.display2.ScheduleItem;

/**
 * Posted after each schedule assessment: the items read, whether a global dependant file is
 * invalid, and when the next assessment is due.
 */
public class ScheduleAssessedEvent {
    public ArrayList<ScheduleItem> scheduleItems;
    public boolean hasInvalidDependants;
    /**
     * A local time with no zone, as Joda's LocalDateTime keeps it.
     */
    public LocalDateTime nextRunDate;
}
