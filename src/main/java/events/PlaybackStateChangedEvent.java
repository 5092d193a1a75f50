package events;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * Proof of play: a layout or widget started or ended ("layout_start", "layout_end",
 * "widget_start", "widget_end") at time. Records are matched by key; complete means the closed
 * record is sent to the CMS.
 */
public class PlaybackStateChangedEvent {
    public String type;
    public boolean complete;
    public LocalDateTime time;
    public String key;
    public int scheduleId;
    public int layoutId;
    public String widgetId;
    public int collectAfterPlays;
    /**
     * Starts empty, never null, so callers can add tags straight away.
     */
    public ArrayList<String> tags = new ArrayList<>();

    public PlaybackStateChangedEvent(String type, boolean complete) {
        this.type = type;
        this.complete = complete;
        // time is taken when the event is built, not when it is handled, so build it at the change
        // itself.
        this.time = new LocalDateTime();
    }
}
