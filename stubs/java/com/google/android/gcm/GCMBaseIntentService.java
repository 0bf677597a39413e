// Stand-in for the GCM client library's GCMBaseIntentService: an IntentService that takes what
// GCMBroadcastReceiver hands on (REGISTRATION and RECEIVE intents from the push service, and the
// RETRY it schedules itself), keeps the registration id on the device, and calls the app's
// callbacks on its worker thread.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    private final String[] mSenderIds;

    /** With null sender ids, the ids last given to GCMRegistrar.register are used for retries. */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        mSenderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /** Called with the number of messages the push service dropped before delivery. */
    protected void onDeletedMessages(Context context, int total) {
    }

    /** Returning true retries the failed request after a growing delay. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                if (onRecoverableError(context, error)) {
                    GCMRegistrar.scheduleRetry(context, getClass().getName());
                }
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            if (GCMRegistrar.VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE))) {
                String total = intent.getStringExtra(GCMRegistrar.EXTRA_TOTAL_DELETED);
                // A non-numeric total throws here, where the library logs it; a missing total
                // gives 0 here rather than no callback.
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(context, intent);
            }
        } else if (GCMRegistrar.INTENT_RETRY.equals(action)) {
            // A request that failed for want of the service: the one that would change the state.
            if (GCMRegistrar.getRegistrationId(context).length() == 0) {
                GCMRegistrar.register(context, mSenderIds != null ? mSenderIds : GCMRegistrar.getSenderIds(context));
            } else {
                GCMRegistrar.unregister(context);
            }
        }
    }
}
