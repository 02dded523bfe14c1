/*
 * Shows parking zones and spaces on a map centred on the latitude and longitude saved in
 * preferences. onCreate reads both coordinate strings. When either is missing it switches to login
 * mode, and checkLocationAndLoad shows a no-location alert. Otherwise setupMap opens a progress
 * dialog, loads the account settings and starts fetchZones on a worker thread. Results come back
 * through onServiceResult, which posts them to the UI thread, where addZoneMarkers,
 * addSpaceMarkers and addHeatMaps turn a JSON array of zones into markers, coloured label icons
 * and heat layers. The package-visible fields (busy, zoneItems, settings, handler, googleMap) can
 * be reached by the helper callback objects, each of which is built with this activity.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.common.h;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.c.d;
import com.veldavik.mobile.adapters.ZoneInfoWindowAdapter;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.services.BackgroundService;
import com.veldavik.mobile.util.AccountInfo;
import com.veldavik.mobile.util.AppLog;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkingSpace;
import com.veldavik.mobile.util.Zone;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindParkingActivity extends BaseMapActivity implements com.google.android.gms.maps.aa {

    /**
     * Holds one entry per zone marker added by addZoneMarkers, pairing the marker's mark.b() value
     * with its parsed Zone. It is created empty in setupMap, so it stays null if the map branch
     * there never runs.
     */
    ArrayList<ZoneItem> zoneItems;
    LatLng center;
    /**
     * Coordinates kept as text and parsed with Double.parseDouble in initMap, so when they are
     * non-null they must hold numbers.
     */
    private String latitude, longitude;
    /**
     * Set to false in onCreate. While it is true, fetchZones starts no new fetch thread.
     */
    boolean busy;
    Handler handler = new Handler();
    /**
     * Assigned only in setupMap when the status is 0. The marker and heat-map methods use it
     * without a null check, so they rely on that branch having run.
     */
    c googleMap; // Might be null if Google Play services APK is not available.
    private PMapFragment mapFragment;
    private ProgressDialog progressDialog;
    /**
     * Keeps only the overlay from the most recent addHeatMapLayer call. One addHeatMaps run can
     * add up to three layers, and each call overwrites this reference.
     */
    private com.google.android.gms.maps.model.t heatMapOverlay;
    private ZoneInfoWindowAdapter infoWindowAdapter;

    /**
     * Each callback object is constructed with a reference to this activity, and initMap hands the
     * three listeners to googleMap.
     */
    private com.google.android.gms.maps.u mapLoadedListener = new MapLoadedCallback(this);
    private com.google.android.gms.maps.s cameraIdleListener = new CameraIdleCallback(this);
    private com.google.android.gms.maps.t markerClickListener = new MarkerClickCallback(this);
    Runnable delayedTask = new DelayedTask(this);

    AccountInfo settings;

    // heat map colour settings
    private static final int freeHeatColor = 0xFF00FF00; // green
    private static final int expiringHeatColor = 0xFFFFDF00; // yellow
    private static final int occupiedHeatColor = 0xFFFF0000; // red
    /**
     * The single start point shared by each one-colour gradient in addHeatMaps.
     */
    private static final float heatGradientStart = 0.1f;
    private static final double heatOpacity = 0.9;
    /**
     * Used both for the camera zoom in initMap and as a value passed to the heat-map builder in
     * addHeatMapLayer.
     */
    private static final int defaultZoom = 15;

    private static final int labelColor = 0xFF000000;
    private static final int labelTextSize = 18;
    // remaining time above this is shown as occupied, below it as expiring
    private static final int longStayThreshold = 900;
    // ARGB components of the space label backgrounds
    private static final int freeSpaceColors[] = { 0xFF, 0x66, 0xE1, 0x00 };
    private static final int expiringSpaceColors[] = { 0xFF, 0x66, 0xE1, 0x00 };
    private static final int occupiedSpaceColors[] = { 0xFF, 0xFF, 0x00, 0x00 };
    /**
     * Grey background for spaces that are not free, have no time left and whose status is not 1.
     */
    private static final int unknownSpaceColors[] = { 0xFF, 0x64, 0x64, 0x64 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_parking);

        latitude = AppPrefs.getLatitude(this);
        longitude = AppPrefs.getLongitude(this);

        busy = false;

        //if we don't have a location go back into login mode.
        if (latitude == null || longitude == null)
        {
            AppPrefs.setLoginMode(this, true);
            startLogin();
        }
        // This runs even when login mode was just started for a missing location;
        // checkLocationAndLoad shows the no-location alert when either value is null.
        checkLocationAndLoad();

	}


    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.log("findparking activity destroyed");
    }

	@Override
	public void onCloseRequested() {
		finish();
	}

	@Override
	public void onDataUnavailable() {
		// TODO Handle this. Probably just show a message.
	}

    /**
     * Only the else branch builds the map, so with a missing coordinate none of the map fields,
     * settings or zoneItems get assigned.
     */
    private void checkLocationAndLoad() {
        // make sure we have a valid location
        if (latitude==null || longitude==null)
        {
            DialogUtils.showAlert(this,
                          Strings.get(StringRes.no_gps_title),
                          Strings.get(StringRes.no_location_error_message),
                          false, new NoLocationDialogListener(this));
        } else {
            setupMap();
            getSideMenu().setTouchModeAbove(0);
        }
    }

	@Override
	public void a(Location location) {
		// we got a location update!
	}


    /**
     * Creates the progress dialog before branching, so dismissProgress has a dialog to close in
     * either path. On status 0 it wires up the map, loads the settings and starts the zone fetch.
     * Otherwise it hides the map view and shows an error built from the same status code, with
     * PlayServicesErrorListener attached.
     */
    private void setupMap()
    {
        progressDialog = DialogUtils.createProgressDialog(this, Strings.get(StringRes.fp_loading_zones));
        // Check the availability of Google Play services. If success then proceed to load the map.
        int status = h.a(this);

        // 0 means the services are available
        if (status == 0) {
            findViewById(R.id.mapView).setVisibility(View.VISIBLE);
            // Get the map from the fragment.
            mapFragment = (PMapFragment) super.f().a(R.id.mapView);

            googleMap = mapFragment.c();
            // enable showing the location
            googleMap.d(true);
            infoWindowAdapter = new ZoneInfoWindowAdapter(this);
            zoneItems = new ArrayList<ZoneItem>();

            // The dialog is shown before initMap and the fetch so that it covers zone loading.
            // dismissProgress closes it, including on the JSON error paths.
            progressDialog.show();
            initMap(false);
            try{
                // A missing or malformed account JSON lands in the catch, so settings is always a
                // non-null AccountInfo after this block.
                JSONObject infoJSON = new JSONObject(AppPrefs.getAccountInfoJson(this));
                settings = new AccountInfo(infoJSON);
            } catch (Exception e){
                e.printStackTrace();
                settings = new AccountInfo(); //Default values in the constructor
            }
            // Uses the same stored strings that initMap centred the camera on.
            fetchZones(latitude, longitude);
        }
        else
        {
            findViewById(R.id.mapView).setVisibility(View.GONE);
            h.a(status, this, 0,
                    new PlayServicesErrorListener(this)).show();
        }
    }



	/**
	 * Dismisses only when a dialog exists and is showing, and ignores any exception from dismiss.
	 * This lets each failing zone in the JSON loops call it again without extra checks.
	 */
	final void dismissProgress() {
		try {
			if((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		catch(Exception e){
			// ignored
		}
    }

    /**
     * Builds a camera update from the stored coordinates at defaultZoom, then passes it and the
     * map-loaded, info-window, marker-click and camera-idle objects to googleMap. A non-numeric
     * coordinate string makes parseDouble throw NumberFormatException here.
     */
    private void initMap(Boolean showCarpark)
	{
        AppLog.log("init map called");
        final com.google.android.gms.maps.a update =
                com.google.android.gms.maps.b.a(new LatLng(
                                                        Double.parseDouble(latitude),
                                                        Double.parseDouble(longitude)
                                                           ),
                                                defaultZoom);
        googleMap.a(update);
        googleMap.a(mapLoadedListener);
        googleMap.a(infoWindowAdapter);
        googleMap.a(markerClickListener);
        googleMap.a(cameraIdleListener);
    }

    // Fetches the zones on a background thread unless a fetch is busy
    private void fetchZones(String latitude, String longitude){
        // The parameters shadow the fields, so the values passed in, not the fields, go to
        // ZoneFetchTask.
        if(!this.busy){
            new Thread(new ZoneFetchTask(this, latitude, longitude)).start();
        }
    }

	protected void onServiceResult(com.veldavik.mobile.api.ApiResponse result) {
        // Wraps the response in ServiceResultTask and runs it through runOnUiThread, so the result
        // is handled on the UI thread whichever thread delivers it.
        runOnUiThread(new ServiceResultTask(this, result));
	}

    private void startLogin() {
        ServiceStarter.start(BackgroundService.class, this, this, Boolean.valueOf(true));
    }


	/**
	 * Parses each array element into a Zone and gives it a marker with hue 210. The title is the
	 * localized zone prefix plus either the name alone, when the label type is "name", or number
	 * then name in brackets; for example, number 12 named Harbour gives "12 (Harbour)". A
	 * JSONException skips only that element and closes the progress dialog, and later elements
	 * still get markers.
	 */
	private void addZoneMarkers(JSONArray data) {
		for(int i = 0; i < data.length(); ++i) {
            try {
                JSONObject zoneJSON = data.getJSONObject(i);

                Zone zone = new Zone(zoneJSON);

                AppLog.log("adding zone id = " + zone.getId());
                LatLng location = new LatLng(zone.getLatitude(), zone.getLongitude());

                String title = "";
                if(settings.getZoneLabelType().equals("name"))
                    title += zone.getName();
                else
                    title += zone.getNumber() + " (" + zone.getName() + ")";

                // 210 is the azure marker hue
                com.google.android.gms.maps.model.l mark = googleMap.
                    a(new MarkerOptions().
                        a(location).
                        a(Strings.get(StringRes.fp_parking_zone) + " " + title).
                        a(com.google.android.gms.maps.model.b.a(210.0F)));

                // The last list entry is the zone just added, even after an earlier zone was skipped.
                zoneItems.add(new ZoneItem(this, mark.b(), zone));
                AppLog.log("zone number added to list = " + zoneItems.get(zoneItems.size() - 1).getZone().getName());
            } catch(JSONException e) {
                dismissProgress();
                e.printStackTrace();
                AppLog.log("exception = ");
            }
		}
	}

    /**
     * Draws one marker per parsed space, using a label icon of the space number on a background
     * chosen from its status and time left. A zone with no spaces array adds nothing, and a
     * JSONException skips that zone only.
     */
    private void addSpaceMarkers(JSONArray data) {
        if (heatMapOverlay != null) {
            heatMapOverlay.a();
        }

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject zoneJSON = data.getJSONObject(i);
                Zone zone = new Zone(zoneJSON);

                AppLog.log("adding zone id = " + zone.getId());

                JSONArray spaces = zone.getSpaces();

                if(spaces != null) {
                    for (int j = 0; j < spaces.length(); j++) {
                        ParkingSpace space = new ParkingSpace(spaces.optJSONObject(j));
                        if (space != null) {
                            int[] colors;

                            // Status 0 means free. Otherwise the time left picks occupied or
                            // expiring, and with no time left the status picks occupied or unknown.
                            if (space.getStatus() == 0) {
                                colors = freeSpaceColors;
                            } else {
                                // Worked cases: status 2 with 1200 left is above 900, so it is
                                // occupied. Status 2 with 600 left is not above 900 but is above
                                // 0, so it is expiring. Status 2 with 0 left and status not 1
                                // falls through to unknown.
                                if (space.getTimeLeft() > longStayThreshold) {
                                    colors = occupiedSpaceColors;
                                } else if (space.getTimeLeft() > 0) {
                                    colors = expiringSpaceColors;
                                } else if (space.getStatus() == 1) {
                                    colors = occupiedSpaceColors;
                                } else {
                                    colors = unknownSpaceColors;
                                }
                            }

                            googleMap.a(new MarkerOptions()
                                    .a(new LatLng(space.getLatitude(), space.getLongitude()))
                                    .a(this.createLabelIcon(Integer.toString(space.getNumber()), colors)));

                            AppLog.log("space number added to list, zone " + zone.getName() + " space number " + space.getNumber());
                        }
                    }
                }
            } catch(JSONException e) {
                dismissProgress();
                e.printStackTrace();
                AppLog.log("exception = ");
            }
        }
    }

    /**
     * Sizes the bitmap at twice the measured text width and twice the text size, fills it with the
     * ARGB background and draws the text centred horizontally. drawText takes y as the baseline,
     * so the glyphs sit above the vertical middle. Empty text measures 0 wide, and
     * Bitmap.createBitmap rejects a zero width.
     */
    public com.google.android.gms.maps.model.a createLabelIcon(String text, int colors[]) {
        Paint paint = new Paint();
        paint.setTextSize(20);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(labelColor);
        paint.setStyle(Paint.Style.FILL);
        // The cast applies before the doubling. A width of 40.6 truncates to 40 and gives 80; with
        // size 20 the height is 40, and the text is drawn at x 40, y 20.
        int width = (int) paint.measureText(text) * 2;
        int height = (int) paint.getTextSize() * 2;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawARGB(colors[0], colors[1], colors[2], colors[3]);
        canvas.drawText(text, width / 2f, height / 2f, paint);
        return com.google.android.gms.maps.model.b.a(image);
    }

    /**
     * Sorts each space with non-null, non-NaN coordinates into a free, expiring or occupied point
     * list, using the same thresholds as addSpaceMarkers. A space whose status is neither 0 nor 1
     * and that has no time left joins no list. Each non-empty list then becomes its own layer with
     * a one-colour gradient.
     */
    final void addHeatMaps(JSONArray data)
	{
        googleMap.f();

        int[] freeColors = {freeHeatColor};
		int[] expiringColors = {expiringHeatColor};
		int[] occupiedColors = {occupiedHeatColor};
		float[] startPoints = {heatGradientStart};
        com.google.maps.android.c.a freeGradient = new com.google.maps.android.c.a(freeColors, startPoints);
        com.google.maps.android.c.a expiringGradient = new com.google.maps.android.c.a(expiringColors, startPoints);
        com.google.maps.android.c.a occupiedGradient = new com.google.maps.android.c.a(occupiedColors, startPoints);

        ArrayList<LatLng> freeColorList = new ArrayList<LatLng>();
        ArrayList<LatLng> expiringColorList = new ArrayList<LatLng>();
        ArrayList<LatLng> occupiedColorList = new ArrayList<LatLng>();

        for (int i=0; i < data.length(); i++) {
            try {
                JSONObject zoneJSON = data.getJSONObject(i);

                Zone zone = new Zone(zoneJSON);

                AppLog.log("adding zone id = " + zone.getId());

                JSONArray spaces = zone.getSpaces();
                if (spaces != null) {
                    for (int j = 0; j < spaces.length(); j++)
                    {
                        ParkingSpace space = new ParkingSpace(
                                spaces.optJSONObject(j));
                        if ((space != null) && (space.getLatitude() != null) &&
                            (!Double.isNaN(space.getLatitude())) &&
                            (space.getLongitude() != null) &&
                            (!Double.isNaN(space.getLongitude())))
                        {
                            if (space.getStatus() == 0) {
                                freeColorList.add(new LatLng(space.getLatitude(), space.getLongitude()));
                            } else {
                                // Time left above 900 counts as occupied and from 1 to 900 as
                                // expiring. With no time left, a status 1 space counts as occupied.
                                if (space.getTimeLeft() > longStayThreshold) {
                                    occupiedColorList.add(new LatLng(space.getLatitude(), space.getLongitude()));
                                } else if (space.getTimeLeft() > 0) {
                                    expiringColorList.add(new LatLng(space.getLatitude(), space.getLongitude()));
                                } else if (space.getStatus() == 1) {
				                    occupiedColorList.add(new LatLng(space.getLatitude(), space.getLongitude()));
                                }
                            }
                        }
                    }
                }
            } catch(JSONException e) {
                dismissProgress();
                e.printStackTrace();
                AppLog.log("exception = ");
            }
        }
        // Layers are added in the order occupied, expiring, free, and empty lists get none. When
        // all three lists have points, heatMapOverlay ends up holding the free layer.
        if (occupiedColorList.size() > 0) {
            addHeatMapLayer(occupiedColorList, occupiedGradient);
        } else {
            AppLog.log("No points for the Occupied Heat Map!");
        }
        if (expiringColorList.size() > 0) {
            addHeatMapLayer(expiringColorList, expiringGradient);
        } else {
            AppLog.log("No points for the Expiring Heat Map!");
        }
        if (freeColorList.size() > 0) {
            addHeatMapLayer(freeColorList, freeGradient);
        } else {
            AppLog.log("No points for the Free Heat Map!");
        }
	}

    /**
     * Passes the points, gradient, heatOpacity and defaultZoom to a new d builder, wraps the built
     * result in TileOverlayOptions, adds it to the map and keeps the returned overlay in
     * heatMapOverlay.
     */
    private void addHeatMapLayer(ArrayList<LatLng> list, com.google.maps.android.c.a c) {
        com.google.maps.android.c.c tp =
            new d()
            .a(list)
            .a(c)
            .a(heatOpacity)
            .a(defaultZoom)
            .a();
        heatMapOverlay =
            googleMap.a(new TileOverlayOptions().a(tp));
    }

	@Override
	public void onDialogDismissed() {
		// Clearing the reference makes later dismissProgress calls skip the dialog.
		progressDialog = null;
	}
}
