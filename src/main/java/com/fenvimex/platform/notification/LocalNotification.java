/*
 * Schedules local notifications backed by the shared database. set only stores a message with its
 * due time and expiry. start arms a wake-up alarm for the earliest stored entry, and that alarm
 * fires LocalNotificationReceiver. clear cancels the alarm, empties the table and removes shown
 * notifications. Call start after set, since storing alone schedules nothing.
 */
package com.fenvimex.platform.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class LocalNotification {

  public static void set(Context context, String message, long when, long expire) {
    NotificationDBHelper db = NotificationDBHelper.sharedInstance(context);
    db.addNotification(message, when, expire);
  }

  public static void start(Context context) {
    NotificationDBHelper db = NotificationDBHelper.sharedInstance(context);
    NotificationInfo info = db.findFirst();
    if (info != null) {
      Intent intent = new Intent(context.getApplicationContext(), LocalNotificationReceiver.class);
      // Same receiver intent and request code 0 as in clear, so clear cancels this alarm and each
      // start replaces the previous one.
      PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
      AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      am.set(AlarmManager.RTC_WAKEUP, info.when, sender);
    }
  }

  public static void clear(Context context) {
    if (context != null) {
      Intent intent = new Intent(context, LocalNotificationReceiver.class);
      PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
      AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      am.cancel(sender);
      NotificationDBHelper db = NotificationDBHelper.sharedInstance(context);
      db.clearAll();
      NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancelAll();
    }
  }
}
