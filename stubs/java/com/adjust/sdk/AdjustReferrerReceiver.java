// Stand-in for the Adjust SDK's install-referrer receiver: keeps each referrer it is handed, in
// place of sending it to the tracker, for a caller to read back.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AdjustReferrerReceiver extends BroadcastReceiver {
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
