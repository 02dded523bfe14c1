/*
 * Shows a server push message either as a system notification or as an in-app dialog. The
 * constructor requires both the title and message keys in the bundle and throws
 * IllegalArgumentException otherwise. sendNotification picks the path: when the app is paused or
 * has no activity it posts a notification that opens the intent from createNotificationIntent, and
 * otherwise it posts an alert dialog to the main thread. Subclasses can override that intent and
 * the dialog's button listener.
 */
package com.veldavik.mobile.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.SessionActivity;

public class PushNotification {
    private final String title;
    private final String message;
    /**
     * A fixed id, so each new notification replaces the one shown before instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Shared by all instances; posting through it builds the dialog on the main thread even when
     * sendNotification runs on another thread.
     */
    protected final static Handler mainHandler = new Handler(Looper.getMainLooper());

    public PushNotification(Bundle notificationBundle) throws IllegalArgumentException {
        this.title = notificationBundle.getString("ppnotification_title");
        this.message = notificationBundle.getString("ppnotification");
        if (this.title == null || this.message == null) {
            throw new IllegalArgumentException();
        }
    }

    private void presentNotification() {
        mainHandler.post(() -> new AlertDialog.Builder(MobileApp.getActivityContext())
                .setTitle(this.title)
                .setMessage(this.message)
                .setPositiveButton(Strings.get(R.string.ok), this.getClickListener())
                .show());
    }

    protected DialogInterface.OnClickListener getClickListener() {
        // Null means the OK button only dismisses the dialog.
        return null;
    }

    protected Intent createNotificationIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SessionActivity.class);
        return intent;
    }

    public void sendNotification() {
        if (MobileApp.isApplicationPaused() || MobileApp.getActivityContext() == null) {
            // With no activity, the application context is used to build and post the
            // notification.
            Context context = MobileApp.getActivityContext() != null ? MobileApp.getActivityContext() : MobileApp.getCustomAppContext();
            Intent notificationIntent = createNotificationIntent(context);
            // An override that returns null falls back to the app's launcher intent.
            if (notificationIntent == null) {
                notificationIntent = MobileApp.getLauncherIntent();
            }
            // setFlags replaces any flags the intent already had, including ones set by an
            // overriding createNotificationIntent.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            @SuppressLint("InlinedApi") int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // On Android 12 and later the value becomes FLAG_IMMUTABLE alone and
            // FLAG_UPDATE_CURRENT is dropped; earlier versions keep FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_IMMUTABLE;
            }

            NotificationCompat.Builder builder = NotificationUtils.buildNotification(
                    context,
                    title,
                    message,
                    "",
                    new NotificationCompat.BigTextStyle().bigText(message),
                    null,
                    0,
                    notificationIntent,
                    flags,
                    true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            presentNotification();
        }
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return this.message;
    }
}
