package events;

import org.joda.time.LocalDateTime;

/**
 * A layout-change action: a layout (or overlay) to play ahead of the schedule. changeMode
 * "replace" drops the actions already queued; awaitProvisioning holds it until XMDS has finished
 * provisioning.
 */
public class LayoutEntry {
    public int layoutId;
    public String actionId;
    public String changeMode;
    public boolean awaitProvisioning;
    public boolean isOverlay;
    public LocalDateTime date;
    public boolean expired;
    public int playCount;

    // Each check of the action counts as a play, the first being the play itself, so the action
    // is fulfilled once it has been checked again.
    public boolean isFulfilled() {
        return this.playCount > 1;
    }
}
