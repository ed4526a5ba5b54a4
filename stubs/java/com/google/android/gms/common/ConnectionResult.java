package com.google.android.gms.common;

/**
 * Plain stand-in for Google Play services' ConnectionResult, for running under Robolectric and in
 * tests. It is not the real library.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
