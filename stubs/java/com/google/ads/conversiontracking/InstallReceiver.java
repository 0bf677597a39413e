// Stand-in for Google conversion tracking's install receiver: keeps each referrer it is handed,
// in place of reporting the conversion, for a caller to read back.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class InstallReceiver extends BroadcastReceiver {
	private static final List<String> sReferrers = new ArrayList<String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (sReferrers) {
			sReferrers.add(intent.getStringExtra("referrer"));
		}
	}

	public static List<String> getReferrers() {
		synchronized (sReferrers) {
			return new ArrayList<String>(sReferrers);
		}
	}
}
