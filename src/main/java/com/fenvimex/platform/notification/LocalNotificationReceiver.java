/*
 * Runs when the alarm fires: drains every stored entry already due, posting those not expired,
 * then re-arms the alarm for the first future entry.
 */
package com.fenvimex.platform.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationDBHelper db = NotificationDBHelper.sharedInstance(context);

    // Post every notification that is already due; reschedule the alarm for the next one.
    while (true) {
      NotificationInfo info = db.findFirst();
      if (info == null) {
        break;
      }

      if (info.when > System.currentTimeMillis()) {
        LocalNotification.start(context);
        break;
      }

      // Expire 0 means no expiry; otherwise an entry found past its expire time is dropped without
      // posting.
      boolean isValid = (info.expire == 0 || info.expire >= System.currentTimeMillis());
      if (isValid) {
        NotificationUtils.postNotification(context, info.message);
      }

      db.removeNotification(info.id);
    }
  }
}
