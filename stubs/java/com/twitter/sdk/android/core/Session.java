// Stand-in for the Twitter kit's Session: an account id and the token its requests are signed with.
package com.twitter.sdk.android.core;

public class Session {

    private final TwitterAuthToken mAuthToken;
    private final long mId;

    public Session(TwitterAuthToken authToken, long id) {
        mAuthToken = authToken;
        mId = id;
    }

    public TwitterAuthToken getAuthToken() {
        return mAuthToken;
    }

    public long getId() {
        return mId;
    }
}
