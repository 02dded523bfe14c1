package com.veldavik.mobile;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.fragments.PMapFragment;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import host.Host;

public class MapTest extends AppTest {

    private GoogleMap map() {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((PMapFragment) ((ParkingMapActivity) Host.top()).getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(map::set);
        Host.runUntil(a -> map.get() != null, 5000);
        return map.get();
    }

    private void touch(int id) {
        android.view.View view = Host.top().findViewById(id);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        Host.step();
    }

    private void pass(long millis) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        Host.step();
    }

    @Test
    public void explore() {
        signUp();
        menu("Find parking");
        await(ParkingMapActivity.class);
        settle();
        GoogleMap map = map();
        touch(R.id.mapSearchBarInput);
        settle();
        System.out.println("EXPLORE0 " + screen());
        type(R.id.mapSearchBarInput, "navy");
        pass(600);
        settle();
        System.out.println("EXPLORE1 " + screen());
        tapItem("Navy Pier, 600 E Grand Ave, Chicago, IL");
        settle();
        pass(600);
        settle();
        System.out.println("EXPLORE1b " + screen());
        Marker m1001 = null;
        for (Marker m : map.getMarkers()) {
            System.out.println("EXPLORE marker " + m.getId() + " " + m.getPosition().latitude + "," + m.getPosition().longitude + " " + m.getTitle());
            if (Math.abs(m.getPosition().latitude - 41.8917) < 1e-6) m1001 = m;
        }
        System.out.println("EXPLORE camera " + map.getCameraPosition().target.latitude + "," + map.getCameraPosition().target.longitude + " z" + map.getCameraPosition().zoom);
        map.clickMarker(m1001);
        settle();
        if (map.getInfoWindowView() != null) {
            System.out.println("EXPLORE infowin " + ((android.widget.TextView) map.getInfoWindowView().findViewById(R.id.title)).getText());
        }
        map.clickInfoWindow();
        settle();
        System.out.println("EXPLORE2 " + screen());
        tap("Select zone");
        settle();
        System.out.println("EXPLORE3 " + screen());
    }

    @Test
    public void explore2() {
        signUp();
        menu("Find parking");
        await(ParkingMapActivity.class);
        settle();
        touch(R.id.mapSearchBarInput);
        type(R.id.mapSearchBarInput, "1002");
        pass(600);
        settle();
        System.out.println("EXPLORE4 " + screen());
        tap(R.id.filterButton);
        settle();
        pass(300);
        System.out.println("EXPLORE5 " + screen());
        android.view.View garage = null;
        android.view.ViewGroup c = Host.top().findViewById(R.id.filterSectionsContainer);
        for (int i = 0; i < c.getChildCount(); i++) if (c.getChildAt(i) instanceof com.veldavik.mobile.i18n.ToggleSetting && ((com.veldavik.mobile.i18n.ToggleSetting) c.getChildAt(i)).getLabel().getText().toString().equals("Garage")) garage = c.getChildAt(i);
        garage.findViewById(R.id.switchContainer).performClick();
        pass(300);
        System.out.println("EXPLORE5b " + com.veldavik.mobile.utils.AppData.getString("MAP_FILTER_OPTIONS"));
        back();
        settle();
        System.out.println("EXPLORE6 " + screen());
        tap(R.id.filterButton);
        settle();
        pass(300);
        c = Host.top().findViewById(R.id.filterSectionsContainer);
        for (int i = 0; i < c.getChildCount(); i++) if (c.getChildAt(i) instanceof com.veldavik.mobile.i18n.ToggleSetting) System.out.println("EXPLORE6b " + ((com.veldavik.mobile.i18n.ToggleSetting) c.getChildAt(i)).getLabel().getText() + " " + ((com.veldavik.mobile.i18n.ToggleSetting) c.getChildAt(i)).getField().isEnabled());
        back();
        settle();
        tap(R.id.locationListModeIcon);
        settle();
        System.out.println("EXPLORE7 " + screen());
        pass(100);
        System.out.println("EXPLORE7b " + screen());
        android.widget.ListView lv = Host.top().findViewById(R.id.nearbyZonesList);
        System.out.println("EXPLORE7c count=" + lv.getCount() + " children=" + lv.getChildCount() + " h=" + lv.getHeight() + " lp=" + lv.getLayoutParams().height + " parentH=" + ((android.view.View) lv.getParent()).getHeight());
        Host.top().getWindow().getDecorView().requestLayout();
        pass(100);
        System.out.println("EXPLORE7d count=" + lv.getCount() + " children=" + lv.getChildCount() + " h=" + lv.getHeight() + " lp=" + lv.getLayoutParams().height);
        tapItem("W Wacker Dr");
        settle();
        System.out.println("EXPLORE8 " + screen());
    }
}
