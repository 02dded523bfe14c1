/*
 * Home screen that routes to the parking map, to the terms and privacy screens, or into login and
 * then the zone screen. Sign-up first goes through a terms prompt until the TERMS_ACCEPTED flag is
 * stored. After that, goToLoginMethod either opens ZoneActivity directly or stores that intent in
 * Session and opens a login screen first.
 */
package com.veldavik.mobile.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.LoginMethodActivity;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.TermsActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;

import java.util.HashMap;

public class GoParkCityHomeActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goparkcity_home);
        setupUI(findViewById(R.id.parent));
        // The side menu is turned off on this screen, and initHomeActivity runs after
        // setContentView because it looks up views in this layout.
        setMenuEnabled(false);
        initHomeActivity();
    }

    public void initHomeActivity() {
        // The sign-up/login button shows only while USER_IS_LOGGED_IN is false; this visibility is
        // set only from onCreate.
        setViewVisibility(findViewById(R.id.signUpLogInButton), !AppData.getBoolean("USER_IS_LOGGED_IN"));
        setViewVisibility(findViewById(R.id.policyLinks), true);
        setViewVisibility(findViewById(R.id.poweredByLogo), MobileApp.getOperatorSettings().showPoweredByPassportLogo());
    }

    public void onFindLocationButtonClick(View v){
        // The map screen is opened with the extra fromHomeActivity set to true.
        Router.go(ParkingMapActivity.class, new HashMap<String, Object>() {{
            put("fromHomeActivity", true);
        }});
    }

    public void onSignUpLogInClick(View v){
        // Terms must be accepted once before login; after that, the stored flag skips the prompt.
        if (!AppData.getBoolean("TERMS_ACCEPTED"))
            openTCDialog();
        else
            goToLoginMethod();
    }

    private void goToLoginMethod() {
        final Intent nextIntent = Router.newIntent(ZoneActivity.class);
        if (!AppData.getBoolean("USER_IS_LOGGED_IN")) {
            // When not logged in, the zone intent is stored in Session as the after-login intent.
            // LoginActivity opens when the LoginUtils account check passes, and
            // LoginMethodActivity opens otherwise.
            Session.setAfterLoginIntent(nextIntent);
            Router.go(LoginUtils.isNonFacebookAccountValid() ? LoginActivity.class : LoginMethodActivity.class);
        } else {
            Router.go(nextIntent);
        }
    }

    /**
     * Prompts the user to accept the terms before continuing to login.
     */
    private void openTCDialog(){
        String terms    = MobileApp.getOperatorSettings().getTermsURL();
        String privacy  = MobileApp.getOperatorSettings().getPrivacyURL();

        // The flag is stored only in the accept callback, before continuing to login. The decline
        // callback is empty, so declining leaves the user here and the prompt shows again on the
        // next click.
        LoginUtils.promptNewTerms(Strings.get(R.string.ws_terms), Strings.get(R.string.ta_decline_alert), terms, privacy, () -> {
            AppData.setBoolean("TERMS_ACCEPTED", true);
            goToLoginMethod();
        }, () -> {
        });
    }

    public void onTermsButtonClick(View v){
        Router.go(TermsActivity.class);
    }
    public void onPrivacyButtonClick(View v){
        Router.go(PrivacyActivity.class);
    }
}
