/*
 * Lets the user pick a country from a server-supplied list, saves its ISO code, then loads
 * operator settings and server strings before moving on. onCreate calls initComponents, which
 * fetches the countries and fills the shared countries list in the fetch callback. It then builds
 * the spinner on the UI thread, preselecting the entry that matches the locale's country code.
 * onContinueClick saves the choice and asks Whitelabel to load operator settings, whose success
 * leads to getServerStrings and then to navigateForward.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PCountry;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class CountrySelectionActivity extends PActivity {

    private Spinner countrySpinner;
    private CustomArrayAdapter<PCountry> countryAdapter;
    /**
     * Filled only by the countries callback and handed to the adapter as its backing list.
     */
    private final ArrayList<PCountry> countries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void navigateForward() {
        // A valid non-Facebook account goes to login; otherwise the operator's
        // informational_flow_enabled flag picks the parking map over the welcome screen.
        if (LoginUtils.isNonFacebookAccountValid()) {
            Router.goFromRoot(LoginActivity.class);
        } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            Router.goFromRoot(ParkingMapActivity.class);
        } else {
            Router.goFromRoot(WelcomeActivity.class);
        }
    }

    private void initComponents() {
        PRestService.getCountries(result -> {
            try {
                JSONArray countriesArray = result.getJSONArray("data");
                for (int i = 0; i < countriesArray.length(); i++) {
                    PCountry country = new PCountry(countriesArray.getJSONObject(i));
                    countries.add(country);
                }

                // Widget setup is posted to the UI thread. countrySpinner and countryAdapter are
                // assigned only here, after the list has loaded, and the form container is made
                // visible at the same point.
                runOnUiThread(() -> {
                    countrySpinner = findViewById(R.id.countrySpinner);
                    countryAdapter = new CustomArrayAdapter<>(CountrySelectionActivity.this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, countries, PCountry::getName, PCountry::getName);
                    countrySpinner.setAdapter(countryAdapter);
                    setViewVisibility(findViewById(R.id.formContainer), true);

                    // Picks the first country whose ISO code equals the locale country code
                    // ignoring case, so "se" matches "SE". With no match the spinner keeps its
                    // default position.
                    for (PCountry country : countries) {
                        String countryCode = LocaleUtils.getCountryCode();
                        if (countryCode.equalsIgnoreCase(country.getIsoCode())) {
                            countrySpinner.setSelection(countryAdapter.getPosition(country));
                            break;
                        }
                    }
                });

            } catch (JSONException e) {
                // A malformed entry ends the loop. Countries parsed before it stay in the list,
                // but this path never attaches the spinner or shows the form.
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, ViewUtils::showApiErrorMessage);
    }


    public void onContinueClick(View view){
        // The ISO code is saved before the operator settings request starts.
        AppData.setString("COUNTRY_ISO_CODE", countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode());
        Whitelabel.loadOperatorSettings(this::getServerStrings, ViewUtils::showApiErrorMessage);
    }

    private void getServerStrings() {
        showSpinner(Strings.get(R.string.loading));

        // The result and error callbacks both hide the spinner and continue, so a strings failure
        // does not block navigation. Only the third callback shows an error and keeps the user
        // here.
        PRestService.getStrings(new HashMap<String, String>() {{
            put("version", "0.0");
        }}, result -> {
            hideSpinner();
            navigateForward();
        }, error -> {
            hideSpinner();
            navigateForward();
        }, e ->{
            hideSpinner();
            ViewUtils.showApiErrorMessage(e);
        });
    }

}
