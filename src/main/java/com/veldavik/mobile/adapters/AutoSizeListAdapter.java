/*
 * ArrayAdapter base that starts with an empty list. Once setListView has attached an
 * AutoSizeListView, it asks that view to resize after each data-changed or invalidated notice.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.veldavik.mobile.i18n.AutoSizeListView;

import java.util.ArrayList;

public class AutoSizeListAdapter<T> extends ArrayAdapter<T> {

    private AutoSizeListView autoSizeListView;

    AutoSizeListAdapter(Context context, int textViewResourceId) {
        // A fresh ArrayList is passed, so items enter only through the adapter's own methods.
        super(context, textViewResourceId, new ArrayList<T>());
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // With no list view attached, the notice only reaches the base observers.
        if (autoSizeListView != null) {
            autoSizeListView.resize();
        }
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();

        if (autoSizeListView != null) {
            autoSizeListView.resize();
        }
    }

    public void setListView(AutoSizeListView listView) {
        autoSizeListView = listView;
    }

    public ArrayList<T> getObjects() {
        // Builds a new list by index from getCount and getItem, so changing it does not change the
        // adapter.
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            list.add(getItem(i));
        }
        return list;
    }
}
