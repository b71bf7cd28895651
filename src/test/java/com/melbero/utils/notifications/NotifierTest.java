/*
 * Drives Notifier's static calls against a Robolectric activity and inspects the alarm and
 * notification managers through their shadows. sendNotification is expected to set one RTC_WAKEUP
 * alarm whose PendingIntent request code is the notification id. Firing that intent and idling the
 * main looper is what shows the notification under the same id. Cancelling removes alarms for ids
 * below a count, clearing removes only shown notifications, and unknown icon names fall back to
 * the app icon.
 */
package com.melbero.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    private UnityPlayerActivity game;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void createGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        alarms = shadowOf(game.getSystemService(AlarmManager.class));
        notifications = shadowOf(game.getSystemService(NotificationManager.class));
    }

    /** Schedules a notification, then fires its alarm as Android would. */
    private Notification show(int id, String smallIcon, String largeIcon, int count) throws Exception {
        Notifier.sendNotification("Energy full", "Come back!", "Play now", 60, id, smallIcon, largeIcon, count);
        // Sending the PendingIntent stands in for the alarm going off; the idle then runs the
        // delivery on the main thread so the notification exists before it is read.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(id);
    }

    @Test
    public void scheduleSetsAWakeUpAlarmSecondsFromNow() {
        long before = System.currentTimeMillis();
        // 3_000_000 seconds of delay must become 3_000_000_000 ms in the trigger time, which the
        // range check below brackets between the two clock readings.
        Notifier.sendNotification("Energy full", "Come back!", "Play now", 3_000_000, 7, "", "", 0);
        long after = System.currentTimeMillis();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 3_000_000_000L && alarm.triggerAtTime <= after + 3_000_000_000L);
        // The request code carries the id 7, which is what lets cancel find this alarm again.
        assertEquals(7, shadowOf(alarm.operation).getRequestCode());
    }

    @Test
    public void firedAlarmShowsTheNotificationUnderItsId() throws Exception {
        Notification shown = show(4, "", "", 0);

        assertEquals("Come back!", shown.tickerText.toString());
        assertEquals("Energy full", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Play now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cancelRemovesTheAlarmsBelowCount() {
        for (int id = 0; id < 3; id++) {
            Notifier.sendNotification("Energy full", "Come back!", "Play now", 60, id, "", "", 0);
        }
        // With ids 0, 1 and 2 scheduled, a count of 2 cancels 0 and 1 and leaves only id 2.
        Notifier.cancelAllScheduledNotifications(2);

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void clearRemovesShownNotificationsAndKeepsPendingAlarms() throws Exception {
        show(1, "", "", 0);
        // This alarm is never fired, so it must survive the clear below.
        Notifier.sendNotification("Energy full", "Come back!", "Play now", 60, 2, "", "", 0);
        Notifier.clearAllReceivedNotifications();

        assertEquals(0, notifications.size());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void numberAndIconRules() throws Exception {
        // Gives the app a known icon, so the fallback for unknown icon names can be compared
        // against it.
        game.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
        int appIcon = game.getResources().getIdentifier("app_icon", "drawable", game.getPackageName());

        // A count of 1 is expected to leave number at 0, while 3 is kept as 3.
        assertEquals(0, show(1, "", "", 1).number);
        assertEquals(3, show(2, "", "", 3).number);

        Notification known = show(3, "app_icon", "app_icon", 0);
        assertEquals(appIcon, known.getSmallIcon().getResId());
        assertNotNull(known.getLargeIcon());

        for (String name : new String[] {"no_such_icon", ""}) {
            // Reusing id 4 replaces the previous notification, so each pass reads the one just
            // shown.
            Notification unknown = show(4, name, name, 0);
            assertEquals(android.R.drawable.sym_def_app_icon, unknown.getSmallIcon().getResId());
            assertNull(unknown.getLargeIcon());
        }
    }
}
