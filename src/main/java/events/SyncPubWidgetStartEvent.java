package events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync lead: tells the followers to move the region with this key to widget sequence at uptime
 * tick, holding a video paused until videoPauseTick.
 */
public class SyncPubWidgetStartEvent {
    public int scheduleId;
    public int sequence;
    public String region;
    public long tick;
    public long videoPauseTick;

    public SyncPubWidgetStartEvent(int scheduleId, int sequence, String region, long tick, long videoPauseTick) {
        this.scheduleId = scheduleId;
        this.sequence = sequence;
        this.region = region;
        this.tick = tick;
        this.videoPauseTick = videoPauseTick;
    }

    /**
     * The names differ from StartSequenceEvent, where region, tick and videoPauseTick are
     * regionId, startTick and syncKey. A null region leaves that key out, because org.json's put
     * removes a null value.
     */
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "StartSequence");
        object.put("scheduleId", this.scheduleId);
        object.put("sequence", this.sequence);
        object.put("region", this.region);
        object.put("tick", this.tick);
        object.put("videoPauseTick", this.videoPauseTick);
        return object.toString();
    }
}
