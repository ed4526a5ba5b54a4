package com.facebook;

/**
 * Plain stand-in for the Facebook SDK 3.x SessionState, for running under Robolectric and in
 * tests. It is not the real library.
 */
public enum SessionState {
    CREATED,
    OPENED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
