/*
 * Adapts the Renren mobile SDK to the platform's SocialManager contract: a constructor configures
 * the RMConnectCenter, and each *Impl method starts an SDK call and reports its outcome through
 * the matching on...Completed callback of the superclass. Login hands control to an SDK activity,
 * so the manager registers itself with FenvimexPlatform to receive the activity result, and it
 * unregisters once the SDK consumes that result. User and friend results are stored in the
 * superclass fields mUserInfo and mFriendList. Friend listing and publishing finish asynchronously
 * in ResponseListener callbacks.
 */
package com.fenvimex.platform.social.renren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.util.ExternalStrageManager;
import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.core.utils.EnvironmentUtil;
import com.renren.mobile.rmsdk.friends.GetFriendsRequest;
import com.renren.mobile.rmsdk.friends.GetFriendsResponse;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoRequest;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoResponse;
import com.renren.mobile.rmsdk.share.PublishLinkShareRequest;
import com.renren.mobile.rmsdk.share.PublishLinkShareResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RenrenManager extends SocialManager implements FenvimexPlatform.OnActivityResultListener {

    private String m_appKey;
    private String m_appSecret;
    private String m_appId;
    /**
     * Obtained in initialize and used by every later method. Nothing reassigns it after
     * construction.
     */
    private RMConnectCenter mRMCenter;

    /**
     * These are the keys looked up in the config map taken by the HashMap constructor. FROM_ID
     * must map to a decimal integer string.
     */
    public static final String	APP_KEY				= "renren.app_key";
    public static final String	APP_SECRET			= "renren.app_secret";
    public static final String	CALLBACK_URL		= "renren.callback";
    public static final String	FROM_ID				= "renren.from_id";
    
    /** Constructor */
    public RenrenManager(String appKey, String appSecret, String appId, Activity activity) {
        super(SnsType.TYPE_RENREN, activity);

        initialize(appKey, appSecret, appId);
    }

    /** Constructor */
    public RenrenManager(String appKey, String appSecret, String appId, int from_id, Activity activity) {
        super(SnsType.TYPE_RENREN, activity);

        initialize(appKey, appSecret, appId);
        
        // Set the code associated with the application for the statistical. 
        EnvironmentUtil.getInstance(getActivity()).setFrom(from_id);
    }

    /** Constructor */
    public RenrenManager(HashMap<String, String> configs, Activity activity) {
        super(SnsType.TYPE_RENREN, activity);
        
        // The value stored under CALLBACK_URL is what this constructor passes in the appId
        // position of initialize. Integer.parseInt below throws NumberFormatException when FROM_ID
        // is missing or not a decimal integer, so construction fails before setFrom is reached.
        initialize(configs.get(APP_KEY), configs.get(APP_SECRET), configs.get(CALLBACK_URL));
        
        // Set the code associated with the application for the statistical. 
        int from_id = Integer.parseInt(configs.get(FROM_ID));
        EnvironmentUtil.getInstance(getActivity()).setFrom(from_id);
    }

    /** A subfunction (it is called by a constructor) */
    private void initialize(String appKey, String appSecret, String appId) {
        m_appKey = appKey;
        m_appSecret = appSecret;
        m_appId = appId;

        // The center comes from RMConnectCenter.getInstance for this activity. Client credentials
        // are set on it before initFromLauncher and before any listener or request implementation
        // is attached.
        mRMCenter = RMConnectCenter.getInstance(getActivity());
        mRMCenter.setClientInfo(m_appKey, m_appSecret, m_appId);
        mRMCenter.initFromLauncher(getActivity());
        // This listener only logs both outcomes. It neither changes login state nor calls any
        // completion callback.
        mRMCenter.setAuthVerifyListener(new RMConnectCenter.AuthVerifyListener() {
            
            /**
             * The method called after verifying succeeds.
             */
            @Override
            public void onAuthVerifySuccess() {
                NPLog.d("Platform", "RenrenManager.onAuthVerifySuccess");
            }

            /**
             * The method called after verifying fails.
             */            
            @Override
            public void onAuthVerifyFailed() {
                NPLog.d("Platform", "RenrenManager.onAuthVerifyFailed");
            }
        });
        
        // Calls made later through mRMCenter.request rely on the BeanRequestImpl set here.
        mRMCenter.setBeanRequestImpl(BeanRequestImpl.getInstance(getActivity()));
    }

    /*
     * Implementation of super class
     */

    @Override
    protected void loginImpl() {
        // Registered before login starts so the result of the SDK's login activity reaches
        // onActivityResultImpl, which removes the registration once the SDK handles that result.
        FenvimexPlatform.setOnActivityResultListener(this);
        // This listener handles only cancel and success, and each ends in onLoginCompleted with
        // RESULT_CANCELED or RESULT_SUCCESS.
        mRMCenter.setLoginListener(new RMConnectCenter.LoginListener() {
            
            /**
             * The method to notify the login abortion.
             */            
            @Override
            public void onLoginCanceled() {
                onLoginCompleted(ResultCode.RESULT_CANCELED);
            }

            /**
             * Called after login successfully. 
             */            
            @Override
            public void onLoginSuccess() {
                com.renren.mobile.rmsdk.core.base.UserInfo rrUserInfo = mRMCenter.getUserInfo();
                // The numeric Renren user id is turned into a string (12345 gives "12345") and
                // stored with the user name in mUserInfo before success is reported.
                mUserInfo = new UserInfo(String.valueOf(rrUserInfo.getUserId()), rrUserInfo.getUserName());
                onLoginCompleted(ResultCode.RESULT_SUCCESS);
            }
        });
        mRMCenter.login(getActivity());
    }


    @Override
    public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data) {
        // The SDK returns true when the result belongs to its own flow, and only then is the
        // listener removed. Results for other request codes leave the registration in place and
        // return false.
        if (mRMCenter.onActivityResult(requestCode, resultCode, data) == true) {
            FenvimexPlatform.removeOnActivityResultListener(this);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    protected void logoutImpl() {
        mRMCenter.logout();
        // Success is reported as soon as logout returns, without checking isLoggedIn.
        onLogoutCompleted(ResultCode.RESULT_SUCCESS);
    }

    @Override
    public boolean isLoggedIn() {
        return mRMCenter.hasLogin();
    }

    @Override
    public AccessToken getAccessToken() {
        com.renren.mobile.rmsdk.core.base.UserInfo userInfo = mRMCenter.getUserInfo();
        // The token and expiry are read from the SDK's current user info on each call; nothing is
        // cached here.
        return new RenrenAccessToken(userInfo.getAccessToken(), userInfo.getExpiredIn());
    }

    @Override
    protected void requestUserInfoImpl() {
        // Failure is reported when either the center or its user info is absent. Otherwise
        // mUserInfo is rebuilt from the SDK's stored user without a network request.
        if (mRMCenter != null) {
            com.renren.mobile.rmsdk.core.base.UserInfo userInfo = mRMCenter.getUserInfo();
            if (userInfo != null) {
                mUserInfo = new UserInfo(String.valueOf(userInfo.getUserId()), userInfo.getUserName());
                onUserInfoCompleted(ResultCode.RESULT_SUCCESS);
            } else {
                onUserInfoCompleted(ResultCode.RESULT_FAILURE);
            }
        } else {
            onUserInfoCompleted(ResultCode.RESULT_FAILURE);
        }
    }
    
    @Override
    protected void requestFriendListImpl(long cursor) {
        
        // The cursor argument is not used. Every call asks for page 1 with up to 2000 entries, so
        // at most 2000 friends come back, and 0 is passed as the cursor on both success and
        // failure.
        GetFriendsRequest getFriendsRequest = new GetFriendsRequest.Builder().setPage(1)
                .setPageSize(2000).create();
        
        mRMCenter.request(getFriendsRequest, new ResponseListener<GetFriendsResponse>() {
            @Override
            public void onComplete(GetFriendsResponse response) {
                // A new list is built and then assigned whole, so mFriendList is replaced rather
                // than appended to. Friends keep the order the response gives.
                List<UserInfo> friendList = new LinkedList<UserInfo>();
                GetFriendsResponse.FriendItem[] renrenFriendList = response.getFriends();
                for (GetFriendsResponse.FriendItem friendItem : renrenFriendList) {
                    UserInfo userInfo = new UserInfo(String.valueOf(friendItem.getUserId()), friendItem.getUserName());
                    friendList.add(userInfo);
                }
                
                mFriendList = friendList;
                onFriendListCompleted(ResultCode.RESULT_SUCCESS, 0);
            }

            @Override
            public void onRRException(RRException exception) {
                // The exception is logged and failure is reported, and mFriendList keeps its
                // previous value.
                NPLog.d("Platform", exception.toString(), exception);
                onFriendListCompleted(ResultCode.RESULT_FAILURE, 0);
            }
        });
    }

    @Override
    protected void publishFeedImpl(String message, String name, String picture, String caption, String description,
            String link) {
        // link and caption go to the builder's constructor, message becomes the comment,
        // description the description, and picture the thumbnail URL. The name argument is not
        // passed to the request.
        PublishLinkShareRequest.Builder builder = new PublishLinkShareRequest.Builder(link, caption)
        .setComment(message)
        .setDesc(description)
        .setThumbUrl(picture);

        PublishLinkShareRequest request = builder.create();
        mRMCenter.request(request, new ResponseListener<PublishLinkShareResponse>() {
            @Override
            public void onComplete(PublishLinkShareResponse response) {
                onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
            }

            @Override
            public void onRRException(RRException exception) {
                onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
            }
        });
    }

    @Override
    protected void publishFeedImpl(String message) {
        // Text-only posting is reported as RESULT_NOT_IMPLEMENTED at once, with no SDK call.
        onPublishFeedCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
    }

    @Override
    protected void publishFeedImpl(String message, Bitmap imageBitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value 100. The whole encoded
        // image is held in memory before it is written.
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] byteArray = out.toByteArray();
        // The upload request takes a File, so the bytes are written to "image.png" under "tmp",
        // with the same names on every call. A null result means no file was produced, and failure
        // is reported without sending a request.
        File photo = ExternalStrageManager.WriteFile("tmp", "image.png", byteArray);
        if(photo == null) {
            onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
            return;
        }
        
        // The message is sent as the photo's caption.
        UploadBinPhotoRequest.Builder builder = new UploadBinPhotoRequest.Builder(photo).setCaption(message);
        UploadBinPhotoRequest request = builder.create();
        mRMCenter.request(request, new ResponseListener<UploadBinPhotoResponse>() {
                
            @Override
            public void onComplete(UploadBinPhotoResponse response) {
                onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
            }

            @Override
            public void onRRException(RRException exception) {
                onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
            }
        });
        
    }
    
    /**
     * Holds the token string and expiry copied from the SDK user info and serialises them for the
     * AccessToken interface.
     */
    public class RenrenAccessToken implements AccessToken {

        public long mExpiry;
        public String mToken;

        /** Constructor */
        public RenrenAccessToken(String token, long expiry) {
            super();
            mToken = token;
            mExpiry = expiry;
        }

        @Override
        public String toJsonString() {
            // The token is inserted as a quoted string and the expiry as a bare number; for
            // example, token abc with expiry 3600 gives
            // {"renrenToken":"abc","renrenTokenExpiry":3600}.
            return String.format("{\"renrenToken\":\"%s\",\"renrenTokenExpiry\":%d}", mToken, mExpiry);
        }
    }
}
