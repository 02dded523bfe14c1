/*
 * Renders zone cash history entries as expandable list rows. getView inflates
 * zone_cash_history_detail only when no recycled row is offered, then setupViews fills the row
 * from the entry at that position. It does this through five helpers called in a fixed order:
 * basic text, type-specific amounts and labels, used-by, LPN, then the expandable detail area.
 * Because rows are recycled, the helpers set visibility explicitly in their branches so a row does
 * not keep what a previous entry showed. Expansion is read from each entry's isExpanded field
 * rather than being stored in the adapter.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.animations.PListExpandAnimation;
import com.veldavik.mobile.utils.PZoneCashHistory;
import com.veldavik.mobile.utils.Strings;

import java.util.ArrayList;
import java.util.List;

public class ZoneCashHistoryListAdapter extends ArrayAdapter<PZoneCashHistory> {

    /**
     * The initial empty list is replaced in the constructor by the caller's list, which setupViews
     * then indexes by position.
     */
    private List<PZoneCashHistory> zoneCashHistoryList = new ArrayList<PZoneCashHistory>();

    public ZoneCashHistoryListAdapter(Context context, int textViewResourceId, List<PZoneCashHistory> objects) {
        super(context, textViewResourceId, objects);
        zoneCashHistoryList = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and setupViews overwrites its contents for the new
        // position.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.zone_cash_history_detail, parent, false);
        }
        setupViews(position, convertView);
        return convertView;
    }

    private void setupViews(final int position, final View view) {
        final PZoneCashHistory zch = zoneCashHistoryList.get(position);

        setupBasicViews(view, zch);
        setupHistoryTypeViews(view, zch);
        setupUsedByView(view, zch);
        setupLpnView(view, zch);
        setupDetailView(view, zch);
    }

    private void setupBasicViews(final View view, final PZoneCashHistory zch) {
        ((TextView)view.findViewById(R.id.zone_cash_history_row_date)).setText(zch.getTransactionDate());
        ((TextView)view.findViewById(R.id.eventDatetext)).setText(zch.getTransactionDateFriendly());
        ((TextView)view.findViewById(R.id.zone_cash_history_row_balance)).setText(zch.getFormattedNewBalance());
    }

    private void setupHistoryTypeViews(final View view, final PZoneCashHistory zch) {
        // The entry's type string picks the layout. "purchase" and "refund" are credits and show
        // the credit area. "usage" is a debit and shows the debit area. getType() must not return
        // null, since equals is called on it.
        if (zch.getType().equals("purchase") || zch.getType().equals("refund")) {
            // Card info appears only when both card type and tail are non-null and not the literal
            // string "null". For example, a tail of "null" hides the line even if the card type is
            // set.
            if (zch.getCardType() != null && !"null".equals(zch.getCardType()) &&
                    zch.getTail() != null && !"null".equals(zch.getTail())) {
                ((TextView)view.findViewById(R.id.cardInfoText)).setText(
                        Strings.get(R.string.zch_card_info, zch.getFormattedChargeAmount(),
                                zch.getCardType(), zch.getTail()));
                view.findViewById(R.id.cardInfoText).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.cardInfoText).setVisibility(View.GONE);
            }

            ((TextView)view.findViewById(R.id.creditAmountText)).setText(zch.getFormattedCreditAmount());
            ((TextView)view.findViewById(R.id.debitAmountText)).setText(Strings.get(R.string.na));
            // Purchase and refund share the credit layout and differ only in the event label and
            // the credit line label.
            if (zch.getType().equals("purchase")) {
                ((TextView)view.findViewById(R.id.zone_cash_history_row_event)).setText(Strings.get(R.string.zch_funded));
                ((TextView)view.findViewById(R.id.eventText)).setText(Strings.get(R.string.zch_funded));
                ((TextView)view.findViewById(R.id.creditAmountLineText)).setText(Strings.get(R.string.zch_credit_amount_line_item));
            } else {
                ((TextView)view.findViewById(R.id.zone_cash_history_row_event)).setText(Strings.get(R.string.zch_refunded));
                ((TextView)view.findViewById(R.id.eventText)).setText(Strings.get(R.string.zch_refunded));
                ((TextView)view.findViewById(R.id.creditAmountLineText)).setText(Strings.get(R.string.zch_refund_amount_line_item));
            }
            ((TextView)view.findViewById(R.id.zone_cash_history_row_charge)).setText(zch.getFormattedChargeAmount());

            // The credit area is shown and the debit area hidden, so a recycled usage row does not
            // keep its debit area.
            view.findViewById(R.id.creditlayoutarea).setVisibility(View.VISIBLE);
            view.findViewById(R.id.debitlayoutarea).setVisibility(View.GONE);
        } else if (zch.getType().equals("usage")) {
            ((TextView)view.findViewById(R.id.creditAmountText)).setText(Strings.get(R.string.na));
            ((TextView)view.findViewById(R.id.debitAmountText)).setText(zch.getFormattedChargeAmount());

            ((TextView)view.findViewById(R.id.zone_cash_history_row_event)).setText(Strings.get(R.string.zch_parked));
            ((TextView)view.findViewById(R.id.eventText)).setText(Strings.get(R.string.zch_parked));
            ((TextView)view.findViewById(R.id.zone_cash_history_row_charge)).setText("(".concat(zch.getFormattedChargeAmount()).concat(")"));

            view.findViewById(R.id.creditlayoutarea).setVisibility(View.GONE);
            view.findViewById(R.id.debitlayoutarea).setVisibility(View.VISIBLE);
            // Usage has no card charge, so card info is hidden here to clear any left over from a
            // recycled purchase or refund row.
            view.findViewById(R.id.cardInfoText).setVisibility(View.GONE);
        }
    }

    private void setupUsedByView(final View view, final PZoneCashHistory zch) {
        // An absent user is represented by the literal string "null". getUsedBy() itself must be
        // non-null, or equals throws.
        if (zch.getUsedBy().equals("null")) {
            view.findViewById(R.id.usedByLabel).setVisibility(View.GONE);
            view.findViewById(R.id.usedByText).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.usedByText)).setText(zch.getUsedBy());
            view.findViewById(R.id.usedByLabel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.usedByText).setVisibility(View.VISIBLE);
        }
    }

    private void setupLpnView(final View view, final PZoneCashHistory zch) {
        // The same "null"-string convention as used-by applies to the LPN, and getLPN() must also
        // be non-null.
        if (zch.getLPN().equals("null")) {
            view.findViewById(R.id.zcHistoryLpnLabel).setVisibility(View.GONE);
            view.findViewById(R.id.lpnText).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.lpnText)).setText(zch.getLPN());
            view.findViewById(R.id.zcHistoryLpnLabel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lpnText).setVisibility(View.VISIBLE);
        }
    }

    private void setupDetailView(final View view, final PZoneCashHistory zch) {
        final View detailView = view.findViewById(R.id.zone_cash_history_detail_view);
        // An expanded entry shows the detail area with the expanded bottom margin and replays
        // PListExpandAnimation from a height of 0 each time the row is bound. A collapsed entry
        // hides the area.
        if (zch.isExpanded) {
            detailView.setVisibility(View.VISIBLE);
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)detailView.getLayoutParams();
            // getDimension returns pixels as a float, and the cast drops the fractional part; for
            // example, 12.75 becomes 12.
            params.bottomMargin = (int)getContext().getResources().getDimension(R.dimen.history_item_expanded_bottom_margin);
            detailView.startAnimation(new PListExpandAnimation(detailView, 0));
        } else {
            detailView.setVisibility(View.GONE);
        }
    }
}
