// Stand-in for the Twitter kit's TwitterCore: the kit Fabric registers, holding the app's keys,
// the session manager and API clients for the active session.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private final TwitterAuthConfig mAuthConfig;
    private final SessionManager<TwitterSession> mSessionManager = new SessionManager<TwitterSession>();

    public TwitterCore(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
    }

    public static TwitterCore getInstance() {
        TwitterCore core = Fabric.getKit(TwitterCore.class);
        if (core == null) {
            throw new IllegalStateException("Fabric.with() has not registered TwitterCore");
        }
        return core;
    }

    public TwitterAuthConfig getAuthConfig() {
        return mAuthConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return mSessionManager;
    }

    public TwitterApiClient getApiClient() {
        return new TwitterApiClient(mSessionManager.getActiveSession());
    }
}
