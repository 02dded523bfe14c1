/*
 * Collects a new vehicle's plate, optional state, optional type, friendly name and FastPass
 * choice, and saves it through the REST service. onCreate builds the form, then fetches states
 * and, once they arrive (or at once when states are off), vehicle types, and fills the spinners on
 * the UI thread. The save button is disabled on click; a failed check or a failed save re-enables
 * it, and so does onResume. A successful save selects the new vehicle for the current zone in the
 * payment flow, opens FastPass in the FastPass flow, or returns RESULT_OK otherwise.
 */
package com.veldavik.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.PVehicle;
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
 * This Activity is for Adding a Vehicle.
 */
public class VehicleAddActivity extends PActivity {

    /**
     * Plate state abbreviations in display order, filled once by the states response and shared
     * with stateAdapter, so an index here matches a spinner position.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Maps each localized vehicle type label to its server id; saveData looks up the selected
     * spinner label here, so two types whose labels localize to the same text become one entry
     * holding the later id.
     */
    private final HashMap<String, Integer> types = new HashMap<>();

    private Spinner stateSpinner;
    private Spinner typeSpinner;
    private EditText lpnField;
    private EditText vehicleNameField;
    private CustomArrayAdapter<String> stateAdapter;
    private CustomArrayAdapter<String> typeAdapter;
    /**
     * Read when saving: its enabled state, not a separate checked value, decides the
     * fastPassEnabled flag sent to the server.
     */
    private ToggleSwitch fastPassToggleSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_add);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers save paths that leave the screen with the button still disabled, so coming back
        // to this activity shows a usable save button.
        setViewEnabled(findViewById(R.id.saveVehicleButton), true);
    }

    /**
     * Initialize UI components.
     */
    private void initComponents() {
        // Wires the form before any network call: field lookups, the FastPass row, payment-flow
        // zone info, plate upper-casing and the optional help link, then starts the chained
        // states-then-types loading.
        vehicleNameField = findViewById(R.id.vehicleFriendlyName);

        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        // The FastPass row shows only when the operator enables FastPass and this is not the
        // payment flow; the switch starts on only when opened from the FastPass flow.
        setViewVisibility(fastPassToggleSetting, MobileApp.getOperatorSettings().isFastPassEnabled()
                && !activityParams.getBoolean("paymentFlow", false));
        fastPassToggleSwitch = fastPassToggleSetting.getField();
        fastPassToggleSwitch.setEnabled(activityParams.getBoolean("fastPassFlow", false));

        ((TextView) findViewById(R.id.zoneWarningText)).setText(Utils.getZoneWarningText());

        // Show the zone info and update button text if we are in the payment flow
        if (activityParams.getBoolean("paymentFlow", false)) {
            // The zone info view is shown in the payment flow even without a zone; only its text
            // depends on one.
            if (Session.getZone() != null) {
                ViewUtils.setTextWithMarkdownLinks(((TextView) findViewById(R.id.zoneInfo)), Session.getZone().getInfo());
            }
            findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.saveVehicleButton)).setText(Strings.get(R.string.save_and_continue));
        }

        lpnField = findViewById(R.id.lpnBox);
        lpnField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writing the upper-cased text fires this watcher again, but that pass sees text
                // already equal to its upper-case form and stops, so there is no loop; the cursor
                // is then moved to the end because setText resets it. Example: typing "ab1"
                // becomes "AB1".
                if (!s.toString().equals(s.toString().toUpperCase())) {
                    lpnField.setText(s.toString().toUpperCase());
                    lpnField.setSelection(lpnField.getText().length());
                }
            }
        });

        if (MobileApp.getOperatorSettings().isLpnHelpOverlayEnabled()) {
            final String lpnHelpOverlayLink = Strings.get(R.string.ask_lpn_stacked_chars_link);
            SpannableString content = new SpannableString(lpnHelpOverlayLink);
            // The span runs from 0 to the text length, so the whole link label is underlined.
            content.setSpan(new UnderlineSpan(), 0, lpnHelpOverlayLink.length(), 0);
            TextView lpnHelpOverlayLinkTextView = findViewById(R.id.stackedCharsLink);
            lpnHelpOverlayLinkTextView.setText(content);
            lpnHelpOverlayLinkTextView.setVisibility(View.VISIBLE);
        }

        stateSpinner = findViewById(R.id.stateSpinner);
        typeSpinner = findViewById(R.id.typeSpinner);

        // getStates returns true once it has started its request, and its success handler calls
        // getVehicleType itself; types are fetched directly here only when states are disabled, so
        // the two requests run one after the other.
        if (!getStates()) {
            getVehicleType();
        }
    }

    /**
     * Fetch the license plate states from the API and fill the state spinner.
     * "MX" is added to the list when Mexico is one of the state selector countries.
     *
     * @return false if license states are disabled, otherwise true.
     */
    private boolean getStates() {
        // Skip the call if license state is disabled
        if (!MobileApp.getOperatorSettings().isLicenseStateEnabled()) {
            // With states off, both state views are hidden and saveData sends a null state.
            findViewById(R.id.stateLabel).setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            return false;
        }

        showSpinner(Strings.get(R.string.lpnw_fetching_states));

        // The isoCode parameter is the operator's state-selector country list with MX removed; MX
        // is instead added locally to the returned abbreviations below.
        PRestService.getStates(new HashMap<String, String>() {{
                                   put("isoCode", getCountryIsoCodes(MobileApp.getOperatorSettings().getCountriesStateSelector()));
                               }},
                response -> {
                    // hideSpinner runs first in every handler so the loading overlay clears
                    // whatever the outcome.
                    hideSpinner();

                    try {
                        // Abbreviations are appended in the order the server returns them.
                        JSONArray arr = response.getJSONObject("data").optJSONArray("stateabbreviation");
                        for (int i = 0; i < arr.length(); i++) {
                            states.add(arr.getString(i));
                        }
                        // Example: a response of [MN, MT, NE] with MX in the selector becomes [MN,
                        // MT, MX, NE]; if MT is absent, MX goes at the end.
                        if (MobileApp.getOperatorSettings().getCountriesStateSelector().contains("MX")) {
                            if (this.states.contains("MT")) {
                                this.states.add(states.indexOf("MT") + 1, "MX");
                            } else {
                                this.states.add("MX");
                            }
                        }

                        stateAdapter = new CustomArrayAdapter(VehicleAddActivity.this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, states);

                        // Binding the adapter and setting the selection touch views, so they run
                        // on the UI thread; getVehicleType is started from here so types load only
                        // after states.
                        runOnUiThread(() -> {
                            findViewById(R.id.stateLabel).setVisibility(View.VISIBLE);
                            stateSpinner.setAdapter(stateAdapter);
                            stateSpinner.setVisibility(View.VISIBLE);

                            // The default is the zone's state abbreviation when a zone is set and
                            // that abbreviation is not empty, otherwise the operator default; a
                            // value not in the list falls back to index 0. Example: zone
                            // abbreviation "NE" in [MN, MT, MX, NE] selects index 3.
                            int defaultIdx = 0;
                            String op_default = MobileApp.getOperatorSettings().getDefaultState();
                            if (Session.getZone() != null && !"".equals(Session.getZone().getStateAbbreviation())) {
                                op_default = Session.getZone().getStateAbbreviation();
                            }
                            if (states.indexOf(op_default) > -1)
                                defaultIdx = states.indexOf(op_default);
                            stateSpinner.setSelection(defaultIdx);

                            getVehicleType();
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                }, response -> {
                    // getVehicleType is reached only from the UI-thread block above, so this and
                    // the other failure handlers show an error without loading types; this one
                    // uses a states-specific title and message, the last one the plain API error.
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response, Strings.get("lpnw_states_error_title"), Strings.get("lpnw_states_error_message"));
                }, response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                });
        return true;
    }

    /**
     * Get comma-separated country iso codes.
     *
     * @param codes The comma-separated country iso codes to get from.
     *
     * @return Comma-separated country iso codes.
     */
    private String getCountryIsoCodes(String codes) {
        // Remove the "MX" country iso code;
        if (!TextUtils.isEmpty(codes) && codes.contains("MX")) {
            // Runs only when "MX" occurs in the string; each comma-separated code is trimmed and
            // kept unless it equals MX, then the kept codes are rejoined with plain commas.
            // Example: "US, MX,CA" splits to "US", " MX", "CA" and returns "US,CA". Null, empty or
            // MX-free input comes back unchanged.
            String[] codesArray = codes.split(",");
            StringBuilder stringBuffer = new StringBuilder();

            // The delimiter starts empty and becomes a comma after the first kept code, so the
            // result has no leading comma.
            String delimiter = "";
            for (String code : codesArray) {
                if (!code.trim().equals("MX")) {
                    stringBuffer.append(delimiter);
                    stringBuffer.append(code.trim());

                    delimiter = ",";
                }
            }

            codes = stringBuffer.toString();
        }

        return codes;
    }

    /**
     * Get vehicle types from the API.
     */
    private void getVehicleType() {
        // When the operator does not require a type, the type views are hidden; saveData then
        // sends a null type because the spinner is not visible, and onSaveButtonClick skips the
        // type check.
        if (!Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required")) {
            findViewById(R.id.typeLabel).setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            return;
        }

        showSpinner(Strings.get(R.string.loading));

        // Cleared before each request so labels from an earlier load do not linger.
        types.clear();

        PRestService.getVehicleTypes(response -> {
            hideSpinner();
            try {
                JSONArray arr = response.getJSONArray("data");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    // Each string_key is looked up in the app's strings, so the map key is the
                    // text the user sees.
                    types.put(Strings.get(obj.getString("string_key")), obj.getInt("id"));
                }

                // The spinner lists types in HashMap key order, not server order. The placeholder
                // sits at index 0, which onSaveButtonClick and saveData both treat as no type
                // chosen.
                List<String> typeNames = new ArrayList<>(types.keySet());
                typeNames.add(0, Strings.get(R.string.vehicle_type_select));
                typeAdapter = new CustomArrayAdapter(VehicleAddActivity.this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, typeNames);

                runOnUiThread(() -> {
                    findViewById(R.id.typeLabel).setVisibility(View.VISIBLE);
                    typeSpinner.setAdapter(typeAdapter);
                    typeSpinner.setVisibility(View.VISIBLE);
                });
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
     * Save the vehicle.
     */
    private void saveData() {
        // The request is built from the current form: the plate as typed (already upper-cased),
        // the selected state only when states are enabled, and the type id only when the type
        // spinner is visible and past the placeholder.
        showSpinner(Strings.get(R.string.saving));
        PRestService.saveParkerVehicle(new HashMap<String, String>() {{
                                           put("lpn", lpnField.getText().toString());
                                           put("state", MobileApp.getOperatorSettings().isLicenseStateEnabled() ? stateSpinner.getSelectedItem().toString() : null);
                                           // types.get turns the selected label back into its id,
                                           // and String.valueOf renders it as a decimal string, so
                                           // id 3 is sent as "3".
                                           put("type", typeSpinner.getVisibility() == View.VISIBLE && typeSpinner.getSelectedItemPosition() != 0 ? String.valueOf(types.get(typeSpinner.getSelectedItem().toString())) : null);
                                           put("friendlyName", vehicleNameField.getText().toString());

                                           // The flag is sent only when the operator enables
                                           // FastPass, as "1" or "0" from the switch's enabled
                                           // state.
                                           if (MobileApp.getOperatorSettings().isFastPassEnabled()) {
                                               put("fastPassEnabled", fastPassToggleSwitch.isEnabled() ? "1" : "0");
                                           }
                                       }},
                (JSONObject response) -> {
                    hideSpinner();

                    // In the payment flow with a zone, the vehicle from the response goes to
                    // ParkingSessionUtils.selectVehicle instead of closing this screen, and the
                    // save button stays disabled until onResume.
                    if (activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null) {
                        try {
                            // The newly saved vehicle is the last one in the returned list
                            PVehicle vehicle = new PVehicle($.last(JSONUtils.jsonArrayToList(response.getJSONObject("data")
                                    .getJSONArray("vehicles"))));
                            ParkingSessionUtils.selectVehicle(vehicle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }
                    } else {
                        // Outside the payment flow, the FastPass flow jumps to FastPassActivity
                        // from the root; otherwise RESULT_OK tells the caller a vehicle was saved,
                        // and this screen closes.
                        if (activityParams.getBoolean("fastPassFlow", false)) {
                            Router.goFromRoot(FastPassActivity.class);
                        } else {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                }, response -> {
                    hideSpinner();

                    // A failed save re-enables the button so the user can retry.
                    setViewEnabled(findViewById(R.id.saveVehicleButton), true);

                    ViewUtils.showApiErrorMessage(response);
                }
        );
    }

    /**
     * Save vehicle button on click callback.
     *
     * @param v The view we are getting from.
     */
    public void onSaveButtonClick(View v) {
        // The button is disabled first so repeated taps cannot start more than one save; each
        // failed check re-enables it, while a started save leaves that to its failure handler or
        // to onResume.
        setViewEnabled(findViewById(R.id.saveVehicleButton), false);

        if (TextUtils.isEmpty(lpnField.getText().toString())) {
            ViewUtils.alert(this, Strings.get(R.string.lpnw_error_title), Strings.get(R.string.vehicle_enter_valid_lpn));
            setViewEnabled(findViewById(R.id.saveVehicleButton), true);
        } else if (Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required") && typeSpinner.getSelectedItemPosition() == 0) {
            // This check uses the same operator flag that decides whether the type spinner is
            // shown, and position 0 is the placeholder.
            ViewUtils.alert(this, Strings.get(R.string.vehicle_type_error_title), Strings.get(R.string.vehicle_type_error_message));
            setViewEnabled(findViewById(R.id.saveVehicleButton), true);
        } else {
            saveData();
        }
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
