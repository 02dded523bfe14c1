/*
 * Exercises the map screen through the GoogleMap held by its map fragment, along with the search
 * bar, the nearby-zones list and the filters screen. Search results appear only after the app's
 * delay, so tests follow type with pass, which advances the main looper's clock under Robolectric
 * and steps the host, and then settle. touch sends raw down and up events to the centre of a view,
 * because the search bar acts on touches rather than clicks. filter finds a ToggleSetting by its
 * label among the direct children of the filters container.
 */
package com.veldavik.mobile;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.veldavik.mobile.activity.MapFiltersActivity;
import com.veldavik.mobile.activity.NearbyZoneListActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneInfoActivity;
import com.veldavik.mobile.fragments.PMapFragment;
import com.veldavik.mobile.i18n.ToggleSetting;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map with zone markers and search, the nearby-zones list and the map filters. */
public class MapTest extends AppTest {

    @Test
    public void placeSearchMovesTheMapToAZoneMarkerThatLeadsToTheZone() {
        signUp();
        menu("Find parking");
        await(ParkingMapActivity.class);
        settle();
        // Waits for the fragment to hand over its map, since markers and camera position are read
        // from it below.
        GoogleMap map = map();
        touch(R.id.mapSearchBarInput);
        type(R.id.mapSearchBarInput, "navy");
        // Without this wait the search delay would not have run and the place suggestions would
        // still be empty.
        pass(500);
        settle();
        assertTrue(screen(), screen().contains("Places\n  Navy Pier, 600 E Grand Ave, Chicago, IL"));
        ((TextView) Host.top().findViewById(R.id.mapSearchBarInput)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        pass(500);
        settle();
        // The done action on the search input commits the place result and moves the camera; the
        // latitude must match within 1e-6.
        assertEquals(41.8917, map.getCameraPosition().target.latitude, 1e-6);

        // Picks a zone marker as one with z-index 0 at the searched latitude, so markers at that
        // spot with another z-index are skipped; the loop keeps the last match.
        Marker zone = null;
        for (Marker marker : map.getMarkers()) {
            if (marker.getZIndex() == 0 && Math.abs(marker.getPosition().latitude - 41.8917) < 1e-6) {
                zone = marker;
            }
        }
        map.clickMarker(zone);
        settle();
        assertEquals("Navy Pier lots", ((TextView) map.getInfoWindowView().findViewById(R.id.title)).getText().toString());
        // Clicking the info window opens the zone's details, and Select zone from there leads to
        // entering a space number.
        map.clickInfoWindow();
        await(ZoneInfoActivity.class);
        assertTrue(screen(), screen().contains("Navy Pier lots\n  Operator: City of Chicago\n  Zone number: 1005"));
        tap("Select zone");
        await(SpaceActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Enter your space number for zone 1005 (Navy Pier lots)"));
    }

    @Test
    public void searchOffersTheMatchingZoneNumberAndPastPlaces() {
        signUp();
        menu("Find parking");
        await(ParkingMapActivity.class);
        settle();
        touch(R.id.mapSearchBarInput);
        // Touching the empty search bar shows a hint on finding the zone number before anything is
        // typed.
        assertTrue(screen(), screen().contains("Where do I find the zone number?"));
        ((TextView) Host.top().findViewById(R.id.mapSearchBarInput)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        type(R.id.mapSearchBarInput, "wrigley");
        pass(500);
        settle();
        // Choosing this place records it, so it can come back later as a recent search.
        tapItem("Wrigley Field, 1060 W Addison St, Chicago, IL");
        settle();

        touch(R.id.mapSearchBarInput);
        type(R.id.mapSearchBarInput, "9999");
        pass(500);
        settle();
        // A number with no zone gives neither places nor a matching zone row.
        assertTrue(screen(), screen().contains("Places\n  No places found"));
        assertFalse(screen(), screen().contains("Parking zone"));
        type(R.id.mapSearchBarInput, "W. Addison");
        pass(500);
        settle();
        // A later query that matches the chosen place lists it under recent searches.
        assertTrue(screen(), screen().contains("Recent searches\n  Wrigley Field, 1060 W Addison St, Chicago, IL"));
        type(R.id.mapSearchBarInput, "1002");
        pass(500);
        settle();
        // Typing a known zone number offers that zone, and clicking its row goes straight to
        // entering a space.
        assertTrue(screen(), screen().contains("Matching zone\n  Parking zone 1002"));
        ((ViewGroup) Host.top().findViewById(R.id.mapSearchZoneList)).getChildAt(0).performClick();
        await(SpaceActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Enter your space number for zone 1002 (W Wacker Dr)"));
    }

    @Test
    public void nearbyListIsSortedByDistanceAndSelectsAZone() {
        signUp();
        menu("Find parking");
        await(ParkingMapActivity.class);
        settle();
        tap("List");
        await(NearbyZoneListActivity.class);
        settle();
        // The list is ordered by distance: 0.2 km comes before 1.2 km, which comes before the next
        // zone.
        assertTrue(screen(), screen().contains("Millennium Garage\n  $12.00 first hour, then $4.00/hr; $40 daily max\n  0.2 km\n"
                + "  W Wacker Dr\n  $4.75/hr, 2 hour max\n  1.2 km\n  N Michigan Ave\n"));
        tap("Map");
        await(ParkingMapActivity.class);
        tap("List");
        await(NearbyZoneListActivity.class);
        settle();
        tapItem("N Michigan Ave");
        // Choosing a zone from the nearby list leads to picking a vehicle, and the next screen
        // names the chosen zone.
        await(VehicleListActivity.class);
        settle();
        assertTrue(screen(), screen().contains("zone 1001 (N Michigan Ave)"));
    }

    @Test
    public void mapFiltersAreKeptForTheNextVisit() {
        signUp();
        menu("Find parking");
        await(ParkingMapActivity.class);
        settle();
        tap("Filters");
        await(MapFiltersActivity.class);
        settle();
        assertTrue(screen(), screen().contains("PARKING TYPE\n  On-street\n  Garage\n  PAYMENT\n  Zone cash accepted"));
        // The 300 waits before and after clicking the switch let the screen's delayed work run
        // around the change.
        pass(300);
        filter("Garage").findViewById(R.id.switchContainer).performClick();
        pass(300);
        back();
        await(ParkingMapActivity.class);
        tap("Filters");
        await(MapFiltersActivity.class);
        settle();
        // Reopening the filters after going back shows Garage still off and On-street still on, so
        // the choice outlived the screen.
        assertFalse(filter("Garage").getField().isEnabled());
        assertTrue(filter("On-street").getField().isEnabled());
    }

    /** The map that the screen's map fragment holds. */
    private static GoogleMap map() {
        // The map arrives through a callback; the AtomicReference holds it, and runUntil waits up
        // to 30000 until the callback has set it.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((PMapFragment) ((ParkingMapActivity) Host.top()).getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(map::set);
        Host.runUntil(activity -> map.get() != null, 30000);
        return map.get();
    }

    /** A finger tap in the middle of the view (the search bar acts on touches, not clicks). */
    private static void touch(int id) {
        View view = Host.top().findViewById(id);
        // Both events land on the view's centre and use zero for down time and event time.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Host.step();
    }

    /** Lets the phone's clock run on, so the app's delayed work (search delay, animations) runs. */
    private static void pass(long millis) {
        // idleFor moves Robolectric's main looper clock forward by millis and runs the tasks that
        // fall due in that span, such as the search delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.step();
    }

    /**
     * Only direct children of the filters container are checked; when no label matches, an
     * AssertionError names the missing filter.
     */
    private static ToggleSetting filter(String label) {
        ViewGroup filters = Host.top().findViewById(R.id.filterSectionsContainer);
        for (int i = 0; i < filters.getChildCount(); i++) {
            if (filters.getChildAt(i) instanceof ToggleSetting && label.contentEquals(((ToggleSetting) filters.getChildAt(i)).getLabel().getText())) {
                return (ToggleSetting) filters.getChildAt(i);
            }
        }
        throw new AssertionError("no filter " + label);
    }
}
