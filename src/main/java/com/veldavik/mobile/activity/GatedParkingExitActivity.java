/*
 * Shows the gated-parking exit screen: rows of session details and a QR code that encodes the
 * operator's gated-parking prefix followed by the session token. onCreate reads the launch
 * parameters (a JSON list of confirmation items and a token), loads the prefix from the operator's
 * "gated_parking" setting, and wires the views. onStart then rebuilds the rows and renders the QR
 * image. The prefix and token are set once in onCreate and only read in onStart, so that order
 * must be kept.
 */
package com.veldavik.mobile.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PConfirmationItem;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.List;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

public class GatedParkingExitActivity extends PActivity {

    /**
     * Defaults to empty, so the QR encodes the bare token when the operator setting is missing or
     * fails to parse.
     */
    private String prefix       = "";
    private String qrToken      = "";
    private List<PConfirmationItem> confirmationItems;

    private LinearLayout sessionDetails;


    // # Life cycle functions -----------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gated_parking_exit);
        setupUI(findViewById(R.id.parent));
        readActivityParams();
        // Must run before onStart builds the QR content, or the prefix would still be empty there.
        getGatedSetup();
        initComponents();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rows and QR are rebuilt on every start. setupConfirmationItems clears the container
        // first, so returning to the screen does not duplicate rows.
        setupConfirmationItems();
        displayQRCode(calculateQRCode());
    }


    // # Helper functions ---------------------------------------------------------------------------------------

    private void readActivityParams() {
        // A missing key gives an empty list, so the row loop simply draws nothing.
        confirmationItems   = activityParams.containsKey("confirmationItems")
                                ? getConfirmationItems()
                                : new ArrayList<>();

        // QR code token for gated parking session -------------------------------------
        qrToken             = activityParams.containsKey("qrToken")
                                ? activityParams.getString("qrToken")
                                : "";
    }

    private ArrayList<PConfirmationItem> getConfirmationItems() {
        String items = activityParams.getString("confirmationItems");
        // The parameter holds a JSON array, and TypeToken keeps the PConfirmationItem element type
        // that generic erasure would otherwise lose during Gson deserialization.
        return new Gson().fromJson(items, new TypeToken<ArrayList<PConfirmationItem>>(){}.getType());
    }

    private void initComponents() {
        setMenuEnabled(!activityParams.getBoolean("fromHomeActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        sessionDetails = findViewById(R.id.sessionDetails);

        ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.gated_parking_window_title));
    }

    private void setupConfirmationItems() {
        sessionDetails.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        Typeface boldTF = ViewUtils.getDefaultBoldTypeFace(getApplicationContext());
        Typeface normalTF = ViewUtils.getDefaultTypeFace(getApplicationContext());

        for (PConfirmationItem confirmationItem : confirmationItems) {
            // The row is inflated without a parent, so it takes the container's default layout
            // params when it is added.
            View view = inflater.inflate(R.layout.session_detail_item, null);

            TextView lbl = view.findViewById(R.id.label);
            lbl.setTypeface(boldTF);

            TextView val = view.findViewById(R.id.value);
            val.setTypeface(normalTF);

            lbl.setText(confirmationItem.getLabel());
            // A value starting with an HTML image tag is not shown as text; the row shows the
            // localized PayPal payment-method label instead.
            if(confirmationItem.getValue().startsWith("<img src=")) {
                val.setText(Strings.get(R.string.payment_method_paypal));
            }
            else {
                val.setText(confirmationItem.getValue());
            }
            sessionDetails.addView(view);
        }
    }

    private String calculateQRCode() {
        // For example, prefix "P-" and token "42" give the QR content "P-42".
        return prefix + qrToken;
    }

    private void displayQRCode(String qrToken) {
        final ImageView qrCode = findViewById(R.id.gatedQrCode);
        // Converts 220 dp to pixels for the screen density, for example 660 px at a density factor
        // of 3, and uses it for both width and height.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics());
        Bitmap myBitmap = QRCode
                            .from(qrToken)
                            .withColor(ContextCompat.getColor(this, R.color.black), Color.TRANSPARENT)
                            .withSize(size, size)
                            .bitmap();
        qrCode.setImageBitmap(myBitmap);
    }

    private void getGatedSetup() {
        try {
            // The setting is itself a JSON string. Any JSONException, including a missing "prefix"
            // key, leaves prefix empty and is only printed.
            String setup   = Whitelabel.getOperatorSettings().getString("gated_parking");
            JSONObject jo   = new JSONObject(setup);
            prefix          = jo.getString("prefix");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
