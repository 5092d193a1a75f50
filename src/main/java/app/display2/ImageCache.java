package app.display2;

import java.util.Hashtable;

/**
 * Decoded images shared by the image widgets, keyed by uri, layout and region, so that widgets
 * showing the same image in the same place hold one bitmap between them.
 */
public final class ImageCache {
    public static final ImageCache instance = new ImageCache();

    /**
     * Every Hashtable call locks the whole table.
     */
    public final Hashtable entries = new Hashtable<>();
}
