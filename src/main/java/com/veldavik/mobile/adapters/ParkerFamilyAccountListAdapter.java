/*
 * Lists family accounts by name and can prefix every row to mark it deactivated or removed,
 * according to flags fixed at construction. The adapter shares its list with the base
 * ArrayAdapter. notifyDataSetChanged first hands that list to an optional callback, then refreshes
 * the rows.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PParkerFamilyAccount;

import java.util.List;

public class ParkerFamilyAccountListAdapter extends ArrayAdapter<PParkerFamilyAccount> {
    /**
     * Null until setNotifyDataSetChangedCallback is called. Notifications still refresh the rows
     * without it.
     */
    private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;

    /**
     * The list the base adapter also holds, so later add/remove calls on the adapter change what
     * rows show.
     */
    private final List<PParkerFamilyAccount> familyAccounts;
    /**
     * These flags apply to the whole list, not to single accounts. When both are true,
     * deletedAccount takes precedence.
     */
    private final boolean deletedAccount;
    private final boolean removedAccount;

    public ParkerFamilyAccountListAdapter(Context context, List<PParkerFamilyAccount> familyAccounts, boolean deletedAccount, boolean removedAccount) {
        super(context, R.layout.parker_family_account, familyAccounts);
        this.familyAccounts = familyAccounts;
        this.deletedAccount = deletedAccount;
        this.removedAccount = removedAccount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.parker_family_account, parent, false);
        }

        setupFamilyName(convertView, position);

        return convertView;
    }

    private void setupFamilyName(View convertView, int position) {
        // Reads the shared list directly, so position must lie within the list the base adapter
        // reports.
        PParkerFamilyAccount familyAccount = this.familyAccounts.get(position);
        TextView familyNameTxt = convertView.findViewById(R.id.familyName);

        String familyName;

        if (this.deletedAccount) {
            // For example, an account named "Home" shows "Family Deactivated (Home)"; with only
            // removedAccount set it shows "User Removed (Home)".
            familyName = "Family Deactivated (" + familyAccount.getName() + ")";
            familyNameTxt.setText(familyName);
        } else if (this.removedAccount) {
            familyName = "User Removed (" + familyAccount.getName() + ")";
            familyNameTxt.setText(familyName);
        } else {
            familyNameTxt.setText(familyAccount.getName());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The callback receives the same list the superclass holds.
        if (notifyDataSetChangedCallback != null && familyAccounts != null) {
            // Runs before super, so the callback gets the current list before the rows are
            // redrawn.
            notifyDataSetChangedCallback.onNotifyDataSetChanged(familyAccounts);
        }

        super.notifyDataSetChanged();
    }

    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback callback) {
        this.notifyDataSetChangedCallback = callback;
    }

    public interface FamilyAccountNotifyDataSetChangedCallback {
        void onNotifyDataSetChanged(List<PParkerFamilyAccount> familyAccounts);
    }
}
