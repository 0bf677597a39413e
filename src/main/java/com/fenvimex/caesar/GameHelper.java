package com.fenvimex.caesar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesClient;

/**
 * Signs the player in to Google Play games and tells its listener the outcome: quietly when the
 * activity starts, with the sign-in screen when the player asks for it.
 */
public class GameHelper implements GamesClient.ConnectionCallbacks,
		GamesClient.OnConnectionFailedListener
{
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * The same bit flags as GoogleGameService's CLIENT_*.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;

	/**
	 * Request code of the sign-in screen.
	 */
	static final int RC_RESOLVE = 9001;

	private Activity mActivity;
	private GameHelperListener mListener;
	private GamesClient mGamesClient;
	/**
	 * Holds the games client alone until setup() gives the bit flags.
	 */
	private int mRequestedClients = CLIENT_GAMES;
	private boolean mDebugLog = false;
	private String mDebugTag = "GameHelper";
	/**
	 * Only a sign-in the player asked for may show the sign-in screen.
	 */
	private boolean mUserInitiated = false;
	/**
	 * Cleared by signOut so that the next start does not sign in again by itself.
	 */
	private boolean mAutoSignIn = true;

	public GameHelper(Activity activity) {
		mActivity = activity;
	}

	public void enableDebugLog(boolean enabled, String tag) {
		mDebugLog = enabled;
		mDebugTag = tag;
	}

	public void setup(GameHelperListener listener, int clientsToUse) {
		mListener = listener;
		mRequestedClients = clientsToUse;
		// setup() must run before onStart, onStop, a sign-in or signOut, which use mGamesClient
		// without a null check.
		mGamesClient = new GamesClient(mActivity, this, this);
	}

	public GamesClient getGamesClient() {
		return mGamesClient;
	}

	public boolean isSignedIn() {
		// False before setup().
		return mGamesClient != null && mGamesClient.isConnected();
	}

	/**
	 * The OAuth2 scopes of the requested clients, as a token request takes them.
	 */
	public String getScopes() {
		StringBuilder scopes = new StringBuilder();
		if ((mRequestedClients & CLIENT_GAMES) != 0) {
			scopes.append(" https://www.googleapis.com/auth/games");
		}
		if ((mRequestedClients & CLIENT_PLUS) != 0) {
			scopes.append(" https://www.googleapis.com/auth/plus.login");
		}
		if ((mRequestedClients & CLIENT_APPSTATE) != 0) {
			scopes.append(" https://www.googleapis.com/auth/appstate");
		}
		// With CLIENT_GAMES | CLIENT_PLUS this gives "oauth2:" followed by the games and
		// plus.login scopes, one space between them. With no known bit it is just "oauth2:".
		return "oauth2:" + scopes.toString().trim();
	}

	public void onStart(Activity activity) {
		// Keeps the activity that the sign-in screen is started from current.
		mActivity = activity;
		// After signOut() the start stays quiet until the player signs in again.
		if (mAutoSignIn) {
			debugLog("onStart: signing in");
			mGamesClient.connect();
		}
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		mGamesClient.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		// A sign-in the player asks for also undoes an earlier signOut() for later starts.
		mAutoSignIn = true;
		// When already connected it reports success at once and does not connect again.
		if (isSignedIn()) {
			mListener.onSignInSucceeded();
			return;
		}
		mUserInitiated = true;
		mGamesClient.connect();
	}

	public void signOut() {
		mAutoSignIn = false;
		if (isSignedIn()) {
			debugLog("signOut");
			mGamesClient.signOut();
		}
	}

	/**
	 * The sign-in screen's result: connects again when the player signed in there.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Other request codes are ignored, so a caller may pass on every result.
		if (requestCode != RC_RESOLVE) {
			return;
		}
		debugLog("sign-in screen result " + responseCode);
		if (responseCode == Activity.RESULT_OK) {
			// mUserInitiated stays set, so a second failure may show the sign-in screen again.
			// onConnected or onConnectionFailed reports the outcome.
			mGamesClient.connect();
		} else {
			mUserInitiated = false;
			mListener.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("connected");
		// Cleared so that a failure on a later quiet connect does not open the sign-in screen.
		mUserInitiated = false;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onDisconnected() {
		// The listener is not told about disconnects.
		debugLog("disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("connection failed " + result.getErrorCode());
		// A quiet sign-in never opens the sign-in screen; it only reports the failure.
		if (mUserInitiated && result.hasResolution()) {
			result.startResolutionForResult(mActivity, RC_RESOLVE);
		} else {
			mUserInitiated = false;
			mListener.onSignInFailed();
		}
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(mDebugTag, message);
		}
	}
}
