/*
 * Runs the plug-in end to end under Robolectric, the way a game's scripts would, and prints the
 * results instead of asserting them. It starts a Flurry session and logs events, then schedules a
 * notification, fires its alarm at once and shows what was displayed, then cancels and clears and
 * prints what is left.
 */
package com.melbero;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.melbero.utils.notifications.Notifier;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: does the host's part (Unity) and calls the plug-in as a game's scripts would.
 * Left out of the default test run; README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void playAsAGame() throws Exception {
        // Sends every Android log line to the console, including the wrapper's and the UnityPlayer
        // stub's.
        ShadowLog.stream = System.out;
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).create();

        FlurryWrapper flurry = FlurryWrapper.instance();
        flurry.onStartSession("EXAMPLE_API_KEY", true, true);
        game.start().resume();
        // Shares the unit test's wait, so the example stops after 60 seconds if the agent never
        // reports the start.
        FlurryWrapperTest.awaitSessionStart();
        flurry.logEvent("level_start");
        flurry.logEventWithParams("item_bought", "{\"item\":\"sword\",\"level\":3}");
        flurry.logTimedEvent("boss_fight");
        flurry.endTimedEvent("boss_fight");
        flurry.onEndSession();

        // Arguments are title, ticker, text, delay in seconds, notification id, small icon, large
        // icon and count.
        Notifier.sendNotification("Energy full", "Come back!", "Your energy is full again", 60, 1, "app_icon", "app_icon", 3);
        AlarmManager alarms = game.get().getSystemService(AlarmManager.class);
        // Sending the alarm's PendingIntent directly skips the 60 second delay; idling the looper
        // then runs the code that shows the notification.
        shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = game.get().getSystemService(NotificationManager.class);
        // The notification is looked up under the id 1 given to sendNotification.
        Notification shown = shadowOf(notifications).getNotification(1);
        System.out.println("Shown: title=" + shown.extras.getString(Notification.EXTRA_TITLE)
                + " ticker=" + shown.tickerText + " text=" + shown.extras.getString(Notification.EXTRA_TEXT));

        // Cancelling takes a count and covers ids 0 and 1, so it includes the id used above.
        Notifier.cancelAllScheduledNotifications(2);
        Notifier.clearAllReceivedNotifications();
        System.out.println("Scheduled alarms left: " + shadowOf(alarms).getScheduledAlarms().size()
                + ", notifications left: " + shadowOf(notifications).size());
    }
}
