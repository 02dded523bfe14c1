package com.veldavik.mobile;

import org.junit.Test;

import host.Host;

import static org.robolectric.Shadows.shadowOf;

public class PermitsTest extends AppTest {

    private void show(String step) {
        settle();
        System.out.println("=== " + step + "\n" + screen() + (dialog() != null ? "\n--- dialog:\n" + dialogText() : ""));
    }

    @Test
    public void exploreFastPass() {
        signUp();
        menu("Fast pass");
        await(com.veldavik.mobile.activity.FastPassActivity.class);
        tap(R.id.helpOverlay);
        tap("Manage vehicles");
        show("vehicles");
        type(R.id.lpnBox, "FAST1");
        ((android.widget.Spinner) Host.top().findViewById(R.id.typeSpinner)).setSelection(1);
        show("typed");
        tap(R.id.saveVehicleButton);
        show("saved");
        tap("Set up wallet");
        show("wallet");
        tap("Continue");
        show("w1");
        tap(R.id.ccButton);
        show("w1b");
        {
            type(R.id.cardNumberTextBox, "4111111111111111");
            type(R.id.zipCodeTextBox, "60601");
            type(R.id.cvvTextBox, "123");
            ((android.widget.Spinner) Host.top().findViewById(R.id.yearSpinner)).setSelection(3);
            tap(R.id.saveCardButton);
            show("w2");
            tapInDialog("OK"); show("w3");
            if (dialog() != null) { tapInDialog("OK"); show("w4"); }
        }
    }

    @Test
    public void explore() {
        signUp();
        menu("Permits");
        await(com.veldavik.mobile.activity.PermitActivity.class);
        show("permits");
        android.webkit.WebView web = Host.top().findViewById(R.id.permitWebView);
        System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
        System.out.println("COOKIE " + android.webkit.CookieManager.getInstance().getCookie("chicagopermits.rmc.example.com"));
        Host.top().onBackPressed();
        Host.step();
        show("back");
        menu("Fast pass");
        await(com.veldavik.mobile.activity.FastPassActivity.class);
        show("fastpass");
        tap(R.id.helpOverlay);
        show("fastpass2");
        menu("Pay a citation");
        await(com.veldavik.mobile.activity.PayCitationActivity.class);
        show("citation");
        web = Host.top().findViewById(R.id.payCitationWebView);
        System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
    }
}
