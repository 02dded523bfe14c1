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

    private static final AtomicInteger phones = new AtomicInteger(5550100);

    protected Backend backend;

    @Before
    public void pointAppAtBackend() {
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
        launch();
        await(com.veldavik.mobile.activity.CountrySelectionActivity.class);
        settle();
        tap("Continue");
        await(com.veldavik.mobile.activity.WelcomeActivity.class);
        tap(R.id.signUpLogInButton);
        tapInDialog("Accept");
        await(com.veldavik.mobile.activity.LoginMethodActivity.class);
        tap("Use my phone number");
        await(com.veldavik.mobile.activity.MobileVerificationActivity.class);
        String phone = newPhone();
        type(R.id.phoneTextBox, phone);
        tap("Text me");
        tapInDialog("Yes");
        await(com.veldavik.mobile.activity.CodeVerificationActivity.class);
        type(R.id.codeTextBox, backend.verificationCode("+1" + phone));
        tap("Verify");
        await(com.veldavik.mobile.activity.CreatePinActivity.class);
        type(R.id.pinTextBox, "1234");
        type(R.id.confirmPinTextBox, "1234");
        tap("Create PIN");
        tapInDialog("OK");
        await(com.veldavik.mobile.activity.ZoneActivity.class);
        settle();
        return phone;
    }

    /** Launches the app from the launcher and waits until the splash has routed. */
    protected Activity launch() {
        Host.launch();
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

    protected void type(int id, String text) {
        ((TextView) Host.top().findViewById(id)).setText(text);
        Host.step();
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
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog and taps its button (a clickable view) with the given text. */
    protected void tapInDialog(String label) {
        Host.runUntil(activity -> dialog() != null && find(dialog().getWindow().getDecorView(), label) != null, 30000);
        find(dialog().getWindow().getDecorView(), label).performClick();
        Host.step();
    }

    /** The texts that the showing dialog holds. */
    protected String dialogText() {
        StringBuilder out = new StringBuilder();
        collect(dialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static View find(View view, String label) {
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
