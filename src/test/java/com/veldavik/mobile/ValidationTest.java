/*
 * Drives the app from sign-up through the validation-code screens and the eligibility program
 * screens, judging each step by on-screen text and dialogs. payWithValidation walks zone, space
 * and duration to the validation payment screen, and openEligibilityPrograms opens the program
 * list from the profile summary. merchants reads the merchant list that either validation screen
 * loads into its WebView. Discounting an active session, paying a new one with a code, and
 * enrolling in or activating a deal each get a test for success and one for refused input.
 */
package com.veldavik.mobile;

import android.webkit.WebView;

import com.veldavik.mobile.activity.EligibilityAvailableDealActivity;
import com.veldavik.mobile.activity.EligibilitySystemActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.ProfilePreviewActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.ValidationActivity;
import com.veldavik.mobile.activity.ValidationPaymentActivity;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discount an active session with a validation code, pay with one, and the eligibility deals. */
public class ValidationTest extends AppTest {

    /** The merchant list that the screen on top loaded into its WebView. */
    private String merchants() {
        // Call this only once a validation screen is on top, since no other screen holds this
        // WebView.
        WebView list = Host.top().findViewById(R.id.validationMerchantsWebView);
        // The list is loaded after the screen opens, so this waits until a loadDataWithBaseURL
        // call has been recorded before reading its data.
        Host.runUntil(activity -> shadowOf(list).getLastLoadDataWithBaseURL() != null, 30000);
        return shadowOf(list).getLastLoadDataWithBaseURL().data;
    }

    /** Zone 1002, space 12, the given duration, then the Validation code payment button. */
    private void payWithValidation(String duration) {
        signUp();
        type(R.id.zoneTextBox, "1002");
        tap("Next");
        await(SpaceActivity.class);
        type(R.id.spaceTextBox, "12");
        tap("Next");
        settle();
        // The duration is the full shortcut label as shown, price included, as in "15 minutes -
        // $1.54".
        tap(duration);
        await(PaymentMethodActivity.class);
        tap("Validation code");
        await(ValidationPaymentActivity.class);
    }

    /** From the profile summary, the eligibility programs, loaded. */
    private void openEligibilityPrograms() {
        tap("Eligibility programs");
        await(EligibilitySystemActivity.class);
        settle();
    }

    @Test
    public void merchantCodeDiscountsTheActiveSession() {
        signUp();
        startSession("1001");
        // $3.85 is what the session started in zone 1001 has cost before any code is applied.
        assertTrue(screen(), screen().contains("Paid\n  $3.85"));
        tap(R.id.btnValidateParking);
        await(ValidationActivity.class);
        assertTrue(merchants(), merchants().contains("River North Books: code SAVE2"));
        // The help overlay is tapped away before the code box is typed into.
        tap(R.id.helpOverlay);
        type(R.id.validationTextBox, "SAVE2");
        tap("Discount me");
        assertTrue(awaitDialog("Session discounted"), dialogText().contains("Your validation code has been applied to this session."));
        tapInDialog("OK");
        await(SessionActivity.class);
        // The new amount only shows once the session screen reloads, hence the wait; $3.85 down to
        // $1.85 means SAVE2 took $2.00 off.
        Host.runUntil(activity -> screen().contains("Paid\n  $1.85"), 30000);
        // The button is gone after one code, so a session can take only one discount.
        assertFalse("discounted once only", Host.top().findViewById(R.id.btnValidateParking).isShown());
    }

    @Test
    public void discountRefusesAnEmptyOrUnknownCode() {
        signUp();
        startSession("1001");
        tap(R.id.btnValidateParking);
        await(ValidationActivity.class);
        tap(R.id.helpOverlay);
        // With the box empty, Discount me stops at a local error before any code is tried.
        tap("Discount me");
        assertTrue(awaitDialog("Validation error"), dialogText().contains("Please enter a validation code."));
        tapInDialog("OK");
        type(R.id.validationTextBox, "BOGUS");
        tap("Discount me");
        awaitDialog("Validation failed");
        tapInDialog("OK");
        assertTrue(Host.top() instanceof ValidationActivity);
        // After an unknown code the parker stays on the discount screen and the box is emptied for
        // another try.
        assertEquals("", text(R.id.validationTextBox));
    }

    @Test
    public void validationCodePaysForANewSession() {
        // MERCHANT5 covers this $1.54 stay but not the $5.10 hour in the next test, so its value
        // lies between 154 and 509 cents.
        payWithValidation("15 minutes - $1.54");
        assertTrue(merchants(), merchants().contains("Loop Diner: code MERCHANT5"));
        type(R.id.validationTextBox, "MERCHANT5");
        tap("Validate");
        // The confirmation lists the space and then the start time before anything is paid.
        assertTrue(awaitDialog("Please Confirm"), dialogText().contains("Space 12\nStart"));
        tapInDialog("Yes");
        await(SessionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Paid\n  $1.54\n  Payment\n  Validation MERCHANT5"));
    }

    @Test
    public void validationPaymentRefusesAnEmptyCodeOrOneThatDoesNotCoverTheSession() {
        payWithValidation("1 hour - $5.10");
        // An empty box gives the same message here as Discount me gives on the discount screen.
        tap("Validate");
        assertTrue(awaitDialog("Validation error"), dialogText().contains("Please enter a validation code."));
        tapInDialog("OK");
        type(R.id.validationTextBox, "MERCHANT5");
        tap("Validate");
        assertTrue(awaitDialog("Insufficient Validation Funds"), dialogText().contains("The validation code does not cover this purchase."));
        tapInDialog("OK");
        // A refused code leaves the parker on the payment screen to try another code or method.
        assertTrue(Host.top() instanceof ValidationPaymentActivity);
    }

    @Test
    public void parkerEnrollsInADealAndActivatesIt() {
        signUp();
        menu("Profile");
        await(ProfilePreviewActivity.class);
        openEligibilityPrograms();
        // A new parker has no active or enrolled deals; the program is only offered under
        // Available deals.
        assertTrue(screen(), screen().contains("You have no active deals.\n  Enrolled deals\n  You have no enrolled deals.\n  Available deals\n  Chicago Seniors Program"));
        tap("ENROLL");
        await(EligibilityAvailableDealActivity.class);
        assertTrue(screen(), screen().contains("Enter the 6-digit number on your senior card."));
        // Six digits, matching the card number format the screen asks for.
        type(R.id.eligibilityIdentificationTextBox, "123456");
        tap("Find my eligibility");
        awaitDialog("You are now enrolled in this program.");
        // Yes in the enrolment dialog activates the program at once.
        tapInDialog("Yes");
        awaitDialog("Program activated");
        tapInDialog("OK");
        assertTrue(screen(), screen().contains("Verified\n  Chicago Seniors Program No . 123456"));
    }

    @Test
    public void enrolledDealIsActivatedFromTheListAndUnknownOrMissingIdsAreRefused() {
        signUp();
        menu("Profile");
        await(ProfilePreviewActivity.class);
        openEligibilityPrograms();
        tap("ENROLL");
        await(EligibilityAvailableDealActivity.class);
        tap("Find my eligibility");
        assertTrue(awaitDialog("Missing identification"), dialogText().contains("Please enter your identification number."));
        tapInDialog("OK");
        // Letters make 12AB an unknown number, so enrolment fails and the screen stays for another
        // try.
        type(R.id.eligibilityIdentificationTextBox, "12AB");
        tap("Find my eligibility");
        awaitDialog("Enrollment failed");
        tapInDialog("OK");
        type(R.id.eligibilityIdentificationTextBox, "654321");
        tap("Find my eligibility");
        awaitDialog("You are now enrolled in this program.");
        // No enrols without activating, so the program should appear under Enrolled deals rather
        // than Active deals.
        tapInDialog("No");
        // Two backs leave the enrolment screen and the program list for the profile summary; the
        // list is then reopened so it is read afresh.
        back();
        back();
        await(ProfilePreviewActivity.class);
        openEligibilityPrograms();
        assertTrue(screen(), screen().contains("Enrolled deals\n  Chicago Seniors Program"));
        tap("ACTIVATE");
        // ACTIVATE asks for confirmation, which OK accepts.
        tapInDialog("OK");
        // The program moves to Active deals only after the list reloads, so this waits for it.
        Host.runUntil(activity -> screen().contains("Active deals\n  Chicago Seniors Program"), 30000);
    }
}
