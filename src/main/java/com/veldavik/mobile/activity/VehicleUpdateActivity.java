/*
 * Shows one vehicle's details for editing and sends the changes to the server after the user
 * confirms. The vehicle arrives as JSON in the activity parameters and is parsed once; nothing
 * else happens if it cannot be read. When the operator setting requires a type, vehicle types are
 * fetched and their localized names are mapped to server ids. The spinner's selected name is
 * mapped back to an id when saving. On success, the server's updated copy of this vehicle is
 * returned to the previous screen under the same key it came in with.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleUpdateActivity extends PActivity {

    private PVehicle vehicle;
    /**
     * Maps each localized type name to its server id, filled from the types response and read when
     * saving; if two types share a localized name, the later id wins.
     */
    private final HashMap<String, Integer> types = new HashMap<>();

    private EditText vehicleNameTextBox;
    private Spinner typeSpinner;
    private CustomArrayAdapter<String> typeAdapter;
    private ToggleSwitch fastPassToggleSwitch;

    // INITIALIZATION

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_update);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        try {
            // If the passed JSON cannot be parsed, the screen is left at once, and the return
            // keeps the rest of setup from touching a null vehicle.
            vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
        } catch (JSONException e) {
            e.printStackTrace();
            navigateBack();
            return;
        }

        ((TextView) findViewById(R.id.vehicleName)).setText(vehicle.getFullName());
        ((PPTextView) findViewById(R.id.vehicleNameLabel)).setText(Strings.get(R.string.vehicle_name));

        vehicleNameTextBox = findViewById(R.id.vehicleFriendlyNameBox);
        vehicleNameTextBox.setText(vehicle.getName());

        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        setViewVisibility(fastPassToggleSetting, MobileApp.getOperatorSettings().isFastPassEnabled());
        fastPassToggleSwitch = fastPassToggleSetting.getField();
        // The switch's enabled flag follows the vehicle's fast pass enrollment, and that same flag
        // is what gets sent as fastPassEnabled on save.
        fastPassToggleSwitch.setEnabled(vehicle.isEnrolledInFastPass());

        if (activityParams.getBoolean("vehicleTypeRequired", false)) {
            // When the caller marks the type as required, the alert is shown first and the types
            // are only loaded from its callback.
            ViewUtils.alert(this, Strings.get(R.string.vehicle_type_error_title), Strings.get(R.string.vehicle_type_error_message), this::getVehicleType);
        } else {
            getVehicleType();
        }
    }

    private void getVehicleType() {
        typeSpinner = findViewById(R.id.typeSpinner);

        // With the type setting off, the label and spinner stay hidden and no request is made, so
        // the save path sends no type.
        if (!Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required")) {
            findViewById(R.id.typeLabel).setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            return;
        }

        showSpinner(Strings.get(R.string.loading));

        // Emptied before the request so the map holds only ids from this response.
        types.clear();

        PRestService.getVehicleTypes(response -> {
            hideSpinner();

            try {
                // This local array shadows the map field, so the map is reached explicitly as the
                // activity's field inside the loop.
                final JSONArray types = response.getJSONArray("data");
                String selectedVehicleTypeName = null;

                for (int i = 0; i < types.length(); i++) {
                    final JSONObject type = types.getJSONObject(i);
                    final int id = type.getInt("id");
                    final String name = Strings.get(type.getString("string_key"));
                    VehicleUpdateActivity.this.types.put(name, id);

                    if (id == vehicle.getType()) {
                        selectedVehicleTypeName = name;
                    }
                }

                List<String> typeList = new ArrayList<>(types.length() + 1);
                // Names come out in HashMap order, not server order; inserting the placeholder at
                // index 0 afterwards shifts every real type to index 1 or higher.
                typeList.addAll(this.types.keySet());
                typeList.add(0, Strings.get(R.string.vehicle_type_select));
                typeAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, typeList);

                // If the vehicle's current type id matched a response entry, its name's index is
                // at least 1; otherwise 0 leaves the placeholder showing.
                final int selectedType = selectedVehicleTypeName != null ? typeList.indexOf(selectedVehicleTypeName) : 0;

                runOnUiThread(() -> {
                    findViewById(R.id.typeLabel).setVisibility(View.VISIBLE);
                    typeSpinner.setAdapter(typeAdapter);
                    typeSpinner.setVisibility(View.VISIBLE);
                    if (selectedType > 0) typeSpinner.setSelection(selectedType);
                });
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    // BUTTON CLICK EVENT

    public void onUpdateButtonClick(View view) {
        // Position 0 is the placeholder row, so saving is refused until a real type is picked;
        // when the setting is off, the check stops before the spinner is read.
        if (Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required") && typeSpinner.getSelectedItemPosition() == 0) {
            ViewUtils.alert(this, Strings.get(R.string.vehicle_type_error_title), Strings.get(R.string.vehicle_type_error_message));
            return;
        }

        PDialog dialog = new PDialog(
                this,
                Strings.get(R.string.vua_update_vehicle_title),
                Strings.get(R.string.vua_update_vehicle_message),
                () -> {
                    showSpinner(Strings.get(R.string.zco_updating));

                    PRestService.updateParkerVehicle(new HashMap<String, String>() {{
                        put("vehicleId", vehicle.getId());
                        put("friendlyName", vehicleNameTextBox.getText().toString());
                        // A hidden spinner or the placeholder sends null; otherwise the shown name
                        // is looked up, e.g. with {Car→3, Truck→5} and "Truck" selected, "5" is
                        // sent.
                        put("type", (typeSpinner.getVisibility() == View.VISIBLE && typeSpinner.getSelectedItemPosition() != 0) ? String.valueOf(types.get(typeSpinner.getSelectedItem().toString())) : null);
                        if (MobileApp.getOperatorSettings().isFastPassEnabled()) {
                            put("fastPassEnabled", fastPassToggleSwitch.isEnabled() ? "1" : "0");
                        }
                    }}, response -> {
                        hideSpinner();

                        try {
                            // The response lists all of the parker's vehicles, and only the one
                            // whose id matches this vehicle is passed back; with no match the
                            // screen stays open.
                            final JSONArray vehiclesJSON = response.optJSONObject("data").getJSONArray("vehicles");

                            for (int vehicleCounter = 0; vehicleCounter < vehiclesJSON.length(); vehicleCounter++) {
                                final JSONObject vehicleJSON = vehiclesJSON.getJSONObject(vehicleCounter);

                                if (vehicle.getId().equals(vehicleJSON.getString("id"))) {
                                    // Result code 121 is passed back along with the fresh JSON for
                                    // this vehicle.
                                    Router.back(121, new HashMap<String, Object>() {{
                                        put("vehicleJsonData", vehicleJSON.toString());
                                    }});
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }
                    }, error -> {
                        hideSpinner();
                        ViewUtils.showApiErrorMessage(error);
                    });
                },
                null
        );

        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
