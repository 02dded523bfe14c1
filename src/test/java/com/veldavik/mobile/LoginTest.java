package com.veldavik.mobile;

import com.veldavik.mobile.activity.CardListActivity;
import com.veldavik.mobile.activity.CardPreviewActivity;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.CountrySelectionActivity;
import com.veldavik.mobile.activity.CreatePinActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.PrivacyActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.utils.Whitelabel;

import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** PIN login with auto-login and lock, PIN reset, Facebook, updated terms, logout. */
public class LoginTest extends AppTest {

    /** A PIN login with "Keep me signed in" signs in by itself at the next launch. */
    @Test
    public void pinLoginKeptSignedInSkipsLoginNextLaunch() {
        signUp();
        launch();
        await(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        tap(R.id.switchContainer);
        settle();
        tap("Sign in");
        await(ZoneActivity.class);
        launch();
        settle();
        assertTrue(screen(), Host.top() instanceof ZoneActivity);
    }

    /** Short or empty PINs are refused; three wrong PINs lock the account. */
    @Test
    public void threeWrongPinsLockTheAccount() {
        signUp();
        launch();
        await(LoginActivity.class);
        type(R.id.pinTextBox, "12");
        tap("Sign in");
        awaitDialog("Your PIN must be 4 digits.");
        tapInDialog("OK");
        tap("Sign in");
        awaitDialog("Please enter your PIN.");
        tapInDialog("OK");
        type(R.id.pinTextBox, "0000");
        tap("Sign in");
        awaitDialog("The PIN you entered is incorrect.");
        tapInDialog("OK");
        type(R.id.pinTextBox, "0000");
        tap("Sign in");
        awaitDialog("Incorrect PIN. You have 1 attempts left.");
        tapInDialog("OK");
        type(R.id.pinTextBox, "0000");
        tap("Sign in");
        awaitDialog("Your account is locked after too many attempts. Reset your PIN to continue.");
        tapInDialog("OK");
        type(R.id.pinTextBox, "1234");
        tap("Sign in");
        awaitDialog("Your account is locked after too many attempts. Reset your PIN to continue.");
    }

    /** A locked parker without a card resets the PIN and signs in with the new one. */
    @Test
    public void lockedParkerResetsPinAndSignsIn() {
        signUp();
        launch();
        await(LoginActivity.class);
        for (int i = 0; i < 3; i++) {
            type(R.id.pinTextBox, "0000");
            tap("Sign in");
            tapInDialog("OK");
        }
        tap("Forgot your PIN?");
        awaitDialog("Continue to choose a new PIN for your account.");
        tapInDialog("Continue");
        chooseNewPin("5678");
        relaunchAndSignIn("5678");
    }

    /** A parker with a card confirms it to reset the PIN; another card is refused. */
    @Test
    public void parkerWithCardConfirmsItToResetPin() {
        signUp();
        menu("Payment");
        await(CardPreviewActivity.class);
        tap("Cards");
        await(CardListActivity.class);
        tap("Add a card");
        addCard("4111111111111111");
        await(CardListActivity.class);
        launch();
        await(LoginActivity.class);
        tap("Forgot your PIN?");
        awaitDialog("To choose a new PIN, first confirm the card on your account.");
        tapInDialog("OK");
        await(CardUpdateActivity.class);
        settle();
        assertTrue(screen(), screen().contains("To reset your PIN, enter the card ending in 1111."));
        addCard("5555555555554444");
        awaitDialog("The card could not be saved. Please check the card details.");
        tapInDialog("OK");
        addCard("4111111111111111");
        awaitDialog("Your card has been saved.");
        tapInDialog("OK");
        chooseNewPin("5678");
    }

    /** With Facebook the only way in, its sign-in opens at once; refused, the user is back on welcome. */
    @Test
    public void facebookOnlySignInRefusedReturnsToWelcome() {
        launch();
        await(CountrySelectionActivity.class);
        settle();
        tap("Continue");
        await(WelcomeActivity.class);
        operatorSettings("fbloginenabled", 1, "phoneloginenabled", 0, "emailloginenabled", 0);
        tap(R.id.signUpLogInButton);
        tapInDialog("Accept");
        settle();
        assertTrue(screen(), Host.top() instanceof WelcomeActivity);
    }

    /** New terms published on the backend are asked for at the next login and accepted once. */
    @Test
    public void updatedTermsAreAcceptedAtLogin() throws IOException {
        signUp();
        HttpURLConnection terms = (HttpURLConnection) new URL(backend.baseUrl() + "/agent/terms").openConnection();
        terms.setRequestMethod("POST");
        assertEquals(200, terms.getResponseCode());
        launch();
        await(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        tap("Sign in");
        awaitDialog("Please read and accept the terms and conditions and the privacy policy to continue.");
        tapInDialog("Decline");
        tapInDialog("I understand");
        tapInDialog("Accept");
        await(ZoneActivity.class);
        relaunchAndSignIn("1234");
    }

    /** In the app of the operator whose privacy policy was updated, the login offers the new policy. */
    @Test
    public void updatedPrivacyPolicyIsOfferedAtLoginOfItsOperator() {
        signUp();
        Whitelabel.setId(Whitelabel.ParkMontreal.getId());
        try {
            menu("Log out");
            await(LoginActivity.class);
            assertEquals("Privacy policy updated\nOur privacy policy has been updated. Please read it before you continue.\nView\n", awaitDialog("Privacy policy updated"));
            tapInDialog("View");
            await(PrivacyActivity.class);
        } finally {
            Whitelabel.setId(Whitelabel.ParkChicago.ID);
        }
    }

    /** Logging out from the side menu returns to the PIN login, which signs in again. */
    @Test
    public void logoutReturnsToPinLogin() {
        signUp();
        menu("Log out");
        await(LoginActivity.class);
        type(R.id.pinTextBox, "1234");
        tap("Sign in");
        await(ZoneActivity.class);
    }

    /** The app is launched again and the parker signs in with the PIN. */
    private void relaunchAndSignIn(String pin) {
        launch();
        await(LoginActivity.class);
        type(R.id.pinTextBox, pin);
        tap("Sign in");
        await(ZoneActivity.class);
    }

    /** On the PIN reset screen: the new PIN, twice, is saved and the parker is signed in. */
    private void chooseNewPin(String pin) {
        await(CreatePinActivity.class);
        type(R.id.pinTextBox, pin);
        type(R.id.confirmPinTextBox, pin);
        tap("Reset PIN");
        awaitDialog("Your PIN has been saved.");
        tapInDialog("OK");
        await(ZoneActivity.class);
    }
}
