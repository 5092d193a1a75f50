package events;

import java.util.ArrayList;

import app.display2.ScheduleItem;

/**
 * The assessed schedule differs from the one playing: its layouts, overlays and sync events.
 */
public class ScheduleChangeNotifyEvent {
    public ArrayList<ScheduleItem> layouts;
    public ArrayList<ScheduleItem> overlays;
    /**
     * All three lists start null until the poster sets them.
     */
    public ArrayList<ScheduleItem> syncLayouts;
}
