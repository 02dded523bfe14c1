/*
 * Checks the profile screens: the summary with the parker ID, editing and saving the form,
 * validation of its entries, and the zone-cash-only sign-up that asks for details and a wallet
 * before parking. Form fields are found by the label text shown on each PPInputField: field walks
 * the view tree from the window's decor view and returns the input's text box or list, and fill
 * sets text on it and steps the host. signInToZoneCashSignup signs up, turns on the operator
 * setting at the login screen and signs in again, ending on the details form.
 */
package com.veldavik.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.ProfileActivity;
import com.veldavik.mobile.activity.ProfilePreviewActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneCashPurchaseActivity;
import com.veldavik.mobile.i18n.PPInputField;
import com.veldavik.mobile.utils.AppData;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The profile summary, editing the profile, zone-cash-only sign-up. */
public class ProfileTest extends AppTest {

    /**
     * Labels are matched exactly against the text shown on each input, so they must match it
     * character for character.
     */
    private static final String EMPLOYER = "Employer parking code (if your employer pays)";
    private static final String CONTACT = "How should we contact you?";

    /** The parker's edits and answers are saved, shown in the summary and filled in again. */
    @Test
    public void editedProfileShowsInSummaryAndForm() {
        signUp();
        menu("Profile");
        await(ProfilePreviewActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Parker ID\n  " + AppData.getString("PARKER_ID")));
        tap("Update profile");
        await(ProfileActivity.class);
        settle();
        // The phone number is shown but cannot be edited.
        assertFalse(field("Phone number").isEnabled());
        fill("First name", "Ada");
        fill("Last name", "Lovelace");
        fill("Email address", "ada@example.com");
        fill("Street address", "233 S Wacker Dr");
        // The state list comes preset to IL.
        assertEquals("IL", ((Spinner) field("State")).getSelectedItem().toString());
        select((Spinner) field("Country"), "United States");
        fill(EMPLOYER, "E12345");
        select((Spinner) field(CONTACT), "Text message");
        tap("Save");
        awaitDialog("Your profile has been updated.");
        tapInDialog("OK");
        await(ProfilePreviewActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Ada Lovelace"));
        assertTrue(screen(), screen().contains("ada@example.com"));
        tap("Update profile");
        await(ProfileActivity.class);
        settle();
        assertEquals("233 S Wacker Dr", ((TextView) field("Street address")).getText().toString());
        assertEquals("United States", ((Spinner) field("Country")).getSelectedItem().toString());
        assertEquals("E12345", ((TextView) field(EMPLOYER)).getText().toString());
        assertEquals("Text message", ((Spinner) field(CONTACT)).getSelectedItem().toString());
    }

    /** A missing or malformed required e-mail, or an answer out of pattern, is refused. */
    @Test
    public void profileRefusesInvalidEntries() {
        signUp();
        menu("Profile");
        await(ProfilePreviewActivity.class);
        tap("Update profile");
        await(ProfileActivity.class);
        settle();
        // Each row is an e-mail and an employer code: empty e-mail, e-mail without a domain
        // ending, then a valid e-mail with the code 12345, which doesn't fit the expected pattern;
        // each gets the same refusal.
        for (String[] entry : new String[][]{{"", ""}, {"ada@example", ""}, {"ada@example.com", "12345"}}) {
            fill("Email address", entry[0]);
            fill(EMPLOYER, entry[1]);
            tap("Save");
            awaitDialog("Please fill in all required fields with valid values.");
            tapInDialog("OK");
        }
        // With the e-mail left at its last valid value, a code in pattern such as E12345 lets the
        // save go through.
        fill(EMPLOYER, "E12345");
        tap("Save");
        awaitDialog("Your profile has been updated.");
    }

    /** With zone-cash-only sign-up, a parker without a wallet gives details and buys one before parking. */
    @Test
    public void zoneCashOnlySignupBuysWalletBeforeZoneEntry() {
        signInToZoneCashSignup();
        settle();
        assertTrue(screen(), screen().contains("Your details"));
        assertTrue(screen(), screen().contains(EMPLOYER));
        // In this mode the form asks for the employer code but not the contact method.
        assertFalse(screen(), screen().contains(CONTACT));
        fill("Email address", "ada@example.com");
        tap("Continue");
        await(ZoneCashPurchaseActivity.class);
        settle();
        payForWalletWithNewCard("4111111111111111");
        awaitDialog("Your card will be charged $10.00 to add $10.00 to your wallet. Continue?");
        tapInDialog("Yes");
        awaitDialog("You have bought $10.00 of zone cash.");
        tapInDialog("OK");
        await(ZoneActivity.class);
    }

    /** Backing out of the zone-cash sign-up logs the parker out. */
    @Test
    public void backingOutOfZoneCashSignupLogsOut() {
        signInToZoneCashSignup();
        tap("Back");
        await(LoginActivity.class);
    }

    /** A signed-up parker signs in again with zone-cash-only sign-up on; ends on the details screen. */
    private void signInToZoneCashSignup() {
        signUp();
        launch();
        await(LoginActivity.class);
        // The operator setting is set while the login screen is showing, before signing in, so the
        // login sees it.
        operatorSettings("whitelabel_zonecash_only_signup", 1);
        type(R.id.pinTextBox, "1234");
        tap("Sign in");
        await(ProfileActivity.class);
    }

    private void fill(String label, String text) {
        ((EditText) field(label)).setText(text);
        // Steps the host so the app can react to the change before the next action.
        Host.step();
    }

    /** The field (text box or list) of the profile input with the given label. */
    private View field(String label) {
        PPInputField<?> input = input(Host.top().getWindow().getDecorView(), label);
        // Fails with the current screen text when no input has that label.
        assertTrue("no field " + label + " on " + screen(), input != null);
        return (View) input.getField();
    }

    private static PPInputField<?> input(View view, String label) {
        // Labels are compared with contentEquals, as the label text is a CharSequence.
        if (view instanceof PPInputField && label.contentEquals(((PPInputField<?>) view).getLabel().getText())) {
            return (PPInputField<?>) view;
        }
        // Depth-first in child order, returning the first match; an input whose label differs
        // still has its children searched, and null means none matched.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PPInputField<?> found = input(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
