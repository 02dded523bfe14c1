/*
 * Paints a tutorial overlay that can cut out a highlighted window. After the base overlay renders,
 * a circle, oval or rectangle around windowBounds is painted as a band windowBorderWidth wide, and
 * its inside is cleared. A window appears only once setWindowType picks a shape other than NONE
 * and setWindowBounds supplies a rectangle.
 */
package com.veldavik.mobile.tutorials;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ActivityTutorialView extends TutorialOverlayView {

  public enum WindowType {
    CIRCLE,
    NONE,
    OVAL,
    RECTANGLE
  }

  private WindowType windowType = WindowType.NONE;
  private RectF windowBounds;
  private float windowBorderWidth = 38;

  public ActivityTutorialView(Context context) {
    super(context);
  }

  public ActivityTutorialView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ActivityTutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public ActivityTutorialView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void render(Canvas canvas) {
    super.render(canvas);
    // Skipping NONE and null bounds here lets the switch leave out NONE, and lets the draw helpers
    // read windowBounds without a null check.
    if (windowType != WindowType.NONE && windowBounds != null) {
      renderWindow(canvas);
    }
  }

  private void renderWindow(Canvas canvas) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Alpha is overlayAlpha scaled by 0.80 and by 255, then rounded; an overlayAlpha of 1 gives
    // 204.
    paint.setAlpha((Math.round(overlayAlpha * 0.80f * 255)));
    // Under SRC_OUT a zero-alpha source yields zero alpha, so each helper's second, transparent
    // draw clears the inner shape and leaves only the border band painted.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    switch (windowType) {
      case OVAL:
        drawEllipticalWindow(canvas, paint);
        break;
      case CIRCLE:
        drawCircularWindow(canvas, paint);
        break;
      case RECTANGLE:
        drawRectangularWindow(canvas, paint);
    }
  }

  private void drawCircularWindow(Canvas canvas, Paint paint) {
    // The radius uses the width only; a width of 100 with border 38 gives an outer radius of 88
    // and an inner one of 50.
    float radius = windowBounds.width() / 2;
    canvas.drawCircle(windowBounds.centerX(), windowBounds.centerY(), radius + windowBorderWidth, paint);
    paint.setColor(Color.TRANSPARENT);
    canvas.drawCircle(windowBounds.centerX(), windowBounds.centerY(), radius, paint);
  }

  private void drawEllipticalWindow(Canvas canvas, Paint paint) {
    RectF outerWindowBounds = getOuterWindowBounds();
    canvas.drawOval(outerWindowBounds, paint);
    paint.setColor(Color.TRANSPARENT);
    canvas.drawOval(windowBounds, paint);
  }

  private void drawRectangularWindow(Canvas canvas, Paint paint) {
    RectF outerWindowBounds = getOuterWindowBounds();
    canvas.drawRect(outerWindowBounds, paint);
    paint.setColor(Color.TRANSPARENT);
    canvas.drawRect(windowBounds, paint);
  }

  private RectF getOuterWindowBounds() {
    // Each side moves out by the border: (10, 20, 110, 70) with border 38 becomes (-28, -18, 148,
    // 108).
    float left = windowBounds.left - windowBorderWidth;
    float top = windowBounds.top - windowBorderWidth;
    float right = windowBounds.right + windowBorderWidth;
    float bottom = windowBounds.bottom + windowBorderWidth;
    return new RectF(left, top, right, bottom);
  }

  public void setWindowType(WindowType windowType) {
    this.windowType = windowType;
  }

  public WindowType getWindowType() {
    return windowType;
  }

  public void setWindowBounds(RectF windowBounds) {
    this.windowBounds = windowBounds;
  }

  public RectF getWindowBounds() {
    return windowBounds;
  }

  public void setWindowBorderWidth(float windowBorderWidth) {
    this.windowBorderWidth = windowBorderWidth;
  }

  public float getWindowBorderWidth() {
    return windowBorderWidth;
  }

}
