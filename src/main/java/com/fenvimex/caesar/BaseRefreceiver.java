/*
 * Logs the "referrer" string extra of each broadcast it gets and, when present, stores it in the
 * private "Refreceiver" preferences under the same key.
 */
package com.fenvimex.caesar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Keeps the referrer of the install broadcast in the app's preferences.
 */
public class BaseRefreceiver extends BroadcastReceiver {
	public static final String PREF_NAME = "Refreceiver";
	public static final String KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(KEY_REFERRER);
		Log.d("Refreceiver", "referrer: " + referrer);
		if (referrer != null) {
			// commit() writes to disk before onReceive returns, and a later referrer overwrites
			// the stored one.
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
					.putString(KEY_REFERRER, referrer).commit();
		}
	}
}
