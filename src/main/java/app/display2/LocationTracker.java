package app.display2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import uk.org.galrivio.log.LogManager;

/**
 * Keeps the last known location of the device, for geo-aware schedules and stats. The providers
 * are chosen and registered by ManagerTask(0).
 */
public final class LocationTracker implements LocationListener {
    public static boolean hasLocation = false;
    public static Location lastLocation;

    public final Context context;
    public LocationManager locationManager;
    public boolean passiveEnabled, networkEnabled, gpsEnabled;

    public LocationTracker(Context context) {
        this.context = context;
    }

    /**
     * The newest last known location of the enabled providers, or null when none has one.
     */
    public final Location fetchLocation() throws SecurityException {
        // Providers are tried in this order, but the newest fix wins, so the order only settles
        // equal times: the earlier provider keeps its place.
        String[] providers = {"gps", "network", "passive"};
        boolean[] enabled = {gpsEnabled, networkEnabled, passiveEnabled};
        Location best = null;
        for (int i = 0; i < providers.length; i++) {
            if (!enabled[i]) {
                continue;
            }
            // locationManager must be set before this runs when any provider is enabled; without
            // location permission this throws SecurityException.
            Location location = locationManager.getLastKnownLocation(providers[i]);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * A null location (no fix yet) leaves the last one in place.
     */
    public final void updateLocation(Location location) {
        if (location == null) {
            return;
        }
        LogManager.getLogger("XFA:GeoManager").debug("updateLocation: %s, %s", location.getLatitude(), location.getLongitude());
        // Both fields are static, so every tracker shares the latest fix. hasLocation is never set
        // back to false here.
        lastLocation = location;
        hasLocation = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }
}
