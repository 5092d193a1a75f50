package events;

/**
 * A webhook that changes the duration of a widget on the current layout: trigger is "set",
 * "extend" or "expire", duration is in seconds.
 */
public class WebHookDurationActionEvent {
    public String trigger;
    public int widgetId;
    /**
     * In seconds; nothing here checks that trigger is one of the three.
     */
    public int duration;
}
