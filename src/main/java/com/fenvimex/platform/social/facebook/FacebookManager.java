/*
 * Connects the platform's generic social manager to the Facebook Android SDK for login, user
 * lookup, an FQL friend list, feed and photo posting, and Messenger direct messages. Each *Impl
 * method starts an SDK operation, and the outcome is reported later through the inherited
 * on...Completed callbacks. Login opens a pending session and registers this object as the
 * platform's activity-result listener, so onActivityResultImpl can pass the returned result to
 * that session or to a pending Messenger dialog call. The status callback created at login also
 * receives later state changes of the session: it hands one change to mStatusCallback when a
 * publish-permission request has set it, and otherwise treats the change as a login result.
 */
package com.fenvimex.platform.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.social.SocialManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SNSとしてFacebookを使うためのクラスです
 */
public class FacebookManager extends com.fenvimex.platform.social.SocialManager implements
        FenvimexPlatform.OnActivityResultListener {

	/**
	 * プラットフォームコンストラクタ引数の追加項目
	 * 
	 * Facebook Applicationを識別する整数値です
	 * 必須です
	 */
	public static final String APPLICATION_ID = "facebook.applicationID";

	/**
	 * Set once in initialize and given both to Settings and to every session built at login.
	 */
	private String mApplicationId = null;
	private SessionLoginBehavior mLoginBehavior = SessionLoginBehavior.SUPPRESS_SSO;

	/**
	 * Session whose login or permission dialog is waiting for an activity result; it is cleared
	 * once it accepts one.
	 */
	private Session mPendingOpeningSession = null;

	/**
	 * Set only when the login callback sees OPENED. isLoggedIn, canPublish, getAccessToken, the
	 * friend-list request and the photo request all read this field rather than the SDK's static
	 * active session.
	 */
	private Session mActiveSession = null;
	/**
	 * One-shot hand-off: while non-null, the login status callback passes the next state change
	 * here and then clears the field.
	 */
	private Session.StatusCallback mStatusCallback = null;

	private List<String> mRemoveInviteId = null;
	/**
	 * Messenger dialog call waiting for its activity result; while non-null, onActivityResultImpl
	 * passes results to the dialog handler.
	 */
	private FacebookDialog.PendingCall mPendingCall = null;

	Bundle mSavedInstanceState = new Bundle();

	/** パブリッシュパーミッションの設定・取得イベントハンドラです **/
	public interface PublishPermissionListener {
		/**
		 * 操作が成功した場合はこのイベントが発生します
		 */
		public void onSuccess();

		/**
		 * 操作が失敗した場合はこのイベントが発生します
		 */
		public void onFailure();
	}

	/** スクラッチ専用 Accesstokenクラスです **/
	public class FacebookAccessToken implements AccessToken {
		public String mAccessToken;
		public Date mExpiry;

		public FacebookAccessToken(String token, Date expiry) {
			this.mAccessToken = token;
			this.mExpiry = expiry;
		}

		/**
		 * Only the token is written; the expiry is left out. A token "abc" gives
		 * {"facebookAccessToken":"abc"}.
		 */
		public String toJsonString() {
			return String.format("{\"facebookAccessToken\":\"%s\"}",this.mAccessToken);
		}
	}



	/**
	 * FacebookApplicationのインストール状態を確認します
	 * @param context 問い合わせを行うContext
	 * @return インストールされている場合はtrue<br>
	 *         インストールされていない場合はfalse<br>
	 */
	public static boolean checkApplicationInstall(Context context) {
		boolean result = true;
		// The package lookup throws NameNotFoundException when the app is absent, and that
		// exception is the only thing that makes the result false.
		try {
			context.getPackageManager().getApplicationInfo(
					"com.facebook.katana", 0);
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	/**
	 * プラットフォームコンストラクタです.
	 * @param facebookAppId Facebookアプリケーションを識別する整数値
	 */
	public FacebookManager(String facebookAppId, Activity activity) {
		super(SnsType.TYPE_FACEBOOK, activity);
		initialize(facebookAppId, null);
	}

	/**
	 * プラットフォームコンストラクタ.
	 * @param facebookAppId Facebookアプリケーションを識別する整数値
	 * @param loginBehaviour ログイン方式
	 * 
	 * SSO(Single Sign On)
	 * Facebookのログインとしてアプリケーションの認証ナビを行います
	 * 
	 * それ以外
	 * スクラッチがWebView上でログインナビを行います
	 * 
	 */
	public FacebookManager(String facebookAppId, String loginBehaviour, Activity activity) {
		super(SnsType.TYPE_FACEBOOK, activity);
		initialize(facebookAppId, loginBehaviour);
	}

	private void initialize(String facebookAppId, String loginBehaviour) {
		mApplicationId = facebookAppId;
		Settings.setApplicationId(mApplicationId);// 各Facebook関連のクラスのインスタンス作成前に呼び出す必要あり。
		// Only the exact, case-sensitive string "SSO" selects SSO with web fallback; null or any
		// other value, such as "sso", suppresses SSO.
		if (loginBehaviour != null) {
			if (loginBehaviour.equals("SSO")) {
				mLoginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
			} else {
				mLoginBehavior = SessionLoginBehavior.SUPPRESS_SSO;
			}
		} else {
			mLoginBehavior = SessionLoginBehavior.SUPPRESS_SSO;
		}
	}

	@Override
	protected void loginImpl() {
		// A session that is still OPENING or CREATED_TOKEN_LOADED also counts as logged in, so a
		// repeated login reports success at once.
		if (isLoggedIn()) {
			// トークンを取得済みの場合
			onLoginCompleted(ResultCode.RESULT_SUCCESS);
		} else {
			// トークンを取得していない場合
			try {
				// Login statusを調べるためSessionを作成
				Activity activity = getActivity();
				// A new session is built for every login attempt and stays in
				// mPendingOpeningSession until onActivityResultImpl hands it an accepted result.
				mPendingOpeningSession = new Session.Builder(activity).setApplicationId(mApplicationId)
						.build();

				// ここではトークンは取らないので空のパーミッション指定でLogin
				String[] permission = {};
				// Cleared so that a permission hand-off left over from an earlier request cannot
				// take this login's state change.
				mStatusCallback = null;

				// 内部ステータスコールバック
				Session.StatusCallback statusCallback = new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						if (mStatusCallback != null) {
							// パーミッションコンプリートコールバック
							mStatusCallback.call(session, state, exception);
							mStatusCallback = null;
						} else {
							Bundle bundle = session
									.getAuthorizationBundle();
							// Reaching OPENED does not finish login: the session becomes active,
							// and success is reported only after requestMe has returned the user
							// and filled mUserInfo. A state change with neither OPENED nor an
							// exception, such as OPENING, reports nothing.
							if (state == SessionState.OPENED) {
								// セッション状態が変わり、オープン状態なら
								Session.setActiveSession(session);
								mActiveSession = session;
								requestMe(true);
								// トークン情報取得
							} else if (exception != null) {
								// セッション状態が変わり、オープンになっていない状態なら
								if (exception instanceof FacebookOperationCanceledException) {
									// ダイアログキャンセル
									NPLog.d("Platform",
											"facebook.authorize: onCancel");
									onLoginCompleted(ResultCode.RESULT_CANCELED);
								} else if (exception instanceof FacebookAuthorizationException
										&& bundle != null
										&& bundle.containsKey("com.facebook.sdk.WebViewErrorCode")
										&& bundle.containsKey("com.facebook.sdk.FailingUrl")) {
									// ネットワークダウンとして扱う
									NPLog.d("Platform",
											"facebook.authorize: onError"
													+ exception);
									onLoginCompleted(ResultCode.RESULT_FAILURE);
								} else {
									// その他エラー
									NPLog.d("Platform",
											"facebook.authorize: onError"
													+ exception);
									onLoginCompleted(ResultCode.RESULT_FAILURE);
								}
							}
						}
					}
				};

				// ActivityResultを受け取るリスナーをNubeePlatformにセット
				FenvimexPlatform.setOnActivityResultListener(this);

				// Facebookセッションオープンリクエスト作成
				Session.OpenRequest request = new Session.OpenRequest(activity)
						.setCallback(statusCallback)
						.setLoginBehavior(getLoginBehavior())
						.setPermissions(Arrays.asList(permission));
				// Facebookセッションオープンリクエスト
				mPendingOpeningSession.openForRead(request);

			} catch (Exception e) {
				// Any exception while building or opening the session is logged and reported as a
				// login failure instead of being thrown.
				NPLog.e("Platform", e.getClass().getName() + " > "
						+ e.getMessage());
				onLoginCompleted(ResultCode.RESULT_FAILURE);
			}
		}
	}

	private SessionLoginBehavior getLoginBehavior() {
		return mLoginBehavior;
	}

	/**
	 * [クライアント利用禁止]
	 */
	@Override
	public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data) {

		// This is true only when the pending session accepted the result; dialog handling has no
		// effect on the return value.
		boolean result = false;

		// データ処理
		if (mPendingCall != null) {
			// ダイアログ表示処理
			/*
			 * mPendingCallに値があれば、ダイアログを表示する為に実行されたActivityのコールバック処理の可能性がある。
			 * requestCodeの判断については条件から外す。
			 */

			FacebookDialog.handleActivityResult(
					getActivity(), mPendingCall, requestCode, data,
					new FacebookDialog.Callback() {

						@Override
						public void onError(FacebookDialog.PendingCall pendingCall,
								Exception error, Bundle data) {
							// A dialog error maps to failure. The pending call is cleared and the
							// listener removed, so later results are no longer routed to this
							// dialog.
							onSendDirectMessageCompleted(ResultCode.RESULT_FAILURE);
							mPendingCall = null;
							// コールバックをリムーブ
							FenvimexPlatform.removeOnActivityResultListener(FacebookManager.this);
						}

						@Override
						public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
							// A completed dialog counts as success; this handler does not produce
							// a cancel result.
							onSendDirectMessageCompleted(ResultCode.RESULT_SUCCESS);
							mPendingCall = null;
							// コールバックをリムーブ
							FenvimexPlatform.removeOnActivityResultListener(FacebookManager.this);
						}
					});
		}

		// This check is independent of the dialog branch above, so a single result can reach both
		// a pending dialog call and a pending session.
		if (mPendingOpeningSession != null) {
			// 保留中のセッションに結果を渡す
			NPLog.d("Platform", mPendingOpeningSession + ".onActivityResult(" + getActivity() + "," + requestCode + ","
					+ resultCode + "," + data + ")");

			// If the session does not accept the result, it stays pending and the listener stays
			// registered for a later result.
			result = mPendingOpeningSession.onActivityResult(getActivity(),
					requestCode, resultCode, data);
			if (result == true) {
				mPendingOpeningSession = null;
				// コールバックをリムーブ
				FenvimexPlatform.removeOnActivityResultListener(this);
			}
		}

		return result;
	}

	@Override
	protected void requestUserInfoImpl() {
		// Follows the same path as the login lookup, but isLogin is false, so the outcome goes to
		// onUserInfoCompleted.
		requestMe(false);
	}

	/**
	 * isLogin chooses which completion callback gets the result; both success paths store
	 * mUserInfo before reporting.
	 */
	private void requestMe(final boolean isLogin) {
		try {
			// GraphObject取得後処理
			final Request.GraphUserCallback callback = new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					// A null user counts as failure; the response's error details are not
					// examined.
					if (user != null) {
						mUserInfo = new UserInfo(user.getId(), user.getName());
						if (isLogin) {
							onLoginCompleted(ResultCode.RESULT_SUCCESS);
						} else {
							onUserInfoCompleted(ResultCode.RESULT_SUCCESS);
						}
					} else {
						if (isLogin) {
							onLoginCompleted(ResultCode.RESULT_FAILURE);
						} else {
							onUserInfoCompleted(ResultCode.RESULT_FAILURE);
						}
					}
				}
			};

			// Facebookからの取得リクエスト処理
			Request request = Request.newMeRequest(Session.getActiveSession(), callback);
			// The callback runs later, so the catch below covers only failures thrown while the
			// request is being built or started.
			Request.executeBatchAsync(request);

		} catch (Exception e) {
			NPLog.d("Platform", "fails when getting id: " + e.getMessage());
			if (isLogin) {
				onLoginCompleted(ResultCode.RESULT_FAILURE);
			} else {
				onUserInfoCompleted(ResultCode.RESULT_FAILURE);
			}
		}
	}

	/**
	 * パブリッシュインタフェースが使用可能か調べます
	 * @return パブリッシュ可能であればtrue<br>
	 *         パーミッションがなくパブリッシュ不可能であればfalse<br>
	 */
	public boolean canPublish() {
		if (mActiveSession != null) {
			List<String> permission = mActiveSession.getPermissions();
			boolean found = false;
			for (int i = 0; i < permission.size(); i++) {
				// Only an exact match of "publish_stream" counts; no other permission makes
				// publishing available.
				if (permission.get(i).equals("publish_stream")) {
					found = true;
					break;
				}
			}
			return found;
		} else {
			return false;
		}
	}

	/**
	 * パーミッション取得後のパブリッシュインタフェース使用のためのリスナを設定します
	 */
	public void requestPublishPermission(final PublishPermissionListener listener) {
		// A session closed by logout cannot take a permission request, so it fails as no session does.
		if (isLoggedIn()) {
			// パーミッション取得後の処理
			Session.StatusCallback callback = new Session.StatusCallback() {

				public void call(Session session, SessionState state, Exception exception) {
					// A null listener still uses up the hand-off but reports nothing. Only
					// OPENED_TOKEN_UPDATED counts as success, and a change in any other state
					// without an exception reports neither result.
					if (listener != null) {
						if (state == SessionState.OPENED_TOKEN_UPDATED) {
							listener.onSuccess();
						} else if (exception != null) {
							listener.onFailure();
						}
					}
				}
			};
			// The login status callback stays attached to the session and hands the next state change
			// over to this callback once; the request itself carries no callback, or both would run.
			mStatusCallback = callback;
			FenvimexPlatform.setOnActivityResultListener(this);

			// Pointing the pending session at the active one lets onActivityResultImpl pass the
			// permission dialog's result to it.
			mPendingOpeningSession = mActiveSession;
			String[] permissions = { "publish_stream" };
			// パーミッションリクエスト
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(getActivity(), Arrays.asList(permissions))
					.setLoginBehavior(getLoginBehavior())
					.setDefaultAudience(SessionDefaultAudience.FRIENDS);
			mActiveSession.requestNewPublishPermissions(request);
		} else {
			// When not logged in, the listener fails immediately without any dialog.
			if (listener != null) {
				listener.onFailure();
			}
		}
	}

	@Override
	protected void logoutImpl() {
		// After closeAndClearTokenInformation the session stays in the field but is closed, which
		// falls to the default case in isLoggedIn. Logout reports success even when there was no
		// session.
		if (mActiveSession != null) {
			mActiveSession.closeAndClearTokenInformation();
		}
		onLogoutCompleted(ResultCode.RESULT_SUCCESS);
	}

	@Override
	public boolean isLoggedIn() {
		boolean isOpened = false;
		if (mActiveSession != null) {
			SessionState state = mActiveSession.getState();
			// Any state not listed, such as CREATED, CLOSED or CLOSED_LOGIN_FAILED, falls to the
			// default case and counts as logged out.
			switch (state) {
			case CREATED_TOKEN_LOADED:
				// ログイン途中
				// Sessionにトークンがあり、そのトークンは有効
			case OPENING:
				// ログイン途中
				// Sessionは開始済、 ログインリクエスト送信中
			case OPENED:
				// ログイン済
				// Sessionにトークンがあり、そのトークンは有効
			case OPENED_TOKEN_UPDATED:
				// ログイン済
				// トークンが更新された
				isOpened = true;
				break;
			default:
				break;
			}
		}
		return isOpened;
	}

	@Override
	public AccessToken getAccessToken() {
		// Returns null when logged out; otherwise the token and expiry are read from
		// mActiveSession at the moment of the call.
		return isLoggedIn() ? new FacebookAccessToken(mActiveSession.getAccessToken(),
				mActiveSession.getExpirationDate()) : null;
	}

	@Override
	protected void requestFriendListImpl(long cursor) {
		// FQL(Facebook Query Language)で友人ID-Nameのリストを取得するリクエストを投げる。
		String fqlQuery = "SELECT uid, name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
		// The cursor argument is not used: the whole list is fetched in one request, and every
		// completion passes 0 as its second argument.
		requestFriendListImpl(fqlQuery);
	}

	private void requestFriendListImpl(String fqlQuery) {
		Session session = mActiveSession;

		Bundle bundle = new Bundle();
		// The /fql endpoint takes the query text in its "q" parameter.
		bundle.putString("q", fqlQuery);

		Request.Callback callback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				// When there is no response or no graph object, failure is reported and
				// mFriendList is left unchanged.
				if (response == null) {
					onFriendListCompleted(ResultCode.RESULT_FAILURE, 0);
					return;
				}

				GraphObject go  = response.getGraphObject();
				if (go  == null ) {
					onFriendListCompleted(ResultCode.RESULT_FAILURE, 0);
					return;
				}

				JSONObject jsonObject = go.getInnerJSONObject();
				List<UserInfo> friendList = new LinkedList<UserInfo>();
				try {
					// Expects {"data":[{"uid":..,"name":..},...]}. Two rows give a two-element
					// list in the same order. A row missing uid or name throws JSONException, and
					// the whole list is discarded.
					JSONArray data = jsonObject.getJSONArray("data");
					for (int i = 0; data.length() > i; i++) {
						JSONObject row = data.getJSONObject(i);
						UserInfo user = new UserInfo(row.getString("uid"), row.getString("name"));
						friendList.add(user);
					}
					// Replaced only after every row has been parsed, so a failed parse never
					// leaves a partial list behind.
					mFriendList = friendList;
					onFriendListCompleted(ResultCode.RESULT_SUCCESS, 0);

				} catch (JSONException e) {
					onFriendListCompleted(ResultCode.RESULT_FAILURE, 0);
				}
			}
		};

		Request request = new Request(session, "/fql", bundle, HttpMethod.GET, callback);
		Request.executeBatchAsync(request);
	}

	@Override
	protected void publishFeedImpl(String message, final String name, final String iconUrl,
			final String caption, final String description, final String link) {
		// Null arguments are stored as null values. The message argument is not one of the dialog
		// parameters.
		Bundle parameters = new Bundle();
		parameters.putString("name", name);
		parameters.putString("caption", caption);
		parameters.putString("description", description);
		parameters.putString("link", link);
		parameters.putString("picture", iconUrl);

		// Uses the SDK's static active session, which login sets at the same moment as
		// mActiveSession.
		final WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(),
				Session.getActiveSession(), parameters))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error == null) {
							// When the story is posted, echo the success and the post ID.
							String postId = values.getString("post_id");
							// A completion without a post_id means no story was posted, so it is
							// reported as a cancel rather than as success.
							if (postId != null) {
								onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
							} else {
								// User clicked the Cancel button
								onPublishFeedCompleted(ResultCode.RESULT_CANCELED);
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							// User clicked the "x" button
							onPublishFeedCompleted(ResultCode.RESULT_CANCELED);
						} else {
							// Generic, ex: network error
							onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
						}
					}
				}).build();
		feedDialog.show();
	}
	
	/**
	 * パブリッシュフィードを行います。
	 * library内部では使用しません。
	 */
	@Override
	protected void publishFeedImpl(String message) {
		// Every dialog field is null, and the message is not shown because the full overload does
		// not use it.
		this.publishFeedImpl(message, null, null, null, null, null);
    }

	/**
	 * 写真付きのパブリッシュフィードを行います。
	 * library内部では使用しません。
	 */
    @Override
    protected void publishFeedImpl(final String message, final Bitmap bitmap) {
		// Without publish_stream, permission is requested first, and the photo is posted only when
		// the listener reports success.
		if (this.canPublish()) {
			publishPhoto(message, bitmap);
		} else {
			this.requestPublishPermission(
					new FacebookManager.PublishPermissionListener() {

						@Override
						public void onSuccess() {
							publishPhoto(message, bitmap);
						}

						@Override
						public void onFailure() {
							onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
						}
					}
			);
		}
    }

    private void publishPhoto(String message, final Bitmap bitmap) {
        /* prepare a Bundle with the data to be posted */
        Bundle parameters = new Bundle();
        // When the message is null, the key is left out rather than sent empty.
        if (message != null) {
            parameters.putString("message", message);
        }
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect; the encoded bytes are sent
		// as the "picture" parameter.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		parameters.putByteArray("picture", baos.toByteArray());

        NPLog.d("Platform", parameters.toString());
        
		Session session = mActiveSession;

		Request.Callback callback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {

				// Any error on the response means failure; otherwise success is reported without
				// reading the response body.
				Exception exception = response.getError();
				if (exception != null) {
					onPublishFeedCompleted(ResultCode.RESULT_FAILURE);
				} else {
					onPublishFeedCompleted(ResultCode.RESULT_SUCCESS);
				}
			}
		};

		Request request = new Request(
				session,
				"me/photos",
				parameters,
				HttpMethod.POST,
				callback);
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
    }

    @Override
    protected void sendDirectMessageImpl(String message, String name, String iconUrl, String caption, String description, String link) {
		// Messengerアプリでメッセージダイアログを表示できるか
		if (FacebookDialog.canPresentMessageDialog(getActivity(), FacebookDialog.MessageDialogFeature.MESSAGE_DIALOG)) {
			// The result of this path arrives later through onActivityResultImpl, which was
			// registered when the dialog was presented.
			showFacebookMessageDialog(name, iconUrl, caption, description, link);
		} else { // されていなければPlayStoreかマーケットへ誘導
			// Fallback: opens the store page for the Messenger package, using the platform's
			// activity rather than getActivity().
			Context activity = FenvimexPlatform.getActivity();
			NPConfig config = FenvimexPlatform.getConfig();
			String apkUrl;
			if (config != null && config.getStoreType() == NPConst.StoreType.amazon) {
				apkUrl = "amzn://apps/android?p="
						+ FacebookManager.FACEBOOK_MESSENGER_APP_PACKAGE;
			} else {
				apkUrl = "market://details?id="
						+ FacebookManager.FACEBOOK_MESSENGER_APP_PACKAGE;
			}
			Uri market = Uri.parse(apkUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, market);
			activity.startActivity(intent);
			// Reported as canceled right after the store is launched, because no message was sent.
			onSendDirectMessageCompleted(ResultCode.RESULT_CANCELED);
		}
    }

	/**
	 * Package name of the Messenger app, used to build both store links.
	 */
	private static final String FACEBOOK_MESSENGER_APP_PACKAGE = "com.facebook.orca";
	
    /**
	 * Messengerアプリでの指定テンプレートによる共有
	 * [Requirement] Messengerアプリのインストールが済んでいる事
	 */
	private void showFacebookMessageDialog(String name, String iconUrl, String caption, String description, String link) {

		try {
			FacebookDialog.MessageDialogBuilder builder =
					new FacebookDialog.MessageDialogBuilder(getActivity())
					.setName(name)
					.setPicture(iconUrl)
					.setCaption(caption)
					.setDescription(description)
					.setLink(link);

			// The pending call is kept so the activity result can reach the dialog handler; the
			// listener is registered only after present returns.
			mPendingCall = builder.build().present();
			FenvimexPlatform.setOnActivityResultListener(this);

		} catch (FacebookException e) {
			// A FacebookException while building or presenting reports failure, and in that case
			// no activity-result listener is registered.
			onSendDirectMessageCompleted(ResultCode.RESULT_FAILURE);
		}
	}
}
