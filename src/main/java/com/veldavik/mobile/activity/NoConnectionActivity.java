/*
 * Offers the system wireless settings and a retry. Both back navigation and retry behave
 * differently when Router's current activity is the task root, where there is nothing below it to
 * return to.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.ViewUtils;

public class NoConnectionActivity extends PActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
        setupUI(findViewById(R.id.parent));
    }

    /**
     * The check uses Router.currentActivity(), not this instance. Anywhere else in the stack, back
     * is refused with a toast.
     */
    @Override
    public void navigateBack() {
        // ONLY NAVIGATE BACK IF THIS IS THE ROOT ACTIVITY
        if (Router.currentActivity().isTaskRoot())
            super.navigateBack();
        else
            ViewUtils.toast(this, MobileApp.getActivityContext().getString(R.string.cannot_go_back_message), Toast.LENGTH_SHORT);
    }

    /* EVENTS */

    public void onSettingsButtonClick(View view) {
        // Opens the standard Android wireless settings screen through a Settings intent.
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    public void onTryAgainButtonClick(View view) {
        // IF BACK CANCELS APP, RESTART APP
        if (Router.currentActivity().isTaskRoot()) {
            // As the task root there is nothing to go back to, so the whole app restarts instead.
            MobileApp.restart();
        } else if (MobileApp.isConnectedToNetwork()) { // OTHERWISE IF CONNECTED, GO BACK
            // Returns only once the network is reported as connected; otherwise a toast is shown.
            Router.back();
        } else { // OTHERWISE SHOW A MESSAGE
            ViewUtils.toast(this, MobileApp.getActivityContext().getString(R.string.no_connection_message), Toast.LENGTH_SHORT);
        }
    }
}
