/*
 * Posts a status-bar notification whose tap opens the activity named in NPConfig. The two-argument
 * form takes the small icon, optional large icon and title from NPConfig, falling back to a
 * bundled logo and an empty title. It draws the id from a counter in shared preferences, advanced
 * after each post so notifications do not replace each other.
 */
package com.fenvimex.platform.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NPConfig;

public class NotificationUtils {

  static final String PREF_NOTIFICATION = "NOTIFICATION";
  static final String PARAM_NAME_NOTIFICATION_ID = "id";

  public static void postNotification(Context context, String message) {
    NPConfig config = NPConfig.sharedInstanceForService(context);
    int iconId = config.getNotificationSmallIcon();
    // A configured id of zero or below falls back to the bundled logo.
    if (iconId <= 0) {
      iconId = R.drawable.nbpf_logo;
    }
    int largeIconId = config.getNotificationLargeIcon();
    Bitmap largeIcon = null;
    // The large icon is decoded only on Honeycomb or later and when a positive resource id is
    // configured; otherwise it stays null and is not set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && largeIconId > 0) {
      Resources res = context.getResources();
      largeIcon = BitmapFactory.decodeResource(res, largeIconId);
    }
    String title = config.getNotificationTitle(context);
    if (title == null) {
      title = "";
    }

    SharedPreferences pref = context.getSharedPreferences(PREF_NOTIFICATION, Context.MODE_PRIVATE);
    // The counter starts at 0; the stored value is used as this id and the next value is saved
    // afterwards, e.g. stored 4 posts id 4 and saves 5.
    int poolId = pref.getInt(PARAM_NAME_NOTIFICATION_ID, 0);
    int notificationId = poolId + 1;

    postNotification(context, poolId, iconId, largeIcon, message,
      title, message);

    SharedPreferences.Editor edit = pref.edit();
    edit.putInt(PARAM_NAME_NOTIFICATION_ID, notificationId);
    edit.commit();
  }

  public static void postNotification(
      Context context, int id, int iconId, Bitmap largeIcon, String tickerText,
      String contentTitle, String contentText) {
    NPConfig config = NPConfig.sharedInstanceForService(context);
    Class<?> activityClazz;

    try {
      NPLog.d("Platform", "Notification.postNotification: " + config.getNotificationActivityClassName());
      // The target activity is loaded by class name from config; if that fails, the error is
      // logged, shown as a toast, and no notification is posted.
      activityClazz = Class.forName(config.getNotificationActivityClassName());
    } catch (Exception e) {
      NPLog.e("Platform", e.toString(), e);
      Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
      return;
    }

    Intent intent = new Intent(context, activityClazz);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentIntent(contentIntent);
    builder.setTicker(tickerText);
    builder.setSmallIcon(iconId);
    builder.setContentTitle(contentTitle);
    builder.setContentText(contentText);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && largeIcon != null) {
      builder.setLargeIcon(largeIcon);
    }
    builder.setWhen(System.currentTimeMillis());
    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
    // Auto-cancel removes the notification once the user taps it.
    builder.setAutoCancel(true);
    final Notification notification = builder.build();
    final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(id, notification);
  }
}
