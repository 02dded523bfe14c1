/*
 * Collects a family name, an email and a funding wallet, checks them, and creates a family account
 * on a background thread. init restores the name, email, wallet JSON and card type from intent
 * extras, and selectFamilyWallet sends the typed name and email, with a family-flow flag, to the
 * wallet list screen. onCreateFamilyBtnClick validates the inputs in a fixed order before
 * createFamily runs. createFamily shows the progress dialog and sends the request.
 * parseCreateFamilyResponse hides the dialog and reports the result on the UI thread.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountCreateActivity extends PActivity {

    private EditText nameBox;
    private EditText emailBox;
    private ProgressDialog processDialog;
    /**
     * Set only when a "wallet" extra is present, and checked last in onCreateFamilyBtnClick before
     * creation is allowed.
     */
    private boolean walletAdded = false;
    /**
     * Raw JSON of the chosen wallet. createFamily parses it again to read its "id", and
     * setWalletText reads its "offer" name.
     */
    private String walletData;
    /**
     * Brand name matched case-insensitively in setWalletText to pick the button icon. A null value
     * means no icon is shown.
     */
    private String cardType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_create);

        setupUI(findViewById(R.id.parent));

        init();
    }

    private void init (){
        this.nameBox = findViewById(R.id.createFamilyNameTextBox);
        this.emailBox = findViewById(R.id.createFamilyEmailTextBox);


        // Created once here and reused: createFamily shows it, and parseCreateFamilyResponse
        // dismisses it.
        this.processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving));

        // The stored email is only a default. A "familyEmail" extra, applied further down,
        // overwrites it.
        if (AppData.has("EMAIL_ADDRESS")) {
            this.emailBox.setText(AppData.getString("EMAIL_ADDRESS"));
        }

        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle!=null) {
            // The card type must be read before the wallet, because setWalletText consults
            // cardType while labelling the button.
            if (intentBundle.containsKey("cardType")) {
                this.cardType = intentBundle.getString("cardType");
            }
            if (intentBundle.containsKey("wallet")) {
                // The flag is set before parsing, so a wallet string that fails to parse still
                // counts as added. Only the button label is skipped.
                this.walletAdded = true;
                this.walletData = intentBundle.getString("wallet");
                try {
                    JSONObject wallet = new JSONObject(this.walletData);
                    this.setWalletText(wallet);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (intentBundle.containsKey("familyName")) {
                this.nameBox.setText(intentBundle.getString("familyName"));
            }
            if (intentBundle.containsKey("familyEmail")) {
                this.emailBox.setText(intentBundle.getString("familyEmail"));
            }

        }
    }

    /**
     * Labels the add-wallet button with the wallet's offer name and places a card brand icon to
     * the left of the text.
     */
    private void setWalletText(JSONObject wallet) {
        Button autoRenewPaymentAddBtn = findViewById(R.id.createFamilyWalletAddBtn);


        try {
            JSONObject offer = wallet.getJSONObject("offer");
            autoRenewPaymentAddBtn.setText(offer.getString("name"));

            // Without a card type, any icon on the button is cleared, and only the offer name
            // remains.
            if (this.cardType == null) {
                autoRenewPaymentAddBtn.setCompoundDrawables (null,null,null,null);
                return;
            }

            // Card brand icon is shown at half its intrinsic size
            switch (this.cardType.toLowerCase()) {
                case "visa":
                    Drawable img = getResources().getDrawable(R.drawable.card_visa);
                    if (img == null) {return;}
                    // setCompoundDrawables draws using the drawable's bounds, so setting the
                    // bounds is what halves the icon. For example, a 120x76 intrinsic image gets
                    // bounds of 60x38.
                    double sizeReductionFactor = 0.5;

                    int imgScaledWidth = (int)((double)img.getIntrinsicWidth() * sizeReductionFactor);
                    int imgScaledHeight = (int)((double)img.getIntrinsicHeight() * sizeReductionFactor);
                    img.setBounds(0, 0, imgScaledWidth, imgScaledHeight );
                    ScaleDrawable sd = new ScaleDrawable(img, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                    // sd.getDrawable() returns the wrapped img with the halved bounds, so the
                    // ScaleDrawable's own scaling is not what appears on the button.
                    autoRenewPaymentAddBtn.setCompoundDrawables (sd.getDrawable(),null,null,null);
                    break;
                case "mastercard":
                    img = getResources().getDrawable(R.drawable.card_mastercard);
                    if (img == null) {return;}
                    double sizeRedFact = 0.5;

                    int ImgScaWidth = (int)((double)img.getIntrinsicWidth() * sizeRedFact);
                    int ImgScaHeight = (int)((double)img.getIntrinsicHeight() * sizeRedFact);
                    img.setBounds(0, 0, ImgScaWidth, ImgScaHeight );
                    ScaleDrawable sd2 = new ScaleDrawable(img, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                    autoRenewPaymentAddBtn.setCompoundDrawables (sd2.getDrawable(),null,null,null);
                    break;
                case "americanexpress":
                    img = getResources().getDrawable(R.drawable.card_amex);
                    if (img == null) {return;}
                    double sizeR = 0.5;

                    int ISW = (int)((double)img.getIntrinsicWidth() * sizeR);
                    int ISH = (int)((double)img.getIntrinsicHeight() * sizeR);
                    img.setBounds(0, 0, ISW, ISH );
                    ScaleDrawable sd3 = new ScaleDrawable(img, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                    autoRenewPaymentAddBtn.setCompoundDrawables (sd3.getDrawable(),null,null,null);
                    break;
                // Any brand other than visa, mastercard or americanexpress shows no icon.
                default:
                    autoRenewPaymentAddBtn.setCompoundDrawables (null,null,null,null);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current name and email along with the wallet request, so those values travel with
     * the family flow into the wallet list.
     */
    private void selectFamilyWallet() {

        String familyName = this.nameBox.getText().toString();
        String familyEmail = this.emailBox.getText().toString();

        Intent intent = new Intent(this, ZoneCashAccountListActivity.class);
        intent.putExtra("familyFlow", true);
        intent.putExtra("familyName", familyName);
        intent.putExtra("familyEmail", familyEmail);

        startActivity(intent);
    }

    public void onAddWalletBtnClick(View view) {
        selectFamilyWallet();
    }

    /**
     * Accepts any non-empty string, including whitespace. For example, " " has length 1, which is
     * greater than 0, so it passes.
     */
    private boolean checkFamilyName(String familyName) {
        int minLength = 0;
        boolean result = false;

        if (familyName.length() > minLength) {
            result = true;
        }

        return result;
    }

    private boolean checkFamilyEmail(String familyEmail) {
        boolean result = false;
        Pattern p = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher m = p.matcher(familyEmail);

        result = m.matches();

        return result;
    }

    /**
     * The dialog is shown on the calling UI thread, before the network work moves off it.
     */
    private void createFamily() {
        this.processDialog.show();

        new Thread(() -> {
            try {
                // The wallet id is parsed from walletData again here. If that string has no "id",
                // the JSONException is only logged, and no response handling follows.
                PResponse response = PRestService.createFamilyAccount(this.nameBox.getText().toString(), new
                        JSONObject(walletData).getString("id"), ((EditText)findViewById
                        (R.id.createFamilyEmailTextBox)).getText().toString()
                );
                parseCreateFamilyResponse(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Called on the request thread, so all view work is posted to the UI thread.
     */
    private void parseCreateFamilyResponse(final PResponse r) {
        runOnUiThread(() -> {
            try {
                // Any exception from dismissing is ignored, so the result can still be reported.
                if ((this.processDialog != null) && (this.processDialog.isShowing())) {
                    this.processDialog.dismiss();
                }
            } catch (final Exception ex) {
                //Nothing to do.
            }

            JSONObject response = r.response;
            try {
                int responseStatus = response.getInt("status");
                // Only HTTP 200 counts as success. The alert's callback then runs navigateBack to
                // the family selection screen.
                if (responseStatus == HttpURLConnection.HTTP_OK) {
                    ViewUtils.alert(this,
                            Strings.get(R.string.fac_account_created_title),
                            Strings.get(R.string.fac_account_created_message), this::navigateBack);
                } else {
                    // Every other status goes to showApiErrorMessage, along with the
                    // duplicate-name title and message.
                    ViewUtils.showApiErrorMessage(
                            response,
                            Strings.get(R.string.fac_invalid_group_name_duplicate_title),
                            Strings.get(R.string.fac_invalid_group_name_duplicate_message)
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The checks run in order, and only the first failure is shown: blank name, blank email, email
     * format, then missing wallet. For example, an empty name together with a bad email shows only
     * the name alert. Both checks are computed up front, even when the name check fails.
     */
    public void onCreateFamilyBtnClick(View view) {
        boolean result = checkFamilyName(this.nameBox.getText().toString());
        String email = this.emailBox.getText().toString();
        boolean emailResult = checkFamilyEmail(email);

        if (!result) {
            ViewUtils.alert(this,
                    Strings.get(R.string.fac_invalid_group_name_title),
                    Strings.get(R.string.fac_invalid_group_name_blank_message)
            );
        } else if (email.length() == 0) {
            ViewUtils.alert(this,
                    Strings.get(R.string.fac_invalid_email_title),
                    Strings.get(R.string.fac_invalid_email_blank_message)
            );
        } else if (!emailResult){
            ViewUtils.alert(this,
                    Strings.get(R.string.fac_invalid_email_title),
                    Strings.get(R.string.fac_invalid_email_message)
                    );
        } else if (!this.walletAdded) {
            ViewUtils.alert(this,
                    Strings.get(R.string.fac_invalid_funding_source_title),
                    Strings.get(R.string.fac_invalid_funding_source_message)
            );
        } else {
            createFamily();
        }
    }

    /**
     * Opens the selection screen and finishes this one, so this screen does not stay on the back
     * stack.
     */
    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
