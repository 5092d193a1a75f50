package geometry;

/**
 * The smallest axis-aligned box around a set of points.
 */
public final class BoundingBox {
    /**
     * All four start at 0; nothing enforces that min is at most max.
     */
    public double minX;
    public double maxX;
    public double minY;
    public double maxY;
}
