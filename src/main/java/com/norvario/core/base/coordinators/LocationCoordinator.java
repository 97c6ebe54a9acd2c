/*
 * Returns the newest last-known location across the enabled providers, without requesting any
 * updates.
 */
package com.norvario.core.base.coordinators;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.norvario.core.base.CoordinatorActivity;

public class LocationCoordinator {
    private final CoordinatorActivity act;

    public LocationCoordinator(CoordinatorActivity act) {
        this.act = act;
    }

    /**
     * The last known location, or null without the permission or a fix.
     */
    public Location getLocation() {
        // Only the coarse permission is checked; without it, null is returned before the location
        // service is touched.
        if (act.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        LocationManager manager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // Example: a network fix at time 1000 and a GPS fix at time 900 keep the network fix;
            // providers without a fix are skipped.
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }
}
