/*
 * Drives the parking history screens end to end through the AppTest helpers. Each test signs up
 * and starts a session in zone 1002, then reaches that session through openNewestSession, which
 * opens the history from the side menu and expands the list's first row. From that row the tests
 * cancel the session within its grace period, ask for an e-mailed receipt, file a dispute twice
 * and pay a ticket. After each step they assert on the rendered screen text or dialog text. The
 * input helper finds a labelled PPInputField by walking the view tree depth first.
 */
package com.veldavik.mobile;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.mobile.activity.ParkerDisputeActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.PayTicketActivity;
import com.veldavik.mobile.activity.ProfileActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.i18n.PPInputField;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Parking history, grace-period cancel, e-mailed receipts, disputes. */
public class HistoryTest extends AppTest {

    /** From the side menu, opens the history and expands its newest row. */
    private void openNewestSession() {
        menu("Parking history");
        await(ParkerHistoryActivity.class);
        settle();
        // The first-visit help overlay is tapped away only when it is shown, since later visits to
        // the history open without it.
        if (Host.top().findViewById(R.id.helpOverlay).isShown()) {
            tap(R.id.helpOverlay);
        }
        ((RecyclerView) Host.top().findViewById(R.id.parker_history_list)).getChildAt(0).performClick();
        // Lets the expanded row render before screen() is read by the caller.
        settle();
    }

    /** A session just started shows as active and is cancelled within its grace period. */
    @Test
    public void justStartedSessionIsCancelledFromHistory() {
        signUp();
        startSession("1002");
        openNewestSession();
        assertTrue(screen(), screen().contains("Zone 1002\n  $1.54\n  Active"));
        // The cancel button carries a countdown; the pattern accepts anything from 00:00 to 04:59,
        // so the check holds however much of the grace period has already run.
        assertTrue(screen(), screen().matches("(?s).*\\[button] Cancel parking \\(0[0-4]:[0-5][0-9]\\).*"));
        tap(R.id.cancel_session);
        tapInDialog("OK");
        assertTrue(awaitDialog("Parking cancelled"), dialogText().contains("Your parking session has been cancelled."));
        tapInDialog("OK");
        await(ZoneActivity.class);
        openNewestSession();
        // The same row now shows a zero amount and Ended, and the next assertion checks that the
        // cancel button is gone.
        assertTrue(screen(), screen().contains("Zone 1002\n  $0.00\n  Ended"));
        assertFalse(screen(), screen().contains("Cancel parking"));
    }

    /** Without an e-mail address the receipt waits for the profile, then goes to the address saved there. */
    @Test
    public void receiptAsksForEmailThenIsSent() {
        signUp();
        startSession("1002");
        // The session is stopped before the history is opened; the two OK taps answer the dialogs
        // that follow the stop.
        tap("Stop parking");
        tapInDialog("OK");
        tapInDialog("OK");
        settle();
        openNewestSession();
        tap("Email receipt");
        assertTrue(dialogText(), dialogText().contains("Please add an email address to your profile to receive receipts."));
        tapInDialog("OK");
        await(ProfileActivity.class);
        settle();
        // The profile field is found by its label text through the input helper, searching from
        // the window's decor view.
        EditText email = (EditText) input(Host.top().getWindow().getDecorView(), "Email address").getField();
        email.setText("ada@example.com");
        tap("Save");
        tapInDialog("OK");
        // Nothing is tapped on the history again after saving, so this dialog shows that the
        // waiting receipt goes out once the profile has an address.
        assertTrue(awaitDialog("Receipt sent"), dialogText().contains("Your receipt has been sent to ada@example.com"));
    }

    /** A dispute needs a ticket number and an e-mail address, and is taken once; tickets are not paid here. */
    @Test
    public void disputeIsCheckedAndTakenOnce() {
        signUp();
        startSession("1002");
        openNewestSession();
        tap("Dispute ticket");
        await(ParkerDisputeActivity.class);
        settle();
        // Sending with every field empty must fail on the ticket number first; with a ticket
        // number and comment but no address, the next Send fails on the e-mail check instead.
        tap("Send");
        assertTrue(dialogText(), dialogText().contains("Please enter the ticket number."));
        tapInDialog("OK");
        type(R.id.citationIdentifier, "T-100");
        type(R.id.commentsTextBox, "The meter was paid");
        tap("Send");
        assertTrue(dialogText(), dialogText().contains("Please enter a valid email address."));
        tapInDialog("OK");
        type(R.id.emailTextBox, "ada@example.com");
        tap("Send");
        assertTrue(awaitDialog("Dispute submitted"), dialogText().contains("Your dispute has been submitted."));
        tapInDialog("OK");
        settle();
        // A second dispute on the same session, with valid fields, has to be refused with the
        // already-submitted message.
        openNewestSession();
        tap("Dispute ticket");
        await(ParkerDisputeActivity.class);
        settle();
        type(R.id.citationIdentifier, "T-100");
        type(R.id.emailTextBox, "ada@example.com");
        tap("Send");
        awaitDialog("A dispute was already submitted for this session.");
    }

    /**
     * Depth-first search that returns the first PPInputField whose label text equals label;
     * contentEquals compares the String with the label's CharSequence. Returns null when no field
     * matches, and the caller then fails on getField.
     */
    private static PPInputField<?> input(android.view.View view, String label) {
        if (view instanceof PPInputField && label.contentEquals(((PPInputField<?>) view).getLabel().getText())) {
            return (PPInputField<?>) view;
        }
        // The instanceof test in the loop condition makes leaf views skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            PPInputField<?> found = input(((android.view.ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** An unknown ticket number is refused; a known ticket shows its amount and is paid. */
    @Test
    public void ticketIsLookedUpThenPaid() {
        signUp();
        startSession("1002");
        openNewestSession();
        tap("Pay ticket");
        await(PayTicketActivity.class);
        // Robolectric's shadow is told the pay screen is not the root of its task, so code
        // checking isTaskRoot treats it as opened over the history; the later await on
        // ParkerHistoryActivity depends on landing there.
        org.robolectric.Shadows.shadowOf(Host.top()).setIsTaskRoot(false); // it sits on the history
        type(R.id.citationNumberTextBox, "X9");
        tap("Continue");
        assertTrue(awaitDialog("Ticket not found"), dialogText().contains("No ticket matches this number."));
        tapInDialog("OK");
        // After the not-found dialog the app is back on the history, so Pay ticket is tapped again
        // from there.
        await(ParkerHistoryActivity.class);
        settle();
        tap("Pay ticket");
        await(PayTicketActivity.class);
        type(R.id.citationNumberTextBox, "C1001");
        tap("Continue");
        // A known ticket number leads to a confirmation showing the number and its amount before
        // anything is paid.
        assertTrue(awaitDialog("Pay this ticket?"), dialogText().contains("Ticket number: C1001\nAmount: $75.00"));
        tapInDialog("Pay");
        assertTrue(awaitDialog("Ticket paid"), dialogText().contains("Your ticket has been paid."));
    }
}
