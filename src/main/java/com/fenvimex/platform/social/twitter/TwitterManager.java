/*
 * Adapts the Twitter SDK to the SocialManager hooks for login, logout, user info, friend lists,
 * tweets and direct messages, and reports each outcome through the inherited onXxxCompleted
 * callbacks. Fabric is started with TwitterCore only when the Twitter app is installed, and
 * mIsInitialized records that, so each later operation checks it first. Login registers this
 * object as the activity-result listener, so the auth activity's result reaches mAuthClient. Most
 * results arrive later on SDK callbacks. Image tweets chain three steps (write PNG, upload media,
 * tweet with the media id), and direct messages go to one recipient at a time.
 */
package com.fenvimex.platform.social.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.util.ExternalStrageManager;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import retrofit.mime.TypedFile;

public class TwitterManager extends SocialManager
    implements FenvimexPlatform.OnActivityResultListener {

    public static final String CONSUMER_KEY = "twitter.consumerKey";
    public static final String CONSUMER_SECRET = "twitter.consumerSecret";

    private String mConsumerKey = null;
    private String mConsumerSecret = null;
    /**
     * Set to true only once Fabric has been started with TwitterCore. It is never reset here, so
     * it stays true after logout.
     */
    private boolean mIsInitialized = false;
    /**
     * Created on each login attempt. onActivityResultImpl reads it, so it must be set before an
     * activity result arrives.
     */
    private TwitterAuthClient mAuthClient;

    public TwitterManager(String consumerKey, String consumerSecret, Activity activity) {
        super(SnsType.TYPE_TWITTER, activity);
        initialize(consumerKey, consumerSecret);
    }

    /**
     * Inner class holding the active session's token and secret for the platform layer.
     */
    public class TwitterAccessToken implements SocialManager.AccessToken {
        public String mToken;
        public String mSecret;

        public TwitterAccessToken(String token, String secret) {
            mToken = token;
            mSecret = secret;
        }

        @Override
        public String toJsonString() {
            // Builds a two-field JSON object with the keys twitterToken and twitterTokenSecret.
            return String.format("{\"twitterToken\":\"%s\",\"twitterTokenSecret\":\"%s\"}",
                mToken, mSecret);
        }
    }

    /**
     * Probes the package manager for com.twitter.android. NameNotFoundException means the app is
     * absent, so the method returns false.
     */
    public static boolean checkApplicationInstall(Context context) {
        boolean installed = false;
        try {
            context.getPackageManager().getApplicationInfo("com.twitter.android", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    private void initialize(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;

        setupKit();
    }

    /**
     * Idempotent. Once initialized it returns true without rechecking. Otherwise it returns
     * whether this attempt succeeded. For example, if the app is missing at construction, the call
     * returns false, and a later login retries after the user installs the app.
     */
    private boolean setupKit() {
        boolean ret = true;
        if (!mIsInitialized) {

            // Twitter系 インストールチェックを先に行う
            if (checkApplicationInstall(getActivity())) {
                TwitterAuthConfig authConfig = new TwitterAuthConfig(mConsumerKey, mConsumerSecret);
                Fabric.with(getActivity(), new TwitterCore(authConfig));
                mIsInitialized = true;
            }
            ret = mIsInitialized;
        }
        return ret;
    }

    /**
     * Only the active session is cleared. The Fabric kit stays started, so isLoggedIn reports
     * false afterwards while mIsInitialized stays true.
     */
    private void shutdown() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @Override
    protected void loginImpl() {
        // Key check.
        if (mConsumerKey == null || mConsumerSecret == null) {
            // A null key or secret fails at once, before any store redirect or auth attempt.
            onLoginCompleted(ResultCode.RESULT_FAILURE);
            return;
        }

        // A false result here means the Twitter app is not installed. The user is sent to its
        // store page and the login is reported as canceled rather than failed.
        if (!setupKit()) {
            NPConfig config = FenvimexPlatform.getConfig();
            String uriString = "market://details?id=com.twitter.android";

            // The Amazon store type switches to the amzn scheme. A null config keeps the Play
            // market URI.
            if (config != null && config.getStoreType() == NPConst.StoreType.amazon) {
                uriString = "amzn://apps/android?p=com.twitter.android";
            }

            Uri uri = Uri.parse(uriString);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
            onLoginCompleted(ResultCode.RESULT_CANCELED);
        } else {
            // Registered before authorize starts, so that the result of the auth activity is
            // routed to onActivityResultImpl.
            FenvimexPlatform.setOnActivityResultListener(this);
            mAuthClient = new TwitterAuthClient();
            mAuthClient.authorize(getActivity(), new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    TwitterSession session = result.data;
                    // The numeric user id becomes a decimal string. requestUserInfoImpl builds
                    // UserInfo the same way.
                    mUserInfo = new UserInfo(String.valueOf(session.getUserId()),
                            session.getUserName());
                    onLoginCompleted(ResultCode.RESULT_SUCCESS);
                }

                @Override
                public void failure(TwitterException e) {
                    e.printStackTrace();
                    onLoginCompleted(ResultCode.RESULT_FAILURE);
                }
            });
        }
    }

    @Override
    public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data) {
        // 登録した OnActivityResultListener は直ちに不要なため削除する
        FenvimexPlatform.removeOnActivityResultListener(this);
        // Hands the result to the auth client, which then calls the success or failure callback
        // set up in loginImpl. Returning true marks the result as handled.
        mAuthClient.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    @Override
    protected void logoutImpl() {
        shutdown();
        onLogoutCompleted(ResultCode.RESULT_SUCCESS);
    }

    /**
     * True only when the kit is started and an active session exists.
     */
    public boolean isLoggedIn() {
        boolean ret = false;
        if (mIsInitialized) {
            TwitterSession session =
                    TwitterCore.getInstance().getSessionManager().getActiveSession();
            if (session != null) {
                ret = true;
            }
        }
        return ret;
    }

    public AccessToken getAccessToken() {
        TwitterAccessToken ret = null;
        // Null is returned when there is no session or the kit has not started.
        if (isLoggedIn()) {

            TwitterSession session =
                    TwitterCore.getInstance().getSessionManager().getActiveSession();
            TwitterAuthToken auth_token = session.getAuthToken();
            ret = new TwitterAccessToken(auth_token.token, auth_token.secret);
        }
        return ret;
    }

    @Override
    protected void requestUserInfoImpl() {
        // The info comes from the locally stored session, not from a network request.
        if (!mIsInitialized) {
            onUserInfoCompleted(ResultCode.RESULT_FAILURE);
        } else {
            TwitterSession session =
                    TwitterCore.getInstance().getSessionManager().getActiveSession();
            if (session != null) {
                mUserInfo = new UserInfo(String.valueOf(session.getUserId()),
                    session.getUserName());
                onUserInfoCompleted(ResultCode.RESULT_SUCCESS);
            } else {
                onUserInfoCompleted(ResultCode.RESULT_FAILURE);
            }
        }
    }

    @Override
    protected void requestFriendListImpl(final long cursor) {
        if (!mIsInitialized) {
            onFriendListCompleted(ResultCode.RESULT_FAILURE, 0);
        } else {
            // mIsInitialized does not guarantee a session; without a login the request fails.
            TwitterSession twitterSession = TwitterCore.
                    getInstance().getSessionManager().getActiveSession();
            if (twitterSession == null) {
                onFriendListCompleted(ResultCode.RESULT_FAILURE, 0);
                return;
            }

            // Built with the active session so that the friends request is made for the logged-in
            // user.
            FriendService friendService = new TwitterApiClientFriend(twitterSession).getFriendService();

            // Asks for a page of up to 20 users starting at cursor. Paging works by passing the
            // returned next_cursor into the next call.
            friendService.list(twitterSession.getUserId(), cursor, 20L, false, 0.0, new Callback<Friend>() {

                @Override
                public void success(Result<Friend> result) {
                    NPLog.i("Platform", "friend list success.");
                    List<UserInfo> friend_list = new LinkedList<UserInfo>();

                    for (Friend.User item : result.data.users) {
                        // Here the screen name fills the id slot of UserInfo, unlike login, which
                        // uses the numeric user id.
                        UserInfo info = new UserInfo(item.screen_name, item.name);
                        friend_list.add(info);
                    }
                    // Replaces the list with just this page, so callers must collect earlier pages
                    // themselves.
                    mFriendList = friend_list;
                    // next_cursor from the response is passed on unchanged. Failures report 0
                    // instead.
                    long next_cursor = result.data.next_cursor;

                    onFriendListCompleted(ResultCode.RESULT_SUCCESS, next_cursor);
                }

                @Override
                public void failure(TwitterException e) {
                    NPLog.e("Platform", "friend list error.");
                    e.printStackTrace();
                    onFriendListCompleted(ResultCode.RESULT_FAILURE, 0);
                }
            });
        }
    }

    protected void publishFeedImpl(String message, String name, String iconUrl,
            String caption, String description, String link) {
        // Only the message is tweeted. The name, icon, caption, description and link are not used.
        publishFeedImpl(message);
    }

    protected void publishFeedImpl(final String message) {
        if (!mIsInitialized) {
            onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
        } else {
            // Uses the SDK's default API client, unlike the image and friend paths, which build
            // clients from the session.
            TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();
            StatusesService statusesService = twitterApiClient.getStatusesService();
            statusesService.update(message, 0l, false, 0.0, 0.0, null, false, false, null, new Callback<Tweet>() {
                @Override
                public void success(Result<Tweet> result) {
                    onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
                }

                @Override
                public void failure(TwitterException e) {
                    onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
                }
            });
        }
    }

    /**
     * Posts an image tweet in two requests: the media upload, then a status update that references
     * the uploaded media.
     */
    protected void publishFeedImpl(final String message, Bitmap bitmap) {

        if (!mIsInitialized) {
            onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);

            File picture = ExternalStrageManager.WriteFile("Pictures","image.png", baos.toByteArray());

            // A null file from the storage helper is treated as a write failure, and no upload is
            // attempted.
            if (picture == null) {
                NPLog.e("Platform", "file write error.");
                onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
                return;
            }

            TypedFile typedFile = new TypedFile("multipart/form-data", picture);

            // Final so that both nested callbacks can reuse the same session for the upload and
            // the tweet.
            final TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
            MediaUploadService mediaService = new TwitterApiClientUpload(twitterSession).getMediaUploadService();
            mediaService.upload(typedFile, new Callback<Media>() {
                @Override
                public void success(Result<Media> result) {
                    NPLog.i("Platform", "file upload success.");
                    // The string form of the media id is what the status update uses to attach the
                    // image.
                    final String media_id = result.data.mediaIdString;
                    StatusesMediaService statusesService = new TwitterApiClientStatusesMedia(twitterSession).getStatusesMediaService();
                    // This runs only after the upload succeeds. Whichever step fails,
                    // onPublishFeedCompleted is called exactly once.
                    statusesService.update(message,null,false,null,null,null,false,false,media_id,new Callback<Tweet>() {
                        @Override
                        public void success(Result<Tweet> result) {
                            NPLog.i("Platform", "tweet success.");
                            onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
                        }

                        @Override
                        public void failure(TwitterException e) {
                            NPLog.e("Platform", "tweet error.");
                            e.printStackTrace();
                            onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
                        }
                    });
                }

                @Override
                public void failure(TwitterException e) {
                    NPLog.e("Platform", "file upload error.");
                    e.printStackTrace();
                    onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
                }
            });
        }
    }

    @Override
    protected void sendDirectMessageImpl(String message, List<String> to) {
        if (!mIsInitialized) {
            onSendDirectMessageCompleted(ResultCode.RESULT_FAILURE);
        } else {
            TwitterSession twitterSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
            DirectMessageService directMessageService = new TwitterApiClientDirectMessage(twitterSession).getDirectMessageService();
            // Sending starts at index 0, and each later recipient is reached from the previous
            // success callback.
            sendDirectMessagesFrom(directMessageService, message, to, 0);
        }
    }

    /**
     * Sends to the recipients one by one, moving to the next index only from a success callback.
     * For [a, b, c], sends to a and b each trigger the next send, and success at c (index 2 = size
     * - 1) completes. If b fails, c is never sent and a single failure is reported.
     */
    private void sendDirectMessagesFrom(final DirectMessageService directMessageService, final String message, final List<String> to, final int index) {
        // The list must hold at least one name, since index 0 is read without a size check.
        String screen_name = to.get(index);
        directMessageService.send(screen_name, message, new Callback<DirectMessage>() {
            @Override
            public void success(Result<DirectMessage> result) {
                NPLog.i("Platform", "direct message success. to=" + result.data.recipient_screen_name);
                // Recursion continues until the last index, so completion is reported once, after
                // the final send succeeds.
                if (index < to.size() - 1) {
                    sendDirectMessagesFrom(directMessageService, message, to, index + 1);
                } else  {
                    onSendDirectMessageCompleted(ResultCode.RESULT_SUCCESS);
                }
            }

            @Override
            public void failure(TwitterException e) {
                NPLog.e("Platform", "direct message error.");
                e.printStackTrace();
                onSendDirectMessageCompleted(ResultCode.RESULT_FAILURE);
            }
        });
    }
}
