package com.veldavik.mobile.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * An animation that expands or collapses the bottom margin of a view on the y axis
 */
public class PListExpandAnimation extends Animation {
    private final View mAnimatedView;
    private final LinearLayout.LayoutParams mViewLayoutParams;
    private final int mMarginStart, mMarginEnd;
    private final boolean mIsVisibleAfter;

    /**
     * Initializes expand collapse animation, has two types, collapse (isVisibleAfter== false) and expand (isVisibleAfter== true)
     *
     * @param view         The content view to expand
     * @param durationMillis The duration of the animation, in milliseconds
     */
    public PListExpandAnimation(View view, int durationMillis) {
        setDuration(durationMillis);
        mAnimatedView = view;
        mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        mIsVisibleAfter = view.getVisibility() == View.VISIBLE;

        //decide the starting and ending margins for the animation
        view.measure(
                View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int viewHeight = view.getMeasuredHeight();
        mMarginStart = mViewLayoutParams.bottomMargin;
        mMarginEnd = (mMarginStart == 0) ? -viewHeight : 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mViewLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
        mAnimatedView.requestLayout();
        if (interpolatedTime >= 1.0f) {
            onAnimationEnd();
        }
    }

    private void onAnimationEnd() {
        // if not visible after collapsing, set to gone
        if (!mIsVisibleAfter) {
            mAnimatedView.setVisibility(View.GONE);
        }
    }
}
