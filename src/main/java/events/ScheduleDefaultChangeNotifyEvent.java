package events;

import app.display2.ScheduleItem;

/**
 * The schedule's default layout changed.
 */
public class ScheduleDefaultChangeNotifyEvent {
    /**
     * The new default layout item, which starts null until set.
     */
    public ScheduleItem layout;
}
