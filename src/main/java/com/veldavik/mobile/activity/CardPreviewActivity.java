/*
 * Lets the parker manage payment methods: open the card list, or link and unlink PayPal. Linking
 * asks the server for a token on a background thread, opens PaypalLoginActivity with request code
 * 123, and sets the PAYPAL_APPROVED app flag when result 124 comes back. Unlinking is confirmed in
 * a dialog, then calls the server and removes that flag on success. The flag alone decides whether
 * the PayPal button adds or removes.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPreviewActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_preview);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {

        setMenuEnabled(true);

        // The cards button shows when card billing equals 1 or when credit cards can fund the
        // wallet.
        setViewVisibility(
                findViewById(R.id.paymentCardsButton),
                MobileApp.getOperatorSettings().getCardBillingEnabled() == 1 //Card billing is enabled
                        || MobileApp.getOperatorSettings().isWalletFundingCCEnabled() //Or credit cards can fund the wallet
        );

        // The PayPal notes appear only when that string resource is present.
        setViewVisibility(
                findViewById(R.id.paypalDescriptionTextView),
                Strings.isPresent(R.string.cpa_paypal_notes)
        );

    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

    public void onPaypalButtonClick(View view) {
        // The stored flag, not a server check, chooses between linking and the removal
        // confirmation. The dialog's negative action is null.
        if (!AppData.getBoolean("PAYPAL_APPROVED")) {
            addPaypal();
        } else {
            PDialog dialog = new PDialog(this, Strings.get(R.string.cpa_remove_paypal),
                    Strings.get(R.string.cpa_remove_paypal_message), this::deactivatePaypal, null);
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        }
    }

    public void onCardsButtonClick(View view) {
        // This flag makes CardListActivity show a back button instead of the menu. With no flow
        // flags set, tapping a card there opens its details.
        Router.go(CardListActivity.class, new HashMap<String, Object>() {{
            put("fromCardPreviewActivity", true);
        }});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 123) {
            // Make sure the request was successful
            if (resultCode == 124) {
                ViewUtils.alert(this, Strings.get(R.string.success), Strings.get(R.string.paypal_add_success));
                AppData.setBoolean("PAYPAL_APPROVED", true);
            } else if (resultCode == 126 && data != null) {
                String error = data.getStringExtra("error") == null ?
                        Strings.get(R.string.paypal_add_access_denied) : data.getStringExtra("error");
                ViewUtils.alert(this, Strings.get(R.string.paypal_add_error), error);
            }
        }
    }

    private void addPaypal() {
        showSpinner(Strings.get(R.string.loading));

        // parseAddPaypalResponse runs on the same new thread as the request, once the request
        // returns.
        new Thread(() -> parseAddPaypalResponse(PRestService.addPaypal())).start();
    }

    private void deactivatePaypal() {
        showSpinner(Strings.get(R.string.loading));

        new Thread(() -> parseDeactivatePaypalResponse(PRestService.deactivatePaypal())).start();
    }

    private void parseDeactivatePaypalResponse(PResponse response) {
        hideSpinner();
        // A null body means there is no usable reply, so the generic error is shown.
        JSONObject content = response.response;
        if (content != null) {
            try {
                int statusCode = content.getInt("status");
                if (statusCode == PRestService.StatusCodes.SUCCESS) {
                    AppData.remove("PAYPAL_APPROVED");
                } else if (statusCode == PRestService.StatusCodes.NOT_FOUND) {
                    if (content.has("errorcode") && content.getInt("errorcode") == PRestService.StatusCodes.PAYPAL_ACTIVE_SESSION_ERROR) {
                        ViewUtils.showApiErrorMessage(content, Strings.get(R.string.error),
                                Strings.get(R.string.paypal_ongoing_session_error));
                    }
                } else {
                    ViewUtils.showApiErrorMessage(content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage(content);
            }
        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

    private void parseAddPaypalResponse(PResponse response) {
        hideSpinner();
        JSONObject content = response.response;
        if (content != null) {
            try {
                int statusCode = content.getInt("status");
                if (statusCode == PRestService.StatusCodes.SUCCESS) {
                    JSONObject data = content.getJSONObject("data");
                    // The server token is handed to the login screen, and its result arrives in
                    // onActivityResult under request code 123.
                    String token = data.getString("token");
                    Intent callbackIntent = new Intent(CardPreviewActivity.this, PaypalLoginActivity.class);
                    callbackIntent.putExtra("token", token);
                    startActivityForResult(callbackIntent, 123);
                } else if (statusCode == PRestService.StatusCodes.NOT_FOUND) {
                    ViewUtils.showApiErrorMessage(content);
                } else {
                    ViewUtils.showApiErrorMessage(content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage(content);
            }
        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

}
