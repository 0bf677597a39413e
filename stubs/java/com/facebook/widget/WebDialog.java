// Stand-in for the Facebook SDK's WebDialog: the feed dialog. Once shown it is answered on the
// main thread as StubAccount.answer says; posting puts the story on the account's feed.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.StubAccount;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Session mSession;
        private final Bundle mParameters;
        private OnCompleteListener mListener = null;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            mSession = session;
            mParameters = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mSession, mParameters, mListener);
        }
    }

    private final Session mSession;
    private final Bundle mParameters;
    private final OnCompleteListener mListener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        mSession = session;
        mParameters = parameters;
        mListener = listener;
    }

    /**
     * Nothing is put on screen, unlike the SDK, whose show() opens a web view dialog; here the
     * answer is taken from StubAccount.answer on the main looper.
     */
    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                FacebookException error = null;
                if (StubAccount.answer == StubAccount.Answer.CANCEL) {
                    error = new FacebookOperationCanceledException("Dialog closed");
                } else {
                    try {
                        values.putString("post_id", StubAccount.postFeed(
                                mSession != null ? mSession.getAccessToken() : null, mParameters));
                    } catch (FacebookException e) {
                        error = e;
                    }
                }
                if (mListener != null) {
                    mListener.onComplete(values, error);
                }
            }
        });
    }
}
