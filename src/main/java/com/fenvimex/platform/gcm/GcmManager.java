/*
 * Sets up GCM push messaging for the platform. register checks the SDK level, the configuration,
 * device support and the manifest. It then listens for display broadcasts and either starts GCM
 * registration or sends an existing registration id to the platform server. registerServer reports
 * the id through the platform connection and, depending on the outcome, either drops the GCM
 * registration or marks the device as registered on the server. displayGcmMessage broadcasts text
 * on the action the receiver listens to. onDestroy removes the receiver and releases GCMRegistrar.
 */
package com.fenvimex.platform.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConst;

public final class GcmManager {

    /**
     * One static receiver for every context. It only logs the text it receives.
     */
    private static final BroadcastReceiver mHandleMessageReceiver =
    		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                // A broadcast without the message extra logs null.
                String newMessage = intent.getStringExtra(GcmConst.GCM_EXTRA_MESSAGE);
                NPLog.d("Platform", "GcmManager.received! " + newMessage);
            }
    };

	public static void register(Context context) {
		String senderId = FenvimexPlatform.getConfig().getGcmSenderId();

		NPLog.d("Platform", "Android SDK Level: " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			NPLog.d("Platform", "GCM is not supported for SDK Level: " + Build.VERSION.SDK_INT);
			return;
		}
		
		// The sender id comes from the platform config. A null sender id stops registration here.
		if (context == null || senderId == null) {
			NPLog.e("Platform", "GcmManager.Initialize must be called first!");
			return;
		}
		
        try {
        	GCMRegistrar.checkDevice(context);
        } catch (Exception e) {
			NPLog.d("Platform", "GCM is not supported on this device");
			return;
        }

    	// In debug builds a manifest problem propagates as an exception. Otherwise it is logged
    	// and registration stops.
    	if (FenvimexPlatform.getConfig().isDebug()) {
    		// CheckManifest
    		GCMRegistrar.checkManifest(context);
    	} else {
        	try {
        		GCMRegistrar.checkManifest(context);
        	} catch (Exception e) {
    			NPLog.d("Platform", "GCM Manifest error");
    			return;
        	}
    	}

    	//-- Start messaging
        context.registerReceiver(mHandleMessageReceiver, new IntentFilter( GcmConst.GCM_DISPLAY_MESSAGE_ACTION));
        
        // An empty id means the device has no GCM registration yet. register runs asynchronously,
        // and NPGcmIntentService.onRegistered later sends the new id to the server.
        String deviceToken = GCMRegistrar.getRegistrationId(context);
        NPLog.d("Platform", "GcmManager.registrationId: " + deviceToken);
        
        if (deviceToken == null || deviceToken.equals("")) {
            GCMRegistrar.register(context, senderId);
            GCMRegistrar.setRegisteredOnServer(context, false);
        } else {
        	// A stored id is sent to the server again on every call to register.
        	registerServer(context, deviceToken);
        }
    }
	
	public static void onDestroy(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			NPLog.d("Platform", "GCM is not supported for SDK Level: " + Build.VERSION.SDK_INT);
			return;
		}
		
    	try {
    		// Throws if register never added the receiver; the catch below only logs that.
    		context.unregisterReceiver(mHandleMessageReceiver);
    		GCMRegistrar.onDestroy(context);
    	} catch (Exception e) {
    		NPLog.d("Platform", "GCM is not supported on this device )");
    	}
	}

    /**
     * Register this account/device pair within the server.
     *
     * @param context: context.
     * @param regId: The GCM registration ID for this device.
     */
    public static void registerServer(final Context context, final String regId) {
        NPLog.d("Platform", "registering device (regId = " + regId + ")");

        //-- Register
        FenvimexPlatform.getConnection().registerDeviceTokenServer(regId, null, new NPConnection.OnSendRequestListener() {
			
			@Override
			public void onRequestCompleted(NPConnection.ConnectionResult result) {
				// On failure the GCM registration is dropped. The resulting onUnregistered
				// callback checks the registered-on-server flag to decide whether to call
				// unregisterServer.
				if (result.resultCode != NPConst.RESULT_OK) {
					NPLog.e("Platform", "GcmManager.onCreate fail to register!");
					GCMRegistrar.unregister(context);
				} else {
					NPLog.d("Platform", "GcmManager.onCreate registered!");
					// The flag is written only when it is not already set.
					if (GCMRegistrar.isRegisteredOnServer(context) == false) {
						GCMRegistrar.setRegisteredOnServer(context, true);
					}
				}
			}
		});
    }

    /**
     * Only logs the device being unregistered.
     *
     * @param regId: The GCM registration ID for this device.
     */
    @SuppressWarnings("unused")
	public static void unregisterServer(Context context, final String regId) {
        NPLog.d("Platform", "unregistering device (regId = " + regId + ")");
	}
	
	/**
	 * Put the a message into GCM's intent.
	 */
	public static void displayGcmMessage(Context context, String message) {
		NPLog.d("Platform", "NBSettings.displayGcmMessage: " + message);

		Intent intent = new Intent(GcmConst.GCM_DISPLAY_MESSAGE_ACTION);
		intent.putExtra(GcmConst.GCM_EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

}
