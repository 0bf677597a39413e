/*
 * Checks local notifications from scheduling to delivery. FenvimexPlatform.addLocalNotification
 * stores entries and keeps one alarm armed for the earliest of them. LocalNotificationReceiver
 * posts due entries, drops expired ones and re-arms for the next, and clearLocalNotification
 * removes both alarms and notifications. Adding is refused until the config has a notification
 * icon and a title. NotificationDBHelper.sInstance is static, so it is cleared before and after
 * the test to give each application its own database.
 */
package com.fenvimex.platform.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NPConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @After
    public void tearDown() {
        FenvimexPlatform.shutdown();
        NotificationDBHelper.sInstance = null;
    }

    @Test
    public void dueNotificationsArePostedExpiredOnesDroppedAndTheAlarmReArmed() {
        NotificationDBHelper.sInstance = null; // opened by an earlier test's application
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis();
        NPConfig config = new NPConfig("caesar");
        FenvimexPlatform.initialize(activity, config, null);
        // No notification settings yet, so adding is refused.
        assertFalse(FenvimexPlatform.addLocalNotification("no icon", now, 0));
        config.setNotification(R.drawable.nbpf_logo, 0, null, Activity.class.getName());
        // An icon but a null title is still refused.
        assertFalse(FenvimexPlatform.addLocalNotification("no title", now, 0));

        config.setNotification(R.drawable.nbpf_logo, 0, "Caesar", Activity.class.getName());
        FenvimexPlatform.initialize(activity, config, null);
        ShadowAlarmManager alarms = shadowOf(
                (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // One minute ahead, so the single alarm is armed for that time.
        assertTrue(FenvimexPlatform.addLocalNotification("later", now + 60000, 0));
        assertEquals(now + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The third argument is an expiry that has already passed, so this entry will be dropped,
        // not posted.
        assertTrue(FenvimexPlatform.addLocalNotification("expired", now - 2000, now - 1000));
        assertTrue(FenvimexPlatform.addLocalNotification("due", now - 1000, 0));
        // Still one alarm, moved to the earliest time, now - 2000.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now - 2000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // "due" is posted, "expired" is dropped and "later" stays pending, re-arming the alarm for
        // now + 60000.
        new LocalNotificationReceiver().onReceive(activity, new Intent());
        ShadowNotificationManager shown = shadowOf(
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, shown.size());
        Notification n = shown.getAllNotifications().get(0);
        assertEquals("due", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Caesar", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens the activity class named in the config.
        assertEquals(Activity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Clears the pending entry and the posted notification, so a later run of the receiver
        // posts nothing.
        FenvimexPlatform.clearLocalNotification();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shown.size());
        new LocalNotificationReceiver().onReceive(activity, new Intent());
        assertEquals(0, shown.size());
    }
}
