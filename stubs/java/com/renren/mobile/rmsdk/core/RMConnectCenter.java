// Stand-in for the Renren SDK's RMConnectCenter: client info, login through an activity result,
// the session, and requests. The Renren account, its friends, and the links and photos it posted
// live here; a caller sets the account, adds friends and reads the posts back.
package com.renren.mobile.rmsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.core.base.UserInfo;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.friends.GetFriendsResponse;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoRequest;
import com.renren.mobile.rmsdk.share.PublishLinkShareRequest;

import java.util.ArrayList;
import java.util.List;

public class RMConnectCenter {
    /** Request code of the login screen started by login(). */
    public static final int REQUEST_CODE_LOGIN = 0x7272;
    public static final String ACTION_LOGIN = "com.renren.mobile.rmsdk.LOGIN";
    /** Seconds an issued token stays valid. */
    public static final long TOKEN_LIFETIME = 30L * 24 * 3600;

    public interface LoginListener {
        void onLoginCanceled();
        void onLoginSuccess();
    }

    public interface AuthVerifyListener {
        void onAuthVerifySuccess();
        void onAuthVerifyFailed();
    }

    private static RMConnectCenter sInstance;

    private String mApiKey;
    private String mSecret;
    private String mAppId;
    private LoginListener mLoginListener;
    private AuthVerifyListener mAuthVerifyListener;
    private BeanRequestImpl mBeanRequest;
    private UserInfo mUser;

    // The account the login screen signs in to (none while mAccountName is null).
    private long mAccountId;
    private String mAccountName;
    public final List<GetFriendsResponse.FriendItem> friends = new ArrayList<GetFriendsResponse.FriendItem>();
    public final List<PublishLinkShareRequest> shares = new ArrayList<PublishLinkShareRequest>();
    public final List<UploadBinPhotoRequest> photos = new ArrayList<UploadBinPhotoRequest>();

    public static synchronized RMConnectCenter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RMConnectCenter();
        }
        return sInstance;
    }

    public void setAccount(long userId, String userName) {
        mAccountId = userId;
        mAccountName = userName;
    }

    public void addFriend(long userId, String userName) {
        friends.add(new GetFriendsResponse.FriendItem(userId, userName));
    }

    public void setClientInfo(String apiKey, String secret, String appId) {
        mApiKey = apiKey;
        mSecret = secret;
        mAppId = appId;
    }

    public String getApiKey() { return mApiKey; }
    public String getAppId() { return mAppId; }

    /** The stand-in keeps its session in memory, so there is nothing to restore from the launcher. */
    public void initFromLauncher(Context context) {
    }

    public void setAuthVerifyListener(AuthVerifyListener listener) { mAuthVerifyListener = listener; }
    public void setLoginListener(LoginListener listener) { mLoginListener = listener; }
    public void setBeanRequestImpl(BeanRequestImpl impl) { mBeanRequest = impl; }

    /** Opens the login screen; its answer comes back through onActivityResult. */
    public void login(Activity activity) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("api_key", mApiKey), REQUEST_CODE_LOGIN);
    }

    /**
     * Finishes a login: RESULT_OK signs in the account when there is one and the client info is
     * complete (otherwise verification fails and the login is aborted); any other result cancels.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            mLoginListener.onLoginCanceled();
        } else if (mAccountName == null || mApiKey == null || mSecret == null) {
            mAuthVerifyListener.onAuthVerifyFailed();
            mLoginListener.onLoginCanceled();
        } else {
            String token = mAccountId + "." + Integer.toHexString((mApiKey + mSecret).hashCode());
            mUser = new UserInfo(mAccountId, mAccountName, token, TOKEN_LIFETIME);
            mAuthVerifyListener.onAuthVerifySuccess();
            mLoginListener.onLoginSuccess();
        }
        return true;
    }

    public void logout() { mUser = null; }
    public boolean hasLogin() { return mUser != null; }
    public UserInfo getUserInfo() { return mUser; }

    public <T> void request(RequestBase<T> request, ResponseListener<T> listener) {
        try {
            if (mBeanRequest == null) {
                throw new RRException("no bean request implementation");
            }
            listener.onComplete(mBeanRequest.execute(this, request));
        } catch (RRException e) {
            listener.onRRException(e);
        }
    }
}
