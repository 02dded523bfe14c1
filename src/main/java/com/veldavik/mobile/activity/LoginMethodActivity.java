/*
 * Shows the login choices the operator settings allow (phone, email, Facebook) and routes to the
 * screen for the chosen one. The stored logged-in flag is cleared when the screen is created. When
 * Facebook is enabled and is the only valid method, the chooser is hidden and the Facebook button
 * is clicked in code. The outcome then arrives in onActivityResult. There it either continues the
 * Facebook login, or goes back if the user cancelled and no other method exists.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;

import java.util.Arrays;

public class LoginMethodActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared on each creation, before the user has picked any method.
        AppData.remove("USER_IS_LOGGED_IN");

        this.setContentView(R.layout.activity_login_method);
        this.setupUI(this.findViewById(R.id.parent));

        this.initComponents();
    }

    private void initComponents() {
        this.setViewText(
                this.findViewById(R.id.loginTypeHeader),
                Strings.get(R.string.lt_message, Strings.get(R.string.company_name)));

        // Each button is visible only when its method is enabled in the operator settings.
        this.setViewVisibility(this.findViewById(R.id.phoneButton), MobileApp.getOperatorSettings().isPhoneLoginEnabled());
        this.setViewVisibility(this.findViewById(R.id.emailButton), MobileApp.getOperatorSettings().isEmailLoginEnabled());

        LoginButton fbLoginButton = this.findViewById(R.id.fbLoginButton);
        this.setViewVisibility(fbLoginButton, MobileApp.getOperatorSettings().isFbLoginEnabled());
        if (MobileApp.getOperatorSettings().isFbLoginEnabled()) {
            PLog.i(this.getTag(), "requesting facebook permissions");
            // Permissions are set here, before the automatic click below, so that the login
            // request carries them.
            fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
        }

        // if facebook is the only valid login method, don't force them to click any buttons
        if (MobileApp.getOperatorSettings().isFbLoginEnabled() && MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod()) {
            // Called before the programmatic click, so the chooser is hidden when login starts on
            // its own.
            this.hideComponents();
            fbLoginButton.performClick();
        }
    }

    public void onPhoneButtonClick(View v) {
        // Clears any Facebook marker left by an earlier attempt before going to phone
        // verification.
        AppData.remove("LOGGED_IN_THROUGH_FB");
        Router.go(MobileVerificationActivity.class);
    }

    public void onEmailButtonClick(View v) {
        // Same clearing as the phone path, before going to email verification.
        AppData.remove("LOGGED_IN_THROUGH_FB");
        Router.go(EmailVerificationActivity.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK continues the Facebook login. Any other result code sends the user back,
        // but only when Facebook is the sole method; otherwise the chooser stays open.
        if (resultCode == RESULT_OK) {
            CallbackManager.Factory.create().onActivityResult(requestCode, resultCode, data);
            LoginUtils.logInWithFacebook();
        } else if (MobileApp.getOperatorSettings().isFbLoginEnabled() && MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod()) {
            // if the user canceled or there was an error, and it's the only login method... send them back
            this.navigateBack();
        }
    }

}
