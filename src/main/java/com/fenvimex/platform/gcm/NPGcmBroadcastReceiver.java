/*
 * Receives GCM broadcasts and directs the GCM library to hand them to NPGcmIntentService, named by
 * its full class name.
 */
package com.fenvimex.platform.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.fenvimex.platform.NPLog;

public class NPGcmBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		NPLog.d("Platform", "getGCMIntentServiceClassName");
		return "com.fenvimex.platform.gcm.NPGcmIntentService";
	}

}
