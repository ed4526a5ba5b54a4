package com.google.android.gms.common;

import android.content.Context;

/**
 * Plain stand-in for Google Play services' GooglePlayServicesUtil, for running under Robolectric
 * and in tests. It is not the real library: the stand-in services are always there.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
