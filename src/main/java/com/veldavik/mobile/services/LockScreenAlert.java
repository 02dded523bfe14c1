/*
 * Shows a reminder dialog over the lock screen, started by LogoutReceiver with a parkerentryid
 * extra. Its only button opens the session page for that entry. When the app instance is not
 * valid, it opens the launcher instead and queues the session page for after login. It then closes
 * the activity.
 */
package com.veldavik.mobile.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;

import java.util.HashMap;

public class LockScreenAlert extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showAlertDialog();
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Strings.get(R.string.reminder_title));
        builder.setMessage(Strings.get(R.string.notification_expires));
        builder.setPositiveButton(Strings.get(R.string.ok), (dialog, which) -> {
            //Parker Entry ID passed from LogoutReceiver so we know which session page to redirect the user to
            int parkerEntryId = 0;
            Bundle extras = getIntent().getExtras();
            // A missing bundle or missing extra leaves the id at 0, which means no redirect; the
            // activity just finishes.
            if (extras != null) parkerEntryId = getIntent().getExtras().getInt("parkerentryid", 0);

            if (parkerEntryId != 0) {
                // redirect user to the session page
                Intent intent = new Intent(this, SessionActivity.class);
                // Removes any activities above an existing SessionActivity in the task before it
                // is shown.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("parkerentryid", parkerEntryId);
                if (!MobileApp.isInstanceValid()) {
                    final int entryId = parkerEntryId;
                    Session.setAfterLoginIntent(Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {{
                        put("parkerentryid", entryId);
                    }}));
                    intent = MobileApp.getLauncherIntent();
                }
                startActivity(intent);

            }
            finish();
        });

        // Not cancelable, so back or an outside tap cannot dismiss it; only OK closes the
        // activity.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher);
        builder.show();
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the dialog appear over the keyguard and wakes the screen.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}
