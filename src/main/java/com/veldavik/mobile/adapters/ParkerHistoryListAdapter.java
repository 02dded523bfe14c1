/*
 * Drives an expandable list of parking-history entries in a RecyclerView. Tapping a row expands it
 * and collapses whichever row was open before. The adapter is the click listener for every row:
 * onClick flips isExpanded on the model objects, records the open entry in currentExpandedObject
 * and asks for the affected rows to be rebound. Binding rebuilds a row from that flag, always the
 * header and for an expanded row also the confirmation items, sub-items, action buttons and an
 * expand animation. The five caller Runnables take no arguments; getCurrentExpandedObject exposes
 * the open entry.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.animations.PListExpandAnimation;
import com.veldavik.mobile.utils.PConfirmationItem;
import com.veldavik.mobile.utils.PParkerHistory;
import com.veldavik.mobile.utils.PSubItem;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.List;

public class ParkerHistoryListAdapter extends RecyclerView.Adapter<ParkerHistoryListAdapter.ViewHolder> implements View.OnClickListener {
    private final LayoutInflater inflater;
    private List<PParkerHistory> parkerHistoryList = new ArrayList<>();
    private Runnable sessionCallback;
    private Runnable emailReceiptCallback;
    private Runnable ticketDisputeCallback;
    private Runnable payTicketCallback;
    private Runnable updateAdditionalInfoCallback;

    /**
     * The entry whose isExpanded is true, or null when every entry is collapsed. It is compared by
     * reference, so it must be an object held in parkerHistoryList.
     */
    private PParkerHistory currentExpandedObject;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public View parkerHistoryView;
        public ViewGroup parkerHistoryItemDetailsView;

        public ViewHolder(View parkerHistoryView, ViewGroup parkerHistoryItemDetailsView) {
            super(parkerHistoryView);
            this.parkerHistoryView = parkerHistoryView;
            this.parkerHistoryItemDetailsView = parkerHistoryItemDetailsView;
        }
    }

    public ParkerHistoryListAdapter(Context context, List<PParkerHistory> parkerHistoryList, Runnable sessionCallback, Runnable emailReceiptCallback,
                                    Runnable ticketDisputeCallback, Runnable payTicketCallback, Runnable updateAdditionalInfoCallback) {
        // The caller's list is kept, not copied. Changes to it need matching notify calls on this
        // adapter.
        this.parkerHistoryList = parkerHistoryList;
        inflater = LayoutInflater.from(context);
        this.sessionCallback = sessionCallback;
        this.emailReceiptCallback = emailReceiptCallback;
        this.ticketDisputeCallback = ticketDisputeCallback;
        this.payTicketCallback = payTicketCallback;
        this.updateAdditionalInfoCallback = updateAdditionalInfoCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View parkerHistoryView = inflater.inflate(R.layout.parker_history_detail, parent, false);
        ViewGroup parkerZoneDetailsView = parkerHistoryView.findViewById(R.id.parker_history_item_details);

        // A single listener, this adapter, serves every row. onClick recovers the position from
        // the RecyclerView instead of storing it in the holder.
        parkerHistoryView.setOnClickListener(this);

        return new ViewHolder(parkerHistoryView, parkerZoneDetailsView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PParkerHistory historyItem = parkerHistoryList.get(position);

        setupParkerHistoryView(holder.parkerHistoryView.getContext(), historyItem, holder.parkerHistoryView, holder.parkerHistoryItemDetailsView);
    }

    @Override
    public void onClick(View view) {
        // The clicked view must be a direct child of the RecyclerView, which holds for the root
        // views created in onCreateViewHolder.
        RecyclerView rv = (RecyclerView) view.getParent();
        int position = rv.getChildAdapterPosition(view);
        // RecyclerView reports NO_POSITION while a row is not bound to a current adapter position.
        // Returning here avoids indexing the list with -1.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        PParkerHistory historyItem = parkerHistoryList.get(position);
        int previousPosition = -1;

        // Only one item is expanded at a time
        if (currentExpandedObject != null && currentExpandedObject != historyItem) {
            // For example, with the entry at 2 open, a tap on the entry at 5 collapses entry 2,
            // sets previousPosition to 2, opens entry 5 and rebinds both rows. Tapping entry 5
            // again skips this block and just closes it.
            previousPosition = parkerHistoryList.indexOf(currentExpandedObject);
            currentExpandedObject.isExpanded = false;
        }

        historyItem.isExpanded = !historyItem.isExpanded;
        // Clearing the field to null on collapse keeps the one-open rule without scanning the
        // list.
        currentExpandedObject = historyItem.isExpanded ? historyItem : null;

        // The session callback runs only on an expand, and only when parking is enabled.
        if (historyItem.isExpanded && MobileApp.getOperatorSettings().isParkingEnabled()) {
            sessionCallback.run();
        }

        if (previousPosition >= 0) {
            notifyItemChanged(previousPosition);
        }

        // Rebinding runs setupParkerHistoryView, which shows or hides the detail area according to
        // the flag just changed.
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return parkerHistoryList.size();
    }

    public PParkerHistory getCurrentExpandedObject() {
        return currentExpandedObject;
    }

    private void setupParkerHistoryView(Context context, PParkerHistory history, View historyView, ViewGroup parkerHistoryItemDetailsView) {
        View detailView;
        LinearLayout.LayoutParams layoutParams;

        // Holders are reused, so detail rows added on an earlier bind are removed first. Without
        // this, rows would pile up on every rebind.
        parkerHistoryItemDetailsView.removeAllViews();

        setupHeader(context, history, historyView);

        detailView = historyView.findViewById(R.id.parker_history_detail_view);

        if (history.isExpanded) {
            detailView.setVisibility(View.VISIBLE);
            detailView.clearAnimation();

            layoutParams = (LinearLayout.LayoutParams)detailView.getLayoutParams();

            // The expanded margin is set on each bind and reset to 0 in the collapsed branch,
            // since the same holder may show a collapsed entry next.
            layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.history_item_expanded_bottom_margin);
            detailView.setLayoutParams(layoutParams);

            // The call order sets the on-screen order: confirmation items, then the divider, then
            // the sub-items.
            createConfirmationItems(context, history, parkerHistoryItemDetailsView);
            createLineDivider(history, parkerHistoryItemDetailsView);
            createSubItemsView(context, history, parkerHistoryItemDetailsView);
            setupButtons(history, historyView);

            // The animation restarts on every bind of an expanded row, including rebinds caused by
            // notifyItemChanged.
            PListExpandAnimation animation = new PListExpandAnimation(detailView, 200);
            detailView.startAnimation(animation);
        } else {
            detailView.clearAnimation();

            layoutParams = (LinearLayout.LayoutParams)detailView.getLayoutParams();

            layoutParams.bottomMargin = 0;
            detailView.setLayoutParams(layoutParams);

            detailView.setVisibility(View.GONE);
        }
    }

    private void setupHeader(Context context, PParkerHistory history, View convertView) {
        TextView entryTime = convertView.findViewById(R.id.parker_history_row_date);
        entryTime.setText(history.getFormattedEntryTime());
        entryTime.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));

        TextView totalTime = convertView.findViewById(R.id.parker_history_row_fee);
        totalTime.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        totalTime.setText(history.getFormattedTotalFeeInCents());

        TextView zoneName = convertView.findViewById(R.id.parker_history_row_zone_name);

        // Any non-empty gated_parking setting replaces the zone name with a zone-type label. Type
        // "gated" picks the gated label, and every other type picks the on-street one.
        if (!Whitelabel.getOperatorSettings().getString("gated_parking").isEmpty()) {
            zoneName.setText(Strings.get(history.getZoneType().equals("gated") ? R.string.gated_zone_type_history_label : R.string.on_street_zone_type_history_label));
        } else {
            zoneName.setText(history.getZoneName());
        }

        TextView zoneNumber = convertView.findViewById(R.id.parker_history_row_zone_number);
        zoneNumber.setText(Strings.get(R.string.ph_header_zonenumber).concat(" ").concat(history.getZoneNumber()));
        // The text is set even when the view stays hidden; the row shows only when
        // getSingleZoneNumber returns "0". Calling equals on the literal makes a null result count
        // as hidden.
        zoneNumber.setVisibility("0".equals(Whitelabel.getSingleZoneNumber()) ? View.VISIBLE : View.GONE);

        // Exactly one of the two status indicators is visible, chosen by getIsActive.
        convertView.findViewById(R.id.activeSession).setVisibility(history.getIsActive() ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.inActiveSession).setVisibility(history.getIsActive() ? View.GONE : View.VISIBLE);
    }

    private void createConfirmationItems(Context context, PParkerHistory history, ViewGroup parentView) {
        View confView;
        TextView confTxt;
        TextView confValue;
        for (PConfirmationItem confItem : history.getConfirmationItems()) {
            confView = inflater.inflate(R.layout.history_detail_conf_item, parentView, false);

            confTxt = confView.findViewById(R.id.label);
            confTxt.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
            confTxt.setText(confItem.getLabel());

            confValue = confView.findViewById(R.id.value);
            confValue.setTypeface(ViewUtils.getDefaultTypeFace(context));

            String text = confItem.getValue();

            // For example, a 30-character value keeps its first 25 characters plus "...", 28
            // characters in total. Sub-item values below are not shortened.
            if (text.length() > 25) {
                text = text.substring(0, 25) + "...";
            }

            confValue.setText(text);

            parentView.addView(confView);
        }
    }

    private void createLineDivider(PParkerHistory history, ViewGroup parentView) {
        if (history.getSubItems().size() > 0) {
            // Inflating with a root attaches the divider to parentView directly, so no addView
            // call is needed.
            inflater.inflate(R.layout.line_divider, parentView);
        }
    }

    private void createSubItemsView(Context context, PParkerHistory history, ViewGroup parentView) {
        // Each sub-item adds a title row and then its own label/value rows into the same
        // container, after the confirmation items.
        Stream.of(history.getSubItems())
            .forEach(subItem -> createSubItems(subItem, context, parentView));
    }

    private void createSubItems(PSubItem subItem, Context context, ViewGroup parentView) {
        View subItemTitleView = inflater.inflate(R.layout.history_subitem_title, parentView, false);
        TextView subItemTitleTxt = subItemTitleView.findViewById(R.id.title);
        subItemTitleTxt.setText(subItem.getName());
        subItemTitleTxt.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        parentView.addView(subItemTitleView);

        View confView;
        TextView confTxt;
        TextView confValue;
        for (PConfirmationItem confItem : subItem.getItems()) {
            confView = inflater.inflate(R.layout.history_detail_conf_item, parentView, false);

            confTxt = confView.findViewById(R.id.label);
            confTxt.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
            confTxt.setText(confItem.getLabel());

            confValue = confView.findViewById(R.id.value);
            confValue.setTypeface(ViewUtils.getDefaultTypeFace(context));
            confValue.setText(confItem.getValue());

            parentView.addView(confView);
        }
    }

    private void setupButtons(PParkerHistory history, View convertView) {
        Button emailReceiptCompactButton = convertView.findViewById(R.id.email_receipt_compact);
        Button disputeTicketCompactButton = convertView.findViewById(R.id.dispute_ticket_compact);
        Button payTicketCompactButton = convertView.findViewById(R.id.pay_ticket_compact);

        // The compact and full-size versions of each button run the same callback. The visibility
        // logic below decides which set is shown.
        emailReceiptCompactButton.setOnClickListener(v -> emailReceiptCallback.run());
        disputeTicketCompactButton.setOnClickListener(v -> ticketDisputeCallback.run());
        payTicketCompactButton.setOnClickListener(v -> payTicketCallback.run());

        Button emailReceiptButton = convertView.findViewById(R.id.email_receipt);
        Button disputeTicketButton = convertView.findViewById(R.id.dispute_ticket);
        Button payTicketButton = convertView.findViewById(R.id.pay_ticket);

        emailReceiptButton.setOnClickListener(v -> emailReceiptCallback.run());
        disputeTicketButton.setOnClickListener(v -> ticketDisputeCallback.run());
        payTicketButton.setOnClickListener(v -> payTicketCallback.run());

        boolean disputeTicketEnabled = history.getOperatorSettings().isEnabled("disputeticketenabled");
        boolean payTicketEnabled = history.getOperatorSettings().isEnabled("payticketenabled");
        // Which button variants are shown depends on how many buttons are visible
        int numVisibleButtons = (!history.getIsActive() ? 1 : 0) + (disputeTicketEnabled ? 1 : 0) + (payTicketEnabled ? 1 : 0);

        // Email counts only when the entry is not active. For example, an inactive entry with
        // dispute enabled and pay disabled counts 2, so the compact email and dispute buttons
        // show; a count of 1 uses the full-size buttons.
        if (numVisibleButtons == 1) {
            emailReceiptButton.setVisibility(!history.getIsActive() ? View.VISIBLE : View.GONE);
            disputeTicketButton.setVisibility(disputeTicketEnabled ? View.VISIBLE : View.GONE);
            payTicketButton.setVisibility(payTicketEnabled ? View.VISIBLE : View.GONE);
        } else if (numVisibleButtons == 2) {
            emailReceiptCompactButton.setVisibility(!history.getIsActive() ? View.VISIBLE : View.GONE);
            disputeTicketCompactButton.setVisibility(disputeTicketEnabled ? View.VISIBLE : View.GONE);
            payTicketCompactButton.setVisibility(payTicketEnabled ? View.VISIBLE : View.GONE);
        } else if (numVisibleButtons == 3) {
            // With all three, email and dispute use the compact buttons while pay uses the
            // full-size one.
            emailReceiptCompactButton.setVisibility(View.VISIBLE);
            disputeTicketCompactButton.setVisibility(View.VISIBLE);
            payTicketButton.setVisibility(View.VISIBLE);
        }

        Button updateAdditionalInfoButton = convertView.findViewById(R.id.update_additional_info);
        // Shown only in the fleet app, and only when the entry has additional-info items.
        updateAdditionalInfoButton.setVisibility(Whitelabel.isFleetApp() && history.getAdditionalInfoItems().size() > 0 ? View.VISIBLE : View.GONE);
        updateAdditionalInfoButton.setOnClickListener(v -> updateAdditionalInfoCallback.run());
    }

    /**
     * Linear scan by entry id. It returns 0 when no entry matches, the same index a match on the
     * first entry gives.
     */
    public int getPositionByEntryId(String entryId) {
        for (int i=0; i < parkerHistoryList.size(); i++) {
            if (parkerHistoryList.get(i).getId().equals(entryId)) {
                return i;
            }
        }

        return 0;
    }
}
