package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PRecentZone;

/**
 * Recent zones on the map search panel. Each row shows the zone's name or number, as the
 * operator's zone display field says, in the TextView result_item of the given layout.
 */
public class RecentZonesListAdapter extends AutoSizeListAdapter<PRecentZone> {
    private final LayoutInflater inflater;
    private final int resourceId;

    public RecentZonesListAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.resourceId = resourceId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing row is inflated and recycled rows are reused, so the layout must hold
        // result_item.
        if (convertView == null) {
            convertView = inflater.inflate(resourceId, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.result_item);
        PRecentZone zone = getItem(position);
        // Any display field other than "name", null included, shows the number.
        if ("name".equals(MobileApp.getOperatorSettings().getZoneDisplayField())) {
            textView.setText(zone.getName());
        } else {
            textView.setText(zone.getNumber());
        }
        return convertView;
    }
}
