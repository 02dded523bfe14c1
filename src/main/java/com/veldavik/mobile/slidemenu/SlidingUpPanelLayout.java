package com.veldavik.mobile.slidemenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Layout with two children: the main content (first) and a panel (second) that slides up from
 * the bottom. Collapsed, only the top of the panel (the dragger's height) shows below the
 * content; expanded, the whole panel shows over the content, at most maxContentHeightRatio of
 * this layout's height. The panel is expanded or collapsed from code, or by dragging the dragger
 * view when panel events are intercepted.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    private static final int ANIMATION_DURATION_MS = 250;

    private View draggerView;
    private int collapsedHeight = 0;
    /**
     * Fraction of this layout's height that the expanded panel may take; e.g. 0.6 on 1000 px gives
     * at most 600 px, never less than collapsedHeight.
     */
    private float maxContentHeightRatio = 1f;
    private boolean interceptingPanelEvents = false;
    private boolean expanded = false;
    /** 0 when collapsed, 1 when expanded. */
    private float slideOffset = 0f;
    private ValueAnimator animator;

    private final int touchSlop;
    private float downY;
    private float downOffset;
    private boolean touchOnDragger;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setInterceptingPanelEvents(boolean intercepting) {
        interceptingPanelEvents = intercepting;
    }

    /**
     * The dragger is a view inside the panel that the user drags; height is the part of the
     * panel that shows while collapsed. A null dragger hides the collapsed panel completely.
     */
    public void setDraggerView(View dragger, int height) {
        draggerView = dragger;
        collapsedHeight = dragger == null ? 0 : height;
        requestLayout();
    }

    public void setMaxContentHeightRatio(float ratio) {
        maxContentHeightRatio = ratio;
        requestLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        // isExpanded reports the target at once, while the animation is still running.
        expanded = true;
        animateTo(1f);
    }

    public void collapse() {
        expanded = false;
        animateTo(0f);
    }

    /**
     * Starts from the current offset, so reversing midway has no jump; the running animation is
     * cancelled first so two never update the panel at once.
     */
    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(slideOffset, target);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(animation -> setSlideOffset((Float) animation.getAnimatedValue()));
        animator.start();
    }

    private void setSlideOffset(float offset) {
        slideOffset = Math.max(0f, Math.min(1f, offset));
        layoutPanel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (getChildCount() > 0) {
            // The content gets the height above the collapsed panel; e.g. 1000 px with a 120 px
            // dragger gives 880 px.
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - collapsedHeight), MeasureSpec.EXACTLY));
        }
        if (getChildCount() > 1) {
            // AT_MOST lets a short panel keep its own height, but never caps it below
            // collapsedHeight.
            int maxPanelHeight = Math.max(collapsedHeight, (int) (height * maxContentHeightRatio));
            getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxPanelHeight, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        }
        layoutPanel();
    }

    /**
     * Puts the panel so that its collapsed part plus slideOffset of the rest shows at the bottom.
     */
    private void layoutPanel() {
        if (getChildCount() < 2) {
            return;
        }
        View panel = getChildAt(1);
        // A panel shorter than the dragger height is laid out at collapsedHeight.
        int panelHeight = Math.max(collapsedHeight, panel.getMeasuredHeight());
        // E.g. panel 600, collapsed 120, offset 0.5: 120 + 240 = 360 px show, so top is at height
        // − 360.
        int visibleHeight = collapsedHeight + Math.round((panelHeight - collapsedHeight) * slideOffset);
        int top = getHeight() - visibleHeight;
        panel.layout(0, top, panel.getMeasuredWidth(), top + panelHeight);
    }

    private boolean isOnDragger(MotionEvent event) {
        if (draggerView == null || draggerView.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        draggerView.getDrawingRect(rect);
        // The drawing rect is in the dragger's own coordinates; this moves it into this layout's
        // so it compares with the event.
        offsetDescendantRectToMyCoords(draggerView, rect);
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!interceptingPanelEvents) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                // The down is never taken here, so children still get taps.
                return false;
            case MotionEvent.ACTION_MOVE:
                // A tap on the dragger stays with its own click handler; a vertical drag is
                // taken here.
                if (touchOnDragger && Math.abs(event.getY() - downY) > touchSlop) {
                    beginDrag(event);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interceptingPanelEvents) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                // Taking the down only on the dragger makes later moves of that touch come here.
                return touchOnDragger;
            case MotionEvent.ACTION_MOVE:
                if (!touchOnDragger) {
                    return false;
                }
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    beginDrag(event);
                }
                if (dragging) {
                    // Travel of the panel; e.g. 240 px up on a 480 px range adds 0.5. With no
                    // range the offset stays.
                    int range = Math.max(collapsedHeight, getChildAt(1).getMeasuredHeight()) - collapsedHeight;
                    if (range > 0) {
                        // Moving up makes Y smaller, which raises the offset.
                        setSlideOffset(downOffset + (downY - event.getY()) / range);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The panel settles on the side it was dragged closer to.
                    if (slideOffset > 0.5f) {
                        expand();
                    } else {
                        collapse();
                    }
                    return true;
                }
                return touchOnDragger;
            default:
                return touchOnDragger;
        }
    }

    private void startTouch(MotionEvent event) {
        downY = event.getY();
        dragging = false;
        // Without the panel child there is no dragger to hit.
        touchOnDragger = getChildCount() > 1 && isOnDragger(event);
    }

    /**
     * The drag moves the panel from where it is now, stopping any running animation.
     */
    private void beginDrag(MotionEvent event) {
        if (animator != null) {
            animator.cancel();
        }
        dragging = true;
        // Measured again from where the drag began, so the panel does not jump by the slop
        // distance.
        downY = event.getY();
        downOffset = slideOffset;
    }
}
