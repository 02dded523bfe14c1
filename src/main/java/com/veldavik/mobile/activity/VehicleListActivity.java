/*
 * Lists the parker's vehicles for two roles: in the payment flow a tap selects the vehicle for
 * parking, otherwise a tap opens VehicleDetailActivity to manage it. When the payment flow runs
 * with a single operator zone, that zone is checked and selected before the screen is built or a
 * vehicle is chosen. Vehicles come from the parker status call in initComponents and again on each
 * resume once the adapter exists, and the adapter is cleared and refilled on the UI thread. New
 * vehicles are added through VehicleAddActivity with both flow flags passed on.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PVehicleListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity is for Viewing and Managing Vehicles.
 */
public class VehicleListActivity extends PActivity {

    /**
     * Created in initComponents and null until then, which onResume and loadSingleZone use to tell
     * whether the screen has been built.
     */
    private PVehicleListAdapter vehicleListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_list);
        setupUI(findViewById(R.id.parent));

        // && binds tighter than ||, so the menu is on in the payment flow with a single zone
        // number, or outside both the payment and FastPass flows; otherwise the back button shows.
        setMenuEnabled(
                activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber() ||
                        !activityParams.getBoolean("paymentFlow", false) && !activityParams.getBoolean("fastPassFlow", false));

        if (activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber()) {
            // initComponents waits until the zone has been selected, and is posted to the UI
            // thread because it touches views.
            loadSingleZone(() -> runOnUiThread(this::initComponents));
        } else {
            initComponents();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload while the screen still waits on the single zone; after that, each
        // return here refetches, picking up vehicles added, renamed or deleted on other screens.
        if (vehicleListAdapter != null) {
            loadVehicles();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This handles a vehicle returned under request code 121 with result code 121. Everything
        // else goes to the superclass.
        if (resultCode == 121 && requestCode == 121 && data != null && data.hasExtra("vehicleJsonData")) {
            try {
                // The returned vehicle is selected for the parking session, just as a tapped
                // vehicle is in the payment flow.
                ParkingSessionUtils.selectVehicle(new PVehicle(new JSONObject(data.getStringExtra("vehicleJsonData"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Initialize UI components.
     */
    private void initComponents() {
        // The back button and menu icon are shown one at a time, following menuEnabled from
        // onCreate.
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);

        ((TextView) findViewById(R.id.zoneWarningText)).setText(Utils.getZoneWarningText());

        // In the payment flow, the label with zone number and name and the zone info appear only
        // when a zone is selected; the header text depends only on the flow.
        if (activityParams.getBoolean("paymentFlow", false)) {
            if (Session.getZone() != null) {
                TextView vehicleListLabelTextView = findViewById(R.id.vehicleListLabel);
                vehicleListLabelTextView.setText(Strings.get(R.string.vm_choose_vehicle_zone_2, Session.getZone().getZoneNumber(), Session.getZone().getName()));
                vehicleListLabelTextView.setVisibility(View.VISIBLE);

                ViewUtils.setTextWithMarkdownLinks(findViewById(R.id.zoneInfo), Session.getZone().getInfo());
                findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);

                Button privacyLinkButton = findViewById(R.id.privacyLink);
                privacyLinkButton.setOnClickListener(v -> Router.go(PrivacyActivity.class));
            }

            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.vehicle_select_page_title));
        } else {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.vehicle_management_page_title));
        }

        AutoSizeListView vehicleListView = findViewById(R.id.vehicleList);
        vehicleListView.setAdapter(vehicleListAdapter = new PVehicleListAdapter(this, R.layout.vehicle_list_item));

        // If we are in the payment flow, the list item behaves as a select button; otherwise it indicates a management flow.
        vehicleListView.setOnItemClickListener((adapterView, view, idx, id) -> {
            PVehicle vehicle = vehicleListAdapter.getItem(idx);

            // Three cases: with a selected zone the vehicle is selected at once; in the payment
            // flow with a single zone number but no zone yet, the zone loads first and the vehicle
            // is selected from its callback; anything else opens the detail screen with the
            // vehicle JSON and the FastPass flag.
            if (activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null) {
                ParkingSessionUtils.selectVehicle(vehicle);
            } else if (activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber() && Session.getZone() == null) {
                loadSingleZone(() -> ParkingSessionUtils.selectVehicle(vehicle));
            } else {
                Router.go(VehicleDetailActivity.class, new HashMap<String, Object>() {{
                    put("vehicleJsonData", vehicle.getJsonData());
                    put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
                }});
            }
        });

        // The first load happens here, once the adapter exists.
        loadVehicles();
    }

    /**
     * Load a single zone.
     *
     * @param callback The callback to fire after a single zone was loaded
     */
    private void loadSingleZone(Runnable callback) {
        // Checks the operator's single zone number and, on success, ParkingSessionUtils.selectZone
        // selects the parsed zone and is given the callback to run.
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(new HashMap<String, String>() {{
                                   put("zoneNumber", String.valueOf(Whitelabel.getSingleZoneNumber()));
                               }},
                response -> {
                    hideSpinner();

                    try {
                        ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")), callback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                        // If the zone check fails before the screen was built, the components are
                        // still initialized so the list appears; once the adapter exists, only the
                        // error is shown.
                        if (vehicleListAdapter == null) {
                            runOnUiThread(this::initComponents);
                        }
                    }
                }, response -> {
                    hideSpinner();

                    ViewUtils.showApiErrorMessage(response);
                    if (vehicleListAdapter == null) {
                        runOnUiThread(this::initComponents);
                    }
                });
    }

    /**
     * Load the current parker's vehicles.
     */
    private void loadVehicles() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.getParkerStatus(response -> {
            hideSpinner();

            // Clear and addAll are posted to the UI thread in that order, so a refill replaces the
            // old items instead of mixing with them; if parsing fails, the list stays empty.
            runOnUiThread(() -> vehicleListAdapter.clear());

            try {
                // One PVehicle is built for each entry of the parker status vehicles array, in
                // server order.
                JSONArray vehicles = response.getJSONObject("data").getJSONArray("vehicles");

                List<PVehicle> pVehicles = new ArrayList<>();
                for (int i = 0; i < vehicles.length(); i++) {
                    PVehicle vehicle = new PVehicle(vehicles.getJSONObject(i));

                    pVehicles.add(vehicle);
                }

                runOnUiThread(() -> vehicleListAdapter.addAll(pVehicles));
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();

            ViewUtils.showApiErrorMessage(response);
        });
    }

    /**
     * New vehicle button on click callback.
     *
     * @param view The view we are getting from.
     */
    public void onNewVehicleButtonClick(View view) {
        // Same single-zone case as a list tap: the zone loads first and the add screen opens from
        // its callback.
        if (activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber() && Session.getZone() == null) {
            loadSingleZone(this::addNewVehicle);
        } else {
            addNewVehicle();
        }
    }

    private void addNewVehicle() {
        // The add screen gets both flow flags, which decide whether it shows zone info, selects
        // the vehicle after saving, or goes to FastPass.
        Router.go(VehicleAddActivity.class, new HashMap<String, Object>() {{
            put("paymentFlow", activityParams.getBoolean("paymentFlow", false));
            put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
        }});
    }

}
