/*
 * Posts and cancels the app's single ongoing status notification. Both always use id 1, so each
 * new post replaces the previous one and cancelNotification removes it. The notification manager
 * is stored statically by showNotification, so cancelNotification works only after some instance
 * has shown a notification.
 */
package com.quaririx.radio.fm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.quaririx.bayane.espoir.maria.radioivorycoast.R;

public class NotificationHelper {

    private NotificationCompat.Builder builder;
    private static NotificationManager notificationManager;
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public static void cancelNotification() {
        notificationManager.cancel(1);
    }

    public void showNotification(String text, boolean onTop) {
        Intent notificationIntent = new Intent();

        // While the app is on top, an empty intent is used so tapping the notification opens
        // nothing.
        if (!onTop) {
            notificationIntent = new Intent(context, MainActivity.class);
        }
        // FLAG_ONE_SHOT lets the tap action fire only a single time.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        builder = new NotificationCompat.Builder(this.context);
        builder.setContentText(text);
        // The title is the text in the main activity's title view at the moment of posting. It
        // does not follow later changes until the notification is posted again.
        builder.setContentTitle(MainActivity.getTitleView().getText().toString());
        builder.setSmallIcon(R.drawable.ic_stat_transmission4);
        builder.setContentIntent(notifyPendingIntent);
        // Sets the notification's time to zero instead of the moment of posting.
        builder.setWhen(0);
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification through the user's clear-all, leaving
        // cancelNotification to remove it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(1, notification);
    }
}
