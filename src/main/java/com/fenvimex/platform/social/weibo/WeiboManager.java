/*
 * Adapts the Weibo SDK client to the SocialManager lifecycle of login, logout, profile fetch,
 * friend paging and status posting. Login opens the authorize dialog, then fetches the profile for
 * the returned uid, and reports login completion only after that fetch, so a successful login has
 * already set mUserInfo. Profile refresh and friend paging reuse the stored user id and the token
 * held by the client, and fail at once without them. Most requests go through AsyncWeiboRunner
 * listeners. The friend list uses a blocking request inside an AsyncTask. Each outcome is reported
 * through the matching completion callback.
 */
package com.fenvimex.platform.social.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.api.JsonUtilities;
import com.fenvimex.platform.social.SocialManager;
import com.fenvimex.platform.util.ExternalStrageManager;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.DialogError;
import com.weibo.net.Token;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboManager extends SocialManager {

	/**
	 * Keys read by the map-based constructor; a key missing from the map passes null for that
	 * setting.
	 */
	public static final String APP_KEY = "weibo.app_key";
	public static final String APP_SECRET = "weibo.app_secret";
	public static final String CALLBACK_URL = "weibo.callback";
	
	private String m_appKey;
	private String m_appSecret;
	private String m_appCallback;
	
	/**
	 * Client whose stored access token is read by isLoggedIn and by each request, and cleared by
	 * logout.
	 */
	private Weibo mWeibo=null;
	public WeiboManager(String appKey, String appSecret, String callback, Activity activity) {
		super(SnsType.TYPE_WEIBO, activity);
		
		initialize(appKey, appSecret, callback);
	}
	
	public WeiboManager(HashMap<String, String> configs, Activity activity) {
		super(SnsType.TYPE_WEIBO, activity);
		initialize( configs.get(APP_KEY),
					configs.get(APP_SECRET),
					configs.get(CALLBACK_URL));
	}
	
	/**
	 * Both constructors end here, so the client from Weibo.getInstance() is given the key, secret
	 * and redirect URL before authorize can use them.
	 */
	private void initialize(String appKey, String appSecret, String callback){
		m_appKey = appKey;
		m_appSecret = appSecret;
		m_appCallback = callback;
		
	    mWeibo = Weibo.getInstance();
	    mWeibo.setupConsumerConfig(m_appKey,m_appSecret);
	    mWeibo.setRedirectUrl(m_appCallback);   
	}

	@Override
	protected void loginImpl() {
		// Only the profile request decides login success, so a dialog that completes but a profile
		// fetch that fails still reports a failed login.
		mWeibo.authorize(getActivity(), new WeiboDialogListener() {
			
			@Override
			public void onWeiboException(WeiboException e) {
				onLoginCompleted(ResultCode.RESULT_FAILURE);
			}
			
			@Override
			public void onError(DialogError e) {
				onLoginCompleted(ResultCode.RESULT_FAILURE);
			}
			
			@Override
			public void onComplete(Bundle values) {
				String uid = values.getString("uid");
				NPLog.d("Platform", "uid: " + uid);
				requestUserInfoImpl(uid, true);
			}
			
			@Override
			public void onCancel() {
				onLoginCompleted(ResultCode.RESULT_CANCELED);
			}
		});
		
	}
	
	/**
	 * The login flag picks the callback: true reports through onLoginCompleted, false through
	 * onUserInfoCompleted. The token is read from the client, so it must already be set.
	 */
	private void requestUserInfoImpl(String uid, final boolean login){
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", mWeibo.getAccessToken().getToken());
		bundle.add("uid", uid);
		
		String url = Weibo.SERVER + "users/show.json";
		
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(mWeibo);
		weiboRunner.request(getActivity(), url, bundle, "GET", new AsyncWeiboRunner.RequestListener() {
			
			@Override
			public void onIOException(IOException e) {
				if(login){
					onLoginCompleted(ResultCode.RESULT_FAILURE);
				}
				else{
					onUserInfoCompleted(ResultCode.RESULT_FAILURE);
				}
			}
			
			@Override
			public void onError(WeiboException e) {				
				if(login){
					onLoginCompleted(ResultCode.RESULT_FAILURE);
				}
				else{
					onUserInfoCompleted(ResultCode.RESULT_FAILURE);
				}
			}
			
			@Override
			public void onComplete(String response) {
				try {
					JSONObject obj = new JSONObject(response);
					// getString throws JSONException when "id" or "screen_name" is absent, and the
					// catch below turns that into a failure; mUserInfo is replaced only when both
					// are read.
					String userId = obj.getString("id");
					String userName = obj.getString("screen_name");
					mUserInfo = new UserInfo(userId, userName);
					if(login){
						onLoginCompleted(ResultCode.RESULT_SUCCESS);
					}
					else{
						onUserInfoCompleted(ResultCode.RESULT_SUCCESS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(login){
						onLoginCompleted(ResultCode.RESULT_FAILURE);
					}
					else{
						onUserInfoCompleted(ResultCode.RESULT_FAILURE);
					}
				}
			}
		});
	}
	@Override
	protected void logoutImpl() {
		// With no token, isLoggedIn returns false and the later request methods take their early
		// failure paths.
		mWeibo.setAccessToken(null);
		onLogoutCompleted(ResultCode.RESULT_SUCCESS);
	}

	@Override
	public boolean isLoggedIn() {
		// A token counts only while its expires-in value is positive; a token with 0 is treated as
		// logged out.
		return mWeibo.getAccessToken() != null && mWeibo.getAccessToken().getExpiresIn() > 0;
	}
	@Override
	public AccessToken getAccessToken() {
		Token token = mWeibo.getAccessToken();
		return new WeiboAccessToken(token.getToken(), token.getExpiresIn());
	}
	/**
	 * Snapshot of the client's token and expiry, taken when getAccessToken is called.
	 */
	public class WeiboAccessToken implements AccessToken{
		public String mToken;
		public long mExpiry;
		public WeiboAccessToken(String token, long expiry)
		{
			this.mToken = token;
			this.mExpiry = expiry;
		};
		@Override
		public String toJsonString() {
			// With token "abc" and expiry 3600 this gives
			// {"weiboToken":"abc","weiboTokenExpiry":3600,"os":"Android"}.
			return String.format("{\"weiboToken\":\"%s\",\"weiboTokenExpiry\":%d,\"os\":\"Android\"}",
					mToken, mExpiry);
		}
	}

	@Override
	protected void requestUserInfoImpl() {
		// A refresh reuses the id from the last profile fetch; without a login (or after logout)
		// it fails at once.
		if(mUserInfo != null && mWeibo.getAccessToken() != null){
			requestUserInfoImpl(mUserInfo.userId, false);
		}
		else{
			onUserInfoCompleted(ResultCode.RESULT_FAILURE);
		}
	}

	@Override
	protected void requestFriendListImpl(final long cursor) {
		if(mUserInfo == null || mWeibo.getAccessToken() == null) { onFriendListCompleted(ResultCode.RESULT_FAILURE, 0); return; }
		// The client request blocks, so it runs in doInBackground, and onPostExecute delivers the
		// result on the UI thread.
		new AsyncTask<Void, Void, ResultCode>() {
			// Field of the task, so onPostExecute sees the value set in the background; it stays 0
			// when the request or parsing fails.
			long next_cursor = 0;
			@Override
			protected ResultCode doInBackground(Void... params) {
				ResultCode resultCode ;

				try {
					List<UserInfo> friendList = new LinkedList<UserInfo>();

					String userId = mUserInfo.userId;
					WeiboParameters bundle = new WeiboParameters();
					bundle.add("access_token", mWeibo.getAccessToken().getToken());
					// The caller's cursor selects the page; a later call can pass the next_cursor
					// reported by this one.
					bundle.add("cursor", (""+cursor));
					bundle.add("uid", userId);
					// At most 20 friends per page.
					bundle.add("count", "20");

					String url = Weibo.SERVER + "friendships/friends.json";
					String result = mWeibo.request(getActivity(), url, bundle, "GET", mWeibo.getAccessToken());
					NPLog.d("Platform", result);
					JSONObject jobj = JsonUtilities.convertToJson(result);

					JSONArray users = jobj.getJSONArray("users");
					for(int i = 0; i < users.length(); i++){
						JSONObject user = users.getJSONObject(i);
						String id = user.getString("id");
						String name = user.getString("screen_name");
						UserInfo userInfo = new UserInfo(id, name);
						friendList.add(userInfo);
						NPLog.d("Platform", "id=" + id + ", name=" +  name);
					}

					// A response without next_cursor throws JSONException and fails the whole
					// page.
					next_cursor = jobj.getLong("next_cursor");

					// Assigned only after the page has fully parsed, so a failure leaves the
					// previous list in place.
					mFriendList = friendList;

					resultCode = ResultCode.RESULT_SUCCESS;

				} catch (WeiboException e) {
					NPLog.d("Platform", e.toString(), e);
					resultCode = ResultCode.RESULT_FAILURE;
				} catch (JSONException e) {
					NPLog.d("Platform", e.toString(), e);
					resultCode = ResultCode.RESULT_FAILURE;		
				}			
				return resultCode;
			}

			@Override
			protected void onPostExecute(ResultCode resultCode) {
				NPLog.d("Platform", "resultCode: " + resultCode);
				onFriendListCompleted(resultCode, next_cursor);
			}

		}.execute();
	}

	@Override
	protected void publishFeedImpl(String message, String name,
			String iconUrl, String caption, String description,
			String link) {
		// The name, icon, caption, description and link are dropped; only the message text is
		// posted.
		publishFeedImpl(message);
	}

	@Override
	protected void publishFeedImpl(String message) {
		if(mWeibo.getAccessToken() == null) { onPublishFeedCompleted(ResultCode.RESULT_FAILURE); return; }
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", mWeibo.getAccessToken().getToken());
		bundle.add("status", message);
		
		String url = Weibo.SERVER + "statuses/update.json";
		
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(mWeibo);
		weiboRunner.request(getActivity(), url, bundle, "POST", new AsyncWeiboRunner.RequestListener() {
			
			@Override
			public void onIOException(IOException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}
			
			@Override
			public void onError(WeiboException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
			}
			
			@Override
			public void onComplete(String response) {
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
			}
		});
	}

	@Override
	protected void publishFeedImpl(String message, Bitmap image) {
        if(mWeibo.getAccessToken() == null) { onPublishFeedCompleted(ResultCode.RESULT_FAILURE); return; }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        image.compress(Bitmap.CompressFormat.PNG,100,baos);
        // The image is staged on external storage because the upload parameter is a file path; each
        // post has its own file, so posts in flight at once neither overwrite nor delete another's.
        final File file = ExternalStrageManager.WriteFile("tmp", "image-" + UUID.randomUUID() + ".png", baos.toByteArray());
        // WriteFile returns null when storage is not writable or the write fails, so no upload is
        // attempted.
        if(file == null) { onPublishFeedCompleted(ResultCode.RESULT_FAILURE); return; }
        
		WeiboParameters bundle = new WeiboParameters();
        bundle.add("access_token", mWeibo.getAccessToken().getToken());
        bundle.add("status", message);
        bundle.add("pic", file.getAbsolutePath());
		
		String url = Weibo.SERVER + "statuses/upload.json";
		
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(mWeibo);	
		weiboRunner.request(getActivity(), url, bundle, "POST", new AsyncWeiboRunner.RequestListener() {				
			@Override
			public void onIOException(IOException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
				// The staged file is deleted after each outcome is reported, so it does not stay
				// on storage once the request ends.
				file.delete();
			}			
			@Override
			public void onError(WeiboException e) {
				onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
				file.delete();
			}			
			@Override
			public void onComplete(String response) {
				onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
				file.delete();
			}
	    });
	}
}
