/*
 * Builds the rows of a saved-card list, one row per PCard, reusing a recycled row when one is
 * passed in. Each row gets the card id as its tag, a type icon, a label and a default-card marker.
 * Cards whose type is not accepted are dimmed unless all cards are allowed. Each visual property
 * is set on every bind, in both branches, so a recycled row does not keep state from the card it
 * showed before.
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
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.Arrays;
import java.util.List;

public class PCardListAdapter extends AutoSizeListAdapter<PCard> {
    private final List<String> acceptedCardTypes;
    private final boolean allowAllCards;

    public PCardListAdapter(Context context, String[] acceptedCardTypes, boolean allowAllCards) {
        super(context, R.layout.card_list_item);
        // Arrays.asList gives a fixed-size list backed by the passed array. contains() below
        // compares against the lowercased card type, so entries must be lowercase to match.
        this.acceptedCardTypes = Arrays.asList(acceptedCardTypes);
        this.allowAllCards = allowAllCards;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.card_list_item, parent, false);
        }

        PCard card = getItem(position);
        convertView.setTag(card.getId());

        convertView = setCardType(convertView, card);
        setCardDescriptionText(convertView, card);
        setDefaultCardInUseText(convertView, card);

        return convertView;
    }

    private View setCardType(View convertView, PCard card) {
        ImageView cardIcon = convertView.findViewById(R.id.cardTypeImage);
        cardIcon.setImageResource(PCard.getResourceForCardType(card));

        // A card of type "Visa" matches only if the array holds "visa". With allowAllCards true,
        // every row stays fully opaque whatever its type.
        if (!this.acceptedCardTypes.contains(card.getCardType().toLowerCase()) && !allowAllCards) {
            convertView.setAlpha(0.3f);
        } else {
            // Opacity is reset here because a recycled row may have been dimmed for the card it
            // showed before.
            convertView.setAlpha(1f);
        }

        return convertView;
    }

    private void setCardDescriptionText(View convertView, PCard card) {
        TextView cardDescriptionTxt = convertView.findViewById(R.id.cardDescriptionText);

        // A name of only spaces counts as empty, so the row falls back to the placeholder text
        // built from card type and tail.
        if (card.getCardName() != null && !card.getCardName().trim().equals("")) {
            cardDescriptionTxt.setText(card.getCardName());
        } else {
            cardDescriptionTxt.setText(Strings.get(R.string.ph_card_info, card.getCardType(), card.getCardTail()));
        }

        cardDescriptionTxt.setTypeface(ViewUtils.getDefaultHeavyTypeFace(getContext()));
    }

    private void setDefaultCardInUseText(View convertView, PCard card) {
        // The label is hidden otherwise, so a recycled row from a default card does not still show
        // it.
        if (card.isDefault() && Whitelabel.getOperatorSettings().isEnabled("use_default_card")) {
            TextView cardInUseTxt = convertView.findViewById(R.id.cardInUseText);
            cardInUseTxt.setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.cardInUseText).setVisibility(View.GONE);
        }
    }
}
