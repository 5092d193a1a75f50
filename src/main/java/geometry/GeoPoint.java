package geometry;

/**
 * A point of the plane the geofence test works in.
 */
public final class GeoPoint {
    public final double x;
    public final double y;

    /**
     * Plain plane coordinates; no range is checked for x or y.
     */
    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
