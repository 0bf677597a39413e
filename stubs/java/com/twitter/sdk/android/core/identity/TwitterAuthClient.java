// Stand-in for the Twitter kit's TwitterAuthClient: asks the Twitter app (TwitterStandIn) to
// authorize the app's consumer key, and on its activity result makes the answered session active.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.TwitterStandIn;

public class TwitterAuthClient {

    public static final int REQUEST_CODE = 0x7477;

    private final TwitterCore mCore = TwitterCore.getInstance();
    private Callback<TwitterSession> mCallback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        mCallback = callback;
        Intent intent = new Intent(TwitterStandIn.ACTION_AUTHORIZE)
                .setPackage(TwitterStandIn.APP_PACKAGE)
                .putExtra(TwitterStandIn.EXTRA_CONSUMER_KEY, mCore.getAuthConfig().getConsumerKey());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback = mCallback;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        mCallback = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.failure(new TwitterException("Authorization canceled"));
        } else if (data.getStringExtra(TwitterStandIn.EXTRA_TOKEN) == null) {
            callback.failure(new TwitterException("Authorization failed: "
                    + data.getStringExtra(TwitterStandIn.EXTRA_ERROR)));
        } else {
            TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra(TwitterStandIn.EXTRA_TOKEN),
                            data.getStringExtra(TwitterStandIn.EXTRA_SECRET)),
                    data.getLongExtra(TwitterStandIn.EXTRA_USER_ID, 0),
                    data.getStringExtra(TwitterStandIn.EXTRA_SCREEN_NAME));
            mCore.getSessionManager().setActiveSession(session);
            callback.success(new Result<TwitterSession>(session, null));
        }
    }
}
