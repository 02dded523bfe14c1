/*
 * Walks the parking purchase from zone entry through space or vehicle, zone questions, duration,
 * payment and quote to the running session, then covers extend, renew, stop and the session
 * options. The zone decides the route: 1002 asks for a space, 1001 and 1007 for a vehicle, and
 * 1005 for a space priced by lot. enterZone, enterSpace and addVehicle each drive one screen and
 * leave it to the caller to wait for what follows, since the next screen or dialog depends on the
 * input. The prices for zone 1002 are consistent with $4.75 an hour plus a $0.35 convenience fee:
 * 15 minutes is 1.1875 + 0.35 = 1.5375, shown as $1.54.
 */
package com.veldavik.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veldavik.mobile.activity.AdditionalInfoActivity;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.DurationActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleAddActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneInfoActivity;
import com.veldavik.mobile.widget.DurationPicker;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Space or vehicle, additional info, duration, payment and quote, the active session. */
public class SessionTest extends AppTest {

    /**
     * Does not wait for the next screen. Zone 1002 goes to SpaceActivity, 1001 to the vehicle
     * list, and 1007 first to a notice dialog.
     */
    private void enterZone(String zone) {
        type(R.id.zoneTextBox, zone);
        tap("Next");
    }

    /**
     * Waits for the space screen itself, so it can be called again after a Space Error dialog is
     * dismissed, as aSpaceThatDoesNotExistIsRefused does.
     */
    private void enterSpace(String space) {
        await(SpaceActivity.class);
        type(R.id.spaceTextBox, space);
        tap("Next");
    }

    /**
     * Ends right after saving. What comes next depends on the plate and the zone: the shortcuts, a
     * Pending Violations dialog or the additional-info screen.
     */
    private void addVehicle(String plate) {
        await(VehicleListActivity.class);
        tap("Add a vehicle");
        await(VehicleAddActivity.class);
        settle();
        type(R.id.lpnBox, plate);
        select(Host.top().findViewById(R.id.typeSpinner), "Car");
        tap(R.id.saveVehicleButton);
    }

    /**
     * Used as both the message and the subject of one assertTrue, so it runs twice, message first.
     * Each run waits again, so the shortcuts screen must still be in front when the second run
     * starts.
     */
    private String shortcuts() {
        await(DurationShortcutActivity.class);
        settle();
        return screen();
    }

    /**
     * Searches depth-first, in pre-order, for the first EditText: the view itself if it is one,
     * otherwise each child in order, returning the first hit. A leaf that is not a ViewGroup fails
     * the loop condition at once and yields null, as does a group with no EditText anywhere below
     * it.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void parkerPaysForASpaceAndWatchesTheSessionCountDown() {
        signUp();
        enterZone("1002");
        // "007" is shown as Space 7, so leading zeros are dropped before the space is displayed.
        enterSpace("007");
        assertTrue(shortcuts(), shortcuts().contains("Zone 1002, W Wacker Dr, Space 7"));
        tap("1 hour - $5.10");
        await(PaymentMethodActivity.class);
        tap(R.id.ccButton);
        addCard("4111111111111111");
        String quote = awaitDialog("Please Confirm");
        // The quote is $4.75 parking plus a $0.35 fee, $5.10, which matches the shortcut label.
        assertTrue(quote, quote.contains("Space 7\n") && quote.contains("Parking $4.75\nConvenience fee $0.35\nTotal $5.10"));
        tapInDialog("Yes");
        await(SessionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("1002 - W Wacker Dr\n  Space\n  7\n"));
        assertTrue(screen(), screen().contains("Paid\n  $5.10\n  Payment\n  Visa-1111"));
        String left = text(R.id.durationTimerHours) + ":" + text(R.id.durationTimerMinutes);
        // Either reading is accepted because the countdown may already have passed a second when
        // the timer is read.
        assertTrue(left, left.equals("00:59") || left.equals("01:00"));
    }

    @Test
    public void aSpaceThatDoesNotExistIsRefused() {
        signUp();
        enterZone("1002");
        enterSpace("0");
        // Space 0 gets the generic message, while an unknown but well-formed number is reported
        // together with the zone.
        assertEquals("Space Error\nPlease enter a valid space number.\nOK\n", awaitDialog("Space Error"));
        tapInDialog("OK");
        enterSpace("99");
        assertTrue(awaitDialog("Space Error"), dialogText().contains("Space 99 does not exist in zone 1002."));
    }

    @Test
    public void aSpaceInAZoneWithLotsIsPricedByItsLot() {
        signUp();
        enterZone("1005");
        enterSpace("55");
        // In zone 1005 the message names no zone number. Space 25 exists there and is priced by
        // its lot: $2.35 for an hour.
        assertTrue(awaitDialog("Space Error"), dialogText().contains("Space 55 does not exist in this zone."));
        tapInDialog("OK");
        enterSpace("25");
        assertTrue(shortcuts(), shortcuts().contains("Zone 1005, Navy Pier lots, Space 25\n  [button] 1 hour - $2.35"));
    }

    @Test
    public void parkerAddsAVehicleThenPicksItFromTheList() {
        signUp();
        enterZone("1001");
        addVehicle("ABC123");
        assertTrue(shortcuts(), shortcuts().contains("Zone 1001, N Michigan Ave, Plate IL ABC123"));
        // Back from the shortcuts returns to the vehicle list, which now shows the new plate with
        // its state.
        tap("Back");
        await(VehicleListActivity.class);
        settle();
        tapItem("ABC123 (IL)");
        // A plate picked from the list reaches the same shortcuts; zone 1001 offers 30 minutes for
        // $3.85.
        assertTrue(shortcuts(), shortcuts().contains("Plate IL ABC123\n  [button] 30 minutes - $3.85"));
    }

    @Test
    public void aVehicleSavedWithoutATypeGetsOneThenParks() throws Exception {
        signUp();
        // saved before the operator required a vehicle type, so the stand-in holds it as type 0
        java.net.HttpURLConnection save = (java.net.HttpURLConnection) new java.net.URL(backend.baseUrl() + "/api/saveparkervehicle?lpn=OLD123&state=IL&parker_id="
                + com.veldavik.mobile.utils.AppData.getString("PARKER_ID")).openConnection(java.net.Proxy.NO_PROXY);
        // The vehicle is saved straight through the backend's HTTP API, bypassing any proxy, for
        // the parker id that signUp stored in AppData. The 200 check stops the test here if the
        // save fails.
        save.setRequestMethod("POST");
        assertEquals(200, save.getResponseCode());
        enterZone("1001");
        await(VehicleListActivity.class);
        settle();
        // Picking a vehicle with no type brings up a dialog. OK leads to the update screen, where
        // a type must be set before parking.
        tapItem("OLD123 (IL)");
        tapInDialog("OK");
        await(com.veldavik.mobile.activity.VehicleUpdateActivity.class);
        settle();
        select(Host.top().findViewById(R.id.typeSpinner), "Car");
        tap("Update vehicle");
        tapInDialog("Yes");
        assertTrue(shortcuts(), shortcuts().contains("Plate IL OLD123"));
    }

    @Test
    public void aPlateWithAnUnpaidCitationIsWarnedAbout() {
        signUp();
        enterZone("1001");
        addVehicle("SCOFF1");
        // The violations warning comes after saving and before the shortcuts, and OK continues to
        // them.
        assertTrue(awaitDialog("Pending Violations"), dialogText().contains("1 unpaid citation ($75.00)"));
        tapInDialog("OK");
        assertTrue(shortcuts(), shortcuts().contains("Plate IL SCOFF1"));
    }

    @Test
    public void aSecondSessionForTheSameSpaceOrPlateAsksFirst() {
        signUp();
        // The duplicate checks below tap exactly space 7 in zone 1002 and plate PARK1001 in zone
        // 1001, so they rely on startSession having used those.
        startSession("1002");
        tap("Menu");
        tapItem("New session");
        await(ZoneActivity.class);
        enterZone("1002");
        enterSpace("7");
        assertTrue(awaitDialog("Duplicate Session"), dialogText().contains("This space already has an active session."));
        // No declines the second session, and Back then returns to zone entry for the vehicle
        // case.
        tapInDialog("No");
        tap("Back");
        await(ZoneActivity.class);
        startSession("1001");
        tap("Menu");
        tapItem("New session");
        await(ZoneActivity.class);
        enterZone("1001");
        await(VehicleListActivity.class);
        settle();
        tapItem("PARK1001 (IL)");
        assertTrue(awaitDialog("Duplicate Session"), dialogText().contains("This vehicle already has an active session in this zone."));
    }

    @Test
    public void zoneQuestionsAreCheckedBeforeTheDuration() {
        signUp();
        enterZone("1007");
        // Zone 1007 shows its notice before the vehicle list, so Continue must come before
        // addVehicle.
        assertTrue(awaitDialog("Game day"), dialogText().contains("Residential permit rules apply"));
        tapInDialog("Continue");
        addVehicle("WRG123");
        await(AdditionalInfoActivity.class);
        assertTrue(screen(), screen().contains("Visitor permit number (if you have one)"));
        // field finds the permit answer as the first EditText inside the questions container. The
        // same reference is then set twice.
        EditText permit = field(Host.top().findViewById(R.id.additionalInfoItemsContainer));
        // "X12" is refused with the required-question error while "V1234" passes, so the answer is
        // checked for more than being non-empty.
        permit.setText("X12");
        tap("Continue");
        assertEquals("Error\nPlease answer every required question.\nOK\n", awaitDialog("Error"));
        tapInDialog("OK");
        permit.setText("V1234");
        tap("Continue");
        assertTrue(shortcuts(), shortcuts().contains("Zone 1007, Wrigleyville, Plate IL WRG123"));
    }

    @Test
    public void aChosenDurationIsPricedFromTheZoneRates() {
        signUp();
        enterZone("1002");
        enterSpace("7");
        shortcuts();
        tap("Choose a duration");
        await(DurationActivity.class);
        View picker = Host.top().findViewById(R.id.duration_picker);
        picker.findViewById(R.id.hourPicker).findViewById(R.id.spinner_up_button).performClick();
        picker.findViewById(R.id.minutePicker).findViewById(R.id.spinner_down_button).performClick();
        // At $4.75 an hour, 1 hr 45 mins costs 1.75 × 4.75 = 8.3125, shown as $8.31. With the
        // $0.35 fee the total is $8.66.
        assertEquals("1 hr 45 mins", text(R.id.durationText));
        tap(R.id.duration_next_btn);
        await(PaymentMethodActivity.class);
        tap(R.id.ccButton);
        addCard("4111111111111111");
        String quote = awaitDialog("Please Confirm");
        assertTrue(quote, quote.contains("Parking $8.31\nConvenience fee $0.35\nTotal $8.66"));
    }

    /** A maximum of 0 is no cap, and the duration still goes no lower than the minimum. */
    @Test
    public void aDurationWithNoMaximumGoesNoLowerThanTheMinimum() {
        signUp();
        enterZone("1002");
        enterSpace("7");
        shortcuts();
        tap("Choose a duration");
        DurationPicker picker = await(DurationActivity.class).findViewById(R.id.duration_picker);
        // With no maximum set, Hour down must stop at the minimum instead of going below it, so
        // the text reads 15 mins.
        picker.setDurationDefaults(900, 0, 15, 60);
        picker.findViewById(R.id.hourPicker).findViewById(R.id.spinner_down_button).performClick();
        assertEquals("15 mins", text(R.id.durationText));
    }

    @Test
    public void aDeclinedCardSendsTheParkerBackToTheCardScreen() {
        signUp();
        enterZone("1002");
        enterSpace("7");
        shortcuts();
        tap("15 minutes - $1.54");
        await(PaymentMethodActivity.class);
        tap(R.id.ccButton);
        // This card is declined only after the quote is confirmed, and the decline sends the
        // parker to the card update screen.
        addCard("4000000000000002");
        awaitDialog("Please Confirm");
        tapInDialog("Yes");
        assertEquals("Card not authorized\nYour card was declined.\nOK\n", awaitDialog("Card not authorized"));
        tapInDialog("OK");
        await(CardUpdateActivity.class);
    }

    @Test
    public void extendAddsTimeUpToTheZoneMaximum() {
        signUp();
        startSession("1002");
        tap("Extend");
        // The extension shortcut shows the bare hourly $4.75, with no convenience fee in its
        // label.
        assertTrue(shortcuts(), shortcuts().contains("[button] +1 hour - $4.75"));
        tap("Choose a duration");
        await(DurationActivity.class);
        View picker = Host.top().findViewById(R.id.duration_picker);
        picker.findViewById(R.id.hourPicker).findViewById(R.id.spinner_up_button).performClick();
        picker.findViewById(R.id.hourPicker).findViewById(R.id.spinner_up_button).performClick();
        assertEquals("1 hr 45 mins", text(R.id.durationText));
        tap(R.id.duration_next_btn);
        assertTrue(awaitDialog("Confirm Extension"), dialogText().contains("Extension $8.31"));
        tapInDialog("Yes");
        await(SessionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Paid\n  $9.85"));
        // After the extension the timer shows 01 hours, and the next Extend is refused because the
        // zone maximum has been reached.
        assertEquals("01", text(R.id.durationTimerHours));
        tap("Extend");
        assertEquals("Cannot Extend\nThis session has reached the maximum parking time for the zone.\nOK\n", awaitDialog("Cannot Extend"));
    }

    @Test
    public void renewReplacesTheSessionWithANewOne() {
        signUp();
        startSession("1002");
        tap("Renew");
        await(DurationActivity.class);
        tap(R.id.duration_next_btn);
        String quote = awaitDialog("Please Confirm");
        // The renew quote offers Change Payment Method besides Yes and No.
        assertTrue(quote, quote.contains("Total $5.10\nYes\nChange Payment Method\nNo"));
        tapInDialog("Yes");
        await(SessionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Paid\n  $5.10"));
        String left = text(R.id.durationTimerHours) + ":" + text(R.id.durationTimerMinutes);
        assertTrue(left, left.equals("00:59") || left.equals("01:00"));
        // A rating prompt follows the renewed session, and Remind me later dismisses it before the
        // menu is opened.
        assertTrue(awaitDialog("Rate This App"), dialogText().contains("OK\nRemind me later\nCancel"));
        tapInDialog("Remind me later");
        tap("Menu");
        assertTrue(screen(), screen().contains("New session\n  Active session\n  Find parking"));
    }

    @Test
    public void stopEndsTheSessionAndReturnsToZoneEntry() {
        signUp();
        startSession("1002");
        tap("Session options");
        // Stop sits inside Session options. Confirming with OK cancels the session and returns to
        // zone entry.
        tap(R.id.btnStopParking);
        assertTrue(awaitDialog("Stop Parking"), dialogText().contains("Do you want to stop this parking session?"));
        tapInDialog("OK");
        assertEquals("Session Canceled\nYour parking session was canceled.\nOK\n", awaitDialog("Session Canceled"));
        tapInDialog("OK");
        await(ZoneActivity.class);
    }

    @Test
    public void sessionOptionsFollowTheZone() {
        signUp();
        startSession("1001");
        tap("Session options");
        // Zone 1001 lists a Discount button among the options, and its zone info screen shows no
        // Select action.
        assertTrue(screen(), screen().contains("[button] Discount"));
        tap(R.id.zoneInfoButton);
        await(ZoneInfoActivity.class);
        settle();
        assertTrue(screen(), screen().contains("N Michigan Ave\n  Operator: City of Chicago\n  Zone number: 1001"));
        assertFalse(screen(), screen().contains("Select"));
    }

    @Test
    public void textMessageOffersOnceAcceptedAreNotOfferedAgain() {
        signUp();
        startSession("1001");
        tap("Session options");
        tap(R.id.zoneInfoButton);
        await(ZoneInfoActivity.class);
        back();
        awaitDialog("Text Message Offers"); // declined when the session started, so offered again
        tapInDialog("Yes");
        tapInDialog("Continue");
        settle();
        tap("Session options");
        tap(R.id.zoneInfoButton);
        await(ZoneInfoActivity.class);
        back();
        await(SessionActivity.class);
        settle();
        // Once the offer has been accepted it does not come back: dialog() returns null with the
        // session screen in front.
        assertNull(dialog());
    }
}
