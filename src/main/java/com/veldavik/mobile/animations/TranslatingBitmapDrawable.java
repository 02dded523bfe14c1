package com.veldavik.mobile.animations;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

class TranslatingBitmapDrawable extends BitmapDrawable {
    public TranslatingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public TranslatingBitmapDrawable(Resources res, String filepath) {
        super(res, filepath);
    }

    public TranslatingBitmapDrawable(Resources res, InputStream is) {
        super(res, is);
    }

    /**
     * Sets the x position.
     *
     * @param xValue the x value
     */
    public void setXPosition(int xValue) {
        Rect bounds = new Rect(getBounds());
        int newWidth = bounds.width();
        bounds.left = xValue;
        bounds.right = xValue + newWidth;
        setBounds(bounds);
    }

    /**
     * Gets the x position.
     *
     * @return The x position
     */
    public int getXPosition() {
        return getBounds().left;
    }

    /**
     * Sets the y position.
     *
     * @param yValue the y value
     */
    public void setYPosition(int yValue) {
        Rect bounds = new Rect(getBounds());
        int newHeight = bounds.height();
        bounds.top = yValue;
        bounds.bottom = yValue + newHeight;
        setBounds(bounds);
    }

    /**
     * Gets the y position.
     *
     * @return The y position
     */
    public int getYPosition() {
        return getBounds().top;
    }

}
