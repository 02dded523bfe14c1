/*
 * Shows parking zones on a Google map around a focus point and lets the user search by zone number
 * or place name. Once the map is ready, initMap sets up listeners and a ClusterManager; each
 * camera idle records the camera state and asks the server for zones within a radius of the focus
 * point. The response refills the cluster manager, whose ZoneRenderer records each rendered marker
 * in zoneMarkers or zoneClusterMarkers, so marker clicks and info windows can find their ZoneItem.
 * The search bar waits 500 ms after typing before querying zone numbers, place autocomplete and
 * stored search history; picking a place or zone moves the camera, which triggers another zone
 * load.
 */
package com.veldavik.mobile.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PlacesAutoCompleteAdapter;
import com.veldavik.mobile.adapters.RecentZonesListAdapter;
import com.veldavik.mobile.fragments.PMapFragment;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.AvailabilityZoneItem;
import com.veldavik.mobile.utils.GooglePlaceAutocompleteResult;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PRecentZone;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Permissions;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.utils.ZoneItem;
import com.veldavik.mobile.utils.ui.ClearableEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-click listener for both place lists (autocomplete and history) and as the
 * callback that receives the GoogleMap.
 */
public class ParkingMapActivity extends PFragmentActivity implements AdapterView.OnItemClickListener, OnMapReadyCallback {

    private GoogleMap map;

    /**
     * The zone marker whose info window showInfoWindow last opened; isInfoWindowVisible checks it
     * so a zone reload does not wipe a marker the user is looking at.
     */
    private Marker selectedMarker;
    /**
     * Replaced on each setUserPositionMarker call; its info window is suppressed and its clicks
     * are consumed without action.
     */
    private Marker userPositionMarker;

    private ScrollView recentZonesScrollContainer;

    private ScrollView mapSearchScrollContainer;

    private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    private PlacesAutoCompleteAdapter placesSearchHistoryAdapter;
    private RecentZonesListAdapter recentZonesAdapter;

    private ClearableEditText mapSearchBarInput;

    private PPTextView zoneNumberHelpButton;

    private PPTextView mapSearchZoneListHeader;
    private RelativeLayout mapSearchZoneList;

    /**
     * Centre for zone queries and autocomplete bias; initMap sets it first, and each handled
     * camera idle replaces it with the camera target.
     */
    private LatLng focusedMapCoordinates;
    /**
     * Latest search-bar text, reset to empty when the trimmed input is under 3 characters; read by
     * the delayed search task and by the keyboard action.
     */
    private String mapSearchInput;

    private ClusterManager<ZoneItem> zoneClusterManager;

    // rendered zone markers and cluster markers, keyed by marker id
    private final HashMap<String, ZoneItem> zoneMarkers = new HashMap<>();
    private final HashMap<String, Cluster<ZoneItem>> zoneClusterMarkers = new HashMap<>();

    /**
     * Used before the first handled camera idle, while mapBounds is still null; 5280 feet is one
     * mile.
     */
    private static final int DEFAULT_SEARCH_RADIUS_IN_FEET = 5280;
    /**
     * Screen padding kept around the items when the camera zooms to fit a clicked cluster.
     */
    private static final int PADDING_PIXELS = 100;
    /**
     * Only a starting value: Color.colorToHSV overwrites all three entries, so the hue actually
     * used comes from the item's colour.
     */
    private static final float DEFAULT_ZONE_MARKER_HUE = 300f;

    // camera state kept for the cluster renderer and the search radius
    private float maxZoomLevel;
    private LatLngBounds mapBounds;
    private CameraPosition cameraPosition;

    /**
     * If we are clicking on a google autocomplete location result we want to ignore the updating of the search list
     */
    private boolean goingToPlace = false;

    /**
     * Set when a zone marker is clicked or its info window opened, and cleared by the next handled
     * camera idle; while set, zone reloads keep the current markers.
     */
    private boolean showingInfoWindow = false;

    /**
     * While true, camera-idle events are ignored; a delayed task on cameraIdleGuardHandler clears
     * it 500 ms after it is set.
     */
    private boolean cameraIdleGuard = false;
    private Handler cameraIdleGuardHandler = new Handler();

    /**
     * Zone id that selectZone wants focused; the renderer opens that zone's marker when it appears
     * after the reload, then clears this.
     */
    private String zoneSearchFocusOnMapZoneId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_map);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads zones when the user returns; skipped before onMapReady (map still null) and in
        // the tutorial, where the zones come from a bundled file.
        if (map != null && !activityParams.getBoolean("tutorialFlow", false)) {
            getNearZonesWithOccupancy();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Arrives asynchronously after getMapAsync in initComponents, so every map-dependent setup
        // happens in initMap, not in onCreate.
        map = googleMap;
        initMap();
    }

    /**
    Handles user selecting an autocomplete google places result
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        final GooglePlaceAutocompleteResult place = (GooglePlaceAutocompleteResult) adapterView.getItemAtPosition(i);
        // Set before setText so the text watcher skips the one search that setText would otherwise
        // schedule, then resets the flag.
        goingToPlace = true;
        mapSearchBarInput.setText(place.getDescription());
        // Runs the bar's current left action; while the search overlay is open this is the action
        // set on focus, which hides the panel and shows the map.
        mapSearchBarInput.callLeftTouchAction();

        PRestService.googlePlacesDetail(new HashMap<String, String>() {{
            put("placeId", place.getId());
        }}, response -> {
            // The place is saved to history only after the details request succeeds, before the
            // JSON is parsed.
            addEntryToPlacesSearchHistory(place.getId(), place.getDescription());
            runOnUiThread(() -> {
                try {
                    JSONObject locationJson = response.getJSONObject("data").getJSONObject("geometry").getJSONObject("location");
                    // A missing lat or lng becomes 0.0 instead of throwing.
                    LatLng geolocation = new LatLng(locationJson.optDouble("lat", 0.0), locationJson.optDouble("lng", 0.0));
                    setUserPositionMarker(geolocation);
                    // Keeps the current zoom and only recentres; the camera idle that follows
                    // loads zones around the new point.
                    runOnUiThread(() -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(geolocation, map.getCameraPosition().zoom)));
                } catch (JSONException ignored) {}
            });
        }, error -> {});
    }

    public void onMyLocationButtonClick(View v) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LocaleUtils.getUserLocation(), map.getCameraPosition().zoom));
    }

    public void onNearbyZoneListClick(View v) {
        if (activityParams.getBoolean("fromNearbyZoneListActivity", false)) {
            Router.back();
        } else {
            Router.go(NearbyZoneListActivity.class, new HashMap<String, Object>() {{
                put("fromMapActivity", true);
            }});
        }
    }

    public void onLocationFiltersClick(View v) {
        Router.go(MapFiltersActivity.class);
    }

    private void initComponents() {
        // The side menu is used only when the screen was not opened from the nearby-zone list or
        // from home; in those cases a back button is shown instead.
        setMenuEnabled(!activityParams.getBoolean("fromNearbyZoneListActivity", false) && !activityParams.getBoolean("fromHomeActivity", false), 2);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        PMapFragment mapFragment = (PMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        // The map is not ready yet; onMapReady receives it later and calls initMap.
        mapFragment.getMapAsync(this);

        setViewVisibility(findViewById(R.id.locationListModeIcon), Whitelabel.getOperatorSettings().isEnabled("location_list_mode_enabled"));

        // Both run before the map is ready; initMapFilterData's success path therefore checks map
        // for null before loading zones.
        initMapComponents();
        initMapFilterData();
    }

    private void setUserPositionMarker(LatLng position) {
        // Only one user-position marker exists at a time; the old one is removed before the new
        // one is added.
        if (userPositionMarker != null) {
            userPositionMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        // Draws above the zone markers, which keep the default z-index of 0.
        markerOptions.zIndex(1.0f);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_position_marker));
        userPositionMarker = map.addMarker(markerOptions);
    }

    private void initMap() {
        // With location permission the map shows the device position; otherwise the GPS dialog is
        // shown and the camera moves to the operator's default coordinates.
        if (Permissions.isGranted(Permissions.LOCATION_PERMISSIONS)) {
            map.setMyLocationEnabled(true);
        } else {
            showGPSDialog();
            try {
                // The setting is expected as two comma-separated numbers, latitude first; any
                // parse or index error is logged and the camera stays where it is.
                String[] mapCoordinates = Whitelabel.getOperatorSettings().getString("default_map_coordinates").split(",");
                LatLng mapFocusLatLng = new LatLng(Double.parseDouble(mapCoordinates[0]), Double.parseDouble(mapCoordinates[1]));
                map.animateCamera(CameraUpdateFactory.newLatLng(mapFocusLatLng));
            } catch (Exception e) {
                PLog.e("Couldn't process map location: ", e.getMessage());
            }
        }

        // Both built-in controls are hidden; the layout provides its own location button, handled
        // by onMyLocationButtonClick.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // only zone markers get an info window
                if (marker.equals(userPositionMarker) || zoneMarkers.get(marker.getId()) == null) {
                    return null;
                }
                View v = getLayoutInflater().inflate(R.layout.info_window, null);
                ((PPTextView) v.findViewById(R.id.title)).setText(marker.getTitle());

                // Availability and action text are filled in only when map availability is enabled
                // and the white-label is ParkRight; otherwise the window shows just the title.
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled") && Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
                    PPTextView availabilityText = v.findViewById(R.id.availabilityText);

                    String availabilityString = "";
                    // A value of -1 or less means no data; available spaces take priority, then
                    // total spaces, and with neither the text view is hidden.
                    if (zoneMarkers.get(marker.getId()).getAvailableSpaces() > -1) {
                        availabilityString = Strings.get(R.string.zi_available_spaces, zoneMarkers.get(marker.getId()).getAvailableSpaces());
                    } else if (zoneMarkers.get(marker.getId()).getTotalSpaces() > -1) {
                        availabilityString = Strings.get(R.string.zi_total_spaces, zoneMarkers.get(marker.getId()).getTotalSpaces());
                    }

                    if (!availabilityString.isEmpty()) {
                        availabilityText.setVisibility(View.VISIBLE);
                        availabilityText.setText(availabilityString);
                    } else {
                        availabilityText.setVisibility(View.GONE);
                    }

                    String actionText = Strings.get(R.string.zone_more_details);
                    String or = " " + Strings.get(R.string.or) + " ";
                    String payWith = Strings.get(R.string.pay_with, MobileApp.getOperatorSettings().getCurrencySymbol());

                    SpannableStringBuilder str;
                    // For paid zones the text is action, " or ", pay-with: with a 12-character
                    // action and a 4-character " or ", characters 0–12 are bold, 12–16 italic, and
                    // 16 to the end bold.
                    if (zoneMarkers.get(marker.getId()).isPaid()) {
                        str = new SpannableStringBuilder(actionText + or + payWith);
                        str.setSpan(new StyleSpan(Typeface.BOLD), 0, actionText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        str.setSpan(new StyleSpan(Typeface.ITALIC), actionText.length(), actionText.length() + or.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        str.setSpan(new StyleSpan(Typeface.BOLD), actionText.length() + or.length(), str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        str = new SpannableStringBuilder(actionText);
                        str.setSpan(new StyleSpan(Typeface.BOLD), 0, actionText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    PPTextView actionTextView = v.findViewById(R.id.actionText);
                    actionTextView.setText(str);
                }

                return v;
            }
        });

        map.setOnCameraIdleListener(() -> {
            // The guard limits zone loads to one per 500 ms however many idle events arrive; the
            // tutorial never reloads because it uses fixed mock zones.
            if (!cameraIdleGuard && !activityParams.getBoolean("tutorialFlow", false)) {
                // ignore further idle events for 500 ms
                cameraIdleGuard = true;
                cameraIdleGuardHandler.postDelayed(() -> cameraIdleGuard = false, 500);

                // Saved for the renderer's shouldRenderAsCluster and for getSearchRadius, which
                // read these fields instead of the map.
                cameraPosition = map.getCameraPosition();
                focusedMapCoordinates = cameraPosition.target;
                maxZoomLevel = map.getMaxZoomLevel();
                mapBounds = map.getProjection().getVisibleRegion().latLngBounds;

                // If the user has an info window open, the markers are kept rather than reloaded;
                // the flag is then cleared so the next idle reloads normally.
                if (!isInfoWindowVisible()) {
                    getNearZonesWithOccupancy();
                }
                showingInfoWindow = false;
            }
        });

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        map.setOnMarkerClickListener(marker -> {
            // handle cluster markers click
            if (zoneClusterMarkers.containsKey(marker.getId())) {
                // Cluster markers go to the cluster manager, which passes them to the cluster
                // click listener set below; that listener zooms to fit the cluster.
                return zoneClusterManager.onMarkerClick(marker);
            }

            // handle individual zone markers click
            if (zoneMarkers.containsKey(marker.getId())) {
                // Setting the flag first means the camera idle after this animation does not
                // reload and replace the marker whose window is about to open.
                showingInfoWindow = true;
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                return zoneClusterManager.onMarkerClick(marker);
            }

            // Returning false for other markers, such as the user-position marker, leaves the
            // map's default click handling in place.
            return false;
        });

        // Info-window clicks are handled by ZoneClusterManager.onInfoWindowClick, which opens zone
        // details.
        map.setOnInfoWindowClickListener(marker -> zoneClusterManager.onInfoWindowClick(marker));

        // Cluster manager with the zone renderer.
        zoneClusterManager = new ZoneClusterManager(this, map);

        zoneClusterManager.setRenderer(new ZoneRenderer(this, map, zoneClusterManager));

        zoneClusterManager.setOnClusterClickListener(cluster -> {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (ZoneItem item : cluster.getItems()) {
                builder.include(item.getPosition());
            }
            // Fits every item of the cluster on screen with PADDING_PIXELS of margin, which
            // usually splits the cluster at the new zoom.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), PADDING_PIXELS));
            return true;
        });

        // initial camera position
        if (activityParams.getBoolean("tutorialFlow", false)) {
            // The tutorial starts at the operator's default coordinates; if they fail to parse,
            // focusedMapCoordinates is left unset.
            try {
                String[] mapCoordinates = Whitelabel.getOperatorSettings().getString("default_map_coordinates").split(",");
                LatLng mapFocusLatLng = new LatLng(Double.parseDouble(mapCoordinates[0]), Double.parseDouble(mapCoordinates[1]));
                focusedMapCoordinates = mapFocusLatLng;
            } catch (Exception ignored) {}
        } else {
            // Outside the tutorial the map starts at the user's location and shows the position
            // marker there.
            focusedMapCoordinates = LocaleUtils.getUserLocation();
            setUserPositionMarker(focusedMapCoordinates);
        }
        // moveCamera jumps without animation; the zoom level comes from operator settings.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(focusedMapCoordinates, Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level")));

        // Shown until the zone request returns; its success and error handlers both call
        // hideSpinner.
        showSpinner(Strings.get(R.string.fp_loading_zones));

        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                // The tutorial loads zones from a bundled raw JSON file and clusters them once; no
                // server request is made.
                ArrayList<ZoneItem> zoneItems = Utils.parseZoneItems(new JSONArray(Utils.loadRawString(R.raw.park_right_tutorial_mock_locations)));
                for (ZoneItem item : zoneItems) {
                    zoneClusterManager.addItem(item);
                }
                zoneClusterManager.cluster();
            } catch (JSONException ignored) {}

        } else {
            getNearZonesWithOccupancy();
        }

        // Shown only when both settings are on and the user has not disabled the tutorial dialog.
        if (Whitelabel.getOperatorSettings().isEnabled("zone_entry_tutorial_dialog_enabled") && Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled") && !AppData.getBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG")) {
            Utils.showZoneEntryTutorialDialog(this);
        }
    }

    /**
     * Routes marker and info-window events, using zoneMarkers to tell zone markers from others.
     */
    private class ZoneClusterManager extends ClusterManager<ZoneItem> {

        ZoneClusterManager(Context context, GoogleMap map) {
            super(context, map);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // clicks on the user position marker are consumed
            if (marker.equals(userPositionMarker)) {
                // Returning true consumes the click, so the user-position marker never opens an
                // info window or moves the camera.
                return true;
            } else if (!zoneMarkers.containsKey(marker.getId())) {
                // Markers not known as zones, such as cluster markers, get the library's default
                // handling.
                return super.onMarkerClick(marker);
            }

            // Zone marker clicks open the custom info window with a freshly built title.
            showInfoWindow(marker);
            return true;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            ZoneItem zoneItem = zoneMarkers.get(marker.getId());
            // ParkRight availability items already carry the data ZoneInfoActivity needs and go
            // there directly; other items first fetch the zone by number through
            // selectZoneForDetailsFromNumber.
            if (zoneItem instanceof AvailabilityZoneItem && Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
                Session.setZoneItem(zoneItem);
                Router.go(ZoneInfoActivity.class);
            } else {
                selectZoneForDetailsFromNumber(zoneItem);
            }
        }
    }

    /**
     * Renders zones and clusters and records each rendered marker id in zoneMarkers or
     * zoneClusterMarkers.
     */
    private class ZoneRenderer extends DefaultClusterRenderer<ZoneItem> {

        ZoneRenderer(Context context, GoogleMap map, ClusterManager<ZoneItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<ZoneItem> cluster) {
            // A group is drawn as a cluster only if it has 2 or more items, the zoom is below the
            // map's maximum and grouping is enabled; for example, 3 zones at zoom 14 with max 21
            // form a cluster, and at zoom 21 they show separately. Before the first idle the
            // default zoom setting is used.
            return cluster.getSize() > 1
                    && ((cameraPosition != null ? cameraPosition.zoom : Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level")) < maxZoomLevel)
                    && MobileApp.getOperatorSettings().isMapGroupingEnabled();
        }

        @Override
        protected void onBeforeClusterItemRendered(ZoneItem item, MarkerOptions markerOptions) {
            // Zones whose occupancy input method is "0", or any zone when the white-label has a
            // custom marker, use the item's drawable; all others use a default pin tinted with the
            // item colour's hue.
            if ("0".equals(item.getOccupancyInputMethodId()) || Whitelabel.hasCustomMapMarker()) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getMarkerResource()));
            } else {
                float[] hsv = {DEFAULT_ZONE_MARKER_HUE, 100, 100};
                Color.colorToHSV(item.getColor(), hsv);
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]));
            }
        }

        @Override
        protected void onClusterItemRendered(ZoneItem clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // The id is recorded after the library has added the marker, so clicks and info
            // windows can find this item.
            zoneMarkers.put(marker.getId(), clusterItem);

            // focus on the tutorial zone during the app tutorial
            if (activityParams.getBoolean("tutorialFocusOnZone", false) && ((AvailabilityZoneItem) zoneMarkers.get(marker.getId())).getParkopediaId().equals("394118")) {
                // In the tutorial focus mode, only the item with the fixed id is centred and has
                // its info window opened.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                zoneClusterManager.onMarkerClick(marker);
            }

            // focus on the zone picked in the zone search
            if (MobileApp.getOperatorSettings().isZoneSearchFocusOnMap() && clusterItem.getZoneId().equals(zoneSearchFocusOnMapZoneId)) {
                // Cleared before focusing so later re-renders of the same zone do not refocus it.
                zoneSearchFocusOnMapZoneId = null;
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                zoneClusterManager.onMarkerClick(marker);
            }
        }

        @Override
        protected void onClusterRendered(Cluster<ZoneItem> cluster, Marker marker) {
            // Lets the map's marker-click listener send clicks on this marker to the cluster
            // manager.
            zoneClusterMarkers.put(marker.getId(), cluster);
        }
    }

    private void initMapComponents() {
        // The filter button appears only when map filters are enabled for the operator.
        setViewVisibility(findViewById(R.id.filterButton), Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled"));

        RelativeLayout.LayoutParams locationButtonParams = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.myLocationButton)).getLayoutParams();

        // ParkRight shows the availability bar below the location button
        if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
            LinearLayout parkingMapAvailabilityContainer = findViewById(R.id.parkingMapAvailabilityContainer);
            parkingMapAvailabilityContainer.setVisibility(View.VISIBLE);
            // ParkRight shows the availability bar and places the location button above it; other
            // operators pin the button to the bottom.
            locationButtonParams.addRule(RelativeLayout.ABOVE, parkingMapAvailabilityContainer.getId());
        } else {
            locationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        recentZonesScrollContainer = findViewById(R.id.recentZonesScrollContainer);

        recentZonesAdapter = new RecentZonesListAdapter(this, R.layout.places_zone_list_row);

        PPTextView recentZonesListHeader = findViewById(R.id.recentZonesListHeader);
        recentZonesListHeader.setText(Strings.get(R.string.fp_recent_zones));

        AutoSizeListView recentZonesList = findViewById(R.id.recentZonesList);
        recentZonesList.setAdapter(recentZonesAdapter);
        // Tapping a recent zone goes through selectZone, so it is verified on the server like a
        // typed number.
        recentZonesList.setOnItemClickListener((adapterView, view, i, l) -> {
            PRecentZone recentZone = (PRecentZone) adapterView.getItemAtPosition(i);
            selectZone(recentZone.getNumber());
        });

        zoneNumberHelpButton = findViewById(R.id.zoneNumberHelpButton);

        mapSearchScrollContainer = findViewById(R.id.mapSearchScrollContainer);

        mapSearchZoneListHeader = findViewById(R.id.mapSearchZoneListHeader);
        mapSearchZoneListHeader.setText(Strings.get(R.string.fp_matching_zone));
        mapSearchZoneList = findViewById(R.id.mapSearchZoneList);

        placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_list_row);
        AutoSizeListView mapSearchList = findViewById(R.id.mapSearchList);
        mapSearchList.setAdapter(placesAutoCompleteAdapter);
        // Both lists use this activity's onItemClick, so a history entry is handled the same way
        // as a fresh autocomplete result.
        mapSearchList.setOnItemClickListener(this);

        placesSearchHistoryAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_history_list_row);
        AutoSizeListView mapSearchHistoryList = findViewById(R.id.mapSearchHistoryList);
        mapSearchHistoryList.setAdapter(placesSearchHistoryAdapter);
        mapSearchHistoryList.setOnItemClickListener(this);

        mapSearchBarInput = findViewById(R.id.mapSearchBarInput);
        mapSearchBarInput.setHint(Strings.get(R.string.fp_map_search_field_hint));
        mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
        mapSearchBarInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                mapSearchInput = editable.toString();
                String trimmedInput = mapSearchInput.trim();

                // With fewer than 3 trimmed characters the lists are cleared and recent zones
                // shown; "  ab " trims to "ab" (2 characters), so no search runs.
                if (trimmedInput.length() < 3) {
                    clearSearchLists();
                    showRecentZones();
                } else {
                    hideRecentZones();
                }

                // Any pending search is cancelled on each change, so only the text after a 500 ms
                // pause is searched.
                mapSearchHandler.removeCallbacks(mapSearchTask);

                // A change made by picking a place consumes the flag and schedules no search.
                if (goingToPlace) {
                    goingToPlace = false;
                } else {
                    if (trimmedInput.length() >= 3) {
                        mapSearchHandler.postDelayed(mapSearchTask, 500);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });

        mapSearchBarInput.setFocusTouchAction(() -> {
            // Runs only when the overlay is hidden, so repeated taps while searching do not reset
            // it; it switches the left icon to a back arrow that closes the panel.
            if (findViewById(R.id.mapSearchOverlay).getVisibility() == View.GONE) {
                findViewById(R.id.mapSearchOverlay).setVisibility(View.VISIBLE);
                if (Whitelabel.getOperatorSettings().isEnabled("find_parking_search_help_bar_enabled") && !AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED")) {
                    zoneNumberHelpButton.setVisibility(View.VISIBLE);
                }
                mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.back_arrow_icon));
                mapSearchBarInput.setLeftTouchAction(() -> {
                    hideSearchPanelAndShowMap();
                    return null;
                });
                // Reopening with text already in the bar repeats the search immediately instead of
                // showing recent zones.
                if (mapSearchBarInput.getText().length() > 0) {
                    hideRecentZones();
                    searchMap(mapSearchBarInput.getText().toString());
                } else {
                    showRecentZones();
                }
            }
            return null;
        });

        mapSearchBarInput.setOnEditorActionListener((textView, actionId, event) -> {
            // Handles the Done action, or a key-down with action id 0; all-digit input such as
            // "123" is treated as a zone number, otherwise the first autocomplete row is clicked.
            if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == 0 && event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (mapSearchInput != null && mapSearchInput.matches("[0-9]+")) {
                    selectZone(mapSearchInput);
                } else if (placesAutoCompleteAdapter.getCount() > 0) {
                    mapSearchList.performItemClick(mapSearchList.getChildAt(0), 0, mapSearchList.getItemIdAtPosition(0));
                }
            }
            // Always returns true, so the keyboard does not perform its own action.
            return true;
        });

        // Recent zones are loaded once at startup and only if stored.
        if (AppData.has("RECENT_ZONES")) {
            loadRecentZones();
        }

        // The help button is wired only until the user dismisses it; the dismissal is saved in
        // AppData.
        if (!AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED")) {
            setZoneNumberHelpButton();
        }
    }

    private void initMapFilterData() {
        // Without map filters no request is made and zones load on the normal camera path.
        if (!Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled")) {
            return;
        }

        showSpinner(Strings.get(R.string.loading));
        // On success every filter option is stored as enabled, then zones are reloaded if the map
        // is ready and this is not the tutorial.
        PRestService.getMapFilters(successParams -> {
            hideSpinner();
            setAllFiltersOn(successParams);
            if (map != null && !activityParams.getBoolean("tutorialFlow", false)) {
                getNearZonesWithOccupancy();
            }
        }, errorParams -> hideSpinner());
    }

    /**
     * Builds a copy of the server's filter groups with every option enabled and saves it under
     * MAP_FILTER_OPTIONS; a JSON error stops the build and keeps whatever was saved before it.
     */
    private void setAllFiltersOn(JSONObject jsonObject) {
        try {
            JSONArray allMapFilterOptions = new JSONArray();
            for (JSONObject filterGroup : JSONUtils.jsonArrayToList(jsonObject.getJSONArray("data"))) {
                JSONObject filterGroupObject = new JSONObject();
                String filterGroupName = filterGroup.getString("name");
                filterGroupObject.put("name", filterGroupName);

                JSONArray filterOptions = new JSONArray();
                for (JSONObject option : JSONUtils.jsonArrayToList(filterGroup.getJSONArray("options"))) {
                    String optionName = option.getString("name");
                    JSONObject filterOption = new JSONObject();
                    filterOption.put("name", optionName);
                    filterOption.put("enabled", true);
                    filterOptions.put(filterOption);
                }
                filterGroupObject.put("options" , filterOptions);
                allMapFilterOptions.put(filterGroupObject);
                AppData.setString("MAP_FILTER_OPTIONS", allMapFilterOptions.toString());
            }
        } catch (JSONException ignored) {}

    }

    /**
     * Posted to the UI thread because it is also called from the selectZone network callback.
     */
    private void hideSearchPanelAndShowMap() {
        runOnUiThread(() -> {
            hideKeyboard();
            findViewById(R.id.mapSearchOverlay).setVisibility(View.GONE);
            recentZonesScrollContainer.setVisibility(View.GONE);
            mapSearchScrollContainer.setVisibility(View.GONE);
            zoneNumberHelpButton.setVisibility(View.GONE);
            mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
            // Clearing the left action means tapping the search icon does nothing until the bar is
            // focused again.
            mapSearchBarInput.setLeftTouchAction(null);
            mapSearchBarInput.hideClearButton();
        });
    }

    /**
     * Also resets mapSearchInput, so the keyboard action after clearing finds no zone number.
     */
    private void clearSearchLists() {
        mapSearchInput = "";
        placesAutoCompleteAdapter.clear();
        placesSearchHistoryAdapter.clear();
    }

    private void showRecentZones() {
        findViewById(R.id.mapSearchListResultsHeader).setVisibility(View.GONE);
        mapSearchScrollContainer.setVisibility(View.GONE);
        // The recent-zones container is shown only if it has entries, and is scrolled back to the
        // top.
        if (recentZonesAdapter.getCount() > 0) {
            recentZonesScrollContainer.setVisibility(View.VISIBLE);
            recentZonesScrollContainer.scrollTo(0,0);
        } else {
            recentZonesScrollContainer.setVisibility(View.GONE);
        }
    }

    private void hideRecentZones() {
        recentZonesScrollContainer.setVisibility(View.GONE);
        // The results container is shown only when the bar has text.
        if (mapSearchBarInput.getText().length() > 0) {
            mapSearchScrollContainer.setVisibility(View.VISIBLE);
        } else {
            mapSearchScrollContainer.setVisibility(View.GONE);
        }
    }

    private final Handler mapSearchHandler = new Handler();
    /**
     * Reads mapSearchInput when it runs, not when posted, so the search uses the text as it stands
     * after the pause.
     */
    private final Runnable mapSearchTask = new Runnable() {
        public void run() {
            searchMap(mapSearchInput);
        }
    };

    /**
     * Runs the zone-number check only for all-digit input and always runs the autocomplete and
     * history searches; for "42" all three run, for "main st" the zone row is closed instead.
     */
    private void searchMap(String searchInput) {
        String trimmedInput = searchInput.trim();

        // search for zone number
        if (trimmedInput.matches("[0-9]+")) {
            // checkZone only shows a matching-zone row; selecting it calls selectZone.
            checkZone(trimmedInput);
        } else {
            closeMatchingZoneList();
        }
        // search for google places suggestions
        searchGooglePlacesAutocomplete(trimmedInput);
        searchPlacesSearchHistory(trimmedInput);
        mapSearchScrollContainer.scrollTo(0,0);
    }

    private void searchGooglePlacesAutocomplete(String searchInput) {
        PRestService.googlePlacesAutocomplete(new HashMap<String, String>() {{
            put("input", searchInput);
            // The current focus point is sent with the input so suggestions can be biased toward
            // the visible area.
            put("latitude", "" + focusedMapCoordinates.latitude);
            put("longitude", "" + focusedMapCoordinates.longitude);
        }}, response -> {
            // Old suggestions are cleared before new ones are added, each through runOnUiThread in
            // that order.
            runOnUiThread(placesAutoCompleteAdapter::clear);
            try {
                ArrayList<GooglePlaceAutocompleteResult> googlePlaceAutocompleteResults = new ArrayList<>();
                JSONArray resultsJson = response.getJSONArray("data");
                for (int ii = 0; ii < resultsJson.length(); ii++) {
                    GooglePlaceAutocompleteResult result = new GooglePlaceAutocompleteResult(resultsJson.getJSONObject(ii).getString("place_id"), resultsJson.getJSONObject(ii).getString("description"));
                    googlePlaceAutocompleteResults.add(result);
                }
                runOnUiThread(() -> placesAutoCompleteAdapter.addAll(googlePlaceAutocompleteResults));

                // The header is always shown after a response; either the list or the no-results
                // text is visible, depending on whether any result was parsed.
                setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
                setViewVisibility(findViewById(R.id.mapSearchList), googlePlaceAutocompleteResults.size() > 0);
                setViewVisibility(findViewById(R.id.mapSearchListNoResults), googlePlaceAutocompleteResults.size() == 0);
            } catch (JSONException ignored) {}
        }, errorParams -> {
            runOnUiThread(placesAutoCompleteAdapter::clear);
            setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
            setViewVisibility(findViewById(R.id.mapSearchList), false);
            setViewVisibility(findViewById(R.id.mapSearchListNoResults), true);
        });
    }

    private void searchPlacesSearchHistory(String searchInput) {
        runOnUiThread(placesSearchHistoryAdapter::clear);

        // Lowercases and strips everything except ASCII letters and digits on both sides, so "Main
        // St." becomes "mainst" and input "main s" ("mains") matches it.
        String trimmedInput = searchInput.toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "");

        ArrayList<GooglePlaceAutocompleteResult> searchHistoryResults = new ArrayList<>();
        // Matching is a substring test on the stripped descriptions; history order, newest first,
        // is kept.
        Stream.of(getPlacesSearchHistory()).filter(googlePlaceAutocompleteResult -> googlePlaceAutocompleteResult.getDescription().toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "").contains(trimmedInput)).forEach(searchHistoryResults::add);

        setViewVisibility(findViewById(R.id.mapSearchHistoryListHeader), searchHistoryResults.size() > 0);
        runOnUiThread(() -> placesSearchHistoryAdapter.addAll(searchHistoryResults));
    }

    private void setZoneNumberHelpButton() {
        final Drawable clearTextIcon = ViewUtils.getDrawable(this, R.drawable.delete_icon);
        zoneNumberHelpButton.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getDrawable(this, R.drawable.question_mark_circle_icon), null, clearTextIcon, null);
        zoneNumberHelpButton.setOnTouchListener((view, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                // A touch released over the clear icon at the right end dismisses the hint
                // permanently; for example, width 400, right padding 20 and icon width 40 mean x >
                // 340 dismisses, and anything else opens help.
                if (event.getX() > zoneNumberHelpButton.getWidth() - zoneNumberHelpButton.getPaddingRight() - clearTextIcon.getIntrinsicWidth()) {
                    zoneNumberHelpButton.setVisibility(View.GONE);
                    AppData.setBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED", true);
                    // Returning false after hiding lets the view continue its own handling of the
                    // touch.
                    return false;
                } else {
                    hideKeyboard();
                    onHelpButtonClick(null);
                }
            }
            return true;
        });
    }

    private void loadRecentZones() {
        // load recent zones
        try {
            ArrayList<PRecentZone> recentZones = new ArrayList<>();
            // Stored as a JSON array of objects with zonenumber and zonename; a parse error drops
            // every entry.
            List<JSONObject> recentZonesJson = JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("RECENT_ZONES")));
            for (JSONObject zoneJson : recentZonesJson) {
                recentZones.add(new PRecentZone(zoneJson.getString("zonenumber"), zoneJson.getString("zonename")));
            }
            runOnUiThread(() -> recentZonesAdapter.addAll(recentZones));
        } catch (JSONException ignored) {
        }
    }

    private void checkZone(String zoneNumber) {
        // Verifies a typed number against the server and shows one tappable row using the number
        // the server returned; on error the row is removed.
        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", zoneNumber);
        }}, response -> {
            try {
                String verifiedZoneNumber = new PZone(response.getJSONObject("data")).getZoneNumber();

                runOnUiThread(() -> {
                    mapSearchZoneList.removeAllViews();
                    View row = getLayoutInflater().inflate(R.layout.places_zone_list_row, mapSearchZoneList, false);
                    setViewText(row.findViewById(R.id.result_item), Strings.get(R.string.fp_parking_zone) + " " + verifiedZoneNumber);

                    row.setOnClickListener(rowView -> {
                        // The row selects the verified number, not the raw input.
                        if (verifiedZoneNumber != null) {
                            selectZone(verifiedZoneNumber);
                        }
                    });
                    mapSearchZoneList.addView(row);
                    mapSearchZoneListHeader.setVisibility(View.VISIBLE);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, errorParams -> closeMatchingZoneList());
    }

    /**
     * Search for a matching zone number given the entire user input.
     * Verify that the zone exists
     * Start Zone Entry Flow
     * @param searchInput - user input to search for a valid zone number
     */
    private void selectZone(String searchInput) {
        // The spinner stays up until the zone check responds, on either the success or the error
        // path.
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", searchInput);
        }}, response -> {
            hideSpinner();
            try {
                PZone verifiedZone = new PZone(response.getJSONObject("data"));
                // In focus-on-map mode the panel closes and the camera moves to the zone; the
                // camera idle reloads zones, and the renderer then opens the info window of the
                // marker whose zone id matches zoneSearchFocusOnMapZoneId.
                if (MobileApp.getOperatorSettings().isZoneSearchFocusOnMap()) {
                    hideSearchPanelAndShowMap();
                    runOnUiThread(() -> {
                        zoneSearchFocusOnMapZoneId = verifiedZone.getZoneId();
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(verifiedZone.getLatitude(), verifiedZone.getLongitude()), map.getCameraPosition().zoom));
                    });
                } else {
                    // Otherwise the verified zone goes straight into the parking-session flow.
                    ParkingSessionUtils.selectZone(verifiedZone, ParkingSessionUtils::navigateForwardAfterSelectZone);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, errorParams -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(errorParams, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    private void closeMatchingZoneList() {
        runOnUiThread(() -> {
            mapSearchZoneListHeader.setVisibility(View.GONE);
            mapSearchZoneList.removeAllViews();
        });
    }

    /**
     * Asks for zones around focusedMapCoordinates within the current search radius and replaces
     * all rendered zones with the response.
     */
    private void getNearZonesWithOccupancy() {
        PRestService.getNearZonesWithOccupancy(new HashMap<String, String>() {{
            put("latitude", String.valueOf(focusedMapCoordinates.latitude));
            put("longitude", String.valueOf(focusedMapCoordinates.longitude));

            put("searchRadiusInFeet", String.valueOf(getSearchRadius()));
        }}, response -> {
            hideSpinner();

            // keep the current markers if the user has opened a marker's info window meanwhile
            if (isInfoWindowVisible()) {
                return;
            }
            // Marker ids change when items are re-rendered, so both lookup maps are emptied before
            // the renderer refills them.
            zoneClusterMarkers.clear();
            zoneMarkers.clear();
            runOnUiThread(zoneClusterManager::clearItems);
            try {
                ArrayList<ZoneItem> zoneItems = Utils.parseZoneItems(response.getJSONArray("data"));
                for (ZoneItem item : zoneItems) {
                    // Each add is queued through runOnUiThread after clearItems, and cluster is
                    // queued last, so the UI thread clears, adds every item, then clusters.
                    runOnUiThread(() -> zoneClusterManager.addItem(item));
                }
                // cluster on the UI thread
                runOnUiThread(() -> zoneClusterManager.cluster());
            } catch (JSONException ignored) {
            }
        }, error -> {
            hideSpinner();
            zoneClusterMarkers.clear();
            zoneMarkers.clear();
            zoneClusterManager.clearItems();
            // cluster on the UI thread
            runOnUiThread(() -> zoneClusterManager.cluster());
        });
    }

    /**
     * Uses the distance from the focus point to the visible region's north-east corner, so the
     * circle covers the whole visible area.
     */
    private int getSearchRadius() {
        if (mapBounds != null) {
            float[] resultDistance = new float[1];
            Location.distanceBetween(focusedMapCoordinates.latitude, focusedMapCoordinates.longitude, mapBounds.northeast.latitude, mapBounds.northeast.longitude, resultDistance);
            // Converts metres to feet: a 1000 m corner distance gives round(3280.84) = 3281 feet.
            return (int) Math.round(resultDistance[0] * 3.28084);
        }
        return DEFAULT_SEARCH_RADIUS_IN_FEET;
    }

    /**
     * Uses the zone name, falling back to the number and then to an empty string, and appends
     * occupancy text selected by the occupancy input method id.
     */
    private String getInfoWindowTitle(ZoneItem zoneItem) {
        String zoneName = "";
        if (zoneItem.getZoneName() != null) {
            zoneName = zoneItem.getZoneName();
        } else if (zoneItem.getZoneNumber() != null) {
            zoneName = zoneItem.getZoneNumber();
        }

        switch (zoneItem.getOccupancyInputMethodId()) {
            case "2":
            case "3":
                // Methods "2" and "3" add occupied spaces only when total is at least 0 and
                // occupied is over -1, and add available spaces only when it is over -1; each goes
                // on its own line.
                if (zoneItem.getTotalSpaces() >= 0 && zoneItem.getOccupiedSpaces() > -1) {
                    zoneName += " \n" + Strings.get(R.string.zi_occupied_spaces).replace("%1$s", "" + zoneItem.getOccupiedSpaces());
                    if (zoneItem.getAvailableSpaces() > -1) {
                        zoneName += " \n" + Strings.get(R.string.zi_available_spaces).replace("%1$s", "" + zoneItem.getAvailableSpaces());
                    }
                }
                break;
            case "4":
                // Methods "4" to "6" add a single occupancy level, low, medium or high; any other
                // id adds nothing.
                zoneName += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_low));
                break;
            case "5":
                zoneName += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_medium));
                break;
            case "6":
                zoneName += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_high));
                break;
            default:
                break;
        }

        return zoneName;
    }

    /**
     * Sets showingInfoWindow and selectedMarker right away, and posts the title, anchor and
     * display to the UI thread.
     */
    private void showInfoWindow(Marker marker) {
        showingInfoWindow = true;
        selectedMarker = marker;
        runOnUiThread(() -> {
            marker.setTitle(getInfoWindowTitle(zoneMarkers.get(marker.getId())));
            // The horizontal anchor comes from the white-label setting; the vertical anchor 0 puts
            // the window at the top edge of the marker image.
            marker.setInfoWindowAnchor(Whitelabel.getMapInfoWindowOffset(),0);
            marker.showInfoWindow();
        });
    }

    private boolean isInfoWindowVisible() {
        // Visible means the click flag is set, or a selected marker exists with its window shown
        // and lies inside the last recorded bounds.
        return !(!showingInfoWindow && (selectedMarker == null || !selectedMarker.isInfoWindowShown() || !mapBounds.contains(selectedMarker.getPosition())));
    }

    /**
     * Builds the zoneCheck query from the item's zone number alone.
     */
    private void selectZoneForDetailsFromNumber(ZoneItem zoneItem) {
        selectZoneForDetails(new HashMap<String, String>() {{
            put("zoneNumber", zoneItem.getZoneNumber());
        }});
    }

    /**
     * On success the checked zone is stored in Session before opening ZoneInfoActivity; on failure
     * only the spinner is hidden.
     */
    private void selectZoneForDetails(HashMap<String, String> queryParams) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(queryParams, response -> {
            hideSpinner();
            try {
                Session.setZone(new PZone(response.getJSONObject("data")));
                Router.go(ZoneInfoActivity.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, errorParams -> hideSpinner());
    }

    /**
     * Stores place searches in AppData under MAP_SEARCH_HISTORY, newest first.
     */
    private static void addEntryToPlacesSearchHistory(String placeId, String description) {
        ArrayList<GooglePlaceAutocompleteResult> locations = getPlacesSearchHistory();

        // prevent duplicate entries
        if (Stream.of(locations).filter(location -> location.getId().trim().equals(placeId)).count() > 0) {
            // Compares the trimmed stored id with the given id; a place already in history is
            // neither moved nor rewritten.
            return;
        }

        // Inserted at index 0 so the newest entry comes first in storage and in history searches.
        locations.add(0, new GooglePlaceAutocompleteResult(placeId, description));

        // only save last 30 entries
        try {
            JSONArray locationsJson = new JSONArray();
            // Walks the list from its first element, newest first, and stops after 30 entries,
            // so the entry just added is always written first. With 31 entries, only the 30
            // newest are kept and the oldest element at the end is dropped.
            for (int ii = 0; ii < locations.size() && locationsJson.length() < 30; ii++) {
                JSONObject locationJson = new JSONObject();
                locationJson.put("place_id", locations.get(ii).getId());
                locationJson.put("description", locations.get(ii).getDescription());
                locationsJson.put(locationJson);
            }
            AppData.setString("MAP_SEARCH_HISTORY", locationsJson.toString());
        } catch (JSONException ignored) {}
    }

    /**
     * Reads stored history in saved order; if parsing fails, the list holds only the entries read
     * before the failure.
     */
    private static ArrayList<GooglePlaceAutocompleteResult> getPlacesSearchHistory() {
        ArrayList<GooglePlaceAutocompleteResult> locations = new ArrayList<>();
        try {
            List<JSONObject> locationsJson = JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("MAP_SEARCH_HISTORY")));
            for (JSONObject location : locationsJson) {
                locations.add(new GooglePlaceAutocompleteResult(location.getString("place_id"), location.getString("description")));
            }
        } catch (JSONException ignored) {}

        return locations;
    }
}
