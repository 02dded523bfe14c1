/*
 * Settings screen with keep-signed-in, reminder and email-receipt checkboxes and a locale spinner,
 * which fetches and saves the server-side reminder and receipt flags on background threads.
 * onCreate runs initViews, which builds the views and the fetch and save progress dialogs and
 * fills the static LOCALES list from the stored account JSON. It then runs loadSettings, which
 * binds the spinner to that list and starts FetchSettingsTask. checkEmailAddress calls
 * saveSettings only when an email address is on file and otherwise shows a confirm dialog; results
 * under REQUEST_CODE_EMAIL come back through onActivityResult. releaseDialogs can null the dialog
 * fields, so the dismissal helpers check for null.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.g.AccountInfo;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.AppLog;
import com.veldavik.mobile.g.ConfirmDialog;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherActivity extends BaseActivity {

    /**
     * Request code that onActivityResult acts on; results under any other code are ignored there.
     */
    public static final int REQUEST_CODE_EMAIL = 456;
    private Spinner localeSpinner;
    private ProgressDialog fetchDialog;
    private ProgressDialog saveDialog;
    /**
     * Static default holding one locale, shared by every instance of this screen; initViews
     * replaces it from the account's comma-separated locale string. setupLocaleSpinner reads it,
     * so it must be filled before loadSettings runs.
     */
    public static String[] LOCALES = { "en_US" };
    ArrayAdapter<String> localeAdapter;
    CheckBox autoLoginCheckBox;
    CheckBox reminderCheckBox;
    CheckBox emailReceiptCheckBox;

    CompoundButton.OnCheckedChangeListener reminderListener = new ReminderCheckListener(this);
    CompoundButton.OnCheckedChangeListener autoLoginListener = new AutoLoginCheckListener(this);
    CompoundButton.OnCheckedChangeListener emailReceiptListener = new EmailReceiptCheckListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_other);
        setupUI(findViewById(ViewIds.parent));
        initViews();
        isSubScreen = true;
        getSlideMenu().setTouchModeAbove(1);
        // loadSettings uses the dialogs and LOCALES that initViews has just built, so this call
        // must come after initViews.
        loadSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onClose() {
        finish();
    }

    final void checkEmailAddress() {
        // With an address on file the settings are saved at once. Without one nothing is saved
        // here; a confirm dialog is shown instead, and its button and dismiss behaviour live in
        // NoEmailUpdateListener and EmailDialogDismissListener.
        Boolean hasEmailPref = AppPrefs.hasEmailAddress(this);
        AppLog.log("has emailaddress flag = " + hasEmailPref.toString());
        if (hasEmailPref) {
            saveSettings();
        } else {
            ConfirmDialog dialog = new ConfirmDialog(this,
                    android.R.drawable.ic_dialog_alert,
                    Strings.get(StringIds.ph_no_email_title),
                    Strings.get(StringIds.ph_no_email_message),
                    new NoEmailUpdateListener(this));
            dialog.setButtonText("update now");
            dialog.setOnDismissListener(new EmailDialogDismissListener(this));
            AppLog.log("i don't think oncreate is called here");
            dialog.show();
            AppLog.log("after show is called");
        }
    }

    private void initViews() {
        autoLoginCheckBox = (CheckBox) findViewById(ViewIds.loginAutomaticallyCheckBox);
        reminderCheckBox = (CheckBox) findViewById(ViewIds.enableReminderCheckBox);
        emailReceiptCheckBox = (CheckBox) findViewById(ViewIds.enableEmailReceiptCheckBox);
        localeSpinner = (Spinner) findViewById(ViewIds.LocaleSpinner);
        fetchDialog = DialogUtils.createProgressDialog(this, Strings.get(StringIds.ow_fetching) + "...");
        saveDialog = DialogUtils.createProgressDialog(this, Strings.get(StringIds.ow_saving) + "...");


        // A stored login token hides the auto-login box and an empty one shows it, but the
        // unconditional GONE below runs last and overwrites either branch.
        if(AppPrefs.getLoginToken(this).length() > 0) {
            autoLoginCheckBox.setVisibility(View.GONE);
        } else {
            autoLoginCheckBox.setVisibility(View.VISIBLE);
        }

        // the auto login option is always hidden
        autoLoginCheckBox.setVisibility(View.GONE);

        // Any failure reading or parsing the stored account JSON falls back to an empty
        // AccountInfo, so the locale check below still has an object to query.
        AccountInfo accountInfo = null;
        try {
            JSONObject data = new JSONObject(AppPrefs.getAccountJson(MobileApp.getContext()));
            accountInfo = new AccountInfo(data);
        } catch (Exception e) {
            e.printStackTrace();
            accountInfo = new AccountInfo();
        }

        // Null or empty locales keep the current LOCALES. Example: "en_US,fr_CA" splits into two
        // entries, which replace the default array and leave the spinner visible.
        if (accountInfo.getLocales() != null
                && !"".equals(accountInfo.getLocales())) {
            final String[] arrLocales = accountInfo.getLocales().split(",");
            LOCALES = new String[arrLocales.length];
            for (int idx = 0; idx < arrLocales.length; idx++) {
                LOCALES[idx] = arrLocales[idx];
            }
        }

        // With a single locale there is nothing to choose, so the spinner is hidden, though
        // setupLocaleSpinner still binds it.
        if (LOCALES.length == 1) {
            localeSpinner.setVisibility(View.GONE);
        }

        ((CheckBox) findViewById(ViewIds.loginAutomaticallyCheckBox)).setText(Strings
                .get(StringIds.ow_keep_signed_label));
        ((CheckBox) findViewById(ViewIds.enableReminderCheckBox)).setText(Strings
                .get(StringIds.ow_reminders_label));
        ((CheckBox) findViewById(ViewIds.enableEmailReceiptCheckBox)).setText(Strings
                .get(StringIds.ow_email_label));
    }

    private void loadSettings() {
        // Auto-login comes from local preferences, while the reminder and receipt flags come from
        // FetchSettingsTask; dismissFetchDialog is the helper that takes this dialog down.
        fetchDialog.show();
        autoLoginCheckBox.setChecked(AppPrefs.isAutoLogin(this));
        setupLocaleSpinner();
        new Thread(new FetchSettingsTask(this)).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Other Activity", "result code = " + resultCode);
        // On RESULT_OK the preference is read again. If an address is now stored, the receipt box
        // is ticked and the settings are saved; if not, checkEmailAddress shows the prompt again.
        // Any other result shows the invalid-email toast.
        if (requestCode == REQUEST_CODE_EMAIL) {
            if (resultCode == RESULT_OK) {
                Boolean hasEmailPref = AppPrefs.hasEmailAddress(this);
                if (hasEmailPref) {
                    emailReceiptCheckBox.setChecked(true);
                    saveSettings();
                } else {
                    checkEmailAddress();
                }
            } else {
                DialogUtils.showToast(this,
                        Strings.get(StringIds.ph_email_error_invalid), 0);
            }
        }
    }

    private void handleSettingsResponse(ApiResponse response) {
        // A null body changes nothing. Status 200 passes the integer sendreminder and
        // enablereceipt fields to ApplySettingsRunnable on the UI thread; any other status or a
        // missing field takes down the fetch dialog and shows the generic error.
        if (response.body != null) {
            JSONObject json = response.body;
            try {
                int status = json.getInt("status");
                if (status == 200) {
                    JSONObject data = json.getJSONObject("data");
                    int sendReminder = data.getInt("sendreminder");
                    int enableReceipt = data.getInt("enablereceipt");
                    runOnUiThread(new ApplySettingsRunnable(this, sendReminder, enableReceipt));
                } else {
                    dismissFetchDialog();
                    DialogUtils.showGenericError(this);
                }
            } catch (JSONException e) {
                dismissFetchDialog();
                DialogUtils.showGenericError(this);
            }
        }
    }

    final void saveSettings() {
        saveDialog.show();
        // Auto-login is stored locally before the request starts, so it is kept even when the
        // server save fails.
        AppPrefs.setAutoLogin(this, autoLoginCheckBox.isChecked());
        new Thread(new SaveSettingsTask(this)).start();
    }

    private void handleSaveResponse(ApiResponse response) {
        // Only a 200 status stores the reminder flag locally, read from the checkbox at reply
        // time. Every reply that has a body takes down the save dialog, whichever branch it
        // follows.
        if (response.body != null) {
            JSONObject json = response.body;
            try {
                int status = json.getInt("status");
                if (status == 200) {
                    AppPrefs.setReminderEnabled(this,
                            reminderCheckBox.isChecked());
                    dismissSaveDialog();
                    DialogUtils.showToast(this,
                            Strings.get(StringIds.ow_save_success_message), 0);
                } else {
                    dismissSaveDialog();
                    DialogUtils.showGenericError(this);
                }
            } catch (JSONException e) {
                dismissSaveDialog();
                DialogUtils.showGenericError(this);
            }
        }
    }

    private void dismissSaveDialog() {
        // The null check covers releaseDialogs having cleared the field, and any exception from
        // dismiss is swallowed so that reply handling continues.
        try {
            if (saveDialog != null && saveDialog.isShowing())
                saveDialog.dismiss();
        } catch (Exception e) {
        }
    }

    final void dismissFetchDialog() {
        try {
            if (fetchDialog != null && fetchDialog.isShowing())
                fetchDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void setupLocaleSpinner() {
        // Binds LOCALES as it stands at this point, then selects the row that matches the stored
        // locale preference.
        localeAdapter = new LocaleAdapter(this, this,
                LayoutIds.spinner_row, LOCALES);
        localeSpinner.setAdapter(localeAdapter);
        localeSpinner.setOnItemSelectedListener(new LocaleSelectListener(this));
        localeSpinner.setSelection(localeAdapter.getPosition(AppPrefs
                .getLocale(getBaseContext())));
    }

    @Override
    public void releaseDialogs() {
        // Because these references are dropped here, both dismiss helpers test for null.
        fetchDialog = null;
        saveDialog = null;
    }
}
