package events;

/**
 * Asks for the data of widgetId to be fetched: when it is out of date, or always when force is set.
 */
public class WidgetDataUpdateEvent {
    public String widgetId;
    /**
     * False by default, so data that is still up to date is not fetched.
     */
    public boolean force;
}
