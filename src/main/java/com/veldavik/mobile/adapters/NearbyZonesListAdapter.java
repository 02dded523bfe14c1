/*
 * List adapter for zones with two row styles, chosen once by availabilityEnabled. The plain row
 * shows distance, name and rate text. The richer row shows a favorite icon, availability marker,
 * details and pay buttons, and a separator. Views are looked up once into a holder stored in the
 * row tag, and each bind rewrites the fields it uses so recycled rows show current data. As an
 * AutoSizeListAdapter, it resizes an attached list view when the data changes.
 */
package com.veldavik.mobile.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.ZoneItem;

import java.text.DecimalFormat;

public class NearbyZonesListAdapter extends AutoSizeListAdapter<ZoneItem> {

	private final int resourceId;
	private final boolean availabilityEnabled;
	private final LayoutInflater inflater;
	
	private static final double FEET_IN_MILES = 5280;
    private static final double FEET_IN_KILOMETER = 3280.84;
	
	public NearbyZonesListAdapter(Context context, int resourceId, boolean availabilityEnabled) {
		super(context, resourceId);
		this.resourceId = resourceId;
		this.availabilityEnabled = availabilityEnabled;
		// The context must be an Activity, because it is cast to get the inflater.
		this.inflater	= ((Activity) context).getLayoutInflater();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resourceId, parent, false);
			
			// The holder kind is fixed when the row is created. Since availabilityEnabled never
			// changes, the cast in the bind below always matches the tag. The resourceId layout
			// must contain the ids that the chosen holder looks up.
			if (availabilityEnabled)
				convertView.setTag(createAvailabilityViewHolder(convertView));
			else
				convertView.setTag(createDefaultViewHolder(convertView));
		}

        if (availabilityEnabled)
		    buildAvailabilityView((AvailabilityViewHolder) convertView.getTag(), getItem(position), position);
        else
		    buildDefaultView((DefaultViewHolder) convertView.getTag(), getItem(position));
		
		return convertView;
	}

    private DefaultViewHolder createDefaultViewHolder(View v) {
        DefaultViewHolder holder = new DefaultViewHolder();
        holder.distance     = v.findViewById(R.id.distance);
        holder.zoneName     = v.findViewById(R.id.zoneName);
        holder.zoneInfo     = v.findViewById(R.id.zoneInfo);
        return holder;
    }

    private AvailabilityViewHolder createAvailabilityViewHolder(View v) {
        // The distance view is not looked up in this mode, so the inherited distance field stays
        // null; buildAvailabilityView never reads it.
        AvailabilityViewHolder holder = new AvailabilityViewHolder();
        holder.favoriteToggle       = v.findViewById(R.id.favoriteToggle);
        holder.zoneName             = v.findViewById(R.id.zoneName);
        holder.zoneInfo             = v.findViewById(R.id.zoneInfo);
        holder.availabilityIcon     = v.findViewById(R.id.availabilityIcon);
        holder.moreDetailsButton    = v.findViewById(R.id.moreDetailsButton);
        holder.payButton            = v.findViewById(R.id.payButton);
        holder.separator            = v.findViewById(R.id.separator);
        return holder;
    }

    @SuppressLint("SetTextI18n")
	private void buildDefaultView(DefaultViewHolder v, ZoneItem zone){
        v.distance.setText(getDistanceString(zone));
        v.zoneName.setText(zone.getZoneName());
        v.zoneInfo.setText(zone.getRateDescription());
    }

    @SuppressLint("SetTextI18n")
    private void buildAvailabilityView(AvailabilityViewHolder v, ZoneItem zone, int position) {

        v.favoriteToggle.setImageResource(zone.isFavorited() ? R.drawable.favorite_icon_enabled : R.drawable.favorite_icon_disabled);
        // The row position is stored as the tag on the favorite icon, name, details and pay views.
        // It is rewritten on every bind, so a recycled row carries its new position.
        v.favoriteToggle.setTag(position);

        v.zoneName.setText(zone.getZoneName());
        v.zoneName.setTypeface(ViewUtils.getDefaultBoldTypeFace(this.getContext()));
        v.zoneName.setTag(position);

        v.zoneInfo.setText(zone.getRateDescription());

        v.availabilityIcon.setImageResource(zone.getMarkerResource());

        v.moreDetailsButton.setTag(position);

        // The pay button shows only for paid zones and is hidden otherwise, so a recycled row does
        // not keep a button from an earlier zone.
        if (zone.isPaid()) {
            v.payButton.setVisibility(View.VISIBLE);
            v.payButton.setTag(position);
        } else
            v.payButton.setVisibility(View.GONE);

        // The separator is hidden on the last row only. With 3 items, rows 0 and 1 show it and row
        // 2 hides it.
        v.separator.setVisibility(position < getCount()-1 ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("DefaultLocale")
    private String getDistanceString(ZoneItem zone) {
        DecimalFormat decimalMiles = new DecimalFormat("#,##0.0");
        // Feet are divided by feet per kilometre. For example, 1640.42 ft gives 0.5, printed as
        // "0.5 km", and 3,280,840 ft prints "1,000.0 km"; separators follow the default locale.
        double distance = zone.getDistanceInFeet() / FEET_IN_KILOMETER;
        return decimalMiles.format(distance) + " km";
    }

    private static class DefaultViewHolder {
        public TextView distance;
        public TextView zoneName;
        public TextView zoneInfo;
    }

    private static class AvailabilityViewHolder extends DefaultViewHolder {
        public ImageView    favoriteToggle;
        public ImageView    availabilityIcon;
        public Button       moreDetailsButton;
        public Button       payButton;
        public View         separator;
    }

}
