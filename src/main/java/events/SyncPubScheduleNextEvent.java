package events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync lead: tells the followers which schedule's layout comes next.
 */
public class SyncPubScheduleNextEvent {
    public int scheduleId;

    public SyncPubScheduleNextEvent(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Example: scheduleId 7 gives an object with type NextSchedule and scheduleId 7, and nothing
     * else.
     */
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "NextSchedule");
        object.put("scheduleId", this.scheduleId);
        return object.toString();
    }
}
