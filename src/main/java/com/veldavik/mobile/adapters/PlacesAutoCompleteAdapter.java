/*
 * Binds place autocomplete results into list rows, each showing the result's description. A row is
 * inflated from the layout id given to the constructor, which must contain R.id.result_item. The
 * inflated row keeps its TextView in a ViewHolder tag, so a recycled row skips the findViewById
 * lookup.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.GooglePlaceAutocompleteResult;

public class PlacesAutoCompleteAdapter extends AutoSizeListAdapter<GooglePlaceAutocompleteResult> {
    private final LayoutInflater inflater;
    private final int resourceId;

    public PlacesAutoCompleteAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.resourceId = resourceId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder = new ViewHolder();
        // Only a freshly inflated row needs its holder built and attached as a tag; a recycled row
        // already carries one from its first pass through here.
        if (rowView == null) {
            rowView = inflater.inflate(resourceId, parent, false);
            viewHolder.textView = rowView.findViewById(R.id.result_item);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        GooglePlaceAutocompleteResult item = getItem(position);
        // A null item leaves the row's previous text in place rather than clearing it.
        if (item != null) {
            viewHolder.textView.setText(item.getDescription());
        }
        return rowView;
    }

    private static class ViewHolder {
        public TextView textView;
    }
}
