// Stand-in for the Renren SDK's UserInfo: the signed-in user with the token issued at login.
package com.renren.mobile.rmsdk.core.base;

public class UserInfo {
    private final long mUserId;
    private final String mUserName;
    private final String mAccessToken;
    private final long mExpiredIn;

    public UserInfo(long userId, String userName, String accessToken, long expiredIn) {
        mUserId = userId;
        mUserName = userName;
        mAccessToken = accessToken;
        mExpiredIn = expiredIn;
    }

    public long getUserId() { return mUserId; }
    public String getUserName() { return mUserName; }
    public String getAccessToken() { return mAccessToken; }
    /** Seconds the token stays valid. */
    public long getExpiredIn() { return mExpiredIn; }
}
