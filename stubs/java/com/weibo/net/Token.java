// Stand-in for the Weibo SDK's Token: an access token and the seconds it stays valid.
package com.weibo.net;

public class Token {
    private final String mToken;
    private final long mExpiresIn;

    public Token(String token, long expiresIn) {
        mToken = token;
        mExpiresIn = expiresIn;
    }

    public String getToken() { return mToken; }
    public long getExpiresIn() { return mExpiresIn; }
}
