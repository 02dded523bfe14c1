/*
 * Lists zone cash offers, each with its name, optional detail text, a price description and a buy
 * button. getView inflates zone_cash_offer when no recycled row is given, then writes the text and
 * rewires the button. Every row's button gets the single listener passed to the constructor. The
 * button is tagged with its row position, so the listener can read that tag to know which offer
 * was tapped.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class ZoneCashOfferListAdapter extends AutoSizeListAdapter<PZoneCashOffer> {

    private final View.OnClickListener buyButtonClickListener;

    public ZoneCashOfferListAdapter(Context context, final View.OnClickListener buyButtonClickListener) {
        super(context, R.layout.zone_cash_offer);
        this.buyButtonClickListener = buyButtonClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.zone_cash_offer, parent, false);
        }
        setupViews(position, convertView);
        return convertView;
    }

    private void setupViews(final int position, final View view) {
        setViewText(position, view);
        setupBuyOfferButton(position, view);
    }

    private void setViewText(final int position, final View view) {
        final PZoneCashOffer zco = getItem(position);

        ((TextView)view.findViewById(R.id.newOfferDesc)).setText(zco.getName());
        ((TextView)view.findViewById(R.id.newOfferDescDetail)).setText(zco.getDescription());
        // The detail line is hidden when the offer has no description.
        view.findViewById(R.id.newOfferDescDetail).setVisibility(zco.getDescription() != null ? View.VISIBLE : View.GONE);
        ((TextView)view.findViewById(R.id.newOfferlogicdescription)).setText(getOfferDescription(zco));
    }

    private void setupBuyOfferButton(final int position, final View view) {
        final Button offerBuyButton = view.findViewById(R.id.offerBuy);
        // The tag is the boxed int position, and it is reset on every bind so a recycled button
        // never reports its old row.
        offerBuyButton.setTag(position);
        offerBuyButton.setOnClickListener(buyButtonClickListener);
    }

    private String getOfferDescription(final PZoneCashOffer offer) {
        // Both amounts are strings parsed as int cents before formatting. Both are parsed even
        // when only the buy amount is used, so each must be numeric or a NumberFormatException is
        // thrown.
        final String buyFormattedValue = ViewUtils.getDollarsFromCents(Integer.parseInt(offer.getBuyAmountInCents()));
        final String valueFormattedValue = ViewUtils.getDollarsFromCents(Integer.parseInt(offer.getValueIncents()));

        final String simpleBuyDetail = Strings.get(R.string.zcp_simple_buy_detail, buyFormattedValue);
        // Offer type id 2 uses the two-amount template (pay the buy amount, get the value amount).
        // Any other id uses the simple template with the buy amount only.
        return offer.getOfferTypeId() == 2 ?
                Strings.get(R.string.zcp_buy_detail, buyFormattedValue, valueFormattedValue) : simpleBuyDetail;
    }

}
