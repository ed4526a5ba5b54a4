package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Plain stand-in for the Facebook SDK 3.x Session, for running under Robolectric and in tests. It
 * is not the real library and reaches no server: opening a session signs in at once. Unlike the
 * real SDK, getActiveSession never returns null; it gives a new, unopened session when none is
 * active.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    public static synchronized Session getActiveSession() {
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = getActiveSession();
        session.state = SessionState.OPENED;
        if (callback != null) {
            callback.call(session, session.state, null);
        }
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    /**
     * The stand-in starts no login activity, so no result is ever its own.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
