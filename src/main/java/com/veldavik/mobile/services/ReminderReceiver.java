/*
 * Handles the reminder alarm broadcast by reading the entry id from the intent, posting a reminder
 * notification and then opening the LockScreenAlert activity. The same entry id goes into both
 * intents under the extra "parkerentryid", so whichever screen the user reaches knows which
 * parking entry the reminder is about.
 */
package com.veldavik.mobile.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.NotificationUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Whitelabel;

public class ReminderReceiver extends BroadcastReceiver {
  private static final String TAG = "ReminderReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    PLog.i(TAG, "broadcast received!!");
    // A broadcast without extras gets an empty bundle, so the lookup below returns its default of
    // 0 instead of failing.
    Bundle info = intent.getExtras() != null ? intent.getExtras() : new Bundle();
    // The key "entryid" has to match the extra that ReminderUtils puts on the alarm intent.
    int entryId = info.getInt("entryid", 0);
    generateReminderNotification(context, entryId);
  }

  private void generateReminderNotification(Context context, int entryId) {
    String text = Strings.get(R.string.reminder_title);
    String expireText = Strings.get(R.string.notification_expires);
    generateNotification(context, entryId, text, expireText);
  }

  private void generateNotification(Context context, int entryId, String text, String expireText) {
    Intent resultIntent = MobileApp.getLauncherIntent();
    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    resultIntent.putExtra("parkerentryid", entryId);
    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    Uri reminderSoundUri = null;
    if (Whitelabel.getSessionExpiringSoundResource()!=0){
      reminderSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + Whitelabel.getSessionExpiringSoundResource());

    }

    // The custom sound wins over the system default notification sound. From Android 12 (S) on, a
    // PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added there.
    NotificationUtils.buildNotification(context, text, expireText, expireText, null,
        reminderSoundUri != null ? reminderSoundUri : notificationSound,
        0, resultIntent,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT,
        true);

    Intent lockScreenIntent = new Intent(context, LockScreenAlert.class);
    // A receiver is not an activity, so NEW_TASK is needed to start one from here. CLEAR_TOP
    // together with SINGLE_TOP reuses a LockScreenAlert that is already running instead of
    // stacking a second copy.
    lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    lockScreenIntent.putExtra("parkerentryid", entryId);
    context.startActivity(lockScreenIntent);

  }
}
