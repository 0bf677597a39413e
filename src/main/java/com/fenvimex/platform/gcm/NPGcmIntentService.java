/*
 * Handles the GCM callbacks the library delivers to this service. A new registration id is passed
 * to GcmManager.registerServer, and unregistration checks the server flag first. An incoming
 * message posts a notification and shows a toast. Deleted-message and error events broadcast
 * status text through GcmManager.displayGcmMessage. The handler is created in onStartCommand, so
 * toasts can be posted from callbacks that run off the main thread.
 */
package com.fenvimex.platform.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.R;
import com.fenvimex.platform.notification.NotificationUtils;

public class NPGcmIntentService extends GCMBaseIntentService {
	private Handler m_pHandler;

	public NPGcmIntentService() {
		super(null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so this handler posts to the main looper. It is
		// replaced on every start.
		m_pHandler = new Handler();
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onRegistered(Context context, final String registrationId) {
		NPLog.i("Platform", "NPGcmIntentService. Device registered: regId = "
				+ registrationId);

		// Broadcast message
		GcmManager.displayGcmMessage(context, getString(R.string.gcm_registered));

		// Call api
		GcmManager.registerServer(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, final String registrationId) {
		NPLog.i("Platform", "NPGcmIntentService. Device unregistered");

		// Broadcast message
		GcmManager.displayGcmMessage(context, getString(R.string.gcm_unregistered));

		// Call api
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GcmManager.unregisterServer(context, registrationId);
		} else {
			// This callback results from the call to unregister made in
			// GcmManager.registerServer when the registration to the server failed.
			NPLog.i("Platform", "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			// A missing extras bundle throws here. The catch below logs it, and neither the
			// notification nor the toast is shown.
			final String message = intent.getExtras().getString("message");
			NPLog.d("Platform", "NPGCMIntentService.onMessage: message=" + message);

			NotificationUtils.postNotification(context, message);

			// Must be on Main thread
			final Context toastContext = context;
			// Reads the same "message" extra again for the toast.
			final String toastMessage = intent.getExtras().getString("message");
			
			m_pHandler.post(new Runnable() {
				@Override
				public void run() {
					NPLog.d("Platform", "NPGcmIntentService: show: " + toastMessage);
					Toast.makeText(toastContext, toastMessage, Toast.LENGTH_LONG).show();
				}
			});

		} catch( Exception ex ) {
			NPLog.e("Platform", "NPGcmIntentService.onMessage EXCEPTION! " + ex.toString() + " @ " + ex.getMessage(), ex);
		}
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		NPLog.i("Platform", "NPGcmIntentService. Received deleted messages notification");
		// The number of deleted messages is formatted into the string resource.
		String message = getString(R.string.gcm_deleted, total);

		// Broadcast message
		GcmManager.displayGcmMessage(context, message);

		// Notify
		NotificationUtils.postNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		NPLog.i("Platform", "NPGcmIntentService. Received error: " + errorId);
		GcmManager.displayGcmMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		NPLog.i("Platform", "NPGcmIntentService. Received recoverable error: " + errorId);
		GcmManager.displayGcmMessage(context, getString(R.string.gcm_recoverable_error, errorId));
		// The base class's answer decides whether the library retries, so this override only adds
		// the log line and the broadcast.
		return super.onRecoverableError(context, errorId);
	}

}
