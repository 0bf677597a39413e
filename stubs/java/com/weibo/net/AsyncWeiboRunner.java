// Stand-in for the Weibo SDK's AsyncWeiboRunner: runs Weibo.request on a worker thread with the
// current access token and hands the answer to a listener on that thread.
package com.weibo.net;

import android.content.Context;

import java.io.IOException;

public class AsyncWeiboRunner {
    public interface RequestListener {
        void onComplete(String response);
        void onIOException(IOException e);
        void onError(WeiboException e);
    }

    private final Weibo mWeibo;

    public AsyncWeiboRunner(Weibo weibo) {
        mWeibo = weibo;
    }

    public void request(final Context context, final String url, final WeiboParameters params,
            final String httpMethod, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(mWeibo.request(context, url, params, httpMethod, mWeibo.getAccessToken()));
                } catch (WeiboException e) {
                    listener.onError(e);
                }
            }
        }.start();
    }
}
