/*
 * EditText that shows a clear icon in the right compound drawable slot while it holds text, and
 * can also carry a left drawable with its own tap action. build wires three listeners. A touch
 * listener dispatches taps on the left icon, the clear icon, or elsewhere. A text watcher shows or
 * hides the clear icon as the length changes. A focus listener hides the icon and the soft
 * keyboard when focus is lost. Every drawable update passes leftDrawable back in, so the left icon
 * survives each show or hide of the clear icon.
 */
package com.veldavik.mobile.utils.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.concurrent.Callable;

public class ClearableEditText extends EditText {
    private Drawable imgClearButton;
    private Callable<Void> focusTouchAction = null;
    private Drawable leftDrawable = null;
    private Callable<Void> leftTouchAction = null;

    public ClearableEditText(Context context) {
        super(context);
        build();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    private void build() {
        // In the layout editor the view is left plain, with no clear icon loaded and no listeners
        // attached.
        if (isInEditMode()) {
            return;
        }

        imgClearButton = ViewUtils.getDrawable(getContext(), R.drawable.clear_input_icon);

        hideClearButton();

        // Taps are checked only on ACTION_UP and in a fixed order: left icon, then clear icon,
        // then the focus action. Returning false lets EditText keep its normal touch handling,
        // such as cursor placement.
        setOnTouchListener((v, event) -> {
            if (leftTouchAction != null && leftDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                // The left hit zone is any x below the drawable's width plus the right padding: a
                // 48 px icon with 20 px padding catches taps under x = 68.
                if (event.getX() < leftDrawable.getIntrinsicWidth() + getPaddingRight()) {
                    try {
                        leftTouchAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
            if (getCompoundDrawables()[2] != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 is the right drawable, present only while the clear icon shows. With
                    // a 600 px width, 20 px right padding and a 48 px icon, taps past x = 532
                    // clear the text.
                    if (event.getX() > getWidth() - getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
                        setText("");

                        hideClearButton();

                        return true;
                    }
                }
            }

            if (focusTouchAction != null && event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    focusTouchAction.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(final Editable s) {
                if (s.length() > 0) {
                    showClearButton();
                } else {
                    hideClearButton();
                }
            }
        });

        setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (getText().length() > 0) {
                    showClearButton();
                } else {
                    hideClearButton();
                }
            } else {
                // Losing focus also dismisses the keyboard for this view's window.
                InputMethodManager inputMM = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMM.hideSoftInputFromWindow(v.getWindowToken(), 0);

                hideClearButton();
            }
        });
    }

    public void setLeftDrawable(Drawable drawable) {
        leftDrawable = drawable;

        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);

        if (getText().length() > 0) {
            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        }
    }

    public void setFocusTouchAction(Callable<Void> action) {
        focusTouchAction = action;
    }

    public void setLeftTouchAction(Callable<Void> action) {
        leftTouchAction = action;
    }

    public void callLeftTouchAction() {
        try {
            leftTouchAction.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideClearButton() {
        setCompoundDrawables(leftDrawable, null, null, null);
    }

    private void showClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null);
    }

}
