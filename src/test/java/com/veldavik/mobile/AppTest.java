package com.veldavik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.activity.SplashActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import host.Host;
import stubserver.Backend;

import static org.junit.Assert.assertNotNull;

/**
 * Base of the job tests: each test runs the app under Robolectric against the backend stand-in,
 * starting where the user starts and reading what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Shared by all tests in the JVM; the first call gives "3125550101", and each later call the
     * next number.
     */
    private static final AtomicInteger phones = new AtomicInteger(5550100);

    protected Backend backend;

    @Before
    public void pointAppAtBackend() {
        // Each test takes its backend before the app starts, so launch talks to it.
        backend = Host.backend();
        Host.pointAppAtBackend();
    }

    /** A new phone number for each new parker, so tests don't share accounts. */
    protected static String newPhone() {
        return "312" + phones.incrementAndGet();
    }

    /**
     * Signs a new parker up by phone as the user does on a new install (country, welcome, terms,
     * phone, code, PIN) and returns the phone number; the app then shows the zone entry.
     */
    protected String signUp() {
        String phone = newPhone();
        verifyPhone(phone);
        // For a new phone, verification leads straight to PIN creation.
        await(com.veldavik.mobile.activity.CreatePinActivity.class);
        type(R.id.pinTextBox, "1234");
        type(R.id.confirmPinTextBox, "1234");
        tap("Create PIN");
        // The PIN step ends with a dialog that must be dismissed before zone entry.
        tapInDialog("OK");
        await(com.veldavik.mobile.activity.ZoneActivity.class);
        // Lets the zone screen finish its own requests, so the test starts from a quiet screen.
        settle();
        return phone;
    }

    /** On a new install: country, welcome, terms, then the phone number and the code it was sent. */
    protected void verifyPhone(String phone) {
        launch();
        await(com.veldavik.mobile.activity.CountrySelectionActivity.class);
        // Lets the country screen finish its requests before Continue is tapped.
        settle();
        tap("Continue");
        await(com.veldavik.mobile.activity.WelcomeActivity.class);
        tap(R.id.signUpLogInButton);
        tapInDialog("Accept");
        await(com.veldavik.mobile.activity.LoginMethodActivity.class);
        tap("Use my phone number");
        await(com.veldavik.mobile.activity.MobileVerificationActivity.class);
        type(R.id.phoneTextBox, phone);
        tap("Text me");
        tapInDialog("Yes");
        await(com.veldavik.mobile.activity.CodeVerificationActivity.class);
        // The backend keeps codes under the full number, here "+1" followed by the typed digits.
        type(R.id.codeTextBox, backend.verificationCode("+1" + phone));
        tap("Verify");
    }

    /** Launches the app from the launcher and waits until the splash has routed. */
    protected Activity launch() {
        Host.launch();
        // Any screen other than the splash counts as routed.
        return Host.runUntil(activity -> !(activity instanceof SplashActivity), 30000);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T await(Class<T> screen) {
        return (T) Host.runUntil(screen::isInstance, 30000);
    }

    /** Runs the app until it is quiet and returns the activity on top. */
    protected Activity settle() {
        return Host.settle(500, 30000);
    }

    /** Taps the view with the given id on the screen on top, as the user would. */
    protected void tap(int id) {
        View view = Host.top().findViewById(id);
        assertNotNull("no view " + id, view);
        // step runs the app's reaction before the next check.
        view.performClick();
        Host.step();
    }

    /** Taps the clickable view that shows the given text on the screen on top, as the user would. */
    protected void tap(String label) {
        View view = find(Host.top().getWindow().getDecorView(), label);
        assertNotNull("no \"" + label + "\" on " + screen(), view);
        view.performClick();
        Host.step();
    }

    /** Taps the row of a list on the screen on top that shows the given text, as the user would. */
    protected void tapItem(String label) {
        // Breadth-first over the view tree; the first shown list with a matching row wins.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(Host.top().getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof android.widget.AdapterView && view.isShown()) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
                for (int i = 0; i < list.getCount(); i++) {
                    // Rows are built fresh from the adapter, so rows scrolled out of view are
                    // found too.
                    View row = list.getAdapter().getView(i, null, list);
                    if (shows(row, label)) {
                        // Calls the list's item listener with the row's position and id, as a tap
                        // would.
                        list.performItemClick(row, i, list.getItemIdAtPosition(i));
                        Host.step();
                        return;
                    }
                }
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("no row \"" + label + "\" on " + screen());
    }

    private static boolean shows(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Exact match; contentEquals compares styled text by its characters.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presses back on the screen on top, which the app opened over another of its screens: on a
     * phone that screen is then not its task's root (Robolectric takes every activity for a root).
     */
    protected void back() {
        org.robolectric.Shadows.shadowOf(Host.top()).setIsTaskRoot(false);
        Host.top().onBackPressed();
        Host.step();
    }

    /** Opens the side menu of the screen on top and taps its item with the given label. */
    protected void menu(String label) {
        tap("Menu");
        tapItem(label);
    }

    /**
     * Serves the page that the WebView with the given id on the screen on top was asked to load,
     * from the stand-in with the WebView's cookies, following its redirects, and tells the app's
     * WebViewClient that the page started and finished on the URL the flow ended on, as the WebView would.
     */
    protected void browse(int webViewId) {
        android.webkit.WebView web = Host.top().findViewById(webViewId);
        // Robolectric's WebView records the URL without loading it, so the page is fetched here.
        String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        String end;
        try {
            // NO_PROXY keeps the request off any proxy set for the JVM.
            java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection(java.net.Proxy.NO_PROXY);
            // Sends the cookies the app stored for that URL, as the WebView's own request would.
            page.setRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
            // getResponseCode sends the request; HttpURLConnection follows redirects, and getURL
            // then gives the last URL.
            page.getResponseCode();
            end = page.getURL().toString();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        android.webkit.WebViewClient client = org.robolectric.Shadows.shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        // Started gets the requested URL and finished gets the final one, as after redirects.
        client.onPageFinished(web, end);
        Host.step();
    }

    /** On the add-card screen: types the number, next year's expiry, a zip and a CVV, and saves. */
    protected void addCard(String number) {
        await(com.veldavik.mobile.activity.CardUpdateActivity.class);
        type(R.id.cardNumberTextBox, number);
        // Next year keeps the expiry in the future whatever today's date.
        select(Host.top().findViewById(R.id.yearSpinner), String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1));
        type(R.id.zipCodeTextBox, "60601");
        // A number starting with 3 takes a four-digit CVV, others three digits.
        type(R.id.cvvTextBox, number.startsWith("3") ? "1234" : "123");
        tap(R.id.saveCardButton);
    }

    /**
     * On the wallet purchase screen, buys the wallet with the amounts chosen there, paid with
     * a new card through the payment method screen.
     */
    protected void payForWalletWithNewCard(String number) {
        tap("Continue");
        await(com.veldavik.mobile.activity.PaymentMethodActivity.class);
        tap(R.id.ccButton);
        addCard(number);
    }

    /**
     * From zone entry, starts a paid session in the given zone as the user does: space 7 in a
     * space zone, or a new car "PARK" + zone in a plate zone; the first duration offered; paid by
     * credit card (a new Visa added on the card screen unless a default card pays); confirmed.
     * Ends on the active session with its help overlay closed and its prompts declined.
     */
    protected void startSession(String zone) {
        type(R.id.zoneTextBox, zone);
        tap("Next");
        // The zone decides the next screen: space entry or the vehicle list.
        if (Host.runUntil(activity -> activity instanceof com.veldavik.mobile.activity.SpaceActivity
                || activity instanceof com.veldavik.mobile.activity.VehicleListActivity, 30000) instanceof com.veldavik.mobile.activity.SpaceActivity) {
            type(R.id.spaceTextBox, "7");
            tap("Next");
        } else {
            tap("Add a vehicle");
            await(com.veldavik.mobile.activity.VehicleAddActivity.class);
            settle();
            type(R.id.lpnBox, "PARK" + zone);
            select(Host.top().findViewById(R.id.typeSpinner), "Car");
            tap(R.id.saveVehicleButton);
        }
        await(com.veldavik.mobile.activity.DurationShortcutActivity.class);
        settle();
        ((ViewGroup) Host.top().findViewById(R.id.rateShortcutsView)).getChildAt(0).findViewById(R.id.shortcutButton).performClick();
        // With a default card the confirmation dialog shows at once; otherwise the payment method
        // screen comes first.
        if (Host.runUntil(activity -> activity instanceof com.veldavik.mobile.activity.PaymentMethodActivity
                || dialog() != null && find(dialog().getWindow().getDecorView(), "Yes") != null, 30000) instanceof com.veldavik.mobile.activity.PaymentMethodActivity) {
            tap(R.id.ccButton);
            addCard("4111111111111111");
        }
        // Confirms the session.
        tapInDialog("Yes");
        await(com.veldavik.mobile.activity.SessionActivity.class);
        settle();
        if (Host.top().findViewById(R.id.helpOverlay).isShown()) {
            tap(R.id.helpOverlay);
        }
        // Declines every prompt still showing, with whichever of these labels it shows; each click
        // steps the app.
        for (Dialog prompt : ShadowDialog.getShownDialogs()) {
            for (String label : new String[] {"No thanks", "No", "Cancel"}) {
                if (prompt.isShowing() && find(prompt.getWindow().getDecorView(), label) != null) {
                    find(prompt.getWindow().getDecorView(), label).performClick();
                    Host.step();
                }
            }
        }
    }

    protected void type(int id, String text) {
        ((TextView) Host.top().findViewById(id)).setText(text);
        Host.step();
    }

    /** Picks the entry of a spinner whose row shows the given text, as the user picks from its list. */
    protected void select(android.widget.Spinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            View row = spinner.getAdapter().getDropDownView(i, null, spinner);
            // Rows are plain TextViews or hold spinnerRow; contains lets the label match part of a
            // row.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.spinnerRow);
            if (text != null && text.getText().toString().contains(label)) {
                spinner.setSelection(i);
                Host.step();
                return;
            }
        }
        throw new AssertionError("no \"" + label + "\" in the list");
    }

    protected String text(int id) {
        return ((TextView) Host.top().findViewById(id)).getText().toString();
    }

    /** What the screen on top shows, one text a line (Host.describe). */
    protected String screen() {
        return Host.describe(Host.top());
    }

    /** The dialog that shows now, or null. */
    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts; the latest one may have been dismissed already.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog and taps its button (a clickable view) with the given text. */
    protected void tapInDialog(String label) {
        // Waits until the button is shown and clickable, then looks it up again to click it.
        Host.runUntil(activity -> dialog() != null && find(dialog().getWindow().getDecorView(), label) != null, 30000);
        find(dialog().getWindow().getDecorView(), label).performClick();
        Host.step();
    }

    /**
     * Gives the app its operator settings with some changed (key, value, key, value…), until it
     * next loads them: the app's own request fetches them and MobileApp.loadOperatorSettings reads
     * them with the changes.
     */
    protected void operatorSettings(Object... keysAndValues) {
        java.util.concurrent.atomic.AtomicBoolean loaded = new java.util.concurrent.atomic.AtomicBoolean();
        // The settings come through the app's own request and are changed only in memory; the
        // backend keeps its values.
        com.veldavik.mobile.server.PRestService.getOperatorSettings(response -> {
            try {
                org.json.JSONObject settings = response.getJSONObject("data");
                // Pairs of key and value: an odd count throws, and every key must be a String.
                for (int i = 0; i < keysAndValues.length; i += 2) {
                    settings.put((String) keysAndValues[i], keysAndValues[i + 1]);
                }
                MobileApp.loadOperatorSettings(settings);
                loaded.set(true);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }, response -> {
            throw new IllegalStateException("no operator settings: " + response);
        });
        Host.runUntil(activity -> loaded.get(), 30000);
    }

    /** Waits for a dialog that shows the given text and returns all its texts. */
    protected String awaitDialog(String text) {
        Host.runUntil(activity -> dialog() != null && dialogText().contains(text), 30000);
        return dialogText();
    }

    /** The texts that the showing dialog holds. */
    protected String dialogText() {
        StringBuilder out = new StringBuilder();
        collect(dialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static View find(View view, String label) {
        // Only shown, clickable text with exactly this label counts, so hidden copies and plain
        // labels are skipped.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown() && view.isClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden texts are left out; each text ends with a newline.
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
