/*
 * Drives the app through Host and the AppTest helpers under Robolectric, then checks what it
 * leaves in Android's shadowed system services: scheduled alarms, posted notifications, the queue
 * of started services and the keyguard. fireReminder checks that exactly one reminder alarm is
 * scheduled for the parked session and fires it. runService takes intents off the started-service
 * queue until it finds the wanted class and runs that service. Time-dependent behaviour such as
 * expiry, switch animations and location timeouts is reached by idling the main looper for a set
 * duration rather than by waiting.
 */
package com.veldavik.mobile;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.OptionsActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.ProfileActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.services.LockScreenAlert;
import com.veldavik.mobile.services.LogoutReceiver;
import com.veldavik.mobile.services.PCloudMessagingService;
import com.veldavik.mobile.services.PNotificationReceiver;
import com.veldavik.mobile.services.PPInstanceIdListenerService;
import com.veldavik.mobile.services.ReminderReceiver;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Options and reminders, expiry notifications, push registration and messages, location, launch into a session. */
public class NotificationsTest extends AppTest {

    /**
     * System services fetched from this application are Robolectric shadows, so the helpers below
     * can read back alarms, notifications and started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Queried again on each call, so a count taken right after a toggle reflects that toggle's
     * effect.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Every test here looks for its notification under id 1; a later post under that id replaces
     * the earlier one in the shadow, so this returns the most recent.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Reports the switch's field enabled state, not a checked state; an id that isn't a
     * ToggleSetting fails here with a ClassCastException.
     */
    private boolean on(int toggleSetting) {
        return ((ToggleSetting) Host.top().findViewById(toggleSetting)).getField().isEnabled();
    }

    /** Taps a switch, then lets its slide animation finish as the user's next tap would. */
    private void toggle(int toggleSetting) {
        Host.top().findViewById(toggleSetting).findViewById(R.id.switchContainer).performClick();
        // Advances the main looper clock by 300 ms so the delayed animation callbacks run before
        // the next assertion or tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.step();
    }

    private void typeInDialog(String text) {
        ((android.widget.EditText) dialog().findViewById(R.id.textField)).setText(text);
    }

    /** Starts the next service of the given class that the app asked for, as Android would. */
    private <T extends android.app.Service> T runService(Class<T> service) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents for other services are
        // dropped here and a later call cannot find them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                // Builds the service with the app's own intent and calls onStartCommand with flags
                // 0 and start id 1.
                return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
            }
        }
        // Reached once the queue is empty without a match.
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    /** The reminder alarm of the parked session fires, as AlarmManager would at its time. */
    private PSession fireReminder() {
        // The first parked session; the next line requires that exactly one alarm is scheduled for
        // it.
        PSession session = Session.getParkedSessions().get(0);
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), reminder.getComponent().getClassName());
        assertEquals((int) session.getEntryId(), reminder.getIntExtra("entryid", 0));
        // The alarm is due ten minutes, 600000 ms, before the session's exit time converted from
        // UTC to local time; a session ending at 10:30 local time should have an alarm at 10:20.
        assertEquals(ViewUtils.getLocalCalendarFromMysqlDateTime(session.getExittimeInUTC()).getTimeInMillis() - 10 * 60000, alarm.triggerAtTime);
        // Sends the alarm's saved pending intent to ReminderReceiver; Host.step then lets the
        // resulting notification and activity start run.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Host.step();
        return session;
    }

    @Test
    public void optionsSwitchAppRemindersAndSaveTextReminders() {
        signUp();
        startSession("1001");
        // Starting a session schedules one reminder alarm, which the app-reminder switch below
        // cancels and restores.
        assertEquals(1, alarms().size());
        tap("Menu");
        tapItem("Options");
        await(OptionsActivity.class);
        settle();
        // Defaults after sign-up: app reminders and text reminders on, e-mail receipts off.
        assertTrue(on(R.id.applicationRemindersToggleSetting) && on(R.id.smsRemindersToggleSetting) && !on(R.id.emailReceiptToggleSetting));
        toggle(R.id.applicationRemindersToggleSetting);
        assertEquals(0, alarms().size());
        toggle(R.id.applicationRemindersToggleSetting);
        assertEquals(1, alarms().size());

        // Turning text reminders off and then on again is what opens the confirmation dialog
        // below.
        toggle(R.id.smsRemindersToggleSetting);
        settle();
        toggle(R.id.smsRemindersToggleSetting);
        assertTrue(dialogText().startsWith("Text message reminders\nTo receive reminders by text message, type REMIND below and tap Confirm.\n"));
        // REMINDER begins with the required word but is still rejected, so the code has to match
        // exactly.
        typeInDialog("REMINDER");
        tapInDialog("Confirm");
        assertEquals("The code you entered is incorrect. Text reminders were not turned on.\nOK\n", dialogText());
        tapInDialog("OK");
        // After the wrong code the switch is left off.
        assertFalse(on(R.id.smsRemindersToggleSetting));

        // E-mail receipts cannot be turned on while the profile has no e-mail address; the app
        // routes to the profile instead.
        toggle(R.id.emailReceiptToggleSetting);
        assertEquals("No email address\nAdd an email address to your profile to receive receipts by email.\nOK\n", dialogText());
        tapInDialog("OK");
        // The profile is opened with the enablingEmailReceipts extra set to true.
        assertTrue(await(ProfileActivity.class).getIntent().getBooleanExtra("enablingEmailReceipts", false));
        back();
        await(OptionsActivity.class);
        settle();
        // Returning from the profile does not turn text reminders back on.
        assertFalse(on(R.id.smsRemindersToggleSetting));

        toggle(R.id.smsRemindersToggleSetting);
        typeInDialog("REMIND");
        tapInDialog("Confirm");
        settle();
        tap("Menu");
        tapItem("Options");
        settle();
        // Reopening Options from the menu shows the switch on, so the correct code saved the
        // setting rather than only changing the view.
        assertTrue(on(R.id.smsRemindersToggleSetting));
    }

    @Test
    public void reminderAlarmPostsANotificationAndALockScreenAlertThatOpensTheSession() {
        signUp();
        startSession("1001");
        PSession session = fireReminder();
        Notification notification = notification();
        assertEquals("Parking reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your parking session is about to expire.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("notification_channel_01", notification.getChannelId());
        // The notification's content intent names the session through parkerentryid, the same
        // extra SessionActivity is opened with below.
        assertEquals((int) session.getEntryId(), shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("parkerentryid", 0));
        await(LockScreenAlert.class);
        assertEquals("Parking reminder\nYour parking session is about to expire.\nOK\n", dialogText());
        tapInDialog("OK");
        // Tapping OK on the lock-screen alert opens the reminded session.
        assertEquals((int) session.getEntryId(), await(SessionActivity.class).getIntent().getIntExtra("parkerentryid", 0));
    }

    @Test
    public void expiredSessionPostsANotificationAndAnAlert() {
        signUp();
        startSession("1001");
        // The end time is formatted while the session is still parked, for comparison with the
        // notification text.
        String ends = ViewUtils.getFormattedTime(Session.getParkedSessions().get(0).getExitTime());
        // Advances the main looper 31 minutes; by then the session started above has expired, as
        // the alert and notification checks below expect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertEquals("Session Expired\nYour parking session has expired. Thank you for using " + Strings.get(R.string.company_name) + ".\nOK\n",
                awaitDialog("Session Expired"));
        assertEquals("Parking in 1001 has expired", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your parking session ended at " + ends + ".", notification().extras.getString(Notification.EXTRA_TEXT));
        tapInDialog("OK");
        await(ZoneActivity.class);
    }

    @Test
    public void logoutReminderBroadcastAlertsOverTheLockScreenOnlyWhenLocked() {
        launch();
        // With the screen unlocked, the logout broadcast posts a notification but does not open
        // LockScreenAlert.
        app.sendBroadcast(new Intent(app, LogoutReceiver.class));
        Host.step();
        assertEquals("Parking reminder", notification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(Host.top() instanceof LockScreenAlert);

        // Restricted input mode makes KeyguardManager report the device as locked.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(app, LogoutReceiver.class));
        Host.step();
        await(LockScreenAlert.class);
        // button1 is the dialog's positive button.
        dialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity started from the alert carries parkerentryid 1, and the alert finishes
        // itself.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("parkerentryid", 0));
        assertTrue(Host.top().isFinishing());
    }

    @Test
    public void firstLoginRegistersForPushOnceAndATokenRefreshRegistersAgain() {
        signUp();
        // Sign-up starts the messaging service; once it runs, the test waits, with a bound of
        // 30000, until REGISTERED_FOR_PUSH is stored.
        runService(PCloudMessagingService.class);
        Host.runUntil(activity -> AppData.getBoolean("REGISTERED_FOR_PUSH"), 30000);

        launch();
        await(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        tap("Sign in");
        await(ZoneActivity.class);
        Intent started;
        // With the flag already stored, a later login must not start the messaging service again;
        // every queued service start is checked.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().equals(PCloudMessagingService.class.getName()));
        }

        // Clearing the flag and running the instance-id listener, as a token refresh does, has to
        // start the messaging service and register again.
        AppData.setBoolean("REGISTERED_FOR_PUSH", false);
        Robolectric.buildService(PPInstanceIdListenerService.class).create().startCommand(0, 1);
        runService(PCloudMessagingService.class);
        Host.runUntil(activity -> AppData.getBoolean("REGISTERED_FOR_PUSH"), 30000);
    }

    @Test
    public void pushMessageShowsOneAlertInTheAppOrANotificationOutsideIt() {
        signUp();
        Intent push = new Intent(app, PNotificationReceiver.class);
        push.putExtra("from", "gcm-sender");
        push.putExtra("action", "fastpass_end_session");
        push.putExtra("ppnotification_title", "Fast Pass");
        push.putExtra("ppnotification", "Your Fast Pass session has ended.");
        Robolectric.buildService(PNotificationReceiver.class, push).create().startCommand(0, 1);
        Host.step();
        // Counts dialogs that are still showing, so a duplicate alert for the same push would fail
        // the test.
        long alerts = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
        assertEquals(1, alerts);
        assertEquals("Fast Pass\nYour Fast Pass session has ended.\nOK\n", dialogText());
        tapInDialog("OK");
        await(ParkerHistoryActivity.class);

        // Pausing the top activity puts the app in the background, where the same receiver posts a
        // notification instead of an alert.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(Host.top());
        // The second message has no action, so it is a plain message rather than a Fast Pass end.
        push.removeExtra("action");
        push.putExtra("ppnotification_title", "Street cleaning");
        push.putExtra("ppnotification", "Move your car from Wacker Dr by 9 AM.");
        Robolectric.buildService(PNotificationReceiver.class, push).create().startCommand(0, 1);
        assertEquals("Street cleaning", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Move your car from Wacker Dr by 9 AM.", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void locationServiceKeepsTheMostAccurateFix() {
        launch();
        launch();
        // Before any fix the stored user location is the starting latitude 41.8826.
        assertEquals(41.8826, LocaleUtils.getUserLocation().latitude, 0);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Both providers are enabled before the service starts, so it can receive fixes from each.
        GPSService service = runService(GPSService.class);
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.8900, 30));
        // A network fix with 200 m accuracy comes after the 30 m GPS fix; the latitude stays at
        // the GPS value 41.8900 because the newer fix is less accurate.
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 41.9000, 200));
        Host.step();
        assertEquals(41.8900, LocaleUtils.getUserLocation().latitude, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second later a 10 m network fix is more accurate than 30 m, so its latitude 41.8950
        // replaces the GPS fix even though it comes from the network provider.
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 41.8950, 10));
        Host.step();
        assertEquals(41.8950, LocaleUtils.getUserLocation().latitude, 0);
        // After a further 50 seconds the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * All fixes share one longitude and differ in latitude and accuracy; wall-clock time and
     * elapsed realtime are both set to now so the fix counts as current.
     */
    private static Location fix(String provider, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-87.6300);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void reminderNotificationOpensItsSessionAfterLogin() {
        signUp();
        startSession("1001");
        PSession session = fireReminder();
        // Opening the notification's intent first asks for the PIN; after sign-in the app goes on
        // to the session it names rather than the zone screen.
        Host.start(shadowOf(notification().contentIntent).getSavedIntent());
        await(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        tap("Sign in");
        SessionActivity shown = await(SessionActivity.class);
        assertEquals((int) session.getEntryId(), shown.getIntent().getIntExtra("parkerentryid", 0));
        settle();
        assertTrue(screen(), screen().contains("1001 - N Michigan Ave"));
    }
}
