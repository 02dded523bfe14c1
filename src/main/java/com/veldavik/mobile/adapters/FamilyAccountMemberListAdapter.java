package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PFamilyAccountMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Member list adapter that reads the list it was given and reports that list whenever the data
 * changes.
 */
public class FamilyAccountMemberListAdapter extends ArrayAdapter<PFamilyAccountMember> {

    private final List<PFamilyAccountMember> familyMembers;
    private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;
    private static LayoutInflater inflater = null;

    public FamilyAccountMemberListAdapter(Context context, int textViewResourceId, ArrayList<PFamilyAccountMember> familyMembers) {
        super(context, textViewResourceId, familyMembers);
        // The base adapter holds this same list, so add and remove through it change familyMembers
        // too.
        this.familyMembers = familyMembers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.family_account_member, parent, false);
        }

        setupViews(position, convertView);
        return convertView;
    }

    /**
     * Sets up views with data.
     */
    private void setupViews(final int position, View v) {
        PFamilyAccountMember member = familyMembers.get(position);

        TextView memberName = v.findViewById(R.id.memberName);
        TextView memberAddress = v.findViewById(R.id.memberContact);
        String name = member.getName();

        // A null or blank name hides the name view; a recycled row shows it again first.
        memberName.setVisibility(View.VISIBLE);
        if (name == null || name.trim().equals(""))
            memberName.setVisibility(View.GONE);
        else
            memberName.setText(name);

        memberAddress.setText(member.getContactInfo());
    }

    @Override
    public void notifyDataSetChanged() {
        // The callback sees the list before the base adapter notifies its observers.
        if (notifyDataSetChangedCallback != null && familyMembers != null) {
            notifyDataSetChangedCallback.onNotifyDataSetChanged(familyMembers);
        }

        super.notifyDataSetChanged();
    }

    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback callback) {
        notifyDataSetChangedCallback = callback;
    }

    public interface FamilyAccountNotifyDataSetChangedCallback {
        void onNotifyDataSetChanged(List<PFamilyAccountMember> familyMembers);
    }
}
