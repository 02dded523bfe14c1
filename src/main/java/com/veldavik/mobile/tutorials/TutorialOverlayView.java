/*
 * Draws a full-screen tinted layer that catches touches and sits beneath its own child views. Each
 * draw pass paints the tint via render into a fresh offscreen bitmap, copies that bitmap to the
 * real canvas, and then lets RelativeLayout draw the children on top. setOverlayAlpha controls how
 * strong the tint is.
 */
package com.veldavik.mobile.tutorials;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;

public class TutorialOverlayView extends RelativeLayout {

    /**
     * Read as a fraction of full opacity and scaled to the 0–255 paint alpha in renderOverlay, so
     * the default 0.7 leaves roughly 30% of the content below visible.
     */
    float overlayAlpha = 0.7f;

    public TutorialOverlayView(Context context) {
        super(context);
        build();
    }

    public TutorialOverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        build();
    }

    public TutorialOverlayView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        build();
    }

    @TargetApi(21)
    TutorialOverlayView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        build();
    }

    private void build() {
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clickable views consume touch events, so taps on the overlay do not reach the views
        // beneath it.
        setClickable(true);
        // ViewGroups skip their own drawing by default, and clearing that flag lets this view be
        // drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Bitmap offscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);

        render(offscreenCanvas);

        canvas.drawBitmap(offscreenBitmap, 0, 0, null);
        offscreenBitmap.recycle();
        // Children are drawn after the overlay bitmap so they appear above the tint rather than
        // under it.
        super.dispatchDraw(canvas);
    }

    /**
     * Render the Overlay view
     *
     * @param canvas The offscreen Canvas to render everything to
     */

    void render(Canvas canvas) {
        renderOverlay(canvas);
    }

    private void renderOverlay(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ViewUtils.getColor(getContext(), R.color.tutorial_overlay_color));
        // Set after setColor so it replaces whatever alpha the color resource carries; for
        // example, 0.5 becomes round(127.5) = 128.
        paint.setAlpha(Math.round(overlayAlpha * 255));

        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRect(rectF, paint);
    }

    /**
     * Set the Tutorial's overlay alpha
     *
     * @param overlayAlpha The Alpha value
     */

    public void setOverlayAlpha(float overlayAlpha) {
        this.overlayAlpha = overlayAlpha;
    }
}
