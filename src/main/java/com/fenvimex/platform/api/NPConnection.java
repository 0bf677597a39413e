/*
 * Keeps a device-level session with a backend over HTTP and wraps the account, profile,
 * push-token, support, FAQ, game-list and error-log calls that depend on it. connect() sends a
 * signed device registration (POST "devices") unless a device value is already stored, then
 * requestFenvimexId posts to "people/@me/@self" to obtain the person id, retrying on 401. On
 * success the state becomes connected, a push token registration is tried through ADM or GCM
 * classes loaded by reflection, and Runnables queued by runAfterConnect are run. The other
 * requests build name/value lists, send them through HttpManager.exec and report back through
 * listener interfaces carrying a ConnectionResult. mDeviceAuth, mState, mServerType and the static
 * activity reference are shared by all of these paths.
 */
package com.fenvimex.platform.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.api.http.HttpConst;
import com.fenvimex.platform.api.http.HttpManager;
import com.fenvimex.platform.api.http.HttpStringHandler;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NPConnection {

	/**
	 * Request body keys. device_token, fenvimex_id and language double as keys in the DEVICE_TOKEN
	 * shared preferences written by writeDeviceToken and read by checkDeviceToken.
	 */
	private static final String PARAM_NAME_FENVIMEX_ID = "fenvimex_id";
	private static final String PARAM_NAME_OS = "os";
	private static final String PARAM_NAME_DEVICE_TOKEN = "device_token";
	private static final String PARAM_NAME_PLATFORM = "platform";
	private static final String PARAM_NAME_TIME = "time";
	private static final String PARAM_NAME_APPID = "app_id";
	private static final String PARAM_NAME_UDID = "udid";
	private static final String PARAM_NAME_HW_HASH = "hw_hash";
	private static final String PARAM_NAME_DEVICE_INFO = "device_info";
	private static final String PARAM_NAME_LANGUAGE = "language";
	private static final String PARAM_VALUE_OS = "Android";

	/**
	 * Keys of the hardware pairs that requestDeviceInfo collects; getHardWareHash serializes these
	 * to JSON and encrypts them before sending.
	 */
	private static final String HWINFO_NAME_MAC_ADDRESS = "mac_address";
	private static final String HWINFO_NAME_DEVICE = "device";
	private static final String HWINFO_NAME_VERSION_INCREMENTAL = "version.incremental";
	private static final String HWINFO_NAME_FINGERPRINT = "fingerprint";

	/**
	 * Receives the result of checkChangedFenvimexId; isChanged can only be true when the server
	 * call succeeded and returned a different id.
	 */
	public interface OnCheckFenvimexIdListener {
		void onChecked(ConnectionResult result, boolean isChanged);
	}

	/**
	 * deviceAuth is null on every failure path of requestDeviceInfo and requestFenvimexId, and
	 * non-null when requestFenvimexId gets an HTTP OK, even if parsing then failed.
	 */
	public interface OnConnectListener {
		void onConnect(ConnectionResult result, DeviceAuth deviceAuth);
	}

	public interface OnSendRequestListener {
		void onRequestCompleted(ConnectionResult result);
	}

	/**
	 * fenvimexId is the id parsed from the migration response, or null on any failure.
	 */
	public interface OnMigrateListener {
		void onMigrateCompleted(ConnectionResult result, String fenvimexId);
	}

	/**
	 * Static, so each new NPConnection replaces the activity used by all instances; weak, so the
	 * activity can still be collected. Many methods call get() and use it directly, so the
	 * activity must be alive while requests are issued.
	 */
	private static WeakReference<Activity> mRefActivity = null;

	/**
	 * Retries apply only to 401 responses from the person request. With 3, the sequence is 3, 2,
	 * 1, 0, giving at most four requests before the failure is reported.
	 */
	private final int REQUEST_FENVIMEX_ID_RETRY_COUNT = 3;
	/**
	 * Index passed to the config to pick server, FAQ and common URLs. In debug builds, changing it
	 * between connects forces a new device registration.
	 */
	private int mServerType = 0;
	/**
	 * Requests waiting for a connection. runAfterConnect adds to it, and requestFenvimexId's
	 * success handler runs and clears it. The list has no locking.
	 */
	private List<Runnable> mRequestQueue = null;

	/**
	 * IDLE before any connect or after a failed one, CONNECTING while connect's requests are in
	 * flight, CONNECTED after a successful person request.
	 */
	enum State {
		STATE_IDLE, STATE_CONNECTING, STATE_CONNECTED
	}

	private State mState = State.STATE_IDLE;
	/**
	 * Cleared by each connect and set when ADM or GCM registration is invoked without error, so
	 * registerDeviceToken registers at most once per connect.
	 */
	private boolean mIsDeviceTokenSent = false;

	/**
	 * Holds the device value and person data. It can be replaced by requestDeviceInfo, lazily
	 * loaded from shared preferences by getDeviceInfo, and updated by requestFenvimexId.
	 */
	private DeviceAuth mDeviceAuth = null;
	private UserProfile mProfile = null;
	/**
	 * Filled by requestGameHistory; keeps its previous value when a later history request fails.
	 */
	private PlayingGameInfo[] mPlayedApplication = null;

	/**
	 * Non-static inner class, so it is created only through an NPConnection. resultCode holds an
	 * NPConst RESULT_* value, statusCode the HTTP status, response the body, and error any error
	 * text.
	 */
	public class ConnectionResult {
		public int resultCode;
		public int statusCode;
		public String response;
		public String error;

		public ConnectionResult(int resultCode, int statusCode,
				String response, String error) {
			this.resultCode = resultCode;
			this.statusCode = statusCode;
			this.response = response;
			this.error = error;
		}
	}

	/**
	 * Replaces the shared static activity reference and starts with an empty request queue.
	 */
	public NPConnection(Activity activity) {
		mRefActivity = new WeakReference<Activity>(activity);
		mRequestQueue = new LinkedList<Runnable>();

		// pre-load user agent
		FenvimexPlatform.getConfig().getUserAgent(activity);
	}

	public boolean isConnected() {
		return (mState == State.STATE_CONNECTED);
	}

	public UserProfile getProfile() {
		return mProfile;
	}

	public void connect(int serverType) {
		connect(serverType, null);
	}

	/**
	 * force is true only in debug builds when the server type differs from the last one. For
	 * example, with mServerType 0, connect(1) skips the stored device value and registers again.
	 * Setting CONNECTING before the UI-thread hop makes runAfterConnect queue requests from this
	 * point on.
	 */
	public void connect(int serverType, final OnConnectListener listener) {
		final boolean force;
		if (FenvimexPlatform.getConfig().isDebug() && mServerType != serverType) {
			force = true;
		} else {
			force = false;
		}

		ApiUtilities.clearLanguage();
		mServerType = serverType;
		mState = State.STATE_CONNECTING;
		mIsDeviceTokenSent = false;
		mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Turns the final result into the connection state before notifying the caller. A
				// parse failure inside requestFenvimexId arrives here as RESULT_ERROR_RESPONSE, so
				// the state goes back to IDLE.
				final OnConnectListener innerListener = new OnConnectListener() {
					@Override
					public void onConnect(
							com.fenvimex.platform.api.NPConnection.ConnectionResult result,
							DeviceAuth deviceAuth) {

						if (result.resultCode == NPConst.RESULT_OK) {
							mState = State.STATE_CONNECTED;
						} else {
							mState = State.STATE_IDLE;
						}

						if (listener != null) {
							listener.onConnect(result, deviceAuth);
						}

					}
				};

				requestDeviceInfo(innerListener, force);
			}
		});
	}

	/**
	 * Runs a fresh person request without touching the CONNECTING state. If it succeeds,
	 * requestFenvimexId still marks the connection as connected, registers the token and flushes
	 * the queue. listener must be non-null because it is always called. Example: stored "a",
	 * server returns "b", so isChanged is true; if fenvimexId is null, isChanged is false.
	 */
	public void checkChangedFenvimexId(final String fenvimexId,
			final OnCheckFenvimexIdListener listener) {
		mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				requestFenvimexId(new OnConnectListener() {
					@Override
					public void onConnect(ConnectionResult result,
							DeviceAuth deviceAuth) {
						if (result.resultCode == NPConst.RESULT_OK
								&& fenvimexId != null && deviceAuth != null) {
							boolean isChanged = false;
							if (!fenvimexId.equals(deviceAuth.fenvimexId)) {
								isChanged = true;
							}
							listener.onChecked(result, isChanged);
						} else {
							listener.onChecked(result, false);
						}
					}
				}, REQUEST_FENVIMEX_ID_RETRY_COUNT);
			}
		});
	}

	/**
	 * The signature covers the JSON form of params in their current order, so the token must be
	 * built after the list is complete. Adding or reordering pairs afterwards would make the
	 * signature no longer match the body. The time pair makes each signature differ.
	 */
	private String getAuthToken(List<NameValuePair> params) {
		String szToken = "";
		String message = JsonUtilities.convertToJsonString(params);
		final String szSignature = ApiUtilities.encryptHmacSHA256(
				getAuthKey(), message);

		final String szVersion = "1.0";
		final String szMethod = "HMAC-SHA256";
		szToken = "Fenvimex method=" + szMethod + ",version=" + szVersion
				+ ",signature=" + szSignature;

		NPLog.v("Platform", "auth header: " + szToken);

		return szToken;
	}

	/**
	 * Despite the name, this encrypts rather than hashes: the JSON of the four hardware pairs is
	 * passed to ApiUtilities.encryptAES with the iv and key arrays, and the result is sent as
	 * hw_hash.
	 */
	private String getHardWareHash(List<NameValuePair> hwInfo) {
		byte[] iv = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00 };

		String message = JsonUtilities.convertToJsonString(hwInfo);
		String encryptData = ApiUtilities.encryptAES(iv, key, message);
		return encryptData;
	}

	/**
	 * Connected: the request is posted to the UI thread at once. Connecting or idle: it is queued.
	 * Requests queued while idle run only when a later connect succeeds.
	 */
	public void runAfterConnect(Runnable request) {
		switch (mState) {
		case STATE_CONNECTED:
			mRefActivity.get().runOnUiThread(request);
			break;

		case STATE_CONNECTING:
			mRequestQueue.add(request);
			break;

		case STATE_IDLE:
		default:
			mRequestQueue.add(request);
			break;
		}
	}

	/**
	 * Clears mDeviceAuth and mProfile first, so the getDeviceInfo call below reloads the device
	 * value from shared preferences. A stored, non-null value skips registration unless force is
	 * set. With force, that call is short-circuited and mDeviceAuth stays null until the response
	 * arrives.
	 */
	private void requestDeviceInfo(final OnConnectListener listener,
			boolean force) {
		Long time = System.currentTimeMillis();
		mDeviceAuth = null;
		mProfile = null;

		if (!force && getDeviceInfo() != null) {
			requestFenvimexId(listener, REQUEST_FENVIMEX_ID_RETRY_COUNT);

		} else {

			List<NameValuePair> hwInfo = new ArrayList<NameValuePair>();
			hwInfo.add(new BasicNameValuePair(HWINFO_NAME_FINGERPRINT,
					Build.FINGERPRINT));
			hwInfo.add(new BasicNameValuePair(HWINFO_NAME_VERSION_INCREMENTAL,
					Build.VERSION.INCREMENTAL));
			hwInfo.add(new BasicNameValuePair(HWINFO_NAME_DEVICE, Build.MODEL));
			hwInfo.add(new BasicNameValuePair(HWINFO_NAME_MAC_ADDRESS,
					ApiUtilities.getMacAddress(mRefActivity.get())));

			String hwHash = getHardWareHash(hwInfo);

			// The order of these pairs is part of what getAuthToken signs.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(PARAM_NAME_APPID, getAppId()));
			params.add(new BasicNameValuePair(PARAM_NAME_OS, PARAM_VALUE_OS));
			params.add(new BasicNameValuePair(PARAM_NAME_UDID,
					generateUniqueID(mRefActivity.get())));
			params.add(new BasicNameValuePair(PARAM_NAME_HW_HASH, hwHash));
			params.add(new BasicNameValuePair(PARAM_NAME_TIME, time.toString()));

			// Computed only after the last pair is added, because the token signs the whole list.
			String szToken = getAuthToken(params);

			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Content-Type",
					"application/json"));
			headers.add(new BasicNameValuePair("Authorization", szToken));
			HttpManager.exec(HttpManager.HttpMethod.METHOD_POST,
					getServerUrl() + "devices", headers, params,
					HttpConst.ParameterEncoding.JSON_PARAMETER,
					new HttpStringHandler() {

						@Override
						public void onCompleted(final int resultCode,
								final int statusCode, final String response,
								String error) {
							if (resultCode == NPConst.RESULT_OK) {
								NPLog.d("Platform", response);

								// Parse response
								try {
									// A new DeviceAuth replaces any loaded one. writeSharedPref
									// stores it so the next unforced connect can skip this
									// registration.
									mDeviceAuth = new DeviceAuth();
									mDeviceAuth.parseDevice(response);
									mDeviceAuth.writeSharedPref(mRefActivity
											.get());

									NPLog.v("Platform", "DEVICE: "
											+ mDeviceAuth.device);

									NPLog.acraPutCustomData("dvid_server",
											mDeviceAuth.device);

									// Registration is only the first step; the person request
									// completes the connection and calls the listener.
									requestFenvimexId(listener,
											REQUEST_FENVIMEX_ID_RETRY_COUNT);
								} catch (JSONException e) {
									// A malformed registration response ends the connect with
									// RESULT_ERROR_RESPONSE and no DeviceAuth.
									NPLog.e("Platform", e.toString(), e);

									if (listener != null) {
										listener.onConnect(
												new ConnectionResult(
														NPConst.RESULT_ERROR_RESPONSE,
														statusCode, response, e
																.toString()
																+ NPLog.getMetaInfo(e)),
												null);
									}
								}
							} else {
								// HTTP or network failures are passed to the listener unchanged.
								NPLog.d("Platform", "resultCode: " + resultCode);
								NPLog.d("Platform", "statusCode: " + statusCode);
								NPLog.d("Platform", "error: " + error);
								if (listener != null) {
									listener.onConnect(
											new ConnectionResult(resultCode,
													statusCode, response, error),
											null);
								}
							}
						}
					});
		}
	}

	/**
	 * Clears the stored id first, so a failed call leaves no stale id behind. If mDeviceAuth is
	 * null, getDeviceInfo below recreates it from shared preferences. Each retry builds a new time
	 * value and signature.
	 */
	private void requestFenvimexId(final OnConnectListener listener,
			final int retryCount) {
		if (mDeviceAuth != null) {
			mDeviceAuth.clearFenvimexId();
		}

		Long time = System.currentTimeMillis();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_NAME_DEVICE_INFO,
				getDeviceInfo()));
		params.add(new BasicNameValuePair(PARAM_NAME_APPID, getAppId()));
		params.add(new BasicNameValuePair(PARAM_NAME_OS, PARAM_VALUE_OS));
		params.add(new BasicNameValuePair(PARAM_NAME_LANGUAGE,
				ApiUtilities.getLanguage()));
		params.add(new BasicNameValuePair(PARAM_NAME_TIME, time.toString()));

		NPLog.acraPutCustomData(PARAM_NAME_APPID, getAppId());
		NPLog.acraPutCustomData(PARAM_NAME_LANGUAGE, ApiUtilities.getLanguage());

		String szToken = getAuthToken(params);

		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Content-Type",
				"application/json"));
		headers.add(new BasicNameValuePair("Authorization", szToken));
		HttpManager.exec(HttpManager.HttpMethod.METHOD_POST, getServerUrl()
				+ "people/@me/@self", headers, params,
				HttpConst.ParameterEncoding.JSON_PARAMETER,
				new HttpStringHandler() {

					@Override
					public void onCompleted(int resultCode, int statusCode,
							String response, String error) {
						if (resultCode == NPConst.RESULT_OK) {
							NPLog.d("Platform", response);

							// Set as soon as the HTTP call succeeds, before parsing. A parse error
							// still leaves the queue flushed and the token registered, while the
							// listener sees RESULT_ERROR_RESPONSE.
							mState = State.STATE_CONNECTED;

							// Parse response
							try {
								mDeviceAuth.parsePerson(response);
							} catch (JSONException e) {
								NPLog.e("Platform",
										"FenvimexConnection.requestFenvimexId: parse error: "
												+ e.toString(), e);
								resultCode = NPConst.RESULT_ERROR_RESPONSE;
								error = e.toString() + NPLog.getMetaInfo(e);
							}

							NPLog.d(
									"Platform",
									"FenvimexConnection.requestFenvimexId: id="
											+ mDeviceAuth.fenvimexId
											+ ", person="
											+ mDeviceAuth.person
											+ ", signature="
											+ mDeviceAuth.personSignature);

							// getDeviceId can throw when the telephony permission is missing, so
							// these lookups only record data and any exception is swallowed.
							try {
								NPLog.acraPutCustomData("tmid_0",
										((TelephonyManager) mRefActivity.get()
												.getSystemService(
														Context.TELEPHONY_SERVICE))
												.getDeviceId());
							} catch (Exception e) {
								NPLog.v("Platform",
										"NBDeviceAuth > unable to get TelephonyId");
							}
							try {
								NPLog.acraPutCustomData(
										"anid_2",
										Settings.Secure.getString(
												mRefActivity.get()
														.getContentResolver(),
												Settings.Secure.ANDROID_ID));
							} catch (Exception e) {
								NPLog.v("Platform",
										"NBDeviceAuth > unable to get AndroidId");
							}
							NPLog.acraPutCustomData("nbid",
									mDeviceAuth.fenvimexId);
							// A report is sent on every successful person request, with a
							// RuntimeException used as a marker.
							NPLog.acraSendReport(new RuntimeException(
									"requestFenvimexIdFromServer"));

							// The listener runs before token registration and the queue flush, so
							// connect's inner listener has already set the final state.
							if (listener != null) {
								listener.onConnect(
										new ConnectionResult(resultCode,
												statusCode, response, error),
										mDeviceAuth);
							}

							// Register Device Token
							registerDeviceToken();

							// flush request queue
							for (Runnable request : mRequestQueue) {
								request.run();
							}
							mRequestQueue.clear();

						} else if (resultCode == NPConst.RESULT_ERROR_SERVER
								&& statusCode == HttpStatus.SC_UNAUTHORIZED && retryCount > 0) {
							// Only a server error with HTTP 401 and retries left is retried, with
							// the same listener.
							requestFenvimexId(listener, retryCount - 1);
						} else {
							NPLog.d("Platform", "resultCode: " + resultCode);
							NPLog.d("Platform", "statusCode: " + statusCode);
							NPLog.d("Platform", "error: " + error);
							if (listener != null) {
								listener.onConnect(
										new ConnectionResult(resultCode,
												statusCode, response, error),
										null);
							}
						}
					}

				});
	}

	/**
	 * Amazon store builds try ADM first. GCM is tried when ADM was not tried or failed, and only
	 * if a sender id is configured. Example: amazon store, ADMManager class absent, so registerAdm
	 * returns false and GCM registers if a sender id exists.
	 */
	private void registerDeviceToken() {

		if (mIsDeviceTokenSent) {
			return;
		}

		NPConfig config = FenvimexPlatform.getConfig();
		boolean isTokenSent = false;

		// None after FenvimexPlatform.shutdown(): there is nothing to register for.
		if (config == null) {
			return;
		}
		if (config.getStoreType() == NPConst.StoreType.amazon) {
			isTokenSent = registerAdm();
		}
		// if ADM failed to send token
		if (isTokenSent == false) {
			if (config.getGcmSenderId() != null) {
				registerGcm();
			}
		}
	}

	/**
	 * Looks up a static register(Context) method by name and calls it with a null receiver,
	 * passing the activity. Any reflective failure, including an exception thrown inside register,
	 * is printed and yields false with the flag left unset.
	 */
	private boolean registerAdm() {
		Context context = mRefActivity.get();
		Class<?> admClass;

		try {
			admClass = Class.forName("com.fenvimex.platform.amazon.adm.ADMManager");
			Method m = admClass.getMethod("register", Context.class);
			m.invoke(null, context);
			mIsDeviceTokenSent = true;
			return true;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Same reflective call as registerAdm, but passes the application context.
	 */
	private boolean registerGcm() {
		Context context = mRefActivity.get().getApplicationContext();
		Class<?> gcmClass;

		try {
			gcmClass = Class.forName("com.fenvimex.platform.gcm.GcmManager");
			Method m = gcmClass.getMethod("register", Context.class);
			m.invoke(null, context);
			mIsDeviceTokenSent = true;
			return true;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Builds the push-token body on the UI thread and posts it without an auth header. platform is
	 * included only when non-null. The token, id and language are stored afterwards whatever the
	 * outcome.
	 */
	public void registerDeviceTokenServer(final String szDeviceToken,
			final String szPlatform, final OnSendRequestListener listener) {
		mRefActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Long time = System.currentTimeMillis();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(PARAM_NAME_APPID, getAppId()));
				params.add(new BasicNameValuePair(PARAM_NAME_OS, PARAM_VALUE_OS));
				params.add(new BasicNameValuePair(PARAM_NAME_LANGUAGE,
						ApiUtilities.getLanguage()));
				params.add(new BasicNameValuePair(PARAM_NAME_DEVICE_TOKEN,
						szDeviceToken));

				if (szPlatform != null)
					params.add(new BasicNameValuePair(PARAM_NAME_PLATFORM,
							szPlatform));

				params.add(new BasicNameValuePair(PARAM_NAME_TIME, time
						.toString()));

				sendRequest(HttpManager.HttpMethod.METHOD_POST,
						"notifications/push/@me/device", params, false,
						new OnSendRequestListener() {

							@Override
							public void onRequestCompleted(
									ConnectionResult result) {
								if (listener != null) {
									listener.onRequestCompleted(result);
								}
								// Reads mDeviceAuth at completion time, so it uses the id current
								// when the response arrives. The caller's listener has already
								// been called.
								writeDeviceToken(mRefActivity.get(),
										szDeviceToken,
										mDeviceAuth.fenvimexId,
										ApiUtilities.getLanguage());
							}
						});

			}
		});
	}

	private static final String PREF_DEVICE_TOKEN = "DEVICE_TOKEN";

	/**
	 * Does nothing for a null context. commit writes synchronously, so the values are on disk
	 * before this returns.
	 */
	public void writeDeviceToken(Context context, String deviceToken,
			String fenvimexId, String language) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(
					PREF_DEVICE_TOKEN, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(PARAM_NAME_DEVICE_TOKEN, deviceToken);
			edit.putString(PARAM_NAME_FENVIMEX_ID, fenvimexId);
			edit.putString(PARAM_NAME_LANGUAGE, language);
			edit.commit();
		}
	}

	/**
	 * True only when the stored token, id and language all equal the arguments. Missing entries
	 * default to "", so a null argument never matches. Example: stored language "ja" against "en"
	 * gives false.
	 */
	public boolean checkDeviceToken(Context context, String deviceToken,
			String fenvimexId, String language) {
		boolean isRegistered = false;

		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(
					PREF_DEVICE_TOKEN, Context.MODE_PRIVATE);

			String temp_device_token = pref.getString(PARAM_NAME_DEVICE_TOKEN,
					"");
			String temp_fenvimex_id = pref.getString(PARAM_NAME_FENVIMEX_ID, "");
			String temp_language = pref.getString(PARAM_NAME_LANGUAGE, "");

			if (temp_device_token.equals(deviceToken)) {
				if (temp_fenvimex_id.equals(fenvimexId)) {
					if (temp_language.equals(language)) {
						isRegistered = true;
					}
				}
			}
		}

		return isRegistered;
	}

	public interface OnUserProfileListener {
		void onReceiveUserProfile(ConnectionResult result, UserProfile profile);
	}

	/**
	 * Deferred through runAfterConnect, so the profile is fetched only once a connection exists.
	 */
	public void requestUserProfile(final OnUserProfileListener listener) {

		runAfterConnect(new Runnable() {
			@Override
			public void run() {
				requestMyProfile(listener);
			}
		});
	}

	/**
	 * GET without an auth header. On success it chains to requestGameHistory, which calls the
	 * listener, so the listener is called once, from here only on failure.
	 */
	private void requestMyProfile(final OnUserProfileListener listener) {

		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Content-Type",
				"application/json"));

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_NAME_FENVIMEX_ID, getFenvimexId()));

		HttpManager.exec(HttpManager.HttpMethod.METHOD_GET, getServerUrl()
				+ "people/@me/@self", headers, params,
				new HttpStringHandler() {

					@Override
					public void onCompleted(int resultCode, int statusCode,
							String response, String error) {
						if (resultCode == NPConst.RESULT_OK) {
							try {
								mProfile = UserProfile
										.createWithJson(response);
							} catch (JSONException e) {
								resultCode = NPConst.RESULT_ERROR_RESPONSE;
								error = e.toString() + NPLog.getMetaInfo(e);
							}
							if (resultCode == NPConst.RESULT_OK) {
								requestGameHistory(listener);
							} else if (listener != null) {
								listener.onReceiveUserProfile(
										new ConnectionResult(resultCode,
												statusCode, response, error),
										null);
							}
						} else {
							NPLog.d("Platform", "resultCode: " + resultCode);
							NPLog.d("Platform", "statusCode: " + statusCode);
							NPLog.d("Platform", "error: " + error);
							if (listener != null) {
								listener.onReceiveUserProfile(
										new ConnectionResult(resultCode,
												statusCode, response, error),
										null);
							}
						}
					}

				});
	}

	/**
	 * The listener always receives mProfile, even when the history request fails. Only the result
	 * code shows whether mPlayedApplication was refreshed.
	 */
	public void requestGameHistory(final OnUserProfileListener listener) {

		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Content-Type",
				"application/json"));

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_NAME_FENVIMEX_ID, getFenvimexId()));

		HttpManager.exec(HttpManager.HttpMethod.METHOD_GET, getServerUrl()
				+ "games/history/forsdk", headers, params,
				new HttpStringHandler() {

					@Override
					public void onCompleted(int resultCode, int statusCode,
							String response, String error) {
						if (resultCode == NPConst.RESULT_OK) {
							try {
								mPlayedApplication = PlayingGameInfo
										.createWithJson(response);
							} catch (JSONException e) {
								resultCode = NPConst.RESULT_ERROR_RESPONSE;
								error = e.toString() + NPLog.getMetaInfo(e);
							}
						} else {
							NPLog.d("Platform", "resultCode: " + resultCode);
							NPLog.d("Platform", "statusCode: " + statusCode);
							NPLog.d("Platform", "error: " + error);
						}
						if (listener != null) {
							listener.onReceiveUserProfile(
									new ConnectionResult(resultCode,
											statusCode, response, error),
									mProfile);
						}
					}

				});
	}

	/**
	 * Goes through sendRequest, which appends fenvimex_id and requires status "200" in the
	 * response body.
	 */
	public void updateUserProfile(UserProfile profile,
			final OnSendRequestListener listener) {
		List<NameValuePair> params = profile.toParameter();
		NPLog.d("Platform", "updateUserProfile: " + params.toString());
		sendRequest(HttpManager.HttpMethod.METHOD_POST, "people/@me/@self",
				params, false, listener);
	}

	public void sendSupportTicket(Ticket ticket,
			final OnSendRequestListener listener) {
		List<NameValuePair> params = ticket.toParameter();
		NPLog.d("Platform", "sendSupportTicket: " + params.toString());
		sendRequest(HttpManager.HttpMethod.METHOD_POST, "support/tickets",
				params, false, listener);
	}

	/**
	 * Uses the same endpoint and method as updateUserProfile; only the supplied pairs differ.
	 */
	public void linkageSns(List<NameValuePair> params,
			final OnSendRequestListener listener) {
		NPLog.d("Platform", "linkageSns: " + params.toString());
		sendRequest(HttpManager.HttpMethod.METHOD_POST, "people/@me/@self",
				params, false, listener);
	}

	/**
	 * DELETE is not POST, so sendRequest calls exec without JSON parameter encoding.
	 */
	public void unlinkageSns(String type, final OnSendRequestListener listener) {
		NPLog.d("Platform", "unlinkageSns: " + type);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", type));
		sendRequest(HttpManager.HttpMethod.METHOD_DELETE, "people/@me/@self",
				params, false, listener);
	}

	/**
	 * Appends fenvimex_id to the caller's list. Success requires HTTP OK, a body status of "200"
	 * and a parsable person. The new id comes from a separate DeviceAuth, so mDeviceAuth is
	 * unchanged. A missing status key throws and lands in the outer catch.
	 */
	public void migrateBySns(List<NameValuePair> params,
			final OnMigrateListener listener) {
		NPLog.d("Platform", "migrateBySns: " + params.toString());

		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Content-Type",
				"application/json"));

		params.add(new BasicNameValuePair(PARAM_NAME_FENVIMEX_ID, getFenvimexId()));

		HttpManager.exec(HttpManager.HttpMethod.METHOD_POST, getServerUrl()
				+ "people/@me/@self", headers, params,
				HttpConst.ParameterEncoding.JSON_PARAMETER,
				new HttpStringHandler() {

					@Override
					public void onCompleted(int resultCode, int statusCode,
							String response, String error) {
						NPLog.d("Platform", response);
						String fenvimexId = null;
						if (resultCode == NPConst.RESULT_OK) {
							try {
								JSONObject json = JsonUtilities
										.convertToJson(response);
								if (json.getString("status").equals("200") == false) {
									resultCode = NPConst.RESULT_ERROR_RESPONSE;
									error = "parse error";
								} else {
									// Parse response
									DeviceAuth deviceAuth = new DeviceAuth();
									try {
										deviceAuth.parsePerson(response);
										fenvimexId = deviceAuth.fenvimexId;
									} catch (JSONException e) {
										resultCode = NPConst.RESULT_ERROR_RESPONSE;
										error = "parse error";
									}
								}
							} catch (JSONException e) {
								resultCode = NPConst.RESULT_ERROR_RESPONSE;
								error = e.toString() + NPLog.getMetaInfo(e);
							}
						} else {
							NPLog.d("Platform", "resultCode: " + resultCode);
							NPLog.d("Platform", "statusCode: " + statusCode);
							NPLog.d("Platform", "error: " + error);
						}

						if (listener != null) {
							listener.onMigrateCompleted(
									new ConnectionResult(resultCode,
											statusCode, response, error), fenvimexId);
						}
					}

				});
	}

	/**
	 * Appends fenvimex_id to the caller's list after any token is computed, so with useToken the
	 * signature does not cover that pair. Every call shown passes false. An HTTP OK whose body
	 * status is not "200" becomes RESULT_ERROR_RESPONSE, with the whole body as the error text.
	 */
	private void sendRequest(HttpManager.HttpMethod httpMethod, String url,
			List<NameValuePair> params, boolean useToken,
			final OnSendRequestListener listener) {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Content-Type",
				"application/json"));

		if (useToken) {
			String szToken = getAuthToken(params);
			headers.add(new BasicNameValuePair("Authorization", szToken));
		}
		params.add(new BasicNameValuePair(PARAM_NAME_FENVIMEX_ID, getFenvimexId()));

		HttpStringHandler handler = new HttpStringHandler() {

			@Override
			public void onCompleted(int resultCode, int statusCode,
					String response, String error) {
				NPLog.d("Platform", response);
				if (resultCode == NPConst.RESULT_OK) {
					try {
						JSONObject json = JsonUtilities
								.convertToJson(response);
						if (json.getString("status").equals("200") == false) {
							resultCode = NPConst.RESULT_ERROR_RESPONSE;
							error = response;
						}
					} catch (JSONException e) {
						resultCode = NPConst.RESULT_ERROR_RESPONSE;
						error = e.toString() + NPLog.getMetaInfo(e);
					}
				} else {
					NPLog.d("Platform", "resultCode: " + resultCode);
					NPLog.d("Platform", "statusCode: " + statusCode);
					NPLog.d("Platform", "error: " + error);
				}
				if (listener != null) {
					listener.onRequestCompleted(new ConnectionResult(
							resultCode, statusCode, response, error));
				}
			}
		};

		// Only POST bodies are JSON-encoded; other methods use exec's default parameter handling.
		if (httpMethod == HttpManager.HttpMethod.METHOD_POST) {
			HttpManager.exec(httpMethod, getServerUrl() + url, headers, params,
					HttpConst.ParameterEncoding.JSON_PARAMETER, handler);
		} else {
			HttpManager.exec(httpMethod, getServerUrl() + url, headers, params,
					handler);
		}
	}

	/**
	 * Fetches the common FAQ file as-is, with no headers, parameters or parsing. With language
	 * "ja" the URL ends in "common_ja_001.xml".
	 */
	public void requestFaqCommon(final OnSendRequestListener listener) {

		HttpStringHandler handler = new HttpStringHandler() {

			@Override
			public void onCompleted(int resultCode, int statusCode,
					String response, String error) {
				NPLog.d("Platform", response);
				if (listener != null) {
					listener.onRequestCompleted(new ConnectionResult(
							resultCode, statusCode, response, error));
				}
			}
		};

		HttpManager.exec(HttpManager.HttpMethod.METHOD_GET, getFaqServerUrl()
				+ getFaqCommonXmlName(), null, null, handler);
	}

	/**
	 * Same as requestFaqCommon, but the file name starts with the app id.
	 */
	public void requestFaqGame(final OnSendRequestListener listener) {

		HttpStringHandler handler = new HttpStringHandler() {

			@Override
			public void onCompleted(int resultCode, int statusCode,
					String response, String error) {
				NPLog.d("Platform", response);
				if (listener != null) {
					listener.onRequestCompleted(new ConnectionResult(
							resultCode, statusCode, response, error));
				}
			}
		};

		HttpManager.exec(HttpManager.HttpMethod.METHOD_GET, getFaqServerUrl()
				+ getFaqGameXmlName(), null, null, handler);
	}

	/**
	 * Parses into the GamesDocument singleton and clears it on any failure, so no stale list
	 * remains. Parse errors and server errors are logged through the platform's connection;
	 * timeouts are not logged.
	 */
	public void requestGameList(final OnSendRequestListener listener) {

		HttpStringHandler handler = new HttpStringHandler() {
			@Override
			public void onCompleted(int resultCode, int statusCode,
					String response, String error) {
				NPLog.d("Platform", response);
				GamesDocument gamesDoc = GamesDocument.getInstance();
				if (resultCode == NPConst.RESULT_OK) {
					// Parse response
					String xmlString = response;
					try {
						gamesDoc.parseXml(xmlString);
					} catch (Exception e) {
						NPLog.e("Platform", e.toString());
						resultCode = NPConst.RESULT_ERROR_RESPONSE;
						gamesDoc.clear();
						FenvimexPlatform.getConnection().sendErrorLog(
								"warn",
								"GAMES ERROR: parse error: "
										+ getGameListXmlName() + "; "
										+ e.toString() + NPLog.getMetaInfo(e));
					}
				} else {
					gamesDoc.clear();
					if (resultCode != NPConst.RESULT_ERROR_TIMEOUT) {
						FenvimexPlatform.getConnection().sendErrorLog(
								"warn",
								"GAMES ERROR: server error: "
										+ getGameListXmlName() + "; code: "
										+ resultCode + "-" + statusCode + "; "
										+ error);
					}
				}
				if (listener != null) {
					listener.onRequestCompleted(new ConnectionResult(
							resultCode, statusCode, response, error));
				}
			}
		};

		HttpManager.exec(HttpManager.HttpMethod.METHOD_GET,
				getCommonServerUrl() + getGameListXmlName(), null, null,
				handler);

	}

	/**
	 * Wraps level, message, id, app id and device value as one JSON string under "output", then
	 * posts it with a null handler, so the result is not observed. getDeviceInfo may load
	 * mDeviceAuth from preferences as a side effect.
	 */
	public void sendErrorLog(String level, String message) {
		List<NameValuePair> out_params = new ArrayList<NameValuePair>();
		out_params.add(new BasicNameValuePair("level", level));
		out_params.add(new BasicNameValuePair("message", message));
		out_params.add(new BasicNameValuePair(PARAM_NAME_FENVIMEX_ID, getFenvimexId()));
		out_params.add(new BasicNameValuePair(PARAM_NAME_APPID, getAppId()));
		out_params.add(new BasicNameValuePair(PARAM_NAME_DEVICE_INFO,
				getDeviceInfo()));

		String output = JsonUtilities.convertToJsonString(out_params);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("output", output));

		NPLog.d("Platform", params.toString());

		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("Content-Type",
				"application/json"));

		HttpManager.exec(HttpManager.HttpMethod.METHOD_POST, getServerUrl()
				+ "logs/errorlog", headers, params,
				HttpConst.ParameterEncoding.JSON_PARAMETER, null);
	}

	public DeviceAuth getDeviceAuth() {
		return mDeviceAuth;
	}

	/**
	 * Lazily creates mDeviceAuth from shared preferences. Returns its device field, which may be
	 * null when nothing was stored.
	 */
	public String getDeviceInfo() {
		if (mDeviceAuth == null) {
			mDeviceAuth = new DeviceAuth();
			mDeviceAuth.readSharedPref(mRefActivity.get());
		}
		return mDeviceAuth.device;
	}

	/**
	 * Null until a DeviceAuth exists, and cleared at the start of each person request.
	 */
	public String getFenvimexId() {
		return (mDeviceAuth != null) ? mDeviceAuth.fenvimexId : null;
	}

	public PlayingGameInfo[] getPlayedApplication() {
		return mPlayedApplication;
	}

	/**
	 * These config accessors dereference getConfig() directly, so they require the platform not to
	 * have been shut down.
	 */
	private static String getAppId() {
		return FenvimexPlatform.getConfig().getAppId();
	}

	private String getServerUrl() {
		return FenvimexPlatform.getConfig().getServerUrl(mServerType);
	}

	private String getFaqServerUrl() {
		return FenvimexPlatform.getConfig().getFaqServerUrl(mServerType);
	}

	/**
	 * Example: language "ja" gives "common_ja_001.xml".
	 */
	public static String getFaqCommonXmlName() {
		return String.format("%s_%s_%s.xml", "common",
				ApiUtilities.getLanguage(), "001");
	}

	public static String getFaqGameXmlName() {
		return String.format("%s_%s_%s.xml", getAppId(),
				ApiUtilities.getLanguage(), "001");
	}

	private String getCommonServerUrl() {
		return FenvimexPlatform.getConfig().getCommonServerUrl(mServerType);
	}

	/**
	 * Example: language "ja" gives "apps/common_ja_001.xml", relative to the common server URL.
	 */
	public static String getGameListXmlName() {
		return String.format("apps/%s_%s_%s.xml", "common",
				ApiUtilities.getLanguage(), "001");
	}

	/**
	 * Uses the telephony device id and falls back to ANDROID_ID when it is null or no
	 * TelephonyManager exists. Intermediate values are recorded as crash-report custom data.
	 */
	private static String generateUniqueID(Context cContext) {
		// Get the Telephony Manager Unique Identifier
		String szDeviceID = null;
		TelephonyManager cManager = (TelephonyManager) cContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (cManager != null) {
			szDeviceID = cManager.getDeviceId();
			NPLog.acraPutCustomData("tmid_1", szDeviceID);
		}
		NPLog.acraPutCustomData("tmid_2", szDeviceID);

		// fall back to android id if no device id exists
		if (szDeviceID == null) {
			szDeviceID = Settings.Secure.getString(cContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			NPLog.acraPutCustomData("anid_1", szDeviceID);
		}
		NPLog.acraPutCustomData("dvid_0", szDeviceID);
		NPLog.v("Platform", "NBDeviceAuth: Secure.ANDROID_ID: " + szDeviceID);
		return szDeviceID;
	}

	/**
	 * Builds the HMAC key for getAuthToken by XORing each of the 30 stored bytes with 0x4B into a
	 * 31-byte array. The last byte is never written and stays zero, so the returned key is 31
	 * bytes long.
	 */
	private static byte[] getAuthKey() {
		byte[] szKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		StringBuilder sb = new StringBuilder();
		byte[] szValue = new byte[31];

		for (int i = 0; i < 30; ++i) {
			// XOR with 0x4B
			szValue[i] = (byte) (szKey[i] ^ 0x4B);
			sb.append(((char) szValue[i]));
		}
		return szValue;
	}

}
