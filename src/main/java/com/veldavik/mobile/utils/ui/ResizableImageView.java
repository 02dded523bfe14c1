/*
 * ImageView that, once given a bitmap through setImageBitmap, sizes itself to the offered width
 * and a height that keeps the bitmap's aspect ratio.
 */
package com.veldavik.mobile.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
    private Bitmap mBitmap;

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBitmap != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // For example, a 1080 px width with a 400x300 bitmap gives 1080 * 300 / 400 = 810 px
            // height; integer division drops any remainder.
            int height = width * mBitmap.getHeight() / mBitmap.getWidth();
            setMeasuredDimension(width, height);
        }
        else {
            // Images set by other means leave mBitmap null, so ImageView measures as usual.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }
}
