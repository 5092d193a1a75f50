package app.support;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;

import org.json.JSONException;

import app.closeable.CompatUtils;

public final class GeoFence {

    /**
     * The geofence test: whether the point lies in a polygon of the GeoJSON fence (a polygon, a
     * multi-polygon, a feature or a feature collection of them).
     */
    public static boolean containsPoint(Point point, String geoJson) throws JSONException {
        return containsPoint(point, GeoJSON.parse(geoJson));
    }

    /**
     * Recurses through feature collections and features. Any other geometry, such as a point or a
     * line, gives false.
     */
    private static boolean containsPoint(Point point, GeoJSONObject fence) {
        if (fence instanceof FeatureCollection) {
            for (Feature feature : ((FeatureCollection) fence).getFeatures()) {
                if (containsPoint(point, feature)) {
                    return true;
                }
            }
        } else if (fence instanceof Feature) {
            // A feature without geometry gives false, because null matches no instanceof test.
            return containsPoint(point, ((Feature) fence).getGeometry());
        } else if (fence instanceof MultiPolygon) {
            for (Polygon polygon : ((MultiPolygon) fence).getPolygons()) {
                if (CompatUtils.polygonContains(point, polygon)) {
                    return true;
                }
            }
        } else if (fence instanceof Polygon) {
            return CompatUtils.polygonContains(point, (Polygon) fence);
        }
        // Also reached when no feature or polygon in a collection or multi-polygon contained the
        // point.
        return false;
    }
}
