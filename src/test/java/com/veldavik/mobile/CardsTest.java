/*
 * Drives the payment screens through the shared UI helpers and checks what each one shows: PayPal
 * linking and unlinking through its web page, backing out of it and a page load error, adding
 * cards with their formatting, automatic names and order of validation, and moving the default
 * card or deleting one from its detail screen. Every test starts with signUp(), either directly or
 * through openCards(), and then reaches the PayPal entry or the card list through the Payment
 * menu. After a list or detail screen is reached, settle() is called before its text is matched.
 */
package com.veldavik.mobile;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.activity.CardDetailActivity;
import com.veldavik.mobile.activity.CardListActivity;
import com.veldavik.mobile.activity.CardPreviewActivity;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.PaypalLoginActivity;

import org.junit.Test;

import java.util.Calendar;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment methods home, the PayPal web flow, saved cards, adding a card, card details. */
public class CardsTest extends AppTest {

    /**
     * Shared start for the card tests. It goes Payment, then Cards, then settles, so the list
     * shows what it loaded. At this point no card carries the Default card label, as
     * newCardIsFormattedNamedSavedAndListedAsDefault asserts.
     */
    private void openCards() {
        signUp();
        menu("Payment");
        await(CardPreviewActivity.class);
        tap("Cards");
        await(CardListActivity.class);
        settle();
    }

    /**
     * A year that is always in the future: the current calendar year plus one, as text, to pick in
     * the year spinner or to match on the detail heading. For example, a current year Y gives the
     * string for Y+1.
     */
    private static String nextYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
    }

    @Test
    public void paypalIsLinkedThroughItsWebFlowAndUnlinked() {
        signUp();
        menu("Payment");
        await(CardPreviewActivity.class);
        tap("PayPal");
        await(PaypalLoginActivity.class);
        // Lets the PayPal page in webView1 run; the linking itself is checked only through the
        // success dialog that follows.
        browse(R.id.webView1);
        assertTrue(awaitDialog("Your PayPal account has been linked.").contains("Success"));
        tapInDialog("OK");
        // Once linked, the same PayPal entry asks to unlink instead of opening the web flow.
        tap("PayPal");
        assertTrue(awaitDialog("Do you want to unlink your PayPal account?").contains("Remove PayPal"));
        tapInDialog("Yes");
        settle();
        // After Yes, this tap opens the login screen again, which is how the test shows the link
        // was removed.
        tap("PayPal");
        await(PaypalLoginActivity.class);
    }

    @Test
    public void paypalBackCancelsAndAPageErrorIsShown() {
        signUp();
        menu("Payment");
        await(CardPreviewActivity.class);
        tap("PayPal");
        await(PaypalLoginActivity.class);
        // Backing out of the web flow returns to the payment home, and the next assertion requires
        // that no dialog is left open.
        back();
        await(CardPreviewActivity.class);
        settle();
        assertNull(dialog());
        tap("PayPal");
        WebView web = await(PaypalLoginActivity.class).findViewById(R.id.webView1);
        // Reports a connection failure through the web view's own client, using the URL it last
        // loaded, so the activity's error handling runs; it closes and the payment home shows the
        // PayPal error dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", shadowOf(web).getLastLoadedUrl());
        await(CardPreviewActivity.class);
        assertEquals("PayPal error\nUnable to connect to internet.\nOK\n", awaitDialog("Unable to connect"));
    }

    @Test
    public void newCardIsFormattedNamedSavedAndListedAsDefault() {
        openCards();
        assertFalse(screen().contains("Default card"));
        tap("Add a card");
        await(CardUpdateActivity.class);
        // Formatting and naming happen while typing, before any save: sixteen digits are grouped
        // in fours, and the name becomes brand, dash and last four digits.
        type(R.id.cardNumberTextBox, "4111111111111111");
        assertEquals("4111 1111 1111 1111", text(R.id.cardNumberTextBox));
        assertEquals("Visa-1111", text(R.id.cardNameTextBox));
        // addCard fills the rest of the form and saves; the first card saved becomes the default.
        addCard("4111111111111111");
        await(CardListActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Visa-1111\n  Default card"));
    }

    @Test
    public void cardChecksStopTheSaveInOrderAndTheScanReturnsNoCard() {
        openCards();
        tap("Add a card");
        await(CardUpdateActivity.class);
        // This scan brings back no card, so the number field stays empty.
        tap(R.id.scanButtonLayout);
        await(CardUpdateActivity.class);
        assertEquals("", text(R.id.cardNumberTextBox));
        // The checks stop the save in this order: number, expiry, zip, security code. This number
        // fails the first check with the generic message.
        type(R.id.cardNumberTextBox, "9111111111111111");
        tap(R.id.saveCardButton);
        assertTrue(awaitDialog("Please enter a valid card number.").contains("Invalid card"));
        tapInDialog("OK");
        // Differs from the accepted Visa number only in its last digit, and gets a different
        // refusal, This card number is not valid.
        addCard("4111111111111112");
        assertEquals("Invalid card\nThis card number is not valid.\nOK\n", awaitDialog("Invalid card"));
        tapInDialog("OK");
        // Picks the current year so the expiry check fails next, and empties zip and CVV so the
        // later checks each have a field to refuse.
        select(Host.top().findViewById(R.id.yearSpinner), String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        type(R.id.zipCodeTextBox, "");
        type(R.id.cvvTextBox, "");
        // A fifteen-digit number is grouped 4-6-5 rather than in fours, so 378282246310005 becomes
        // 3782 822463 10005.
        type(R.id.cardNumberTextBox, "378282246310005");
        assertEquals("3782 822463 10005", text(R.id.cardNumberTextBox));
        tap(R.id.saveCardButton);
        awaitDialog("The expiration date has passed.");
        tapInDialog("OK");
        select(Host.top().findViewById(R.id.yearSpinner), nextYear());
        tap(R.id.saveCardButton);
        // With a future year the expiry passes, and the empty zip is the next refusal.
        assertTrue(awaitDialog("Please enter a valid billing zip code.").contains("Invalid zip code"));
        tapInDialog("OK");
        type(R.id.zipCodeTextBox, "60601");
        // Three digits are refused for this card, while the four-digit code below is accepted, and
        // the card is listed as AmericanExpress-0005.
        type(R.id.cvvTextBox, "123");
        tap(R.id.saveCardButton);
        assertTrue(awaitDialog("Please enter a valid security code.").contains("Invalid security code"));
        tapInDialog("OK");
        type(R.id.cvvTextBox, "1234");
        tap(R.id.saveCardButton);
        await(CardListActivity.class);
        settle();
        assertTrue(screen(), screen().contains("AmericanExpress-0005"));
    }

    @Test
    public void cardDetailsMakeAnotherCardDefaultAndDeleteOne() {
        openCards();
        tap("Add a card");
        addCard("4111111111111111");
        await(CardListActivity.class);
        tap("Add a card");
        addCard("5555555555554444");
        await(CardListActivity.class);
        settle();
        // Cards are listed in the order they were added, only the first carries Default card, and
        // the other row shows a button.
        assertTrue(screen(), screen().contains("Visa-1111\n  Default card\n  Mastercard-4444\n  [button]"));
        tapItem("Mastercard-4444");
        await(CardDetailActivity.class);
        settle();
        // The detail heading is the name, a dash, then month/year; the card saved through addCard
        // shows month 1 and next year.
        assertTrue(screen(), screen().contains("Mastercard-4444 - 1/" + nextYear()));
        // Flips the make-default setting by clicking its switch container; after going back, the
        // label has moved to Mastercard.
        Host.top().findViewById(R.id.cdaMakeDefaultToggleSetting).findViewById(R.id.switchContainer).performClick();
        settle();
        back();
        await(CardListActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Visa-1111\n  Mastercard-4444\n  Default card"));
        tapItem("Visa-1111");
        await(CardDetailActivity.class);
        shadowOf(Host.top()).setIsTaskRoot(false); // it sits on the card list
        // Deleting needs a Yes in the confirmation dialog and then returns to the list, where the
        // remaining card is marked as the default.
        tap("Delete card");
        assertEquals("Delete card\nAre you sure you want to delete this card?\nNo\nYes\n", awaitDialog("delete this card"));
        tapInDialog("Yes");
        await(CardListActivity.class);
        settle();
        assertFalse(screen(), screen().contains("Visa-1111"));
        assertTrue(screen(), screen().contains("Mastercard-4444\n  Default card"));
    }
}
