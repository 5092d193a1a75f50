package events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync lead: tells the followers to start the layout of this schedule at uptime tick.
 */
public class SyncPubLayoutStartEvent {
    public int scheduleId;
    public long tick;

    public SyncPubLayoutStartEvent(int scheduleId, long tick) {
        this.scheduleId = scheduleId;
        this.tick = tick;
    }

    /**
     * Example: scheduleId 7 and tick 1200 give an object with type StartSchedule, scheduleId 7 and
     * tick 1200.
     */
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "StartSchedule");
        object.put("scheduleId", this.scheduleId);
        object.put("tick", this.tick);
        return object.toString();
    }
}
