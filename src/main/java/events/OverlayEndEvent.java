package events;

import app.display2.Layout;

/**
 * Names the overlay layout that ends; layout starts null until set.
 */
public class OverlayEndEvent {
    public Layout layout;
}
