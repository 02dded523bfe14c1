/*
 * Builds and posts a high-priority notification that opens the given intent when tapped, creating
 * its channel first on Android O and later. The builder is returned even when posting fails, so
 * callers may reuse or adjust it.
 */
package com.veldavik.mobile.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.veldavik.mobile.R;

public class NotificationUtils {

    public static NotificationCompat.Builder buildNotification(Context context, String title, String text, String tickerLabel, NotificationCompat.Style notificationStyle, Uri soundUri, int requestCode, Intent intent, int pendingIntentModes, boolean autoCancel) {
        // This channel id must match the one registered below, or on Android O and later the
        // notification is not shown.
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "notification_channel_01");

        //Add notification to notification bar
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "notification_channel_01";
                String description = "Alert & Alarm Notification Channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel android_channel = new NotificationChannel(id, "notification_channel", importance);
                android_channel.setDescription(description);
                android_channel.enableVibration(true);
                android_channel.setVibrationPattern(new long[]{0, 300, 1000, 300, 1000, 300, 1000, 300, 1000});
                android_channel.setShowBadge(false);
                notificationManager.createNotificationChannel(android_channel);
            }

            nBuilder.setContentTitle(title);
            nBuilder.setContentText(text);
            // Older versions get the launcher icon; later ones use the notification icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                nBuilder.setSmallIcon(R.drawable.ic_launcher);
            }
            else {
                nBuilder.setSmallIcon(R.drawable.ic_notification);
            }

            // Only the exact empty string skips the ticker.
            if (!"".equals(tickerLabel)) {
                nBuilder.setTicker(tickerLabel);
            }

            if (notificationStyle != null) {
                nBuilder.setStyle(notificationStyle);
            }

            // Alternates off and on times in milliseconds: no delay, then four 300 ms pulses, each
            // followed by a one-second pause.
            nBuilder.setVibrate(new long[]{0, 300, 1000, 300, 1000, 300, 1000, 300, 1000});
            // A fixed id means each new notification replaces the previous one.
            int mNotificationId = 1;

            nBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            // Sound needs both a URI and the REMINDER_SOUND setting.
            if (soundUri != null && AppData.getBoolean("REMINDER_SOUND")) {
                nBuilder.setSound(soundUri);
            }

            //Pending intent that opens the given intent when the notification is tapped
            PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intent, pendingIntentModes);

            //Set the pending intent into the notification and define some settings.
            nBuilder.setContentIntent(pIntent);
            // The pending intent above uses the caller's requestCode and flags; autoCancel decides
            // whether tapping the notification also removes it.
            nBuilder.setAutoCancel(autoCancel);

            notificationManager.notify(mNotificationId, nBuilder.build());
        }
        catch(Exception e) {
            // Any failure is only logged, and the notification may not have been posted.
            PLog.e("NotificationUtils", e.getMessage());
        }

        return nBuilder;
    }
}
