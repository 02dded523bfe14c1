/*
 * Extends ListView so its layout height can be set to the combined height of its rows. setAdapter
 * hands this view to an AutoSizeListAdapter through setListView, and resize measures every row the
 * adapter produces and writes the sum into the layout params.
 */
package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldavik.mobile.adapters.AutoSizeListAdapter;

public class AutoSizeListView extends ListView {
    public AutoSizeListView(Context context) {
        super(context);
    }

    public AutoSizeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSizeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoSizeListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AutoSizeListAdapter) {
            ((AutoSizeListAdapter) adapter).setListView(this);
        }
    }

    public void resize() {
        if (getAdapter() == null) {
            return;
        }

        int totalHeight = 0;
        // Each row is built fresh with no recycled view and measured with 0 specs
        // (MeasureSpec.UNSPECIFIED), so it reports the height its content asks for.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            View adapterView = getAdapter().getView(i, null, this);
            adapterView.measure(0, 0);
            totalHeight += adapterView.getMeasuredHeightAndState();
            // One divider height is added per row once there are two or more rows: 3 rows of 40 px
            // with a 2 px divider give 126.
            totalHeight += getAdapter().getCount() > 1 ? getDividerHeight() : 0;
        }
        getLayoutParams().height = totalHeight;
    }
}
