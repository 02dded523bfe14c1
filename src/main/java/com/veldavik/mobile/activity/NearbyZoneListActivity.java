/*
 * Shows a list of parking zones in one of three modes chosen from activity parameters: favorites,
 * where ids read from the stored FAVORITE_ZONES JSON are sent to the favorites endpoint; tutorial,
 * which uses a bundled raw JSON response; and nearby, which queries the server around the user's
 * location. Every path ends in populateZoneList, which parses the response's "data" array,
 * reorders the items according to the mode and the operator setting, and fills the adapter on the
 * UI thread. Data is reloaded on every resume rather than once at creation. Choosing a zone first
 * verifies it with the server, then hands it to the parking session flow or the zone info screen.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.NearbyZonesListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.AvailabilityZoneItem;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.utils.ZoneItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyZoneListActivity extends PActivity {

    /**
     * Created once in initComponents. Its row layout, and whether whole rows are clickable, depend
     * on the map_availability_enabled operator setting. Every load clears it and refills it.
     */
    private NearbyZonesListAdapter nearbyZonesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_zone_list);
        setupUI(findViewById(R.id.parent));
        // The adapter is built here because onCreate runs before onResume, so loadData always
        // finds nearbyZonesAdapter set.
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void initComponents() {
        // CHOOSE HEADER DEPENDING ON MODE
        if (activityParams.getBoolean("favoritesMode", false)) {
            ((PPTextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.nzl_favorites_title));
            // HIDE MAP BUTTON
            findViewById(R.id.mapButton).setVisibility(View.GONE);
        }
        // INITIALIZE NEARBY ZONES LIST
        AutoSizeListView nearbyZonesList = findViewById(R.id.nearbyZonesList);
        // With availability enabled, rows use the availability layout and get no row click
        // listener. Selection then goes only through the button handlers below, which read the row
        // position from the clicked view's tag.
        if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
            nearbyZonesAdapter = new NearbyZonesListAdapter(this, R.layout.availability_nearby_zone_list_item, true);
        } else {
            nearbyZonesAdapter = new NearbyZonesListAdapter(this, R.layout.nearby_zone_list_item, false);
            // A row tap verifies the zone and continues into the parking session flow, because
            // fwdAfterSelectZone is true.
            nearbyZonesList.setOnItemClickListener((adapterView, view, i, l) -> selectZone((ZoneItem) adapterView.getItemAtPosition(i), true));
        }
        nearbyZonesList.setAdapter(nearbyZonesAdapter);
    }

    private void loadData() {
        // CHECK MODE
        if (activityParams.getBoolean("favoritesMode", false)) {
            // LOAD FAVORITE ZONES
            if (AppData.has("FAVORITE_ZONES")) {
                loadFavoriteZones();
            } else {
                // Empties any previously shown list. Dismissing the alert navigates back, so
                // favorites mode with nothing stored leaves the screen.
                runOnUiThread(() -> nearbyZonesAdapter.clear());
                ViewUtils.alert(this, Strings.get(R.string.nzl_no_favorite_zones), "", this::navigateBack);
            }
        } else if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                // The bundled file is parsed into the same response shape the server returns, so
                // populateZoneList handles it unchanged. If the JSON fails to parse, the list is
                // left as it was and no message is shown.
                populateZoneList(new JSONObject(Utils.loadRawString(R.raw.park_right_tutorial_mock_nearby_zones)));
            } catch (JSONException ignored) {
            }
        } else {
            // LOAD NEARBY ZONES
            loadNearbyZones();
        }
    }

    private void loadNearbyZones() {
        showSpinner(Strings.get(R.string.fp_loading_zones));
        LatLng location = LocaleUtils.getUserLocation();
        // Coordinates are sent as decimal strings with a fixed radius of 5280 feet, which is one
        // mile.
        PRestService.getNearZonesWithOccupancy(new HashMap<String, String>() {{
            put("latitude", String.valueOf(location.latitude));
            put("longitude", String.valueOf(location.longitude));
            put("searchRadiusInFeet", "5280");
        }}, response -> {
            hideSpinner();
            populateZoneList(response);
        }, response -> {
            hideSpinner();
            // On failure only the empty-state view is shown; any rows already in the adapter stay.
            setViewVisibility(findViewById(R.id.noNearbyZones), true);
        });
    }

    private void loadFavoriteZones() {
        showSpinner(Strings.get(R.string.fp_loading_zones));
        PRestService.getFavoriteZones(new HashMap<String, String>() {{
            // The stored parkopedia ids are sent as one comma-separated value. For example,
            // entries with ids "p1" and "p2" become "p1,p2".
            put("parkopediaIds", getFavoriteZoneIdsForQuery());
        }}, response -> {
            hideSpinner();
            populateZoneList(response);
        }, response -> {
            hideSpinner();
            setViewVisibility(findViewById(R.id.noNearbyZones), true);
        });
    }

    private void populateZoneList(JSONObject response) {
        // Both clear and the later addAll are posted through runOnUiThread in that order, so the
        // old rows are removed before the new ones are added.
        runOnUiThread(() -> nearbyZonesAdapter.clear());
        try {
            ArrayList<ZoneItem> nearbyZones = Utils.parseZoneItems(response.getJSONArray("data"));
            // An empty "data" array and a missing or malformed "data" key both end in the same
            // empty-state view.
            if (!nearbyZones.isEmpty()) {
                runOnUiThread(() -> nearbyZonesAdapter.addAll(processZoneItems(nearbyZones)));
            } else
                setViewVisibility(findViewById(R.id.noNearbyZones), true);
        } catch (JSONException e) {
            e.printStackTrace();
            setViewVisibility(findViewById(R.id.noNearbyZones), true);
        }
    }

    /**
     * Favorites mode orders items by the stored favorites. Availability mode keeps the server's
     * order. Otherwise items are sorted nearest first.
     */
    private ArrayList<ZoneItem> processZoneItems(ArrayList<ZoneItem> zoneItems) {
        if (activityParams.getBoolean("favoritesMode", false)) {
            return processFavoritedZones(zoneItems);
        } else if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
            return zoneItems;
        } else {
            return sortZoneItemsByDistance(zoneItems);
        }
    }

    /**
     * Selection sort: each outer pass appends the nearest item not yet in the result. Trace with
     * distances 300, 100, 200: the first pass picks 100, the second 200 and the third 300.
     */
    private ArrayList<ZoneItem> sortZoneItemsByDistance(ArrayList<ZoneItem> zoneItems) {
        ArrayList<ZoneItem> sortedZoneItems = new ArrayList<>();
        for (ZoneItem zoneItemA : zoneItems) {
            ZoneItem closestZoneItem = null;
            for (ZoneItem zoneItemB : zoneItems) {
                // Because the comparison is strict, the item that comes earlier in the input wins
                // when two distances tie.
                if (!sortedZoneItems.contains(zoneItemB) && (closestZoneItem == null || zoneItemB.getDistanceInFeet() < closestZoneItem.getDistanceInFeet())) {
                    closestZoneItem = zoneItemB;
                }
            }
            sortedZoneItems.add(closestZoneItem);
        }
        return sortedZoneItems;
    }

    /**
     * The output follows the order of the stored favorites, not the server's order. Each stored id
     * claims at most one item, each item is claimed at most once, and stored ids with no matching
     * item are dropped.
     */
    private ArrayList<ZoneItem> processFavoritedZones(ArrayList<ZoneItem> zoneItems) {
        ArrayList<ZoneItem> favoriteZoneItems = new ArrayList<>();
        for (String zoneId : getFavoriteZoneIdsForProcessing()) {
            for (ZoneItem zoneItem : zoneItems) {
                // IF ALREADY FOUND IT
                if (favoriteZoneItems.contains(zoneItem))
                    continue;

                // An availability item is matched on its parkopedia id first. If that differs, the
                // else branch still compares its zone id, the same as for any other item.
                if (zoneItem instanceof AvailabilityZoneItem && ((AvailabilityZoneItem) zoneItem).getParkopediaId().equals(zoneId)) {
                    favoriteZoneItems.add(zoneItem);
                    break;
                } else if (zoneItem.getZoneId().equals(zoneId)) {
                    favoriteZoneItems.add(zoneItem);
                    break;
                }
            }
        }

        return favoriteZoneItems;
    }

    /**
     * Collects distinct, non-null parkopedia_id values; isNull also skips entries that lack the
     * key. With nothing stored, the default "[]" yields an empty string. A parse failure is
     * logged, and whatever was collected so far is returned.
     */
    private String getFavoriteZoneIdsForQuery() {
        ArrayList<String> favoriteZones = new ArrayList<>();
        try {
            List<JSONObject> favoriteObjects = JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("FAVORITE_ZONES", "[]")));
            for (JSONObject zone : favoriteObjects) {
                if (!zone.isNull("parkopedia_id") && !favoriteZones.contains(zone.getString("parkopedia_id"))) {
                    favoriteZones.add(zone.getString("parkopedia_id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return TextUtils.join(",", favoriteZones);
    }

    /**
     * With availability enabled, an entry's parkopedia_id is used, falling back to its zone_id
     * when the parkopedia_id is null. Otherwise only zone_id is used. Ids are not deduplicated
     * here, but a repeated id adds nothing, because processFavoritedZones skips items it has
     * already found.
     */
    private ArrayList<String> getFavoriteZoneIdsForProcessing() {
        ArrayList<String> favoriteZones = new ArrayList<>();
        try {
            List<JSONObject> favoriteObjects = JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("FAVORITE_ZONES", "[]")));
            for (JSONObject zone : favoriteObjects) {
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled") && !zone.isNull("parkopedia_id")) {
                    favoriteZones.add(zone.getString("parkopedia_id"));
                } else if (!zone.isNull("zone_id"))
                    favoriteZones.add(zone.getString("zone_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return favoriteZones;
    }

    /**
     * Zone data is always fetched fresh by zone id rather than taken from the list item. When
     * fwdAfterSelectZone is true, the parsed PZone goes to ParkingSessionUtils.selectZone, which
     * continues forward. When it is false, the PZone is stored in Session and ZoneInfoActivity is
     * opened.
     */
    private void selectZone(ZoneItem zoneItem, boolean fwdAfterSelectZone) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneId", zoneItem.getZoneId());
        }}, response -> {
            hideSpinner();
            try {
                if (fwdAfterSelectZone)
                    ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")), ParkingSessionUtils::navigateForwardAfterSelectZone);
                else {
                    Session.setZone(new PZone(response.getJSONObject("data")));
                    Router.go(ZoneInfoActivity.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    /* EVENTS */

    public void onToggleFavorite(View view) {
        // The adapter position comes from the view's tag, cast to int. A null item is ignored.
        ZoneItem zoneItem = nearbyZonesAdapter.getItem((int) view.getTag());
        if (zoneItem != null) {
            zoneItem.toggleFavorited();
            // Redraws the rows so the changed favorite state appears.
            nearbyZonesAdapter.notifyDataSetChanged();
        }
    }

    public void onMoreDetailsButtonClick(View view) {
        ZoneItem zoneItem = nearbyZonesAdapter.getItem((int) view.getTag());
        if (zoneItem != null) {
            // Unlike the pay button, this hands the list item to ZoneInfoActivity through Session
            // without a server check.
            Session.setZoneItem(zoneItem);
            Router.go(ZoneInfoActivity.class);
        }
    }

    public void onPayButtonClick(View view) {
        ZoneItem zoneItem = nearbyZonesAdapter.getItem((int) view.getTag());
        if (zoneItem != null)
            selectZone(zoneItem, true);
    }

    public void onMapButtonClick(View view) {
        // When this list was opened from the map, finishing returns to that map instead of opening
        // another one. Otherwise the map is opened with a flag marking that it came from this
        // list.
        if (activityParams.getBoolean("fromMapActivity", false)) {
            finish();
        } else {
            Router.go(ParkingMapActivity.class, new HashMap<String, Object>(){{
                put("fromNearbyZoneListActivity", true);
            }});
        }
    }
}
