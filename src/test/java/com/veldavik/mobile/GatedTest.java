/*
 * Pays for a gated garage ticket from the app, once by handing a ticket code to the scanner view
 * and once by typing it. It then checks the garage session screen and its running timer, and that
 * a reused or blank ticket is refused. Both tests open Scan ticket from the menu, dismiss its
 * first dialog with Continue, and pay with a card added through addCard.
 */
package com.veldavik.mobile;

import android.os.Looper;

import com.journeyapps.barcodescanner.BarcodeView;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;

import org.junit.Test;

import java.time.Duration;

import host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A gated garage ticket, scanned by the camera or typed, paid from the app. */
public class GatedTest extends AppTest {

    @Test
    public void scannedTicketIsPaidAndTheGarageSessionCountsUp() {
        signUp();
        menu("Scan ticket");
        await(GatedScanTicketActivity.class);
        tapInDialog("Continue");
        // Hands GT-7001 to the barcode view as a scan result; the assertion requires that the view
        // accepted it, which moves on to the payment method screen.
        assertTrue(((BarcodeView) Host.top().findViewById(R.id.barcodeView)).scan("GT-7001"));
        await(PaymentMethodActivity.class);
        tap(R.id.ccButton);
        addCard("4111111111111111");
        // The quote dialog must name both the garage and the card just added before Pay is tapped.
        String quote = awaitDialog("Confirm Payment");
        assertTrue(quote, quote.contains("Garage Millennium Garage\n") && quote.contains("Payment Visa-1111\n"));
        tapInDialog("Pay");
        await(SessionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Millennium Garage (zone 1003)"));
        // Advances the main looper clock by three minutes. The timer is then polled for up to 30
        // seconds until it reads 00 hrs 03 min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Host.runUntil(activity -> screen().contains("00\n  hrs\n  03\n  min"), 30000);
    }

    @Test
    public void typedTicketThatWasUsedOrLeftBlankIsRefused() {
        signUp();
        menu("Scan ticket");
        await(GatedScanTicketActivity.class);
        tapInDialog("Continue");
        type(R.id.ticketNumberField, "GT-7002");
        tap("Continue");
        await(PaymentMethodActivity.class);
        tap(R.id.ccButton);
        addCard("4111111111111111");
        // No quote text is checked here. Pay alone starts the session for GT-7002, which the
        // second attempt below finds already used.
        tapInDialog("Pay");
        await(SessionActivity.class);
        tap("Menu");
        tapItem("Scan ticket");
        await(GatedScanTicketActivity.class);
        tapInDialog("Continue");
        type(R.id.ticketNumberField, "GT-7002");
        tap("Continue");
        awaitDialog("This ticket was already used.");
        tapInDialog("OK");
        // A ticket number of spaces only is treated as blank and gets the empty-field message, not
        // a lookup.
        type(R.id.ticketNumberField, "  ");
        tap("Continue");
        awaitDialog("Please enter a ticket number.");
    }
}
