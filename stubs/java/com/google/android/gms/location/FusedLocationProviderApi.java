package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Plain stand-in for Google Play services' FusedLocationProviderApi, for running under
 * Robolectric and in tests. It is not the real library: the last location is the newest last
 * known fix of the system LocationManager's enabled providers.
 */
public class FusedLocationProviderApi {

    /**
     * Returns null when no provider has a fix. Like the real call, it throws SecurityException
     * when the app lacks the location permission.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
