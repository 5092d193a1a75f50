package events;

/**
 * Fires the webhook action with this trigger code; a sourceId of 0 matches any source.
 */
public class WebHookTriggerActionEvent {
    public String triggerCode;
    public int sourceId;

    /**
     * Pass sourceId 0 to match this trigger code from any source.
     */
    public WebHookTriggerActionEvent(String triggerCode, int sourceId) {
        this.triggerCode = triggerCode;
        this.sourceId = sourceId;
    }
}
