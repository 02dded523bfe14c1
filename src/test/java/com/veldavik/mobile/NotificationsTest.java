package com.veldavik.mobile;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTest {

    private void show(String tag) {
        settle();
        System.out.println("### " + tag + " " + screen() + (dialog() != null ? "\nDIALOG " + dialogText() : ""));
    }

    private void tapMenu(String label) {
        View button = Host.top().findViewById(R.id.menuImageView);
        if (button == null || !button.isShown()) button = Host.top().findViewById(R.id.menuButton);
        button.performClick();
        Host.step();
        ListView menu = Host.top().findViewById(R.id.menu_listview);
        for (int i = 0; i < menu.getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (menu.getAdapter().getItemViewType(i) == 0 && label.contentEquals(((TextView) row.findViewById(R.id.menu_label)).getText())) {
                menu.performItemClick(row, i, i);
                Host.step();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private void park() {
        signUp();
        startSession("1001");
    }

    private String state(int id) {
        return ((com.veldavik.mobile.i18n.ToggleSetting) Host.top().findViewById(id)).getField().isEnabled() ? "1" : "0";
    }

    private void toggle(int id) {
        Host.top().findViewById(id).findViewById(R.id.switchContainer).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Host.step();
        System.out.println("### toggles " + state(R.id.applicationRemindersToggleSetting) + state(R.id.reminderSoundToggleSetting) + state(R.id.smsRemindersToggleSetting) + state(R.id.smsOffersToggleSetting) + state(R.id.emailReceiptToggleSetting));
    }

    @Test
    public void explore() {
        park();
        show("P");
        android.app.AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class);
        System.out.println("### alarms " + shadowOf(am).getScheduledAlarms().size());
        tap("Menu");
        tapItem("Options");
        show("O1");
        toggle(R.id.applicationRemindersToggleSetting);
        show("O2");
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            System.out.println("### alarm " + new java.util.Date(a.getTriggerAtMs()) + " " + shadowOf(a.operation).getSavedIntent() + " exact=" + a.getWindowLengthMs() + " now " + new java.util.Date());
        toggle(R.id.smsRemindersToggleSetting);
        show("O3");
        ((android.widget.EditText) dialog().findViewById(R.id.textField)).setText("NOPE");
        tapInDialog("Confirm");
        show("O4");
        tapInDialog("OK");
        show("O5");
        toggle(R.id.smsRemindersToggleSetting);
        ((android.widget.EditText) dialog().findViewById(R.id.textField)).setText("REMIND");
        tapInDialog("Confirm");
        show("O6");
        toggle(R.id.emailReceiptToggleSetting);
        show("O7");
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().get(0);
        shadowOf(am).fireAlarm(alarm);
        Host.step();
        show("FIRED");
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications())
            System.out.println("### notif " + n.extras + " " + n.getChannelId());
        tapInDialog("OK");
        show("AFTER");
    }

    @Test
    public void explore2() {
        launch();
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.Intent svc;
        while ((svc = shadowOf(app).getNextStartedService()) != null) System.out.println("### service " + svc);
        signUp();
        while ((svc = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("### service2 " + svc);
            if (svc.getComponent().getClassName().endsWith("PCloudMessagingService")) {
                org.robolectric.Robolectric.buildService(com.veldavik.mobile.services.PCloudMessagingService.class, svc).create().startCommand(0, 1);
            }
        }
        Host.runUntil(a -> com.veldavik.mobile.utils.AppData.getBoolean("REGISTERED_FOR_PUSH"), 30000);
        System.out.println("### registered");
        android.content.Intent push = new android.content.Intent(app, com.veldavik.mobile.services.PNotificationReceiver.class);
        push.putExtra("from", "sender");
        push.putExtra("action", "fastpass_end_session");
        push.putExtra("ppnotification_title", "Fast Pass");
        push.putExtra("ppnotification", "Your Fast Pass session has ended.");
        org.robolectric.Robolectric.buildService(com.veldavik.mobile.services.PNotificationReceiver.class, push).create().startCommand(0, 1);
        Host.step();
        System.out.println("### dialogs " + org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        show("PUSH");
        tapInDialog("OK");
        show("PUSH2");
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        app.sendBroadcast(new android.content.Intent(app, com.veldavik.mobile.services.LogoutReceiver.class));
        Host.step();
        show("LOGOUTRCV");
        for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications())
            System.out.println("### notif " + n.extras);
        tapInDialog("OK");
        show("LOGOUTRCV2");
    }
}
