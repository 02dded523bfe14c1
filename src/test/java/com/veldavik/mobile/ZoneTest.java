/*
 * Signs up a new parker and drives zone entry: typed zone and single-space numbers, blank and
 * unknown numbers, zone lockouts, notices and the gated-parking help, the recent-zones list, and
 * the zone info screen with its directions and rate. The last test chooses a zone by location: it
 * turns on location-based selection in the app's loaded operator settings by reflection and starts
 * the GPS service from the intent the screen queued, because only activities are started for it.
 * It then feeds that service fixes through Robolectric's LocationManager shadow, so the order of
 * setting, service start and fixes matters.
 */
package com.veldavik.mobile;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneInfoActivity;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.utils.OperatorSettings;
import com.veldavik.mobile.utils.Whitelabel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Zone number entry, zone by location, zone info, the zone-selection checks and the next screen. */
public class ZoneTest extends AppTest {

    @Test
    public void zoneNumberLeadsToTheVehicleChoice() {
        signUp();
        // Spaces around and inside the number are ignored: " 10 01 " picks zone 1001.
        type(R.id.zoneTextBox, " 10 01 ");
        tap("Next");
        await(VehicleListActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Choose the vehicle to park in zone 1001 (N Michigan Ave)."));
    }

    @Test
    public void blankAndUnknownZoneNumbersAreRefused() {
        signUp();
        type(R.id.zoneTextBox, "  ");
        tap("Next");
        // The dialog's title, message and button each take a line of dialogText, so the whole
        // dialog is compared at once.
        assertEquals("Zone Number Required\nPlease enter a zone number.\nOK\n", dialogText());
        tapInDialog("OK");
        type(R.id.zoneTextBox, "9999");
        tap("Next");
        // The refusal names the number that was typed.
        assertEquals("Zone Error\nZone 9999 was not found.\nOK\n", awaitDialog("9999"));
        assertTrue(Host.top() instanceof ZoneActivity);
    }

    @Test
    public void lockedOutZoneShowsItsLockoutBeforeGoingOn() {
        signUp();
        type(R.id.zoneTextBox, "1006");
        tap("Next");
        // The lockout is only shown; after OK the flow carries on into the zone.
        assertEquals("Event in progress\nParking in this zone is closed during today's event. Please use zone 1001 or 1002.\nOK\n",
                awaitDialog("Event in progress"));
        tapInDialog("OK");
        await(VehicleListActivity.class);
        settle();
        assertTrue(screen(), screen().contains("zone 1006 (Soldier Field event lot)"));
    }

    @Test
    public void zoneNoticeCanBeCancelledAndGatedHelpTurnedOff() {
        signUp();
        type(R.id.zoneTextBox, "1007");
        tap("Next");
        assertTrue(awaitDialog("Game day").contains("Residential permit rules apply on game days."));
        // Cancel on the notice leaves the parker on zone entry.
        tapInDialog("Cancel");
        settle();
        assertTrue(Host.top() instanceof ZoneActivity);

        type(R.id.zoneTextBox, "1003");
        tap("Next");
        assertTrue(awaitDialog("Gated Parking").contains("1. Take a ticket at the garage entrance."));
        // Don't show again dismisses the help and still goes on to ticket scanning.
        tapInDialog("Don't show again");
        await(GatedScanTicketActivity.class);
        back();
        await(ZoneActivity.class);
        // The box still holds 1003 on return, so Next alone repeats the choice, and reaching the
        // scan screen without a dialog shows the help stays off.
        tap("Next");
        await(GatedScanTicketActivity.class);
    }

    @Test
    public void singleSpaceNumberGoesStraightToTheDurations() {
        signUp();
        type(R.id.zoneTextBox, "5001");
        tap("Next");
        // 5001 is a single-space number rather than a zone number; it resolves to zone 1004, as
        // the line below shows, and leads straight to the durations.
        await(DurationShortcutActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Zone 1004, Lincoln Park Zoo accessible space, Space 5001"));
    }

    @Test
    public void recentZoneShowsTimeSinceExitAndIsSelected() {
        signUp();
        startSession("1001");
        // Stopping brings two dialogs in turn, a confirmation and then the result, and both are
        // accepted.
        tap("Stop parking");
        tapInDialog("OK");
        tapInDialog("OK");
        await(ZoneActivity.class);
        Host.runUntil(activity -> screen().contains("Time since exit:"), 30000);
        assertTrue(screen(), screen().contains("  1001\n  Time since exit:\u00a00:0"));
        tapRecentZone("1001");
        await(VehicleListActivity.class);
        settle();
        assertTrue(screen(), screen().contains("zone 1001 (N Michigan Ave)"));
    }

    @Test
    public void zoneInfoShowsTheZoneGivesDirectionsAndSelectsIt() {
        signUp();
        type(R.id.zoneTextBox, "1002");
        tap("Zone info");
        await(ZoneInfoActivity.class);
        // The screen is read once so both checks look at the same text.
        String info = screen();
        assertTrue(info, info.contains("W Wacker Dr\n  Operator: City of Chicago\n  Zone number: 1002\n  Address: Chicago, IL"));
        // 0 occupied out of 40 available: the parker has no session in zone 1002.
        assertTrue(info, info.contains("Occupied spaces: 0\n  Available spaces: 40"));
        WebView page = Host.top().findViewById(R.id.zoneInfoWebView);
        // The info page is loaded after the screen opens, so this waits for the loadData call.
        Host.runUntil(activity -> shadowOf(page).getLastLoadData() != null, 30000);
        // The page comes through loadData as Base64, so it is decoded before the heading and rate
        // are checked.
        assertTrue(new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT)).contains("<h1>Zone 1002: W Wacker Dr</h1><p>$4.75/hr, 2 hour max</p>"));

        // The click starts an activity outside the app, which is taken from the application's
        // queue of started activities rather than awaited.
        Host.top().findViewById(R.id.getDirectionsButton).performClick();
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The origin is wherever the device is, so only its form is checked; the destination must
        // be exactly 41.8866,-87.6365.
        assertTrue(directions.getDataString(), directions.getDataString().matches("https://www\\.google\\.com/maps/dir/[-0-9.]+,[-0-9.]+/41\\.8866,-87\\.6365/"));

        // Select zone takes the zone typed earlier on to space entry, zone 1002 being one that
        // asks for a space.
        tap("Select zone");
        await(SpaceActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Enter your space number for zone 1002 (W Wacker Dr)"));
    }

    @Test
    public void zoneWithoutAnInfoScreenShowsItsRateInADialog() {
        signUp();
        type(R.id.zoneTextBox, "1004");
        tap("Zone info");
        // Zone 1004 has no info screen, so its rate comes in a dialog and zone entry stays on top.
        assertEquals("Zone Information\n$2.50/hr, 4 hour max\nOK\n", awaitDialog("Zone Information"));
        assertTrue(Host.top() instanceof ZoneActivity);
    }

    @Test
    public void zonesNearTheDeviceAreListedOrTakenWhenOnlyOne() throws ReflectiveOperationException {
        signUp();
        // The setting and the GPS provider are both changed before the zone screen is opened
        // below.
        whitelabelSetting("location_based_zone_selection_enabled", "1");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Going to the map and back through New session opens the zone screen afresh, after the
        // setting and provider change.
        menu("Find parking");
        await(ParkingMapActivity.class);
        menu("New session");
        await(ZoneActivity.class);
        settle();
        // No fix has reached the app yet, so the empty result and Search again are shown.
        assertTrue(screen(), screen().contains("Select Zone\n  No zones were found near your location.\n  [button] Search again"));

        startGpsService();
        // With an accuracy of 2000 the search is wide enough to list zones 1001, 1002, 1003 and
        // 1005.
        locate(locations, 41.8880, -87.6300, 2000);
        settle();
        for (String zone : new String[]{"1001", "1002", "1003", "1005"}) {
            // Each number must fill a whole line; the appended newline lets the last line match
            // too, and keeps a number from matching inside a longer one.
            assertTrue(screen(), (screen() + "\n").contains("\n  " + zone + "\n"));
        }
        assertFalse(screen(), screen().contains("No zones were found"));

        // A 10 m fix leaves only zone 1001, which is taken without a list and leads on to the
        // vehicle choice.
        locate(locations, 41.8947, -87.6244, 10);
        await(VehicleListActivity.class);
        settle();
        assertTrue(screen(), screen().contains("zone 1001 (N Michigan Ave)"));
    }

    private void tapRecentZone(String number) {
        ViewGroup rows = Host.top().findViewById(R.id.recentZonesContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // contentEquals compares with the label's CharSequence text, which need not be a
            // String.
            if (number.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.recentItemLabel)).getText())) {
                rows.getChildAt(i).performClick();
                Host.step();
                return;
            }
        }
        // The whole screen text goes into the failure so the rows that were there can be seen.
        throw new AssertionError("no recent zone " + number + " on " + screen());
    }

    /** The operator's whitelabel setting as the app holds it after loading (Whitelabel.getOperatorSettings). */
    @SuppressWarnings("unchecked")
    private static void whitelabelSetting(String key, String value) throws ReflectiveOperationException {
        // The field is private, so it is opened by reflection; the put writes into the map the app
        // reads, so the next read of the key sees the new value without a reload.
        Field settings = OperatorSettings.class.getDeclaredField("operatorSettings");
        settings.setAccessible(true);
        ((Map<String, String>) settings.get(Whitelabel.getOperatorSettings())).put(key, value);
    }

    /** The phone runs the GPS service that the screen on top last started (Host starts activities only). */
    private static void startGpsService() {
        Intent started = null;
        // Drains the whole started-service queue and keeps the last GPSService intent, so a later
        // call sees only services started after this one.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (GPSService.class.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
        }
        // Creates the service and delivers onStartCommand with flags 0 and start id 1, as a
        // startService call would.
        Robolectric.buildService(GPSService.class, started).create().startCommand(0, 1);
    }

    /** A GPS fix a second after the last one (the service asks for fixes at most every 10 ms). */
    private static void locate(LocationManager locations, double latitude, double longitude, float accuracy) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Both timestamps are read after the idle, so they match the advanced clocks.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the listeners registered for the GPS provider.
        shadowOf(locations).simulateLocation(fix);
        Host.step();
    }
}
