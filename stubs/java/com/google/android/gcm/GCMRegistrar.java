// Stand-in for the GCM client library's GCMRegistrar: the device and manifest checks, the
// registration id and the registered-on-server flag kept on the device (SharedPreferences), and
// register/unregister requests handed to the push service stand-in (GCMPushService), whose
// answers reach the app's receiver and intent service as REGISTRATION broadcasts.
package com.google.android.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public final class GCMRegistrar {

    public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String INTENT_RETRY = "com.google.android.gcm.intent.RETRY";
    public static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";
    public static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERROR_INVALID_SENDER = "INVALID_SENDER";

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";
    private static final String KEY_SENDERS = "senderIds";
    private static final String KEY_BACKOFF = "backoff";
    private static final String KEY_RETRY_SERVICE = "retryService";
    private static final long FIRST_BACKOFF_MS = 3000;

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device cannot use GCM (API level below 8). */
    public static void checkDevice(Context context) {
        // The library also throws when the Google Services Framework package is missing; only the
        // API level is checked here.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException unless the app declares its C2D_MESSAGE permission and has a
     * receiver guarded by the SEND permission that takes both REGISTRATION and RECEIVE intents.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        String permission = pkg + ".permission.C2D_MESSAGE";
        Set<String> guarded = new HashSet<String>();
        try {
            pm.getPermissionInfo(permission, 0);
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS);
            if (info.receivers != null) {
                for (ActivityInfo receiver : info.receivers) {
                    if (PERMISSION_SEND.equals(receiver.permission)) {
                        guarded.add(receiver.name);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        if (guarded.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
        }
        for (String action : new String[] { INTENT_REGISTRATION, INTENT_RECEIVE }) {
            Intent intent = new Intent(action).setPackage(pkg).addCategory(pkg);
            boolean found = false;
            for (ResolveInfo ri : pm.queryBroadcastReceivers(intent, 0)) {
                found |= guarded.contains(ri.activityInfo.name);
            }
            if (!found) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
    }

    /** The registration id kept on the device, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        // Unlike the library, this does not clear the id after the app's version changes.
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /** Asks the push service for a registration id; the answer arrives as a REGISTRATION intent. */
    public static void register(Context context, String... senderIds) {
        prefs(context).edit().putString(KEY_SENDERS, senderIds == null ? "" : TextUtils.join(",", senderIds)).commit();
        GCMPushService.register(context, senderIds);
    }

    /** Asks the push service to drop this device; the answer arrives as a REGISTRATION intent. */
    public static void unregister(Context context) {
        GCMPushService.unregister(context);
    }

    public static boolean isRegisteredOnServer(Context context) {
        // This flag never expires, unlike the library's, which lapses after a set lifespan.
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    /** Cancels a retry that the intent service scheduled after a recoverable error. */
    public static synchronized void onDestroy(Context context) {
        String service = prefs(context).getString(KEY_RETRY_SERVICE, null);
        if (service != null) {
            PendingIntent retry = retryIntent(context, service);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(retry);
            retry.cancel();
            prefs(context).edit().remove(KEY_RETRY_SERVICE).commit();
        }
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).putLong(KEY_BACKOFF, FIRST_BACKOFF_MS).commit();
    }

    static String[] getSenderIds(Context context) {
        String senders = prefs(context).getString(KEY_SENDERS, "");
        return senders.length() == 0 ? new String[0] : senders.split(",");
    }

    /** Sends RETRY to the given intent service after the current backoff, then doubles it. */
    static synchronized void scheduleRetry(Context context, String service) {
        long backoff = prefs(context).getLong(KEY_BACKOFF, FIRST_BACKOFF_MS);
        prefs(context).edit().putLong(KEY_BACKOFF, backoff * 2).putString(KEY_RETRY_SERVICE, service).commit();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
                AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff,
                retryIntent(context, service));
    }

    private static PendingIntent retryIntent(Context context, String service) {
        Intent intent = new Intent(INTENT_RETRY).setClassName(context, service);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
