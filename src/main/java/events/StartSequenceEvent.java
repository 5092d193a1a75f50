package events;

/**
 * Sync follower: move region regionId of this schedule's layout to widget sequence at the lead's
 * uptime tick startTick. syncKey is the tick until which a video stays paused.
 */
public class StartSequenceEvent {
    public int scheduleId;
    public int sequence;
    public String regionId;
    public long startTick;
    public long syncKey;

    /**
     * Fields match SyncPubWidgetStartEvent's StartSequence message: regionId is its region,
     * startTick its tick, and syncKey its videoPauseTick.
     */
    public StartSequenceEvent(int scheduleId, int sequence, String regionId, long startTick, long syncKey) {
        this.scheduleId = scheduleId;
        this.sequence = sequence;
        this.regionId = regionId;
        this.startTick = startTick;
        this.syncKey = syncKey;
    }
}
