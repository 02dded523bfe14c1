/*
 * Settings screen. Two local settings, app reminders and reminder sound, are kept in AppData and
 * reschedule reminders as soon as they change. Three account settings, SMS reminders, SMS offers
 * and email receipts, are refreshed after a parker status request on each resume and saved
 * together through updateAccountInfo whenever one changes. Turning each account setting on is
 * gated: by a typed confirmation code, by a terms dialog, or by a stored phone number or email.
 * Changing the language stores the choice, saves the account, refetches server strings and app
 * settings, then reopens this screen from the root.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.utils.JSONCallback;
import com.veldavik.mobile.services.ReminderUtils;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.widget.TextFieldDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;

public class OptionsActivity extends PActivity {
    /**
     * Raw locale codes, kept index-aligned with the formatted labels shown in the spinner, so
     * spinner position i maps to locales.get(i).
     */
    private final ArrayList<String> locales = new ArrayList<>();

    /**
     * These are held as fields because loadData and saveData read and set them after
     * initComponents.
     */
    private ToggleSwitch smsRemindersToggleSwitch;
    private ToggleSwitch smsOffersToggleSwitch;
    private ToggleSwitch emailReceiptToggleSwitch;
    private ToggleSetting reminderSoundToggleSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void initComponents() {
        setMenuEnabled(true);


        ToggleSetting applicationRemindersToggleSetting = findViewById(R.id.applicationRemindersToggleSetting);
        setViewVisibility(applicationRemindersToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled());
        ToggleSwitch applicationRemindersToggleSwitch = applicationRemindersToggleSetting.getField();
        // Turning app reminders on or off also enables or disables the sound setting. The callback
        // reads reminderSoundToggleSetting, which is assigned below but before the initial toggle
        // calls.
        applicationRemindersToggleSwitch.setOnToggleCallback(on -> {
            AppData.setBoolean("APPLICATION_REMINDERS_ENABLED", on);
            reminderSoundToggleSetting.setInputEnabled(on);
            resetReminders();
        });

        reminderSoundToggleSetting = findViewById(R.id.reminderSoundToggleSetting);
        // The sound setting is hidden when the operator always plays the reminder sound.
        setViewVisibility(reminderSoundToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled() && !MobileApp.getOperatorSettings().getAlwaysPlayReminderSound());
        ToggleSwitch reminderSoundToggleSwitch = reminderSoundToggleSetting.getField();
        reminderSoundToggleSwitch.setOnToggleCallback(on -> {
            AppData.setBoolean("REMINDER_SOUND", on);
            resetReminders();
        });


        // Initial states are restored from AppData only after both switches exist and have their
        // callbacks.
        applicationRemindersToggleSwitch.toggle(AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"), true);
        reminderSoundToggleSetting.setInputEnabled(AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"));
        reminderSoundToggleSwitch.toggle(AppData.getBoolean("REMINDER_SOUND"), true);


        // INITIALIZE SMS REMINDER TOGGLE
        ToggleSetting smsRemindersToggleSetting = findViewById(R.id.smsRemindersToggleSetting);
        setViewVisibility(smsRemindersToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled() && Whitelabel.getOperatorSettings().isEnabled("enable_sms_reminder_setting"));
        smsRemindersToggleSwitch = smsRemindersToggleSetting.getField();
        smsRemindersToggleSwitch.setOnToggleCallback(on -> {
            if (on) {
                // Enabling requires typing the confirmation string exactly, since equals is
                // case-sensitive. The dialog message embeds that string and the confirm button
                // label. A mismatch shows a failure alert whose dismissal turns the switch back
                // off; cancelling the dialog turns it off through runOnFailure as well.
                String confirmationCode = Strings.get(R.string.sms_reminders_enable_dialog_confirmation_string);
                String title = Strings.get(R.string.sms_reminders_enable_dialog_title);
                String message = Strings.get(R.string.sms_reminders_enable_dialog_message, confirmationCode, Strings.get(R.string.sms_reminders_enable_dialog_button_confirm));
                Runnable runOnFailure = () -> smsRemindersToggleSwitch.toggle(false, true);
                TextFieldDialog.SubmitValueCallback runOnSubmit = code -> {
                    if (code.equals(confirmationCode)) {
                        // A correct code still requires a phone number before anything is saved.
                        checkPhoneNumberBeforeEnablingSMSReminders();
                    } else {
                        ViewUtils.alert(this, null, Strings.get(R.string.sms_reminders_enable_dialog_failure_message), runOnFailure);
                    }
                };
                TextFieldDialog dialog = new TextFieldDialog(title, message, runOnSubmit, runOnFailure);
                dialog.setPositiveButtonText(Strings.get(R.string.sms_reminders_enable_dialog_button_confirm));
                dialog.setNegativeButtonText(Strings.get(R.string.sms_reminders_enable_dialog_button_cancel));
                dialog.show();
            } else {
                // Turning the switch off needs no confirmation and saves immediately.
                saveData();
            }
        });

        // INITIALIZE SMS OFFERS TOGGLE
        ToggleSetting smsOffersToggleSetting = findViewById(R.id.smsOffersToggleSetting);
        setViewVisibility(smsOffersToggleSetting, MobileApp.getOperatorSettings().isSMSOffersEnabled());
        smsOffersToggleSwitch = smsOffersToggleSetting.getField();
        smsOffersToggleSwitch.setOnToggleCallback(on -> {
            if (on) {
                showSMSOffersTerms();
            } else {
                saveData();
            }
        });

        // INITIALIZE EMAIL RECEIPT TOGGLE
        ToggleSetting emailReceiptToggleSetting = findViewById(R.id.emailReceiptToggleSetting);
        emailReceiptToggleSwitch = emailReceiptToggleSetting.getField();
        emailReceiptToggleSwitch.setOnToggleCallback(on -> {
            if (on) {
                checkEmailBeforeEnablingEmailReceipts();
            } else {
                saveData();
            }
        });

        // INITIALIZE LANGUAGE SPINNER
        ArrayList<String> currentLocales = new ArrayList<>();
        // The operator's "languagesenabled" value is split on commas. Any entry for which
        // formatLocale returns an empty string is left out of both lists, which keeps them
        // aligned.
        Stream.of(Arrays.asList(Whitelabel.getOperatorSettings().getString("languagesenabled").split(",")))
                .filter(locale -> !"".equals(LocaleUtils.formatLocale(locale)))
                .forEach(locale -> {
                    locales.add(locale);
                    currentLocales.add(LocaleUtils.formatLocale(locale));
                });
        Spinner languageSpinner = findViewById(R.id.languageSpinner);
        // The spinner and its container appear only when more than one language remains.
        setViewVisibility(languageSpinner, currentLocales.size() > 1);
        setViewVisibility(findViewById(R.id.languageSelectContainer), currentLocales.size() > 1);
        final CustomArrayAdapter languageSpinnerAdapter = new CustomArrayAdapter(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, currentLocales);
        languageSpinner.setAdapter(languageSpinnerAdapter);
        languageSpinner.setSelection(languageSpinnerAdapter.getPosition(LocaleUtils.formatLocale(LocaleUtils.getLocale().toString())));
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Android also calls onItemSelected for the initial selection, so this comparison
                // keeps the already-active locale from triggering a save and reload.
                if (!locales.get(i).equals(LocaleUtils.getLocale().toString())) {
                    // The choice is stored before the account save. Only when that save succeeds
                    // are the strings, and then the app settings, fetched.
                    AppData.setString("IN_APP_LANGUAGE_SETTING", locales.get(i));
                    // SAVE SELECTION
                    saveData(response -> getServerStrings());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * All reminders are cancelled first, then a reminder is recreated only if reminders are
     * enabled, so every change starts from none scheduled.
     */
    private void resetReminders() {
        ReminderUtils.cancelAllReminder(this);
        if (AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"))
            ReminderUtils.createReminder(this);
    }

    private void loadData() {
        // LOAD PARKER STATUS
        showSpinner(Strings.get(R.string.ow_fetching));
        // Once the status call returns, the three account switches are set from AppData on the UI
        // thread.
        PRestService.getParkerStatus(() -> {
            hideSpinner();
            runOnUiThread(() -> {
                smsRemindersToggleSwitch.toggle(AppData.getBoolean("SMS_REMINDERS_ENABLED"), true);
                smsOffersToggleSwitch.toggle(AppData.getBoolean("SMS_OFFERS_ENABLED"), true);
                emailReceiptToggleSwitch.toggle(AppData.getBoolean("EMAIL_RECEIPT"), true);
            });
        });
    }

    /**
     * The switch states are copied into AppData before the request is sent, so the stored flags
     * match the screen even if the request fails. Each flag is sent as "1" or "0". The success
     * callback is responsible for hiding the spinner.
     */
    private void saveData(JSONCallback success) {
        showSpinner(Strings.get(R.string.ow_saving));
        AppData.setBoolean("SMS_REMINDERS_ENABLED", smsRemindersToggleSwitch.isEnabled());
        AppData.setBoolean("SMS_OFFERS_ENABLED", smsOffersToggleSwitch.isEnabled());
        AppData.setBoolean("EMAIL_RECEIPT", emailReceiptToggleSwitch.isEnabled());
        PRestService.updateAccountInfo(new HashMap<String, String>() {{
            put("sendReminder", AppData.getBoolean("SMS_REMINDERS_ENABLED") ? "1" : "0");
            put("setSMSOffers", AppData.getBoolean("SMS_OFFERS_ENABLED") ? "1" : "0");
            put("emailReceipts", AppData.getBoolean("EMAIL_RECEIPT") ? "1" : "0");
        }}, success, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private void saveData() {
        saveData(response -> hideSpinner());
    }

    private void checkPhoneNumberBeforeEnablingSMSReminders() {
        // Without a phone number, the dialog offers ProfileActivity with an enabling flag. Nothing
        // is saved here, and the switch is left as it is.
        if (!AppData.getBoolean("HAS_PHONE_NUMBER")) {
            new PDialog(this, Strings.get(R.string.ow_no_phone_number_title), Strings.get(R.string.ow_no_phone_number_message), () -> {
                Router.go(ProfileActivity.class, new HashMap<String, Object>() {{
                    put("enablingSMSReminders", true);
                }});
            }).show();
        } else {
            saveData();
        }
    }

    private void checkEmailBeforeEnablingEmailReceipts() {
        // Without a stored email address, the dialog offers ProfileActivity with an enabling flag.
        // Otherwise the change is saved immediately.
        if (!AppData.has("EMAIL_ADDRESS")) {
            new PDialog(this, Strings.get(R.string.ow_no_email_title), Strings.get(R.string.ow_no_email_message), () -> {
                Router.go(ProfileActivity.class, new HashMap<String, Object>() {{
                    put("enablingEmailReceipts", true);
                }});
            }).show();
        } else {
            saveData();
        }
    }

    private void showSMSOffersTerms() {
        // Confirming saves the change; cancelling turns the switch back off.
        PDialog dialog = new PDialog(this, Strings.get(R.string.ow_sms_offers_terms_title), Strings.get(R.string.ow_sms_offers_terms_message), this::saveData, () -> smsOffersToggleSwitch.toggle(false, true));
        dialog.setPositiveButtonText(Strings.get(R.string.continueword));
        dialog.setNegativeButtonText(Strings.get(R.string.cancel));
        dialog.show();
    }

    private void getServerStrings() {
        // GET STRINGS
        PRestService.getStrings(new HashMap<String, String>() {{
            put("version", "0.0");
        }}, response -> getWhitelabelAppSettings(), response -> getWhitelabelAppSettings(), response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private void getWhitelabelAppSettings() {
        PRestService.getWhitelabelAppSettings(response -> {
            hideSpinner();
            try {
                // The side menu links are stored as a JSON string. A missing or malformed value is
                // ignored, and the screen still reloads.
                AppData.setString("SIDEMENU_LINKS", response.getJSONObject("data").getJSONArray("sideMenuLinks").toString());
            } catch (JSONException | NullPointerException ignored) {
            }
            // Both outcomes reopen OptionsActivity through Router.goFromRoot, so the language
            // change ends on this screen even when the settings fetch fails.
            Router.goFromRoot(OptionsActivity.class);
        }, response -> {
            hideSpinner();
            Router.goFromRoot(OptionsActivity.class);
        });
    }

}
