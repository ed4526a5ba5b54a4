package com.facebook;

/**
 * Plain stand-in for the Facebook SDK 3.x FacebookOperationCanceledException, for running under
 * Robolectric and in tests. It is not the real library.
 */
public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
