package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PFamilyAccountInvite;

import java.util.ArrayList;
import java.util.List;

/**
 * Invite list adapter that reads the list it was given and reports that list whenever the data
 * changes.
 */
public class FamilyAccountInviteListAdapter extends ArrayAdapter<PFamilyAccountInvite> {

    private final List<PFamilyAccountInvite> invites;
    private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;
    /**
     * The inflater is static, so each new adapter overwrites it with the context of the most
     * recently constructed adapter.
     */
    private static LayoutInflater inflater = null;

    public FamilyAccountInviteListAdapter(Context context, int textViewResourceId, ArrayList<PFamilyAccountInvite> invites) {
        super(context, textViewResourceId, invites);
        // The base adapter holds this same list, so add and remove through it change invites too.
        this.invites = invites;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.family_account_invite, parent, false);
        }

        setupViews(position, convertView);
        return convertView;
    }

    /**
     * Sets up views with data.
     */
    private void setupViews(final int position, View v) {
        PFamilyAccountInvite invite = invites.get(position);

        TextView contactName = v.findViewById(R.id.contactInfo);
        contactName.setText(invite.getName());

        TextView contactAddress = v.findViewById(R.id.contactAddress);
        contactAddress.setText(invite.getContactInfo());
    }

    @Override
    public void notifyDataSetChanged() {
        // The callback sees the list before the base adapter notifies its observers.
        if (notifyDataSetChangedCallback != null && invites != null) {
            notifyDataSetChangedCallback.onNotifyDataSetChanged(invites);
        }

        super.notifyDataSetChanged();
    }

    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback callback) {
        notifyDataSetChangedCallback = callback;
    }

    public interface FamilyAccountNotifyDataSetChangedCallback {
        void onNotifyDataSetChanged(List<PFamilyAccountInvite> list);
    }
}
