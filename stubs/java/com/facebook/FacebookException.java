package com.facebook;

/**
 * Plain stand-in for the Facebook SDK 3.x FacebookException, for running under Robolectric and in
 * tests. It is not the real library.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
