/*
 * Schedules local notifications with AlarmManager and shows them when each alarm fires.
 * sendNotification stores the texts, icon resource names, id and badge count as string extras on a
 * broadcast intent aimed at this receiver. It then sets an RTC_WAKEUP alarm the given number of
 * seconds ahead, using the notification id as the request code. onReceive reads the extras back,
 * builds a notification that opens UnityPlayerActivity when tapped, and posts it under the same
 * id. The static helpers act through UnityPlayer.currentActivity to cancel pending alarms or clear
 * notifications already shown.
 */
package com.melbero.utils.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class Notifier extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id and count arrive as strings written by sendNotification; a missing or non-numeric
        // extra makes parseInt throw.
        int ID = Integer.parseInt(intent.getStringExtra("id"));
        // Extra keys cross over the variable names: "title" holds the ticker text, "name" the
        // title and "label" the body, matching how sendNotification stores them.
        String label = intent.getStringExtra("title");
        String title = intent.getStringExtra("name");
        String content = intent.getStringExtra("label");
        String smallIconName = intent.getStringExtra("small_icon_id");
        int count = Integer.parseInt(intent.getStringExtra("count"));
        String largeIconName = intent.getStringExtra("large_icon_id");
        // Tapping starts UnityPlayerActivity in a new task, or brings it forward and clears
        // activities above it if it is already running.
        Intent nintent = new Intent(context, UnityPlayerActivity.class);
        nintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an equal intent each time mean all notifications share one content
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, nintent, 0);

        // The app's own icon is the default small icon; the lookup below replaces it only when a
        // named drawable exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)
                .setTicker(label)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        Resources resources = context.getResources();
        // getIdentifier returns 0 when no drawable in this package has that name, which keeps the
        // default icon.
        if (smallIconName != null && smallIconName != "") {
            int iconId = resources.getIdentifier(smallIconName, "drawable", context.getPackageName());
            if (iconId != 0) {
                builder.setSmallIcon(iconId);
            }
        }

        // The large icon is optional and is left unset if the lookup or the bitmap decode fails.
        if (largeIconName != null && largeIconName != "") {
            int largeIconId = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
            if (largeIconId != 0) {
                Bitmap largeIcon = BitmapFactory.decodeResource(resources, largeIconId);
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }
            }
        }

        // A badge number is shown only above 1; counts of 0 or 1 show none.
        if (count > 1) {
            builder.setNumber(count);
        }

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting under an id already shown replaces that notification.
            notificationManager.notify(ID, notification);
        }
        Log.i(Notifier.class.getName(), "Showing notification with id: " + ID + " title: " + label + " name: " + title + " label: " + content);
    }

    /**
     * Probes request codes 0 to count−1. FLAG_NO_CREATE returns null when no matching pending
     * intent exists, so only alarms that exist are cancelled. Because sendNotification uses the
     * notification id as the request code, count 5 covers ids 0–4. Intent matching ignores extras,
     * so the bare intent here is enough.
     */
    public static void cancelAllScheduledNotifications(int count) {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, Notifier.class);
        for (int i = 0; i < count; i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, i, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
            }
        }
        Log.i(Notifier.class.getName(), "cancelAllScheduledNotifications() called");
    }

    /**
     * Removes notifications already shown by this app; scheduled alarms are left alone.
     */
    public static void clearAllReceivedNotifications() {
        Activity activity = UnityPlayer.currentActivity;
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        Log.i(Notifier.class.getName(), "clearAllReceivedNotifications() called");
    }

    /**
     * FLAG_CANCEL_CURRENT drops any earlier pending intent for the same id, so a new call with
     * that id takes over the earlier scheduled one with fresh extras.
     */
    public static void sendNotification(String title, String label, String content, int seconds, int ID, String smallIconName, String largeIconName, int badgeCount) {
        Activity activity = UnityPlayer.currentActivity;
        Intent myIntent = new Intent(activity, Notifier.class);
        myIntent.putExtra("name", title);
        myIntent.putExtra("title", label);
        myIntent.putExtra("label", content);
        myIntent.putExtra("id", Integer.toString(ID));
        myIntent.putExtra("small_icon_id", smallIconName);
        myIntent.putExtra("count", Integer.toString(badgeCount));
        myIntent.putExtra("large_icon_id", largeIconName);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The 1000L promotes the product to long, for example 90 seconds becomes 90000 ms
            // without int overflow for large delays.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, PendingIntent.getBroadcast
                    (activity, ID, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }
        Log.i(Notifier.class.getName(), "sendNotification() called");
    }

}
