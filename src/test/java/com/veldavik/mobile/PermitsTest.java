/*
 * Checks the screens that show web pages for a signed-up parker: the permits portal from the menu
 * or from a zone, Fast Pass setup, and citation payment. loadedUrl waits for a WebView to load a
 * page and returns its address, and assertSignedIn checks that the session and verification keys
 * stored in AppData were set as cookies for that page's host. The citation test calls the page's
 * JavaScript interface directly to show that the page controls the screen's heading and can close
 * it.
 */
package com.veldavik.mobile;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.veldavik.mobile.activity.AdditionalInfoActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.activity.FastPassActivity;
import com.veldavik.mobile.activity.PayCitationActivity;
import com.veldavik.mobile.activity.PermitActivity;
import com.veldavik.mobile.activity.VehicleAddActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneCashPurchaseActivity;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.WebAppInterface;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permits portal, Fast Pass setup and citation payment. */
public class PermitsTest extends AppTest {

    private String loadedUrl(int webViewId) {
        WebView web = Host.top().findViewById(webViewId);
        // Waits, with a bound of 30000, until the WebView has been told to load a page, since
        // loading follows the activity start.
        Host.runUntil(activity -> shadowOf(web).getLastLoadedUrl() != null, 30000);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void assertSignedIn(String host) {
        // The cookies for the host must carry both keys from AppData, ppsessiondata and
        // ppverifiedparker, for the portal to open signed in.
        String cookies = CookieManager.getInstance().getCookie(host);
        assertTrue(cookies, cookies.contains("ppsessiondata=" + AppData.getString("SESSION_KEY"))
                && cookies.contains("ppverifiedparker=" + AppData.getString("VERIFICATION_KEY")));
    }

    @Test
    public void permitsFromTheMenuOpenTheSignedInPortalAndBackLeavesIt() {
        signUp();
        menu("Permits");
        await(PermitActivity.class);
        // The portal address carries parkingapprequest=1 as its query.
        assertEquals("https://chicagopermits.rmc.example.com?parkingapprequest=1", loadedUrl(R.id.permitWebView));
        assertSignedIn("chicagopermits.rmc.example.com");
        Host.top().onBackPressed();
        await(ZoneActivity.class);
    }

    @Test
    public void zonePermitButtonOpensItsPortalAndBackReturnsToTheDurations() {
        signUp();
        // Zone 1007 leads through adding a vehicle and extra details to the duration screen, whose
        // permit button opens a different portal.
        type(R.id.zoneTextBox, "1007");
        tap("Next");
        tapInDialog("Continue");
        await(VehicleListActivity.class);
        tap("Add a vehicle");
        await(VehicleAddActivity.class);
        settle();
        type(R.id.lpnBox, "PRM123");
        select(Host.top().findViewById(R.id.typeSpinner), "Car");
        tap(R.id.saveVehicleButton);
        await(AdditionalInfoActivity.class);
        tap("Continue");
        await(DurationShortcutActivity.class);
        settle();
        tap(R.id.permitButton);
        await(PermitActivity.class);
        assertEquals("https://wrigleypermits.rmc.example.com?parkingapprequest=1", loadedUrl(R.id.permitWebView));
        // The screen's own back button returns to the durations with the zone and plate kept.
        tap(R.id.backButton);
        await(DurationShortcutActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Zone 1007, Wrigleyville, Plate IL PRM123"));
    }

    @Test
    public void fastPassIsSetUpWithAnEnrolledVehicleAndAFundedWallet() {
        signUp();
        menu("Fast pass");
        await(FastPassActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Fast Pass is not set up yet."));
        // The help overlay is tapped before Manage vehicles, which adds a car that then shows as
        // enrolled.
        tap(R.id.helpOverlay);
        tap("Manage vehicles");
        await(VehicleAddActivity.class);
        settle();
        type(R.id.lpnBox, "FAST1");
        select(Host.top().findViewById(R.id.typeSpinner), "Car");
        tap(R.id.saveVehicleButton);
        await(FastPassActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Fast Pass setup is incomplete.") && screen().contains("Vehicles enrolled in Fast Pass:\n  FAST1 (IL)"));
        tap("Set up wallet");
        await(ZoneCashPurchaseActivity.class);
        settle();
        // Buying the wallet with a card ending 1111 is what moves setup from incomplete to done.
        payForWalletWithNewCard("4111111111111111");
        tapInDialog("OK");
        await(FastPassActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Fast Pass is set up.\n  Funded by Visa ending in 1111. Balance: $10.00"));
    }

    @Test
    public void citationPaymentOpensTheSignedInCitationSiteThatDrivesTheScreen() {
        signUp();
        menu("Pay a citation");
        PayCitationActivity citations = await(PayCitationActivity.class);
        assertEquals("https://chicago.rmc.example.com?parkingapprequest=1", loadedUrl(R.id.payCitationWebView));
        assertSignedIn("chicago.rmc.example.com");
        // The object registered under the name Android is the one the page's script calls; calling
        // it here has the same effect.
        WebAppInterface page = (WebAppInterface) shadowOf((WebView) citations.findViewById(R.id.payCitationWebView)).getJavascriptInterface("Android");
        page.setHeading("Citation SCOFF1");
        Host.step();
        assertEquals("Citation SCOFF1", text(R.id.viewHeader));
        // The page's done call finishes the citation screen.
        page.doneWithTicketing();
        assertTrue(citations.isFinishing());
    }
}
