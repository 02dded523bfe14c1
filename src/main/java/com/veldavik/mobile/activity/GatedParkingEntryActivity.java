/*
 * Shows a QR code for entering gated parking, tied to the parker's payment card. onCreate reads
 * the operator's QR prefix and the default card. Each onResume either sends the user to pick a
 * card or requests a gated token from the server and draws prefix plus token as a QR image. Cards
 * picked on the card update or card list screens come back through onActivityResult and replace
 * paymentCard before the next onResume redraws.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

public class GatedParkingEntryActivity extends PActivity {

    /**
     * Card the token is issued for; null until a default card exists or a picker returns one.
     */
    private PCard paymentCard;

    private String qrToken;
    /**
     * Prepended to the server token; stays empty when the operator settings lack a readable
     * gated_parking prefix.
     */
    private String prefix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gated_parking_entry);

        setupUI(findViewById(R.id.parent));

        // Runs before initComponents and before onResume requests a token, so the prefix is set by
        // the time the code is built.
        getGatedSetup();

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a default card the card update screen opens first, and its result sets the card
        // before the next onResume draws the label and QR code.
        if (paymentCard != null) {
            setupPaymentTextView();
            setupQrCode();

        } else {
            Intent intent = new Intent(this, CardUpdateActivity.class);
            intent.putExtra("paymentFlow", true);
            intent.putExtra("fromGatedActivity", true);
            startActivityForResult(intent, 112);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        // Accepts a card from either picker, 112 being the request code for the card update screen
        // and 114 for the card list; any other result leaves paymentCard unchanged.
        if ((requestCode == 112 || requestCode == 114) &&
                (resultCode == 112 || resultCode == 114) ) {
            paymentCard = (PCard) result.getExtras().get("card");
        }
    }

    private void initComponents() {
        paymentCard = Utils.getDefaultCard();

        // When opened from the home screen the menu is disabled and a back icon shows in place of
        // the menu icon.
        setMenuEnabled(!activityParams.getBoolean("fromHomeActivity", false));

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        TextView viewHeader = findViewById(R.id.viewHeader);
        viewHeader.setText(Strings.get(R.string.gated_parking_window_title));
    }

    private void setupPaymentTextView(){

        // Card type and tail are joined with a dash, so type VISA and tail 4242 give VISA-4242
        // inside the localized label.
        String paymentLabel = String.format(Strings.get(R.string.qrgated_payment_connected_label),
                paymentCard.getCardType()+ "-" + paymentCard.getCardTail());

        TextView qrPaymentTextField = findViewById(R.id.gatedQrPaymentLabel);
        qrPaymentTextField.setText(paymentLabel);
    }

    private void setupQrCode(){
        // Sends the session key, card id, installation id and parker id; a new token is requested
        // on every onResume that has a card.
        PRestService.getGatedToken(

                AppData.getString("SESSION_KEY"),
                paymentCard.getId(),
                Utils.getInstallationId(),
                AppData.getString("PARKER_ID"),

                (JSONObject result) -> {
                    String qrCodeStr = calculateQRCode(result);

                    displayQRCode(qrCodeStr);
                },

                (JSONObject response) -> ViewUtils.showApiErrorMessage(response)
        );
    }

    private String calculateQRCode(JSONObject result ){

        try {
            // If data.userToken is missing, qrToken keeps its previous value.
            qrToken = result.getJSONObject("data").getString("userToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For example, prefix GP and token abc encode the text GPabc.
        String qrCode = prefix + qrToken;

        return qrCode;
    }

    private void displayQRCode(String qrCode) {

        ImageView qrImageView = findViewById(R.id.gatedQrCode);

        // 220 dp converted to pixels, so the code has the same physical size on every screen; at
        // density 2.0 it is 440 px square.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                220, getResources().getDisplayMetrics());

        int black = ContextCompat.getColor(this, R.color.black);
        // Dark modules on a transparent background, so whatever lies behind the image shows
        // through.
        qrImageView.setImageBitmap(QRCode.from(qrCode).withColor(black,Color.TRANSPARENT).withSize(size, size).bitmap());
    }


    private void getGatedSetup(){
        try {
            // The setting holds JSON as a string, so it is parsed a second time to read the
            // prefix.
            String settingsJsonStr = Whitelabel.getOperatorSettings().getString("gated_parking");
            JSONObject settingsJSON = new JSONObject(settingsJsonStr);
            prefix = settingsJSON.getString("prefix");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * OnClickMethods
     */


    public void onEditPaymentDetailsButtonClick(View view) {
        Intent intent = new Intent(this, CardListActivity.class);
        intent.putExtra("paymentFlow", true);
        // Request code 114 sends the picked card back through onActivityResult.
        startActivityForResult(intent, 114);
    }
}
