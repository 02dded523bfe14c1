/*
 * Schedules and cancels the alarms that fire ReminderReceiver for the user's parked sessions. Each
 * alarm is a broadcast PendingIntent whose request code is the session's entry id, so creating and
 * cancelling must build the same component, package and request code for AlarmManager to find the
 * matching alarm. A reminder fires a lead time before the session's exit time: 5 minutes by
 * default, or the operator's setting. The stored APPLICATION_REMINDERS_ENABLED flag gates every
 * method: createReminder and cancelReminder act only while it is true, and cancelAllReminder acts
 * only while it is false.
 */
package com.veldavik.mobile.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.annimon.stream.Stream;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

public final class ReminderUtils {
  private static final String TAG = "Reminder Service";

  public static void createReminder(Activity activity) {
    PLog.i(TAG, "in reminder service");
    if (AppData.getBoolean("APPLICATION_REMINDERS_ENABLED")) {
      PLog.i(TAG, "parker has enabled reminder service");
      ArrayList<PSession> sessionList = Session.getParkedSessions();
      if (sessionList != null && sessionList.size() > 0) {
        PLog.i(TAG, "parker has sessions");
        for (PSession session : sessionList) {
          // Only sessions with reminders set to "1" that are not of the "fastpass" entry/exit type
          // get an alarm.
          if (session.getEnableReminders().equals("1") && !session.getEntryExitType().equals("fastpass")) {
            PLog.i(TAG, "enabling reminder for entry id = " + session.getEntryId());
            Intent intent = new Intent(activity, ReminderReceiver.class);
            // Extras play no part in PendingIntent matching, so the entry id used as the request
            // code is what keeps each session's alarm separate.
            intent.putExtra("entryid", session.getEntryId());
            intent.setPackage(activity.getPackageName());
            AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent;
            // Below Android 12, FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
            // PendingIntent; from Android 12 on, the intent is created immutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              pendingIntent = PendingIntent.getBroadcast(activity, session.getEntryId(), intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
              pendingIntent = PendingIntent.getBroadcast(activity, session.getEntryId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            try {
              // The exit time is stored as a UTC MySQL datetime and turned into a local calendar
              // here. A parse failure drops into the outer catch, which skips this session with no
              // alarm while the loop goes on to the next one.
              Calendar exitCal = ViewUtils.getLocalCalendarFromMysqlDateTime(session.getExittimeInUTC());
              Calendar currentCal = Calendar.getInstance();
              PLog.i(TAG, "current time = " + currentCal.getTime());
              PLog.i(TAG, "exittime = " + exitCal.getTime());
              int remindMsDiff = 300000; // 5 * 60 * 1000;
              try {
                POperatorSettings poperatorSettings = session.getOperatorSettings();
                if (poperatorSettings != null) {
                  // The operator's lead time is in minutes, so 10 gives 600000 ms. If reading the
                  // operator settings throws, the 5 minute default stays.
                  remindMsDiff = 60000 * poperatorSettings.getReminderTimeInMinutes();
                }
              } catch (Exception e) {
                PLog.i(TAG, e.getMessage());
              }
              // msDiff is an absolute trigger time in epoch milliseconds, not a duration. For
              // example, an exit at 12:00:00 with the default 300000 ms lead gives a trigger at
              // 11:55:00.
              long msDiff = (exitCal.getTimeInMillis() - remindMsDiff);
              PLog.i(TAG, "diff = " + msDiff);
              // only schedule if the reminder time is still in the future
              if (msDiff > currentCal.getTimeInMillis()) {
                PLog.i(TAG, "creating an alarm for " + msDiff + " ms");
                // On Android 12 and later, setExact needs the exact-alarm permission. Without it,
                // the app falls back to an inexact alarm that may still fire while the device is
                // idle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()){
                  alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, msDiff, pendingIntent);
                } else {
                  alarmManager.setExact(AlarmManager.RTC_WAKEUP, msDiff, pendingIntent);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  public static void cancelAllReminder(Activity activity) {
    PLog.i(TAG, "in cancelall reminder service");
    // This runs only when reminders are turned off. It clears the alarm of every parked session
    // with reminders "1", and it does not exclude fastpass sessions.
    if (!AppData.getBoolean("APPLICATION_REMINDERS_ENABLED")) {
      PLog.i(TAG, "parker has disabled reminder service");
      ArrayList<PSession> sessionList = Session.getParkedSessions();
      if (sessionList != null && sessionList.size() > 0) {
        PLog.i(TAG, "parker has sessions");
        Stream.of(sessionList)
            .filter(session -> session.getEnableReminders().equals("1"))
            .forEach(session -> {
              PLog.i(TAG, "canceling reminder for entry id = " + session.getEntryId());
              Intent intent = new Intent(activity, ReminderReceiver.class);
              intent.putExtra("entryid", session.getEntryId());
              intent.setPackage(activity.getPackageName());
              AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
              PendingIntent pendingIntent;
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(activity, session.getEntryId(), intent, PendingIntent.FLAG_IMMUTABLE);
              } else {
                pendingIntent = PendingIntent.getBroadcast(activity, session.getEntryId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
              }
              // The cancel matches on the intent's component, package and request code, so the
              // alarm created for this entry id is removed.
              alarmManager.cancel(pendingIntent);
              PLog.i(TAG, "reminder cancelled for entry id = " + session.getEntryId());
            });
      }
    }
  }

  public static void cancelReminder(Activity activity, int entryId) {
    PLog.i(TAG, "in reminder service");
    // Only sessions whose entry id equals entryId and whose reminders are "1" are cancelled; if
    // none matches, nothing happens.
    if (AppData.getBoolean("APPLICATION_REMINDERS_ENABLED")) {
      PLog.i(TAG, "parker has enabled reminder service");
      ArrayList<PSession> sessionList = Session.getParkedSessions();
      if (sessionList != null && sessionList.size() > 0) {
        PLog.i(TAG, "parker has sessions");
        Stream.of(sessionList)
            .filter(session -> session.getEnableReminders().equals("1") && session.getEntryId() == entryId)
            .forEach(session -> {
              PLog.i(TAG, "canceling reminder for entry id = " + session.getEntryId());
              Intent intent = new Intent(activity, ReminderReceiver.class);
              intent.putExtra("entryid", session.getEntryId());
              intent.setPackage(activity.getPackageName());
              AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
              PendingIntent pendingIntent;
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(activity, session.getEntryId(), intent, PendingIntent.FLAG_IMMUTABLE);
              } else {
                pendingIntent = PendingIntent.getBroadcast(activity, session.getEntryId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
              }
              alarmManager.cancel(pendingIntent);
              PLog.i(TAG, "reminder cancelled for entry id = " + session.getEntryId());
            });
      }
    }
  }
}
