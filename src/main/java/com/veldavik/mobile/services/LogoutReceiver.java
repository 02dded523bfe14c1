/*
 * Handles a broadcast by posting a reminder notification whose tap opens the app's launcher
 * activity. When the device is locked it also starts LockScreenAlert with the same entry id, so
 * the reminder shows over the lock screen.
 */
package com.veldavik.mobile.services;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.NotificationUtils;
import com.veldavik.mobile.utils.Strings;

public class LogoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        generateReminderNotification(context, 1); //generate notification with parker entry id 1
    }

    private void generateReminderNotification(Context context, int parkerEntryId) {
        generateNotification(
                context,
                parkerEntryId,
                (Strings.get(R.string.reminder_title)),
                Strings.get(R.string.notification_expires));
    }

    private void generateNotification(Context context, int parkerEntryId, String title, String message) {
        final Intent launcherIntent = MobileApp.getLauncherIntent();
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // These PendingIntent flags go to buildNotification; on Android 12 and later
        // FLAG_IMMUTABLE replaces FLAG_UPDATE_CURRENT rather than being combined with it.
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            intentFlags = PendingIntent.FLAG_IMMUTABLE;

        // Posted under parkerEntryId as the notification id, so a later reminder with the same id
        // replaces the shown one.
        NotificationCompat.Builder notificationBuilder = NotificationUtils.buildNotification(
                context, title, message, message, null,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                0, launcherIntent, intentFlags, true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(parkerEntryId, notificationBuilder.build());

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyguardActive = km.inKeyguardRestrictedInputMode();

        // Started only while the keyguard restricts input; FLAG_ACTIVITY_NEW_TASK is needed
        // because a receiver context has no task of its own.
        if (isKeyguardActive) {
            final Intent alertIntent = new Intent(context, LockScreenAlert.class);
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // LockScreenAlert reads this id and redirects only when it is non-zero.
            alertIntent.putExtra("parkerentryid", parkerEntryId);

            context.startActivity(alertIntent);
        }
    }
}
