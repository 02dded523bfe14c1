/*
 * Launches a fresh install and checks where it lands: on the country choice listing United States
 * with the served texts loaded or, after phone sign-up, on zone entry with its prompt.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.activity.CountrySelectionActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.utils.Strings;

import org.junit.Test;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new install, launched from the launcher, loads its settings and texts and routes. */
public class StartTest extends AppTest {

    @Test
    public void newInstallLandsOnCountrySelectionWithServedTexts() {
        launch();
        await(CountrySelectionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("United States"));
        // Reading the key through Strings after settle checks that the texts served at start-up
        // are the ones the app now returns.
        assertEquals("Sign up or log in", Strings.get(R.string.ws_sign_up_log_in));
    }

    @Test
    public void newParkerSignsUpByPhoneAndReachesZoneEntry() {
        signUp();
        assertTrue(Host.top() instanceof ZoneActivity);
        assertTrue(screen(), screen().contains("Enter the zone number shown on the parking sign."));
    }
}
