package com.ralrizo.happycards2018.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralrizo.happycards2018.MainActivity;
import com.ralrizo.happycards2018.R;

/**
 * Shows the app notification on each broadcast. The text is chosen from the static
 * MainActivity.isTuttoCompletato as it stands when the broadcast is received.
 */
public class NotificationReceiver extends BroadcastReceiver {
/**
 * Used both as the PendingIntent request code and as the notification id, so a new notification
 * replaces the one still showing and reuses the same PendingIntent.
 */
public static int REQUESTCODE=0;

    @Override
    public void onReceive(Context context, Intent
            intent) {
        if (MainActivity.isTuttoCompletato) showNotification(context,true);
        else showNotification(context,false);
    }

    public void showNotification(Context context, boolean isgameover) {
        String text;
        if (isgameover) text = context.getString(R.string.notification_text_gameover);
        else text = context.getString(R.string.notification_text);
        Log.v("NotificationReceiver","Show notification!!!!!!");
        // Create Intent
        Intent intent = new Intent(context, MainActivity.class);

        // Create PendingIntent
        PendingIntent pi = PendingIntent.getActivity(context, REQUESTCODE, intent, 0);

        // Build Notification, setAutoCancel() so that the notification will go away once the user clicks on it
        NotificationCompat.Builder mBuilder =
                new android.support.v7.app.NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notif_icon)  //when in icon for notifcation android uses only alpha channel, so if you give an image with completely transparent background, and then you set only colors on the card the nofication will appear white (watchout also for the shadows, they are not transparent enought!!!!)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(text);
        // Set intent which fires when the user taps the notification.
        mBuilder.setContentIntent(pi);
        // Plays only the default sound; no default vibration or lights are requested.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);

        // Get Notification Service and pass mutable Notification object
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and show it
        mNotificationManager.notify(REQUESTCODE, mBuilder.build());
    }
}
