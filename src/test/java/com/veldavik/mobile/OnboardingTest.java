/*
 * Walks new installs through first launch: the offline screen, country choice, the welcome screen
 * and its terms, the hidden server picker, and sign-up by phone or e-mail against the test
 * backend. Each test starts from launch() and moves the app by tapping and typing on whatever is
 * on top, then awaits the next activity or dialog before acting again. toWelcome and toLoginMethod
 * replay the shared start of the flow, country, welcome, accepted terms, so later tests begin on
 * the login-method screen. Verification codes come from the backend for the number or address
 * used, so the tests never rely on a fixed code.
 */
package com.veldavik.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.veldavik.mobile.activity.CodeVerificationActivity;
import com.veldavik.mobile.activity.CountrySelectionActivity;
import com.veldavik.mobile.activity.CreatePinActivity;
import com.veldavik.mobile.activity.EmailVerificationActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.LoginMethodActivity;
import com.veldavik.mobile.activity.MobileVerificationActivity;
import com.veldavik.mobile.activity.NoConnectionActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.TermsActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run, welcome and terms, the hidden server switch, sign-up by phone or e-mail. */
public class OnboardingTest extends AppTest {

    /** Offline, the app waits on "no connection"; Try again once online starts it over. */
    @Test
    public void offlineLaunchWaitsUntilTryAgainWhenOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be restored after the offline part.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        await(NoConnectionActivity.class);
        // A server-unreachable dialog comes first; the no-connection screen stays after it is
        // dismissed.
        awaitDialog("could not reach the server");
        tapInDialog("OK");
        await(NoConnectionActivity.class);
        assertTrue(screen(), screen().contains("No internet connection. Check your connection and try again."));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Try again succeeds only after the saved network is restored, and restarts at country
        // selection.
        tap("Try again");
        await(CountrySelectionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("United States"));
    }

    /** The chosen country sets the phone prefix offered at sign-up. */
    @Test
    public void chosenCountryPreselectsItsPhonePrefix() {
        launch();
        await(CountrySelectionActivity.class);
        settle();
        // The country picked here decides the dialling prefix shown later; Mexico gives +52.
        select(Host.top().findViewById(R.id.countrySpinner), "Mexico");
        tap("Continue");
        await(WelcomeActivity.class);
        tap(R.id.signUpLogInButton);
        tapInDialog("Accept");
        await(LoginMethodActivity.class);
        settle();
        // The login-method screen must not offer third-party sign-in.
        assertFalse(screen(), screen().contains("Continue with Facebook"));
        tap("Use my phone number");
        await(MobileVerificationActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Mobile phone number\n  +52\n"));
    }

    /** Declining the terms insists until accepted; the links open the operator's terms and privacy pages. */
    @Test
    public void welcomeInsistsOnTermsAndLinksToTermsAndPrivacy() {
        toWelcome();
        tap(R.id.signUpLogInButton);
        // Declining shows a warning, then the terms prompt again; only Accept leads on.
        tapInDialog("Decline");
        awaitDialog("You must accept the terms and conditions to use the app. Contact support if you have questions.");
        tapInDialog("I understand");
        awaitDialog("Please read and accept the terms and conditions and the privacy policy.");
        tapInDialog("Accept");
        await(LoginMethodActivity.class);
        tap("Back");
        await(WelcomeActivity.class);
        tap("Terms and conditions");
        await(TermsActivity.class);
        // The page address is the backend base URL plus /pages/terms; the privacy screen below
        // reuses the same WebView id with /pages/privacy.
        assertEquals(backend.baseUrl() + "/pages/terms", shadowOf((WebView) Host.top().findViewById(R.id.termsWebView)).getLastLoadedUrl());
        tap("Back");
        await(WelcomeActivity.class);
        tap("Privacy policy");
        await(PrivacyActivity.class);
        assertEquals(backend.baseUrl() + "/pages/privacy", shadowOf((WebView) Host.top().findViewById(R.id.termsWebView)).getLastLoadedUrl());
    }

    /** Two long presses reveal the server picker; a cancelled choice stays, a given address restarts there. */
    @Test
    public void hiddenServerPickerRestartsTheAppOnTheGivenServer() {
        toWelcome();
        View root = Host.top().findViewById(R.id.parent);
        Spinner picker = Host.top().findViewById(R.id.serverModeSpinner);
        // The first long press leaves the picker hidden; the second shows it.
        root.performLongClick();
        assertFalse(picker.isShown());
        root.performLongClick();
        assertTrue(picker.isShown());
        select(picker, "Virtual box");
        // Cancelling the address dialog leaves the app on the welcome screen.
        tapInDialog("Cancel");
        assertTrue(Host.top() instanceof WelcomeActivity);
        select(picker, "Virtual box");
        ((EditText) dialog().findViewById(R.id.textField)).setText(backend.address());
        tapInDialog("OK");
        await(CountrySelectionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("United States"));
        assertEquals("http://" + backend.address() + "/api/", PRestService.getApiBaseUrl());
    }

    /** A known parker on a new install, verified by a voice call, goes to the PIN login. */
    @Test
    public void knownParkerVerifiedByCallGoesToPinLogin() {
        String phone = signUp();
        // Clearing AppData makes the install look new; the next call aims the app at the test
        // backend again before the flow restarts.
        AppData.clear();
        Host.pointAppAtBackend();
        toLoginMethod();
        tap("Use my phone number");
        await(MobileVerificationActivity.class);
        // Six digits is refused as an invalid phone number.
        type(R.id.phoneTextBox, "312555");
        tap("Call me");
        awaitDialog("Please enter a valid phone number.");
        tapInDialog("OK");
        type(R.id.phoneTextBox, phone);
        tap("Call me");
        // The number is shown formatted; the code builds it as (312) 555- plus the digits after
        // the first six of the phone returned by signUp.
        awaitDialog("We will call (312) 555-" + phone.substring(6) + " with your verification code. Is this number correct?");
        tapInDialog("Yes");
        await(CodeVerificationActivity.class);
        settle();
        assertTrue(screen(), screen().contains("We are calling (312) 555-" + phone.substring(6) + " with your verification code."));
        // The backend is asked for the code sent to the number with its +1 prefix.
        type(R.id.codeTextBox, backend.verificationCode("+1" + phone));
        tap("Verify");
        awaitDialog("Your account has been verified.");
        tapInDialog("OK");
        await(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        tap("Sign in");
        await(ZoneActivity.class);
    }

    /** A new parker signs up by e-mail, past the e-mail, code and PIN checks. */
    @Test
    public void newParkerSignsUpByEmailPastTheChecks() {
        toLoginMethod();
        tap("Use my email address");
        await(EmailVerificationActivity.class);
        tap("Send code");
        awaitDialog("Please enter your email address.");
        tapInDialog("OK");
        type(R.id.emailTextBox, "ada@example");
        tap("Send code");
        awaitDialog("Please enter a valid email address.");
        tapInDialog("OK");
        type(R.id.emailTextBox, "ada@example.com");
        tap("Send code");
        tapInDialog("Yes");
        await(CodeVerificationActivity.class);
        settle();
        assertTrue(screen(), screen().contains("We sent a verification code to ada@example.com. Enter it below."));
        String code = backend.verificationCode("ada@example.com");
        // A two-digit code is refused as incomplete before any check against the backend.
        type(R.id.codeTextBox, "12");
        tap("Verify");
        awaitDialog("Please enter the verification code you received.");
        tapInDialog("OK");
        // Picks a three-digit code that cannot be the real one: 998 when the real code is 999,
        // otherwise 999.
        type(R.id.codeTextBox, code.equals("999") ? "998" : "999");
        tap("Verify");
        awaitDialog("The code is not correct. Please try again.");
        tapInDialog("OK");
        // A wrong code clears the entry field.
        assertEquals("", text(R.id.codeTextBox));
        type(R.id.codeTextBox, code);
        tap("Verify");
        await(CreatePinActivity.class);
        // A two-digit PIN is refused first, then a mismatched confirmation, before 1234 twice is
        // accepted.
        type(R.id.pinTextBox, "12");
        type(R.id.confirmPinTextBox, "12");
        tap("Create PIN");
        awaitDialog("Please enter a 4-digit PIN and confirm it.");
        tapInDialog("OK");
        type(R.id.pinTextBox, "1234");
        type(R.id.confirmPinTextBox, "4321");
        tap("Create PIN");
        awaitDialog("The PINs do not match. Please try again.");
        tapInDialog("OK");
        type(R.id.pinTextBox, "1234");
        type(R.id.confirmPinTextBox, "1234");
        tap("Create PIN");
        awaitDialog("Your account has been created.");
        tapInDialog("OK");
        await(ZoneActivity.class);
    }

    /**
     * Ends on the welcome screen with the preselected country kept.
     */
    private void toWelcome() {
        launch();
        await(CountrySelectionActivity.class);
        settle();
        tap("Continue");
        await(WelcomeActivity.class);
    }

    /**
     * Ends on the login-method screen with the terms accepted.
     */
    private void toLoginMethod() {
        toWelcome();
        tap(R.id.signUpLogInButton);
        tapInDialog("Accept");
        await(LoginMethodActivity.class);
    }
}
