/*
 * Collects a phone number and a country prefix, checks the pair, and asks the user to confirm it
 * in a dialog. It then requests a verification code by SMS or voice call and, on success, routes
 * to CodeVerificationActivity with the number, the prefix and the method. The country list is
 * loaded from a raw JSON resource and preselected by the locale's country code. Choosing a country
 * updates selectedPrefix and stores the country's ISO code in AppData. The typed number goes
 * through getPhoneNumberInput, which keeps digits only, before validation, confirmation and the
 * request.
 */
package com.veldavik.mobile.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.FormattedPhoneNumberTextWatcher;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PCountry;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MobileVerificationActivity extends PActivity {
    /**
     * Backs the spinner adapter. A spinner position is used directly as an index into this list.
     */
    private final ArrayList<PCountry> countries = new ArrayList<>();

    private EditText phoneTextBox;

    private TextView contactLabel;

    private Spinner countrySpinner;

    private CustomArrayAdapter<PCountry> countryAdapter;

    /**
     * Stays empty until a country is chosen or matched to the locale. Validation and the code
     * request both read it.
     */
    private String selectedPrefix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mobile_verification);
        this.setupUI(this.findViewById(R.id.parent));
        this.initComponents();
    }

    public void onTextMeButtonClick(View v) {
        // "SMS" or "VOICE" becomes the request's type and is passed on to the code screen.
        this.verifyInput("SMS");
    }

    public void onCallMeButtonClick(View v) {
        this.verifyInput("VOICE");
    }

    private void verifyInput(String verificationMethod) {
        // On an invalid number, an alert is shown, and closing it returns focus and the keyboard
        // to the phone field.
        if (!PhoneNumberUtils.parsePhoneNumber(this.getPhoneNumberInput(), this.selectedPrefix)) {
            ViewUtils.alert(this,
                    Strings.get(R.string.mvw_phonenumber_error_title),
                    Strings.get(R.string.mvw_invalid_format),
                    () -> setFocusShowKeyboard(phoneTextBox));
        } else {
            this.confirmPhoneNumber(verificationMethod);
        }
    }

    private void initComponents() {
        // Cleared so that only a country chosen on this screen leaves an ISO code stored.
        AppData.remove("PHONE_COUNTRY_ISO_CODE");
        this.phoneTextBox = this.findViewById(R.id.phoneTextBox);
        // The watcher formats the text as it is typed. getPhoneNumberInput strips that formatting
        // again.
        this.phoneTextBox.addTextChangedListener(new FormattedPhoneNumberTextWatcher());
        this.contactLabel = this.findViewById(R.id.contactLabel);
        this.contactLabel.setTypeface(this.contactLabel.getTypeface(), Typeface.BOLD);

        // Two formatters are passed to the adapter: one joins prefix and name (for example "+44 -
        // United Kingdom"), the other gives the prefix alone.
        this.countryAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow,
                countries,
                country -> (country.getPhonePrefix() + " - " + country.getName()),
                PCountry::getPhonePrefix);

        this.countrySpinner = findViewById(R.id.prefixSpinner);
        this.countrySpinner.setAdapter(this.countryAdapter);
        this.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
                // The adapter is backed by countries, so position indexes that list directly.
                PCountry country = MobileVerificationActivity.this.countries.get(position);
                MobileVerificationActivity.this.selectedPrefix = MobileVerificationActivity.this.countries.get(position).getPhonePrefix();
                AppData.setString("PHONE_COUNTRY_ISO_CODE", country.getIsoCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        this.populatePrefixSpinner();
    }

    private void confirmPhoneNumber(String verificationMethod) {
        // "SMS" selects the text-message wording; any other method gets the call wording.
        String confirmation = "SMS".equals(verificationMethod) ?
                Strings.get(R.string.mvw_text_confirm, PhoneNumberUtils.formatPhoneNumber(this.getPhoneNumberInput()))
                : Strings.get(R.string.mvw_call_confirm, PhoneNumberUtils.formatPhoneNumber(this.getPhoneNumberInput()));

        // "Yes" sends the request using the prefix and digits current at that moment. "No" returns
        // focus to the phone field.
        PDialog dialog = new PDialog(
                this,
                Strings.get(R.string.mvw_please_confirm),
                confirmation,
                () -> requestVerificationCode(verificationMethod, this.selectedPrefix, this.getPhoneNumberInput()),
                () -> this.setFocusShowKeyboard(this.phoneTextBox));
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    private String getPhoneNumberInput() {
        // Keeps digits only, so "(555) 123-4567" becomes "5551234567".
        return this.phoneTextBox.getText().toString().replaceAll("[^0-9]", "");
    }

    private void requestVerificationCode(String verificationMethod, String phonePrefix, String phoneNumber) {
        this.showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));
        // The request carries phoneNumber, phonePrefix and type. The three callbacks that follow
        // handle success, a failure that shows the fleet-membership-required texts, and any other
        // error.
        PRestService.requestVerificationCode(new HashMap<String, String>() {{
            this.put("phoneNumber", phoneNumber);
            this.put("phonePrefix", phonePrefix);
            this.put("type", verificationMethod);
        }},
        jsonObject -> {
            this.hideSpinner();
            Router.go(CodeVerificationActivity.class, new HashMap<String, Object>() {{
                this.put("phoneNumber", phoneNumber);
                this.put("phonePrefix", phonePrefix);
                this.put("verificationMethod", verificationMethod);
            }});
        },
        jsonObject -> {
            this.hideSpinner();
            ViewUtils.showApiErrorMessage(jsonObject,
                    Strings.get(R.string.fleet_membership_required_dialog_title),
                    Strings.get(R.string.fleet_membership_required_dialog_message));
        },
        jsonObject -> {
            this.hideSpinner();
            // General errors show the server's message and then refocus the phone field for
            // correction.
            ViewUtils.showApiErrorMessage(jsonObject, () -> this.setFocusShowKeyboard(this.phoneTextBox));
        });
    }

    private void populatePrefixSpinner() {
        try {
            // The resource is parsed as a JSON array with one country object per element.
            JSONArray prefixes = new JSONArray(Utils.loadRawString(R.raw.country_prefixes));

            for (int j = 0; j < prefixes.length(); j++) {
                PCountry country = new PCountry(prefixes.getJSONObject(j));
                this.countries.add(country);

                // set the country to the user's country code
                if (country.getIsoCode().equalsIgnoreCase(LocaleUtils.getCountryCode())) {
                    this.countrySpinner.setSelection(j);
                    this.selectedPrefix = country.getPhonePrefix();
                }
            }

            // The adapter is told of the new data only after every country has been added.
            this.runOnUiThread(() -> this.countryAdapter.notifyDataSetChanged());
        } catch (JSONException e) {
            // A parse error is only printed. Countries added before it stay in the list, but the
            // adapter is not notified.
            e.printStackTrace();
        }
    }
}
