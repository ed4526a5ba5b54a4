package com.google.android.gms.common.api;

/**
 * Plain stand-in for Google Play services' Api, for running under Robolectric and in tests. It is
 * not the real library. O is the type of the options the API takes.
 */
public final class Api<O> {
}
