package geometry;

/**
 * The segment from start to end, with the slope and y-intercept of its line; a vertical segment
 * has neither.
 */
public final class LineSegment {
    public final GeoPoint start;
    public final GeoPoint end;
    public final double slope;
    public final double intercept;
    public final boolean vertical;

    public LineSegment(GeoPoint start, GeoPoint end) {
        this.start = start;
        this.end = end;
        // Example: (0,1) to (2,5) gives slope 2 and intercept 1. Equal x values mark the segment
        // vertical instead of dividing by zero.
        if (end.x - start.x != 0) {
            this.slope = (end.y - start.y) / (end.x - start.x);
            this.intercept = start.y - this.slope * start.x;
            this.vertical = false;
        } else {
            this.slope = Double.NaN;
            this.intercept = Double.NaN;
            this.vertical = true;
        }
    }
}
