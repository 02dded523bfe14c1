/*
 * Robolectric UI tests that drive the app's prepaid wallet (zone cash) screens from sign-up
 * through buying, recharging, changing the funding source and paying for parking, and then check
 * the rendered screen text, dialogs and toasts. Every test begins with a fresh sign-up through
 * setUpWallet or buyWallet, and openWallet and walletDetails build on those to reach the wallet
 * detail screen. Each screen change follows the same order: await the expected activity, call
 * settle where the test then reads or taps the screen, and only then assert on screen() or
 * Host.top().
 */
package com.veldavik.mobile;

import android.view.ViewGroup;

import com.veldavik.mobile.activity.CardListActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.activity.FastPassActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.PaypalLoginActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.activity.ZoneCashHistoryActivity;
import com.veldavik.mobile.activity.ZoneCashOfferListActivity;
import com.veldavik.mobile.activity.ZoneCashPurchaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Wallets, their details, history and funding, buying offers and paying with a wallet. */
public class WalletTest extends AppTest {

    /**
     * A new parker sets up a Fast Pass wallet: the amount to buy (the first, if null) and
     * the auto-recharge amount, paid with a new card; returns the purchase dialog's texts.
     */
    private String buyWallet(String amount, String recharge, String card) {
        // setUpWallet leaves the purchase screen on top, so both spinners below are looked up on
        // Host.top() rather than on a stored activity.
        setUpWallet();
        // With a null amount the purchase spinner is left untouched at its first entry;
        // fastPassWalletIsBoughtFromTheFirstAmount shows that this buys $10.00.
        if (amount != null) {
            select(Host.top().findViewById(R.id.purchaseAmountSpinner), amount);
        }
        select(Host.top().findViewById(R.id.rechargeAmountSpinner), recharge);
        payForWalletWithNewCard(card);
        // The success and the decline dialog both carry an "OK" button, so one wait serves both
        // outcomes and the caller compares the returned text.
        return awaitDialog("OK");
    }

    /** A new parker opens the Fast Pass wallet setup. */
    private void setUpWallet() {
        signUp();
        menu("Fast pass");
        await(FastPassActivity.class);
        settle();
        tap("Set up wallet");
        await(ZoneCashPurchaseActivity.class);
        settle();
    }

    /**
     * Buys with the card ending in 1111, closes the confirmation, returns to the Fast Pass screen
     * and opens the wallet details, where later assertions expect that card's last digits.
     */
    private void openWallet(String amount, String recharge) {
        buyWallet(amount, recharge, "4111111111111111");
        tapInDialog("OK");
        await(FastPassActivity.class);
        walletDetails();
    }

    /**
     * Tests call this again after changing a spinner, so that the reloaded screen shows the stored
     * setting and not only the spinner state.
     */
    private void walletDetails() {
        menu("Wallet");
        await(ZoneCashDetailActivity.class);
        settle();
    }

    /** From zone entry: a space in the zone, the given rate shortcut, then "Change Payment Method". */
    private void parkAndChangePaymentMethod(String zone, int shortcut) {
        menu("New session");
        await(ZoneActivity.class);
        type(R.id.zoneTextBox, zone);
        tap("Next");
        await(SpaceActivity.class);
        type(R.id.spaceTextBox, "7");
        tap("Next");
        await(DurationShortcutActivity.class);
        settle();
        ((ViewGroup) Host.top().findViewById(R.id.rateShortcutsView)).getChildAt(shortcut).findViewById(R.id.shortcutButton).performClick();
        tapInDialog("Change Payment Method");
        await(PaymentMethodActivity.class);
        tap(R.id.zoneCashButton);
        await(ZoneCashAccountListActivity.class);
        settle();
    }

    @Test
    public void fastPassWalletIsBoughtFromTheFirstAmount() {
        // No purchase amount is chosen and auto-recharge is "Off", so the balance shown afterwards
        // equals the first spinner amount, $10.00.
        assertEquals("Purchase complete\nYou have bought $10.00 of zone cash.\nOK\n", buyWallet(null, "Off", "4111111111111111"));
        tapInDialog("OK");
        await(FastPassActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Funded by Visa ending in 1111. Balance: $10.00\n  [button] Manage wallet"));
    }

    @Test
    public void aDeclinedCardBuysNoWallet() {
        // This card number is expected to be refused, and the only result checked is the decline
        // dialog's text.
        assertEquals("Card not authorized\nYour card was declined.\nOK\n", buyWallet("$25.00", "Off", "4000000000000002"));
    }

    @Test
    public void walletDetailsSaveAutoRechargeAndRechargeNow() {
        openWallet("$25.00", "$10.00");
        assertTrue(screen(), screen().contains("Chicago Zone Cash\n  $25.00\n  A prepaid balance for parking in any Chicago zone.\n  Visa ending in 1111"));
        assertTrue(screen(), screen().contains("Auto-recharge\n  $10.00\n"));
        // Choosing a spinner value saves at once, with no save button; the toast checked next
        // confirms it.
        select(Host.top().findViewById(R.id.zcdRechargeSpinner), "$15.00");
        settle();
        assertEquals("Auto-recharge setting saved.", ShadowToast.getTextOfLatestToast());
        tap("Recharge now");
        assertEquals("Confirm purchase\nDo you want to recharge this wallet now?\nNo\nYes\n", awaitDialog("recharge this wallet"));
        tapInDialog("Yes");
        // The recharge uses the newly saved $15.00 and not the $10.00 from purchase: $25.00 +
        // $15.00 = $40.00. The check is polled with a 30000 limit because the balance appears only
        // after the recharge completes.
        Host.runUntil(activity -> screen().contains("Chicago Zone Cash\n  $40.00\n"), 30000);
    }

    @Test
    public void autoRechargeTurnsBackOnAtTheAmountKeptWhileOff() {
        openWallet("$25.00", "$10.00");
        // Auto-recharge is turned off, and the details are reloaded to confirm that "Off" was
        // stored.
        select(Host.top().findViewById(R.id.zcdRechargeSpinner), "Off");
        settle();
        walletDetails();
        assertTrue(screen(), screen().contains("Auto-recharge\n  Off\n"));
        // Choosing $10.00 again is checked after a reload as well, so both switches reach storage.
        select(Host.top().findViewById(R.id.zcdRechargeSpinner), "$10.00");
        settle();
        walletDetails();
        assertTrue(screen(), screen().contains("Auto-recharge\n  $10.00\n"));
    }

    @Test
    public void rechargeHistoryRowOpensToItsDetails() {
        openWallet("$25.00", "Off");
        tap("Recharge history");
        await(ZoneCashHistoryActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Chicago Zone Cash history\n  Current balance: $25.00\n"));
        assertTrue(screen(), screen().contains("Funded\n  $25.00\n  $25.00"));
        // The history list shows amount and balance but no card; "charged to" appears only after a
        // row is opened.
        assertFalse(screen(), screen().contains("charged to"));
        tapItem("Funded");
        settle();
        assertTrue(screen(), screen().contains("Funded\n  $25.00 charged to Visa ending in 1111\n  Credit amount\n  $25.00"));
    }

    @Test
    public void fundingSourceMovesToANewCardThenToPaypal() {
        openWallet("$25.00", "Off");
        // The first change goes through the card list and adds a new card, which becomes the
        // funding source; the second picks PayPal, and browse completes the login page before
        // returning to the details.
        tap("Change funding source");
        await(PaymentMethodActivity.class);
        tap(R.id.ccButton);
        await(CardListActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Choose a funding card"));
        tap("Add a card");
        addCard("5555555555554444");
        await(ZoneCashDetailActivity.class);
        settle();
        assertTrue(screen(), screen().contains("$25.00\n  A prepaid balance for parking in any Chicago zone.\n  Mastercard ending in 4444"));
        tap("Change funding source");
        await(PaymentMethodActivity.class);
        tap(R.id.paypalButton);
        await(PaypalLoginActivity.class);
        browse(R.id.webView1);
        await(ZoneCashDetailActivity.class);
        settle();
        assertTrue(screen(), screen().contains("$25.00\n  A prepaid balance for parking in any Chicago zone.\n  PayPal\n"));
    }

    @Test
    public void walletFundedOnlyByPaypalGoesStraightToPaypal() {
        setUpWallet();
        // The operator setting is changed while the setup screen is already open; with card
        // funding disabled, "Continue" skips the card choice and opens the PayPal login.
        operatorSettings("walletfundingccenabled", 0);
        tap("Continue");
        await(PaypalLoginActivity.class);
    }

    @Test
    public void anotherWalletIsBoughtWhilePaying() {
        buyWallet("$25.00", "Off", "4111111111111111");
        tapInDialog("OK");
        await(FastPassActivity.class);
        // Zone 1002 with the first rate shortcut; the wallet list must show the existing $25.00
        // wallet before another is bought.
        parkAndChangePaymentMethod("1002", 0);
        assertTrue(screen(), screen().contains("Choose a wallet to pay with\n  Chicago Zone Cash\n  *1111 Current balance: $25.00\n  [button] Buy another wallet"));
        tap("Buy another wallet");
        await(ZoneCashOfferListActivity.class);
        settle();
        // The offer list leaves out the wallet the parker already owns.
        assertFalse(screen(), screen().contains("Chicago Zone Cash"));
        assertTrue(screen(), screen().contains("Commuter Bonus\n  Buy $50, get $55 of parking. Recharges automatically.\n  Pay $50.00 and get $55.00"));
        tap("Buy");
        await(PaymentMethodActivity.class);
        tap(R.id.ccButton);
        await(CardListActivity.class);
        settle();
        tapItem("Visa-1111");
        // Here the offer is paid with the saved Visa-1111: $50.00 paid for $55.00 of value.
        assertEquals("Confirm purchase\nPay $50.00 with your card for a wallet offer worth $55.00?\nNo\nYes\n", awaitDialog("Pay $50.00"));
        tapInDialog("Yes");
        await(ZoneCashAccountListActivity.class);
        settle();
        // Both wallets are listed on the same card; the new one starts at the offer's $55.00, not
        // the $50.00 paid.
        assertTrue(screen(), screen().contains("Chicago Zone Cash\n  *1111 Current balance: $25.00\n  Commuter Bonus\n  *1111 Current balance: $55.00"));
    }

    @Test
    public void parkingIsPaidFromAWalletThatIsRechargedFirst() {
        // The wallet starts at $10.00 with a $10.00 auto-recharge. Shortcut 2 in zone 1005 costs
        // $12.35, more than the balance, so a recharge prompt appears: $10.00 + $10.00 − $12.35 =
        // $7.65 left.
        buyWallet("$10.00", "$10.00", "4111111111111111");
        tapInDialog("OK");
        await(FastPassActivity.class);
        parkAndChangePaymentMethod("1005", 2);
        tapItem("Chicago Zone Cash");
        assertTrue(awaitDialog("Total").contains("Zone 1051 - Navy Pier Lot A\nSpace 7\n"));
        tapInDialog("Yes");
        // This dialog lists "Yes" before "No", unlike the purchase confirmations above;
        // tapInDialog finds the button by its text, so the order does not matter.
        assertEquals("Confirm purchase\nYour wallet will be recharged to pay for this session. Continue?\nYes\nNo\n", awaitDialog("recharged"));
        tapInDialog("Yes");
        await(SessionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Paid\n  $12.35\n  Payment\n  Zone cash"));
        menu("Wallet");
        await(ZoneCashDetailActivity.class);
        settle();
        // Opening the wallet from the menu after the session confirms the recharge and the charge
        // both reached the balance.
        assertTrue(screen(), screen().contains("Chicago Zone Cash\n  $7.65\n"));
    }
}
