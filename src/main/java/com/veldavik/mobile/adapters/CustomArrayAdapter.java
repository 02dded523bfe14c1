/*
 * ArrayAdapter for spinners that inflates separate layouts for the closed spinner and for its
 * dropdown rows. Each row's text comes from the optional callback for that view kind, or else from
 * the item's toString.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomArrayAdapter<T> extends ArrayAdapter<T> {

    private final int spinnerResourceId;
    private final int spinnerTextViewResourceId;
    private final int drownDownResourceId;
    private GetValueCallback<T> getDropDownValueCallback;
    private GetValueCallback<T> getSpinnerValueCallback;

    public CustomArrayAdapter(Context context, int dropDownResourceId, int spinnerResourceId, int spinnerTextViewResourceId, List<T> lst) {
        // The base adapter receives the spinner layout and text view id, but getView and
        // getDropDownView are both overridden here.
        super(context, spinnerResourceId, spinnerTextViewResourceId, lst);
        this.drownDownResourceId        = dropDownResourceId;
        this.spinnerResourceId          = spinnerResourceId;
        this.spinnerTextViewResourceId  = spinnerTextViewResourceId;
    }

    public CustomArrayAdapter(Context context, int dropDownResourceId, int spinnerResourceId, int spinnerTextViewResourceId,
              List<T> lst, GetValueCallback<T> getDropDownValueCallback, GetValueCallback<T> getSpinnerValueCallback) {
        // The five-argument constructor leaves both callbacks null, so text falls back to
        // toString.
        this(context, dropDownResourceId, spinnerResourceId, spinnerTextViewResourceId, lst);
        this.getDropDownValueCallback = getDropDownValueCallback;
        this.getSpinnerValueCallback  = getSpinnerValueCallback;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The dropdown layout's root must itself be a TextView, since it is cast directly
            // below. A recycled view is reused as it is.
            v = inflater.inflate(drownDownResourceId, parent, false);
        }

        TextView textView = (TextView) v;
        if (getDropDownValueCallback != null)
            textView.setText(getDropDownValueCallback.getValue(getItem(position)));
        else
            textView.setText(getItem(position).toString());

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(spinnerResourceId, parent, false);
        }

        // Unlike the dropdown, the spinner layout may wrap its text; the text view is found by
        // spinnerTextViewResourceId.
        TextView textView = convertView.findViewById(spinnerTextViewResourceId);
        if (getSpinnerValueCallback != null)
            textView.setText(getSpinnerValueCallback.getValue(getItem(position)));
        else
            textView.setText(getItem(position).toString());

        return convertView;
    }

    /**
     * Maps an item to the text shown for it; one instance can serve the dropdown and another the
     * spinner.
     */
    public interface GetValueCallback<T> {
        String getValue(T item);
    }
}
