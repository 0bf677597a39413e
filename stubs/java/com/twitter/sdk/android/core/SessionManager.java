// Stand-in for the Twitter kit's session manager: keeps the active session in memory.
package com.twitter.sdk.android.core;

public class SessionManager<T extends Session> {

    private T mActiveSession;

    public synchronized T getActiveSession() {
        return mActiveSession;
    }

    public synchronized void setActiveSession(T session) {
        mActiveSession = session;
    }

    public synchronized void clearActiveSession() {
        mActiveSession = null;
    }
}
