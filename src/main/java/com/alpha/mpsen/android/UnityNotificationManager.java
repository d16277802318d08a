/*
 * Schedules local notifications and shows them when their alarm fires. SetNotification packs every
 * display setting into the extras of a broadcast addressed to this receiver, sets an RTC_WAKEUP
 * alarm for it and records the id in a shared-preferences set. onReceive rebuilds the notification
 * from those extras and posts it under the same id. CancelAllNotifications walks the recorded ids
 * to cancel alarms still pending, and ClearShowingNotifications removes what is already posted.
 * The id is also the PendingIntent request code, so scheduling an id again replaces its pending
 * alarm instead of adding a second one.
 */
package com.alpha.mpsen.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications for the game: each one is scheduled with AlarmManager and shown by this
 * receiver (declared in the manifest) when its alarm fires. Tapping it opens MainActivity.
 */
public class UnityNotificationManager extends BroadcastReceiver {
    /**
     * The preferences file holding, under WAITING_IDS, the string form of each id scheduled
     * through SetNotification; it is the only list CancelAllNotifications can work from.
     */
    private static final String PREFERENCES = "unity_notifications";
    private static final String WAITING_IDS = "waiting_ids";

    /**
     * Extras take no part in PendingIntent matching, so the same component and request code id
     * always yield the same PendingIntent; FLAG_UPDATE_CURRENT swaps in the new extras. A call
     * with null extras, as from CancelAllNotifications, still matches the scheduled one and can
     * cancel it.
     */
    private static PendingIntent alarmIntent(Context context, int id, Intent extras) {
        Intent intent = new Intent(context, UnityNotificationManager.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * After delayMs the notification id shows on the named channel. The named sound plays when sound
     * is 1; vibration and lights are on when vibrate and lights are 1. The icons are drawables found
     * by name.
     */
    public static void SetNotification(int id, long delayMs, String title, String message, String ticker, int sound,
                                       String soundName, int vibrate, int lights, String largeIconName,
                                       String smallIconName, int bgColor, String bundle, String channel, String[] actions) {
        Context context = GlobalApplication.GetInstance();
        // Each setting is stored under the exact key onReceive reads back, e.g. "smallIcon" for
        // smallIconName; renaming a key on one side only silently drops that setting.
        Intent extras = new Intent()
                .putExtra("id", id).putExtra("title", title).putExtra("message", message).putExtra("ticker", ticker)
                .putExtra("sound", sound).putExtra("soundName", soundName).putExtra("vibrate", vibrate)
                .putExtra("lights", lights).putExtra("largeIcon", largeIconName).putExtra("smallIcon", smallIconName)
                .putExtra("color", bgColor).putExtra("bundle", bundle).putExtra("channel", channel);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The trigger time is wall-clock now plus delayMs, so delayMs 5000 fires about five
        // seconds later and wakes the device; since API 19 set() is inexact, so the system may
        // defer it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, alarmIntent(context, id, extras));

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A set returned by getStringSet must not be changed in place, so it is copied before the
        // id is added; an id scheduled twice stays one entry.
        Set<String> ids = new HashSet<>(preferences.getStringSet(WAITING_IDS, new HashSet<String>()));
        ids.add(String.valueOf(id));
        preferences.edit().putStringSet(WAITING_IDS, ids).apply();
    }

    /** Every notification still waiting for its alarm is cancelled. */
    public static void CancelAllNotifications() {
        Context context = GlobalApplication.GetInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Each stored string is parsed back to the int request code, so the rebuilt PendingIntent
        // matches the scheduled one.
        for (String id : preferences.getStringSet(WAITING_IDS, new HashSet<String>())) {
            PendingIntent pendingIntent = alarmIntent(context, Integer.parseInt(id), null);
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself as well as the alarm means a later getBroadcast
            // for this id creates a fresh one.
            pendingIntent.cancel();
        }
        // Ids whose alarms already fired are never removed by onReceive, so they remain in the set
        // until this call clears it.
        preferences.edit().remove(WAITING_IDS).apply();
    }

    /** The notifications on show are removed. */
    public static void ClearShowingNotifications() {
        // cancelAll removes every notification this app has posted, including any not created by
        // this receiver.
        Context context = GlobalApplication.GetInstance();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources resources = context.getResources();
        // A broadcast without an id falls back to 0.
        int id = intent.getIntExtra("id", 0);
        String channel = intent.getStringExtra("channel");
        Uri sound = intent.getIntExtra("sound", 0) == 1
                ? Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + intent.getStringExtra("soundName"))
                : null;
        boolean vibrate = intent.getIntExtra("vibrate", 0) == 1;
        boolean lights = intent.getIntExtra("lights", 0) == 1;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 sound, vibration and lights belong to the channel, which is only
            // created when its id is new; later calls naming an existing channel cannot change
            // these settings. The channel id is also used as its visible name.
            if (manager.getNotificationChannel(channel) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                notificationChannel.enableVibration(vibrate);
                notificationChannel.enableLights(lights);
                manager.createNotificationChannel(notificationChannel);
            }
            builder = new Notification.Builder(context, channel);
        } else {
            // Before Android 8 the settings go on the builder, and setDefaults enables only the
            // system default vibration and light patterns.
            builder = new Notification.Builder(context)
                    .setSound(sound)
                    .setDefaults((vibrate ? Notification.DEFAULT_VIBRATE : 0) | (lights ? Notification.DEFAULT_LIGHTS : 0));
        }

        // CLEAR_TOP brings an existing MainActivity to the front rather than stacking a new one,
        // and the game's "bundle" string travels along as an extra.
        Intent openGame = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("bundle", intent.getStringExtra("bundle"));
        String packageName = context.getPackageName();
        builder.setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setTicker(intent.getStringExtra("ticker"))
                .setSmallIcon(resources.getIdentifier(intent.getStringExtra("smallIcon"), "drawable", packageName))
                .setLargeIcon(BitmapFactory.decodeResource(resources,
                        resources.getIdentifier(intent.getStringExtra("largeIcon"), "drawable", packageName)))
                .setColor(intent.getIntExtra("color", 0))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, openGame,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Posting under an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
    }
}
