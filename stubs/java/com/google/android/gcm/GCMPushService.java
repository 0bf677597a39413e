// Stand-in for the GCM push service itself (the part on the device and in the cloud that the
// client library talks to): it hands out registration ids for the app's sender ids, keeps which
// id each app holds, and delivers what it has to say to the app as the real service would, by
// broadcasting REGISTRATION and RECEIVE intents to the app's receiver. A caller (a test, a tool)
// sends a message or a deleted-messages notice to a registration id with send/sendDeletedMessages.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;

public final class GCMPushService {

    private static final String PREFS = "com.google.android.gcm.service";

    private GCMPushService() {
    }

    /**
     * Delivers a message with the given data to the app holding regId; returns false (nothing is
     * delivered) when no app on this device holds that id.
     */
    public static boolean send(Context context, String regId, Bundle data) {
        if (!isCurrent(context, regId)) {
            return false;
        }
        Intent intent = toApp(context, GCMRegistrar.INTENT_RECEIVE);
        intent.putExtras(data);
        intent.putExtra(GCMRegistrar.EXTRA_FROM, prefs(context).getString(context.getPackageName() + ".from", ""));
        context.sendBroadcast(intent);
        return true;
    }

    /** Tells the app holding regId that total messages were dropped before delivery. */
    public static boolean sendDeletedMessages(Context context, String regId, int total) {
        if (!isCurrent(context, regId)) {
            return false;
        }
        Intent intent = toApp(context, GCMRegistrar.INTENT_RECEIVE);
        intent.putExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE, GCMRegistrar.VALUE_DELETED_MESSAGES);
        intent.putExtra(GCMRegistrar.EXTRA_TOTAL_DELETED, String.valueOf(total));
        context.sendBroadcast(intent);
        return true;
    }

    static void register(Context context, String[] senderIds) {
        Intent intent = toApp(context, GCMRegistrar.INTENT_REGISTRATION);
        String error = unavailable(context);
        if (error == null && !validSenders(senderIds)) {
            error = GCMRegistrar.ERROR_INVALID_SENDER;
        }
        if (error != null) {
            intent.putExtra(GCMRegistrar.EXTRA_ERROR, error);
        } else {
            String pkg = context.getPackageName();
            String senders = TextUtils.join(",", senderIds);
            // The id is the same each time this app on this device registers for the same senders.
            String regId = digest(pkg + "|" + senders + "|"
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            prefs(context).edit().putString(pkg, regId).putString(pkg + ".from", senders).commit();
            intent.putExtra(GCMRegistrar.EXTRA_REGISTRATION_ID, regId);
        }
        context.sendBroadcast(intent);
    }

    static void unregister(Context context) {
        Intent intent = toApp(context, GCMRegistrar.INTENT_REGISTRATION);
        String error = unavailable(context);
        if (error != null) {
            intent.putExtra(GCMRegistrar.EXTRA_ERROR, error);
        } else {
            prefs(context).edit().remove(context.getPackageName()).commit();
            intent.putExtra(GCMRegistrar.EXTRA_UNREGISTERED, context.getPackageName());
        }
        context.sendBroadcast(intent);
    }

    private static boolean isCurrent(Context context, String regId) {
        return regId != null && regId.equals(prefs(context).getString(context.getPackageName(), null));
    }

    /** The service cannot be reached without a connected network. */
    @SuppressWarnings("deprecation")
    private static String unavailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected() ? null : GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE;
    }

    /** Sender ids are project numbers. */
    private static boolean validSenders(String[] senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            return false;
        }
        for (String id : senderIds) {
            if (id == null || !id.matches("[0-9]+")) {
                return false;
            }
        }
        return true;
    }

    private static Intent toApp(Context context, String action) {
        return new Intent(action).setPackage(context.getPackageName()).addCategory(context.getPackageName());
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
