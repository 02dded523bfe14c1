/*
 * Asks for a space number in the currently selected zone and checks it with the server before
 * moving to the duration screen. initComponents builds the prompt, the input and two progress
 * dialogs. onNextButtonClick validates the number, stores it in AppState, then starts
 * ZoneVerifyTask or SpaceVerifyTask on a new thread. The matching handler reads the JSON status
 * and dismisses its dialog, then either starts DurationShortcutActivity and finishes or shows an
 * error.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.g.AccountInfo;
import com.veldavik.mobile.g.AppLog;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.AppState;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.g.LockoutInfo;
import com.veldavik.mobile.g.Zone;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class SpaceActivity extends BaseActivity {

    EditText spaceInput;

    private TextView promptLabel;

    Zone currentZone;
    private Zone previousZone;

    private AccountInfo accountInfo;

    private ProgressDialog zoneDialog;

    private ProgressDialog spaceDialog;

    /**
     * Passed as the confirm action of the duplicate-session dialog in handleSpaceResponse;
     * duplicateCancel below is its cancel action.
     */
    private Runnable duplicateConfirm = new DuplicateConfirmRunnable(this);

    private Runnable duplicateCancel = new DuplicateCancelRunnable(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.a("--> spaceActivity onCreate <--");
        currentScreen = ScreenId.SPACE_ACTIVITY;
        setContentView(R.layout.activity_space);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        AppLog.a("spaceActivity onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        AppLog.a("spaceActivity onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        AppLog.a("spaceActivity onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLog.a("spaceActivity onDestroy()");
        super.onDestroy();
    }

    private void initComponents() {
        AppLog.a("initComponents");

        // When AppState.s() is non-null it is handed to AppState.a before currentZone is read, the
        // same step onNextButtonClick repeats before each submission.
        if(AppState.s() != null) {
            AppLog.a("selecting parent zone");
            AppState.a(AppState.s());
        }
        currentZone = AppState.r();
        AppLog.a("currentlySelectedZone = " + currentZone.r());

        // Any exception, including malformed or missing JSON from AppPrefs.Z, falls back to a
        // default AccountInfo so the prompt can still be built.
        try {
            JSONObject accountInfoObject = new JSONObject(AppPrefs.Z(this));
            accountInfo = new AccountInfo(accountInfoObject);
        } catch (Exception e) {
            e.printStackTrace();
            accountInfo = new AccountInfo();
        }

        String addressInfo;
        // When accountInfo.s() is "name" only e() is shown; otherwise d() leads, e.g. d() of 412
        // and e() of "Lot A" give "412 (Lot A)".
        if (accountInfo.s().equals("name")) {
            addressInfo = currentZone.e();
        } else {
            addressInfo = String.valueOf(currentZone.d()) + " (" + currentZone.e() + ")";
        }

        String promptText = String.format(Strings.a(StringRes.spw_space_label_2), addressInfo);
        promptLabel = (TextView) findViewById(R.id.spacePromptLabel);
        promptLabel.setText(promptText);

        spaceInput = (EditText) findViewById(R.id.spaceTextBox);

        spaceInput.requestFocus();

        // Both dialogs are built once here and later only shown or dismissed; clearProgressDialog
        // drops them, and the dismiss helpers check for null.
        zoneDialog = DialogUtils.a(this, Strings.a(StringRes.zw_verifying_zone) + "...");
        spaceDialog = DialogUtils.a(this, Strings.a(StringRes.spw_verifying_space) + "...");

        ((EditText) findViewById(R.id.spaceTextBox)).setHint(Strings.a(StringRes.spw_space_hint_text));
    }

    public void onNextButtonClick(View view) {

        if(AppState.s() != null) {
            AppState.a(AppState.s());
        }
        currentZone = AppState.r();

        if (validateInput()) {
            // Same leading-zero strip as validateInput, so the stored value matches what was
            // parsed: "0042" becomes "42", and "000" becomes "0" because the lookahead keeps the
            // final zero.
            String space = spaceInput.getText().toString().replaceFirst("^0+(?!$)", "");
            AppState.f(space);
            AppState.e(null);
            // A zone whose E() is 1 goes through zone verification, answered in
            // handleZoneResponse; any other value verifies the space, answered in
            // handleSpaceResponse. Each path shows its own dialog, which only its own handler
            // dismisses.
            if(AppState.r().E() == 1) {
                zoneDialog.show();
                Thread thread = new Thread(new ZoneVerifyTask(this));
                thread.start();
            } else {
                spaceDialog.show();
                Thread thread = new Thread(new SpaceVerifyTask(this));
                thread.start();
            }
        }
    }

    /**
     * If response is positive, set currently selected zone
     * then start the duration screen, otherwise show message
     */
    private void handleZoneResponse(ApiResponse response) {
        JSONObject o = response.b;
        if (o != null) {
            try {
                int status = o.getInt("status");

                dismissZoneDialog();

                if (status == 200) {
                    Zone zone = new Zone(o.getJSONObject("data"));

                    // The zone held in AppState before the response is kept so it can be put back
                    // if the new zone turns out to be locked out.
                    previousZone = AppState.r();
                    AppState.b(previousZone);

                    AppState.a(zone);
                    currentZone = AppState.r();

                    // An empty u() list lets the user proceed. Otherwise the first LockoutInfo's
                    // a() and b() texts are shown, each replaced by the localized lockout default
                    // when empty, and the previous zone is restored.
                    if(zone.u().size() == 0) {
                        Intent i = new Intent(this, DurationShortcutActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        DialogUtils.a(this, ((LockoutInfo) zone.u().get(0)).a().equals("") ? Strings.a(StringRes.zw_lockout_title) : ((LockoutInfo) zone.u().get(0)).a(), ((LockoutInfo) zone.u().get(0)).b().equals("") ? Strings.a(StringRes.zw_lockout_description) : ((LockoutInfo) zone.u().get(0)).b());
                        AppState.a(previousZone);
                    }
                } else {
                    showInputError();
                }
            }catch (JSONException ex) {
                dismissZoneDialog();
                DialogUtils.a(this);
            }
        } else {
            dismissZoneDialog();
            DialogUtils.a(this);
        }
    }

    private void handleSpaceResponse(ApiResponse response) {
        JSONObject o = response.b;
        if (o != null) {
            try {
                int status = o.getInt("status");

                dismissSpaceDialog();

                if (status == 200) {
                    JSONObject data = o.getJSONObject("data");
                    // A missing duplicatesession key throws JSONException and is handled like a
                    // malformed reply. A value of "1" asks the user to confirm first; any other
                    // value goes straight to the duration screen.
                    if(data.getString("duplicatesession").equals("1")) {
                        DialogUtils.a(this, Strings.a(StringRes.spw_duplicate_session), Strings.a(StringRes.spw_duplicate_session_message), true, duplicateConfirm, duplicateCancel);
                    } else {
                        Intent i = new Intent(this, DurationShortcutActivity.class);
                        startActivity(i);
                        finish();
                    }
                } else {
                    showInputError();
                }
            } catch (JSONException ex) {
                dismissSpaceDialog();
                DialogUtils.a(this);
            }
        } else {
            dismissSpaceDialog();
            DialogUtils.a(this);
        }
    }

    /**
     * Empty input gets the input-required message; every other case, including a non-200 server
     * status, gets the general error message.
     */
    private void showInputError() {
        if(spaceInput.getText().length() == 0) {
            DialogUtils.a(this, Strings.a(StringRes.spw_error_title), Strings.a(StringRes.spw_input_error_message));
        } else {
            DialogUtils.a(this, Strings.a(StringRes.spw_error_title), Strings.a(StringRes.spw_error_message));
        }
    }

    private boolean validateInput() {
        boolean isValid = false;

        if(spaceInput.getText().length() <= 0) {
            showInputError();
        } else {
            try {
                String spaceNumber = spaceInput.getText().toString();
                spaceNumber = spaceNumber.replaceFirst("^0+(?!$)", "");
                // Only whether the parse succeeds matters; the int is discarded. Text that is not
                // an integer or exceeds Integer.MAX_VALUE, such as "99999999999", is rejected.
                Integer.parseInt(spaceNumber);
                isValid = true;
            } catch (NumberFormatException e) {
                showInputError();
            }
        }
        return isValid;
    }

    @Override
    public void navigateBack() {
        // Goes explicitly to ZoneActivity rather than relying on the back stack, then finishes
        // this screen.
        Intent i = new Intent(this, ZoneActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onSetupComplete() {

    }

    public void onBackButtonClick(View view) {
        navigateBack();
    }

    private void dismissZoneDialog() {
        // Exceptions from dismiss are swallowed so the calling response handler goes on to its
        // next step.
        try {
            if(zoneDialog != null && zoneDialog.isShowing()) {
                zoneDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    private void dismissSpaceDialog() {
        try {
            if(spaceDialog != null && spaceDialog.isShowing()) {
                spaceDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void clearProgressDialog() {
        zoneDialog = null;
        spaceDialog = null;
    }
}
