/*
 * An animated on/off switch inflated from toggle_switch: a slider view slides along x, and two
 * containers, containerOn and containerOff, crossfade. A click on switchContainer calls toggle,
 * which animates the change and reports it to OnToggleCallback unless called silently. setEnabled
 * jumps straight to a state with a 1 ms crossfade and no callback. isEnabled and setEnabled are
 * repurposed to read and write this on/off state instead of the View's own enabled flag.
 */
package com.veldavik.mobile.i18n;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldavik.mobile.R;

public class ToggleSwitch extends RelativeLayout implements View.OnClickListener {
    private View slider;

    /**
     * Holds the on/off state, which starts as off; super.setEnabled is never called, so the View's
     * own enabled flag stays untouched.
     */
    private boolean enabled;
    /**
     * The slider travels the switch width minus its height: a 48 px wide, 24 px high switch moves
     * the slider from x 0 to x 24.
     */
    private float slideDistance;
    private OnToggleCallback onToggleCallback;
    private ObjectAnimator toggleOn;
    private ObjectAnimator toggleOff;
    private View containerOn;
    private View containerOff;
    private boolean inputEnabled = true;
    /**
     * Set at the start of every crossfade and cleared only when the fading-out view's animation
     * ends. While it is true, toggle does nothing.
     */
    private boolean crossfading;

    public ToggleSwitch(Context context) {
        super(context);
        build();
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public ToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build();
    }

    public ToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    private void build() {
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.toggle_switch, this);

        findViewById(R.id.switchContainer)
                .setOnClickListener(this);

        containerOn = findViewById(R.id.containerOn);
        containerOff = findViewById(R.id.containerOff);

        slider = findViewById(R.id.slider);

        slideDistance = getResources().getDimension(R.dimen.toggle_switch_width) - getResources().getDimension(R.dimen.toggle_switch_height);
        // toggleOn moves the slider to x 0 and is started for the off state, while toggleOff moves
        // it to slideDistance for the on state. These match the positions setEnabled uses.
        toggleOn = ObjectAnimator.ofFloat(slider, "x", slideDistance, 0).setDuration(150);
        toggleOff = ObjectAnimator.ofFloat(slider, "x", 0, slideDistance).setDuration(150);
    }

    public void toggle(boolean enabled) {
        toggle(enabled, false);
    }

    /**
     * Asking for the current state, or asking while a slide or crossfade is running, is dropped.
     * So a click during the 150 ms slide has no effect, and the callback fires only on a real
     * change.
     */
    public void toggle(boolean enabled, boolean silent) {
        // Ignore while an animation is still in progress
        if (this.enabled == enabled || toggleOn.isRunning() || toggleOff.isRunning() || crossfading) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            toggleOff.start();
            // Turning on fades containerOn out and containerOff in over 80 ms. Turning off does
            // the reverse over 255 ms.
            crossfade(containerOn, containerOff, 80);
        } else {
            toggleOn.start();
            crossfade(containerOff, containerOn, 255);
        }

        // The callback receives the new state just after the animations start, before they finish.
        if (!silent && onToggleCallback != null) {
            onToggleCallback.onToggle(enabled);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Neither the running animations nor the crossfading flag are checked here, and the
        // callback is never called. The 1 ms crossfade still sets crossfading, so a toggle made
        // right after can be ignored until it ends.
        this.enabled = enabled;
        if (enabled) {
            slider.setX(slideDistance);
            crossfade(containerOn, containerOff, 1);
        } else {
            slider.setX(0);
            crossfade(containerOff, containerOn, 1);
        }
    }

    /**
     * The view being shown is set to alpha 0 and made visible before fading to 1. The view being
     * hidden fades to 0 and becomes GONE when its fade ends.
     */
    private void crossfade(View start, View end, int duration) {
        crossfading = true;
        end.setAlpha(0);
        end.setVisibility(View.VISIBLE);
        end.animate()
                .alpha(1)
                .setDuration(duration)
                .setListener(null);

        start.animate()
                .alpha(0)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        start.setVisibility(GONE);
                        crossfading = false;
                    }
                });
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setOnToggleCallback(OnToggleCallback onToggleCallback) {
        this.onToggleCallback = onToggleCallback;
    }

    /**
     * This only gates clicks and sets half opacity when off. toggle and setEnabled still work from
     * code.
     */
    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
        setAlpha(inputEnabled ? 1 : 0.5f);
    }

    @Override
    public void onClick(View v) {
        if (!inputEnabled) {
            return;
        }

        // A click asks for the opposite state without the silent flag, so a registered callback
        // hears about it.
        toggle(!this.enabled);
    }

    public interface OnToggleCallback {
        void onToggle(boolean enabled);
    }
}
