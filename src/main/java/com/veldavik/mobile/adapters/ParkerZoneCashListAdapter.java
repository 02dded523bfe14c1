/*
 * Shows zone-cash wallets as rows with a funding-source icon, the wallet name, and a line
 * combining the card tail with the current balance. PayPal-funded wallets get the PayPal logo and
 * no card tail; the others use the offer card's icon.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

public class ParkerZoneCashListAdapter extends AutoSizeListAdapter<PParkerZoneCash> {
    public ParkerZoneCashListAdapter(Context context) {
        super(context, R.layout.parker_zonecash_offer_row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.parker_zonecash_offer_row, parent, false);
        }

        setupViews(position, convertView);

        return convertView;
    }

    private void setupViews(int position, View convertView) {
        PParkerZoneCash zcBal = getItem(position);

        ImageView fundingSource = convertView.findViewById(R.id.fundingSourceImage);

        // A PayPal id takes precedence, so the offer card is not consulted for the icon when one
        // is present.
        if (zcBal.getPaypalId() != null) {
            fundingSource.setImageResource(R.drawable.paypal_logo_white);
        } else {
            fundingSource.setImageResource(PCard.getResourceForCardType(zcBal.getOfferCard()));
        }

        TextView wal = convertView.findViewById(R.id.walletName);
        wal.setText(zcBal.getName());

        String desc = "";

        // Only wallets without a PayPal id get a card prefix: "*" plus the tail, or "*???? " when
        // no offer card is attached.
        if (zcBal.getPaypalId() == null) {
            if (zcBal.getPaypalId() == null && zcBal.getOfferCard() != null){
                desc = "*" + zcBal.getOfferCard().getCardTail() + " ";
            } else {
                if (zcBal.getPaypalId() == null) {
                    desc = "*???? ";
                }
            }
        }

        // The balance is a cents string parsed with parseInt, so a non-numeric value throws
        // NumberFormatException. For example, tail "4242" with balance "1500" yields "*4242 "
        // followed by the balance label and the text getDollarsFromCents returns for 1500.
        desc += Strings.get(R.string.zcb_current_balance).concat(" ").concat(ViewUtils.getDollarsFromCents(Integer.parseInt(zcBal.getBalanceInCents())));

        TextView walletInfo = convertView.findViewById(R.id.walletInfo);
        walletInfo.setText(desc);
    }
}
