package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Plain stand-in for Google Play services' LocationServices, for running under Robolectric and in
 * tests. It is not the real library.
 */
public class LocationServices {
    public static final Api<Void> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
