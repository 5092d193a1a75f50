package events;

import app.display2.Layout;

/**
 * Names the overlay layout to start, held by reference.
 */
public class OverlayStartEvent {
    public Layout layout;

    public OverlayStartEvent(Layout layout) {
        this.layout = layout;
    }
}
