// Stand-in for the Weibo SDK's WeiboException: an API request or authorization that failed.
package com.weibo.net;

public class WeiboException extends Exception {
    private final int mStatusCode;

    public WeiboException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() { return mStatusCode; }
}
