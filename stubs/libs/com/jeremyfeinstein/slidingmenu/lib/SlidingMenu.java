// Stand-in for the SlidingMenu library (not served): a frame holding the menu view behind the content
// view. showMenu slides the content right so the menu shows (width less the behind offset);
// showContent slides it back and hides the menu; toggle switches; a tap on the slid-away content, or
// the back key in the activity, closes the menu. Touch modes, mode, fade and scroll scale are only
// stored (the menu is not dragged open by swiping).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private boolean menuShowing;
    private int behindOffset;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_NONE;
    private boolean slidingEnabled = true;
    private boolean fadeEnabled = true;
    private float behindScrollScale;
    private OnOpenListener onOpenListener;
    private OnOpenedListener onOpenedListener;
    private OnCloseListener onCloseListener;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        above = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                if (menuShowing && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    showContent();
                    return true;
                }
                return menuShowing;
            }
        };
        addView(behind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view);
    }

    public View getContent() {
        return above.getChildCount() > 0 ? above.getChildAt(0) : null;
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view);
    }

    public View getMenu() {
        return behind.getChildCount() > 0 ? behind.getChildAt(0) : null;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        if (menuShowing) {
            return;
        }
        if (onOpenListener != null) {
            onOpenListener.onOpen();
        }
        menuShowing = true;
        behind.setVisibility(VISIBLE);
        // The content jumps to its new offset at once, whereas the library's showMenu() slides it
        // there with an animation.
        above.setTranslationX(Math.max(0, width() - behindOffset));
        if (onOpenedListener != null) {
            onOpenedListener.onOpened();
        }
    }

    public void showContent() {
        if (!menuShowing) {
            return;
        }
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
        menuShowing = false;
        // The content snaps back at once, whereas the library's showContent() animates the close.
        above.setTranslationX(0);
        behind.setVisibility(INVISIBLE);
        if (onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
        if (menuShowing) {
            above.setTranslationX(Math.max(0, width() - behindOffset));
        }
    }

    public void setMode(int mode) {
        // The mode is stored but never read, so the menu always sits on the left and the content
        // always moves right. The library places the menu on the side that the mode names.
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        // Unlike the library, TOUCHMODE_FULLSCREEN does not let a drag from anywhere on the
        // content open the menu here.
        this.touchModeAbove = touchModeAbove;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    public void setSlidingEnabled(boolean slidingEnabled) {
        this.slidingEnabled = slidingEnabled;
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    public void setBehindScrollScale(float behindScrollScale) {
        this.behindScrollScale = behindScrollScale;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    private int width() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }
}
