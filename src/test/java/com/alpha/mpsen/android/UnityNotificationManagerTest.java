/*
 * Follows one notification from scheduling to display and removal. NotificationMessage must
 * schedule exactly one alarm; the test fires it by sending its PendingIntent and draining the main
 * looper, so the receiver posts the notification. CleanNotification must then leave no pending
 * alarm and no shown notification.
 */
package com.alpha.mpsen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationManagerTest {
    @Test
    public void notificationShowsWhenItsAlarmFiresAndCleanRemovesAll() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

        long before = System.currentTimeMillis();
        // A delay of 5 must give a trigger time 5000 ms after the call, so the check brackets it
        // between the times read before and after.
        MainActivity.NotificationMessage(7, "Energy full", 5, 0xFF00FF00, "", true);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 5000 && alarm.triggerAtTime <= System.currentTimeMillis() + 5000);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications.getNotification(7);
        assertEquals("Energy full", shown.extras.getString(Notification.EXTRA_TEXT));
        // The title comes from the app_name string, not from the call.
        assertEquals(activity.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0xFF00FF00, shown.color);

        // A second alarm is left pending while the first notification shows, so one
        // CleanNotification call must remove both kinds.
        MainActivity.NotificationMessage(8, "Chest ready", 60, 0xFF0000FF, "", true);
        MainActivity.CleanNotification();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, notifications.size());
    }
}
