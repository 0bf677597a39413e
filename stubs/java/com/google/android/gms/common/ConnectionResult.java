// Stand-in for Google Play services: why a GamesClient could not connect, with the sign-in screen
// that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mErrorCode;
	private final Intent mResolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	/**
	 * Shows the sign-in screen; its result comes back to the activity's onActivityResult.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) {
		// Unlike Play services, no SendIntentException can be thrown.
		activity.startActivityForResult(mResolution, requestCode);
	}
}
