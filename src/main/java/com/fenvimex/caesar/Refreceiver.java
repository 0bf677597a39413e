/*
 * Forwards each install referrer broadcast to the Adjust and AdWords receivers when the game's
 * flags enable them, then always to the base receiver.
 */
package com.fenvimex.caesar;

import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.ads.conversiontracking.InstallReceiver;

/**
 * This class catch when install application. 
 *
 */
public class Refreceiver extends BaseRefreceiver {
	public void onReceive(Context context, Intent intent) {
		if (GameActivity.AdjustUsing()) {
			new AdjustReferrerReceiver().onReceive(context, intent);
		}
		if (GameActivity.AdWordsUsing()) {
			new InstallReceiver().onReceive(context, intent);
		}
		super.onReceive(context, intent);
	}
}
