// Stand-in for the Twitter kit's TwitterSession: the signed-in user's id, screen name and token.
package com.twitter.sdk.android.core;

public class TwitterSession extends Session {

    private final String mUserName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        super(authToken, userId);
        mUserName = userName;
    }

    public long getUserId() {
        return getId();
    }

    public String getUserName() {
        return mUserName;
    }
}
