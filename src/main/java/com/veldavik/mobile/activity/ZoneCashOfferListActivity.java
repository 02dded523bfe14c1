/*
 * Lists the Zone Cash offers the user may buy and passes the chosen one to the payment method
 * screen. The offers come from the session, minus the ids in the optional unbuyableOffers extra. A
 * row tap finds its offer through the adapter position stored in the view's tag. When the payment
 * screen returns with any result other than canceled this screen closes, and back reports
 * RESULT_CANCELED.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ZoneCashOfferListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

public class ZoneCashOfferListActivity extends PActivity {

    private ZoneCashOfferListAdapter offerListAdapter;

    /**
     * Offer ids to leave out; when the extra is absent it stays null and no offer is filtered.
     */
    private ArrayList<String> unbuyableOffers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_offer_list);
        setupUI(findViewById(R.id.parent));

        initComponents();
        loadOperatorZoneCashOffers();
    }

    private void initComponents() {
        Bundle bundle = getIntent().getExtras();
        // Read here because onCreate calls initComponents before loadOperatorZoneCashOffers, which
        // filters with it.
        if (bundle.containsKey("unbuyableOffers")) {
            unbuyableOffers = bundle.getStringArrayList("unbuyableOffers");
        }

        offerListAdapter = new ZoneCashOfferListAdapter(this, view -> {
            // The tag holds the row's adapter position as an Integer.
            PZoneCashOffer offer = offerListAdapter.getItem((Integer) view.getTag());
            chooseFundingSource(offer);
        });

        ((AutoSizeListView) findViewById(R.id.offer_list)).setAdapter(offerListAdapter);

        Typeface font = ViewUtils.getHelpTypeFace(getApplicationContext());
        ((TextView) findViewById(R.id.overlay_text)).setTypeface(font);
    }

    private void loadOperatorZoneCashOffers() {
        // The clear and the add are both posted to the UI thread in this order, so the adapter's
        // content is replaced rather than added to.
        runOnUiThread(() -> offerListAdapter.clear());

        final ArrayList<PZoneCashOffer> offers = Stream.of(Session.getCurrentZoneCashOffers())
                                                       .filter(offer -> unbuyableOffers == null || !unbuyableOffers.contains(offer.getId()))
                                                       .collect(Collectors.toCollection(ArrayList::new));

        // now run on UI thread
        runOnUiThread(() -> offerListAdapter.addAll(offers));
    }

    // result from the payment method screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_CANCELED) {
            // didn't get cancelled, so close this screen too
            finish();
        }
    }

    private void chooseFundingSource(PZoneCashOffer offer) {
        Intent intent = new Intent(this, PaymentMethodActivity.class);
        intent.putExtra("zcPurchaseFlow", true);
        intent.putExtra("offerBuyAmount", offer.getBuyAmountInCents());
        intent.putExtra("offerValue", offer.getValueIncents());
        intent.putExtra("offerId", offer.getId());

        // The request code is not checked in onActivityResult; only the result code decides.
        startActivityForResult(intent, 114);
    }

    @Override
    public void navigateBack() {
        Intent resultIntent = new Intent();
        // Reports RESULT_CANCELED to the starting screen, the same code onActivityResult treats as
        // "stay open".
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    public void onHelpClick(View view) {
        setViewVisibility(findViewById(R.id.swipe_overlay), true);
        // Brought to front so the help overlay covers the list; onOverlayClicked then hides
        // whichever view received the click.
        runOnUiThread(() -> findViewById(R.id.swipe_overlay).bringToFront());
    }

    public void onOverlayClicked(View view) {
        setViewVisibility(view, false);
    }
}
