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

    // Each check of the action while its layout is not playing counts, the first being before it
    // plays, so the action is fulfilled once it is checked again: its layout has been replaced or
    // could not play.
    public boolean isFulfilled() {
        // Example: playCount 1 after the first check is not fulfilled; the next check makes it 2,
        // and the action is fulfilled.
        return this.playCount > 1;
    }
}
