/*
 * A ScrollView whose height never exceeds 200 density-independent pixels: shorter content keeps
 * its own height, and taller content scrolls.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

public class PPScrollView extends ScrollView {

    private static final int maxHeight = 200;

    public PPScrollView(Context context) {
        super(context);
    }

    public PPScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded and replaced by AT_MOST with the pixel cap, so a
        // tighter limit from the parent no longer applies.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                dpToPx(getResources(), maxHeight),
                MeasureSpec.AT_MOST
        );
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int dpToPx(Resources r, int dp) {
        // On a screen with density 2.0, 200 dp becomes 400 px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

}
