/*
 * Lists vehicles by full name, inflating the layout chosen by the caller when no recycled row is
 * given; that layout must contain a TextView with id vehicleName.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PVehicle;

public class PVehicleListAdapter extends AutoSizeListAdapter<PVehicle> {
    /**
     * Kept so getView inflates the same layout that was passed to the base adapter.
     */
    private final int itemResource;

    public PVehicleListAdapter(Context context, int itemResource) {
        super(context, itemResource);
        this.itemResource = itemResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(itemResource, parent, false);
        }

        PVehicle vehicle = getItem(position);
        TextView vehicleName = convertView.findViewById(R.id.vehicleName);
        vehicleName.setText(vehicle.getFullName());
        return convertView;
    }
}
