package events;

/**
 * New data is available for widgetId.
 */
public class WidgetDataAvailableEvent {
    public String widgetId;

    /**
     * widgetId is a String here, unlike the int widgetId of WebHookDurationActionEvent.
     */
    public WidgetDataAvailableEvent(String widgetId) {
        this.widgetId = widgetId;
    }
}
