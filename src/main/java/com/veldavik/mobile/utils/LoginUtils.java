/*
 * Carries the user from credentials to a logged-in session and back out, storing ids and session
 * keys in AppData. PIN and Facebook logins both fetch parker status before continuing. When a PIN
 * login reports new terms, the terms dialog is shown first, and it loops through a forced-warning
 * dialog until the user accepts. loginComplete then registers for push if needed and routes to the
 * saved after-login screen or the landing screen, while logout removes the stored login keys and
 * routes to a start screen.
 */
package com.veldavik.mobile.utils;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.server.PRestService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"squid:S3776", "squid:S134", "squid:S3358"})
public final class LoginUtils {

    public static void loginComplete() {
        // The user is marked logged in before any navigation; when push registration is still
        // needed, navigation waits for its callback.
        AppData.setBoolean("USER_IS_LOGGED_IN", true);
        if (!AppData.getBoolean("REGISTERED_FOR_PUSH")) {
            ServiceUtils.registerDevice(LoginUtils::navigateForwardAfterLoginComplete);
        } else {
            navigateForwardAfterLoginComplete();
        }
    }

    private static void navigateForwardAfterLoginComplete() {
        Intent intent = ViewUtils.getLandingScreenIntent(MobileApp.getActivityContext());
        if (Session.getAfterLoginIntent() != null) {
            // A pending after-login intent takes precedence over the landing screen; it is cloned
            // and then cleared so it is used only once.
            intent = (Intent) Session.getAfterLoginIntent().clone();
            Session.setAfterLoginIntent(null);
        }
        Router.goFromRoot(intent);
    }

    public static void logInWithPin(final String pin, final Runnable onLoginSuccess, final Runnable onLoginFailure, final Runnable onLegacyTermsRejected) {
        PRestService.verifyPin(new HashMap<String, String>() {{
            put("pinCode", pin);
        }}, response -> {
            try {
                JSONObject pinVerificationData = response.getJSONObject("data");
                // The session key is stored before the terms check, so it is kept even when the
                // terms are later rejected.
                AppData.setString("SESSION_KEY", pinVerificationData.getString("ppsessiondata"));

                if (pinVerificationData.getJSONArray("term").length() > 0) {
                    // Only the first pending term is shown, even if the server lists more.
                    JSONObject term = pinVerificationData.getJSONArray("term").getJSONObject(0);
                    promptNewTerms(Strings.get(R.string.term_update_acceptance_title),
                            Strings.get(R.string.term_update_acceptance_message),
                            term.getString("term_url"),
                            term.getString("condition_url"),
                            onLoginSuccess,
                            onLegacyTermsRejected);
                } else {
                    // With no pending terms, onLoginSuccess is handed to getParkerStatus rather
                    // than run here.
                    PRestService.getParkerStatus(onLoginSuccess);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response and a failed request both end in onLoginFailure.
                onLoginFailure.run();
            }
        }, text -> onLoginFailure.run());
    }

    public static void promptNewTerms(final String title, final String message, final String termsUrl, final String privacyUrl, final Runnable onAccepted, final Runnable onRejected) {
        MobileApp.getActivityContext().runOnUiThread(() -> {
            // Accepting sends the acceptance. On success, parker status is fetched before
            // onAccepted runs; on failure, onAccepted runs directly, so login continues either
            // way.
            PDialog dialog = new PDialog(MobileApp.getActivityContext(), title, message, () -> PRestService.acceptTermsAndConditions(response -> PRestService.getParkerStatus(onAccepted), response -> onAccepted.run()), () -> {
                PLog.i("user chose to reject new terms and conditions");
                // Rejecting opens the forced warning and runs onRejected at once, without waiting
                // for that dialog.
                promptForcedNewTerms(Strings.get(R.string.ws_must_accept_terms), Strings.get(R.string.ta_decline_alert_with_contact), termsUrl, privacyUrl, onAccepted);
                onRejected.run();
            });
            dialog.setPositiveButtonText(Strings.get(R.string.term_update_accept));
            dialog.setNegativeButtonText(Strings.get(R.string.term_update_decline));
            dialog.addLink(Strings.get(R.string.term_update_ts_and_cs_link), termsUrl);
            dialog.addLink(Strings.get(R.string.term_update_privacy_link), privacyUrl);
            dialog.show();
        });
    }

    public static void promptForcedNewTerms(final String title, final String message, final String termsUrl, final String privacyUrl, final Runnable onAccepted) {
        MobileApp.getActivityContext().runOnUiThread(() -> {
            PDialog dialog = new PDialog(MobileApp.getActivityContext(), title, message, () -> {
                PLog.i("user read the consequence of rejecting new terms and conditions");
                // Reopens the terms dialog with a no-op rejection callback. As a result, the
                // original onRejected fires only on the first rejection, and the user cycles
                // between the two dialogs until they accept.
                promptNewTerms(Strings.get(R.string.ws_terms), Strings.get(R.string.ta_decline_alert), termsUrl, privacyUrl, onAccepted, () -> {});
            });
            dialog.setPositiveButtonText(Strings.get(R.string.term_update_understand));
            dialog.show();
        });
    }

    public static void promptUpdatedPrivacyPolicy(String title, String message, String buttonLabel) {
        MobileApp.getActivityContext().runOnUiThread(() -> {
            PDialog dialog = new PDialog(MobileApp.getActivityContext(), title, message, () -> {
                AppData.setBoolean("PRIVACY_ACCEPTED_WHEN_UPDATE", true);
                Router.go(PrivacyActivity.class);
            });
            dialog.setPositiveButtonText(buttonLabel);
            dialog.show();
        });
    }

    private static boolean isAccountValid() {
        return AppData.has("PARKER_ID") && AppData.has("VERIFICATION_KEY");
    }

    public static boolean isNonFacebookAccountValid() {
        // A stored account counts as non-Facebook only while LOGGED_IN_THROUGH_FB is false; the
        // Facebook variant instead needs a live SDK access token.
        return isAccountValid() && !AppData.getBoolean("LOGGED_IN_THROUGH_FB");
    }

    public static boolean isFacebookAccountValid() {
        return isAccountValid() && AccessToken.getCurrentAccessToken() != null;
    }

    public static void logInWithFacebook() {
        PFacebookUserData.getInstance().loadFbUser(response -> {
            // A null profile response ends the flow with nothing shown.
            if (response != null) {
                syncParkerWithFacebookProfile(() -> PRestService.getParkerStatus(LoginUtils::loginComplete));
            }
        });
    }

    private static void syncParkerWithFacebookProfile(final Runnable onSuccess) {
        final PFacebookUserData pFacebookUserData = PFacebookUserData.getInstance();
        PRestService.saveFacebookParker(new HashMap<String, String>() {{
            put("emailAddress", pFacebookUserData.getEmail());
            put("facebookId", pFacebookUserData.getFacebookId());
            put("firstName", pFacebookUserData.getFirstName());
            put("gender", pFacebookUserData.getGender());
            put("lastName", pFacebookUserData.getLastName());
            put("timezone", pFacebookUserData.getTimeZone());
        }}, response -> {
            try {
                JSONObject parkerInfo = response.getJSONObject("data");
                AppData.setString("EMAIL_ADDRESS", pFacebookUserData.getEmail());
                AppData.setString("PARKER_ID", parkerInfo.getString("parkerid"));
                AppData.setString("FACEBOOK_ID", pFacebookUserData.getFacebookId());
                // The first and last names are joined with a newline.
                AppData.setString("FACEBOOK_NAME", pFacebookUserData.getFirstName() + "\n" + pFacebookUserData.getLastName());
                AppData.setString("SESSION_KEY", parkerInfo.getString("ppsessiondata"));
                AppData.setString("VERIFICATION_KEY", parkerInfo.getString("ppverifiedparker"));
                AppData.setBoolean("LOGGED_IN_THROUGH_FB", true);

                // onSuccess may be null; the profile is still stored.
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Parsing failures and request failures both show the generic API error.
                ViewUtils.showApiErrorMessage();
            }
        }, ViewUtils::showApiErrorMessage);
    }

    public static void logout() {
        // These keys are removed on every logout. VERIFICATION_KEY is kept in both branches, and
        // PARKER_ID is removed only when a Facebook session is active.
        AppData.remove("LOGIN_AUTOMATICALLY", "PIN", "SESSION_KEY", "USER_IS_LOGGED_IN");

        if (FacebookSdk.isInitialized() && AccessToken.getCurrentAccessToken() != null) {
            AppData.remove("FACEBOOK_ID", "PARKER_ID");
            LoginManager.getInstance().logOut();
            Session.clear();
            // With an active Facebook session, the SDK is logged out and Session is cleared before
            // routing to the home or welcome screen; otherwise the app goes straight to the login
            // screen.
            Router.goFromRoot(Whitelabel.hasHomeActivity() ? Whitelabel.getHomeActivityClass() : WelcomeActivity.class);
        } else {
            Router.goFromRoot(LoginActivity.class);
        }
    }
}
