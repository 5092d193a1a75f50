package events;

import app.display2.ScheduleItem;

/**
 * A layout has expired (or the splash is asked for): name says which, scheduleItem is the item it
 * was playing for.
 */
public class LayoutExpiredEvent {
    public int layoutId;
    public ScheduleItem scheduleItem;
    public String name;

    /**
     * No value is checked; name tells a layout expiry from a splash request.
     */
    public LayoutExpiredEvent(int layoutId, ScheduleItem scheduleItem, String name) {
        this.layoutId = layoutId;
        this.scheduleItem = scheduleItem;
        this.name = name;
    }
}
