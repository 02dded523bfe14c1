/*
 * Shows one vehicle passed in as JSON and lets the user rename it through VehicleUpdateActivity,
 * delete it after confirmation, or, in the FastPass flow, toggle its FastPass enrollment. The
 * vehicle is parsed in onCreate and kept in a field that every server call reads, and a returned
 * update replaces it. In the FastPass flow only the toggle is shown; otherwise only the update and
 * delete buttons are.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity is for Viewing a Vehicle's details.
 */
public class VehicleDetailActivity extends PActivity {

    /**
     * Replaced when an update result comes back, so later calls use the updated id and name.
     */
    private PVehicle vehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_detail);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * Initialize UI components.
     */
    private void initComponents() {
            // The vehicle JSON comes from the launching activity's parameters; if it cannot be
            // parsed, the screen goes back before any view is set up.
            try {
            vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
        } catch (JSONException e) {
            e.printStackTrace();
            this.navigateBack();
            return;
        }

        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);

        setViewVisibility(fastPassToggleSetting, activityParams.getBoolean("fastPassFlow", false));
        // The switch's enabled state mirrors the vehicle's current enrollment, and toggling it
        // calls updateVehicleFastPassEnrollment with the new value.
        fastPassToggleSetting.getField().setEnabled(vehicle.isEnrolledInFastPass());
        fastPassToggleSetting.getField().setOnToggleCallback(this::updateVehicleFastPassEnrollment);

        setViewVisibility(findViewById(R.id.updateVehicleBtn), !activityParams.getBoolean("fastPassFlow", false));
        setViewVisibility(findViewById(R.id.deleteVehicleBtn), !activityParams.getBoolean("fastPassFlow", false));

        TextView vehicleNameTextView = findViewById(R.id.vehicleName);
        vehicleNameTextView.setText(vehicle.getFullName());
    }

    /**
     * Updates the vehicle FastPass enrollment status.
     *
     * @param enrollInFastPass Whether to "enroll" the vehicle into FastPass or to "unenroll" it.
     */
    private void updateVehicleFastPassEnrollment(boolean enrollInFastPass) {
        // Sends the vehicle's id and current name with the new flag as "1" or "0"; on success the
        // app goes to FastPassActivity from the root instead of staying here.
        showSpinner(Strings.get(R.string.zco_updating));
        PRestService.updateParkerVehicle(new HashMap<String, String>() {{
                                             put("vehicleId", vehicle.getId());
                                             put("friendlyName", vehicle.getName());
                                             put("fastPassEnabled", enrollInFastPass ? "1" : "0");
                                         }},
                response -> {
                    hideSpinner();
                    Router.goFromRoot(FastPassActivity.class);
                },
                response -> {
                    hideSpinner();

                    ViewUtils.showApiErrorMessage(response);
                });
    }

    /**
     * Deletes the vehicle.
     */
    private void deleteVehicle() {
        showSpinner(Strings.get(R.string.loading));
        // The confirm dialog in onDeleteButtonClick is the only caller; on success the screen goes
        // back.
        PRestService.deleteParkerVehicle(this.vehicle.getId(),
                response -> {
                    hideSpinner();
                    navigateBack();
                },
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                });
    }

    /**
     * Vehicle Update button on click callback.
     *
     * @param v The view we are getting from.
     */
    public void onUpdateButtonClick(View v) {
        // 121 is sent as the request code, and onActivityResult expects the same number as the
        // result code when an updated vehicle comes back.
        Router.goForResult(VehicleUpdateActivity.class, 121, new HashMap<String, Object>() {{
            put("vehicleJsonData", vehicle.getJsonData());
        }});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only the result code is checked; the returned JSON replaces the held vehicle and
        // refreshes the name, and a parse failure keeps the old vehicle and name.
        if (resultCode == 121) {
            try {
                vehicle = new PVehicle(new JSONObject(resultIntent.getStringExtra("vehicleJsonData")));

                TextView vehicleNameTextView = findViewById(R.id.vehicleName);
                setViewText(vehicleNameTextView, vehicle.getFullName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Vehicle Delete button on click callback.
     *
     * @param v The view we are getting from.
     */
    public void onDeleteButtonClick(View v) {
        // deleteVehicle is the confirm action and the cancel action is null, so only the yes
        // button deletes.
        PDialog dialog = new PDialog(this, Strings.get(R.string.vda_delete_vehicle_title), Strings.get(R.string.vda_delete_vehicle_message), this::deleteVehicle, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    /**
     * Privacy policy link on click callback.
     *
     * @param v The view we are getting from.
     */
    public void onPrivacyClick(View v) {
        Router.go(PrivacyActivity.class);
    }

}
