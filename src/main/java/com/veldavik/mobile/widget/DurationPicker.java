/*
 * Edits one duration, held as a whole number of minutes, through side-by-side up/down spinners for
 * days, hours and minutes. Each button listener moves currentDuration by its own unit, or by
 * incrementalMinutes when that step is larger, and clamps the result to the bounds. It then calls
 * updateDurationDisplay, which splits the total back into the three texts and notifies the
 * listeners. setDurationDefaults sets the bounds, step and start value, and hides spinners that
 * the maximum or the step make pointless.
 */
package com.veldavik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;

public class DurationPicker extends LinearLayout {

    private static final String TAG = "Duration Picker";
    private static final int MINUTES_IN_AN_HOUR = 60;
    private static final int MINUTES_IN_A_DAY = 24 * MINUTES_IN_AN_HOUR;
    private static final int MINUTE_STEP = 1;

    private View minutePicker;
    private View hourPicker;
    private View dayPicker;

    private TextView minuteText;
    private TextView hourText;
    private TextView dayText;

    private int currentDuration = 0;
    /**
     * A value of 0 means no upper cap: every clamp checks maxDuration > 0 before applying it.
     */
    private int maxDuration = 0;
    private int minDuration = 0;
    /**
     * The up buttons use this step only when it exceeds their own unit; the down buttons use it
     * whenever it is at least their unit.
     */
    private int incrementalMinutes = 0;

    /**
     * The listener fields below are initialized before this body runs, so initComponents can
     * attach them, and the first refresh shows 0 in every spinner to an empty listener list.
     */
    public DurationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.duration_picker, this);
        initComponents();
        updateDurationDisplay();
    }

    private void initComponents() {
        setupDayPicker();
        setupHourPicker();
        setupMinutePicker();
    }

    private void setupMinutePicker() {
        minutePicker = findViewById(R.id.minutePicker);
        minuteText = minutePicker.findViewById(R.id.spinner_text);
        TextView label = minutePicker.findViewById(R.id.spinner_label);
        label.setText(Strings.get(R.string.minutes));
        ImageButton up = minutePicker.findViewById(R.id.spinner_up_button);
        ImageButton down = minutePicker.findViewById(R.id.spinner_down_button);

        down.setOnClickListener(minutesDown);
        up.setOnClickListener(minutesUp);
    }

    private void setupHourPicker() {
        hourPicker = findViewById(R.id.hourPicker);
        hourText = hourPicker.findViewById(R.id.spinner_text);
        TextView label = hourPicker.findViewById(R.id.spinner_label);
        label.setText(Strings.get(R.string.hours));
        ImageButton up = hourPicker.findViewById(R.id.spinner_up_button);
        ImageButton down = hourPicker.findViewById(R.id.spinner_down_button);

        down.setOnClickListener(hoursDown);
        up.setOnClickListener(hoursUp);
    }

    private void setupDayPicker() {
        dayPicker = findViewById(R.id.dayPicker);
        dayText = dayPicker.findViewById(R.id.spinner_text);
        TextView label = dayPicker.findViewById(R.id.spinner_label);
        label.setText(Strings.get(R.string.days));
        ImageButton up = dayPicker.findViewById(R.id.spinner_up_button);
        ImageButton down = dayPicker.findViewById(R.id.spinner_down_button);

        down.setOnClickListener(daysDown);
        up.setOnClickListener(daysUp);
    }

    private final OnClickListener minutesUp = view -> {
        PLog.i(TAG,"minutes up");
        // With incrementalMinutes of 15, one press moves 30 to 45; with 0 or 1 it moves by a
        // single minute.
        if (incrementalMinutes > MINUTE_STEP) {
            currentDuration += incrementalMinutes;
        } else {
            currentDuration += MINUTE_STEP;
        }

        if (currentDuration > maxDuration && maxDuration > 0) {
            currentDuration = maxDuration;
        }

        updateDurationDisplay();
    };

    private final OnClickListener minutesDown = view -> {
        Log.i(TAG,"minutes down");
        // A value already above the cap, possible because setDurationDefaults stores current
        // unclamped, is rounded down to a multiple of the step instead of being stepped, e.g. 100
        // with step 15 becomes 90.
        if (currentDuration > maxDuration && maxDuration > 0) {
            currentDuration = currentDuration / incrementalMinutes * incrementalMinutes;
        } else {
            if (incrementalMinutes < MINUTE_STEP) {
                currentDuration -= MINUTE_STEP;
            } else {
                currentDuration -= incrementalMinutes;
            }

            if (currentDuration < minDuration) {
                currentDuration = minDuration;
            }
        }
        updateDurationDisplay();
    };

    private final OnClickListener hoursUp = view -> {
        Log.i(TAG,"hours up");
        if (incrementalMinutes > MINUTES_IN_AN_HOUR) {
            currentDuration += incrementalMinutes;
        } else {
            currentDuration += MINUTES_IN_AN_HOUR;
        }

        if (currentDuration > maxDuration && maxDuration > 0) {
            currentDuration = maxDuration;
        }
        updateDurationDisplay();
    };

    private final OnClickListener hoursDown = view -> {
        Log.i(TAG,"hours down");
        // Below one hour there is no whole hour to remove, so the value drops straight to the
        // minimum, e.g. 45 with minimum 0 becomes 0, while 125 with step 1 becomes 65.
        if (currentDuration >= MINUTES_IN_AN_HOUR) {
            if (incrementalMinutes < MINUTES_IN_AN_HOUR) {
                currentDuration -= MINUTES_IN_AN_HOUR;
            } else {
                currentDuration -= incrementalMinutes;
            }

            if (currentDuration < minDuration) {
                currentDuration = minDuration;
            }

            PLog.i("Update duration display hours down");
        } else {
            currentDuration = minDuration;
        }
        updateDurationDisplay();
    };

    private final OnClickListener daysUp = view -> {
        Log.i(TAG,"days up");
        if (incrementalMinutes > MINUTES_IN_A_DAY) {
            currentDuration += incrementalMinutes;
        } else {
            currentDuration += MINUTES_IN_A_DAY;
        }

        if (currentDuration > maxDuration && maxDuration > 0) {
            currentDuration = maxDuration;
        }

        updateDurationDisplay();
    };

    private final OnClickListener daysDown = view -> {
        Log.i(TAG,"days down");
        // Same rule at day scale: 2000 becomes 560 with a step under 1440, while 1000 falls to the
        // minimum.
        if (currentDuration >= MINUTES_IN_A_DAY) {
            if (incrementalMinutes < MINUTES_IN_A_DAY) {
                currentDuration -= MINUTES_IN_A_DAY;
            } else {
                currentDuration -= incrementalMinutes;
            }

            if (currentDuration < minDuration) {
                currentDuration = minDuration;
            }
        } else {
            currentDuration = minDuration;
        }

        updateDurationDisplay();
    };

    private void updateDurationDisplay() {
        // get days, hours and min
        int days = currentDuration / MINUTES_IN_A_DAY;
        dayText.setText(days + "");

        int hours = (currentDuration % MINUTES_IN_A_DAY) / 60;
        hourText.setText(hours + "");

        int minutes = currentDuration - (days * MINUTES_IN_A_DAY) - (hours * MINUTES_IN_AN_HOUR);
        minuteText.setText(minutes + "");
        PLog.i("Calling duration changed - currentDuration = " + currentDuration);
        // Listeners hear every refresh, including those from the constructor and
        // setDurationDefaults, not only button presses.
        durationChanged(currentDuration);
    }

    public void setDurationDefaults(int min, int max, int incrementalMins, int current) {
        // min and max are rounded up to whole minutes
        if (max % 60 != 0) {
            maxDuration = (max/60) + 1;
        } else {
            maxDuration = max/60;
        }
        if (min % 60 != 0) {
            minDuration = (min/60) + 1;
        } else {
            minDuration = min/60;
        }
        // current and incrementalMins skip the division by 60 applied to min and max, and current
        // is not clamped to the new bounds.
        currentDuration = current;
        incrementalMinutes = incrementalMins;
        // 0 is View.VISIBLE, so each spinner stays shown unless a rule below sets its flag to
        // View.GONE.
        int daysFlag = 0;
        int hoursFlag = 0;
        int minutesFlag = 0;
        // When Whitelabel.getId() is 315 no flag is set, so every spinner stays visible and the
        // fallback below never triggers.
        if (Whitelabel.getId() != 315){
            // hide levels made unnecessary by the max duration or the increment step
            if (maxDuration > 0 && maxDuration < MINUTES_IN_A_DAY){
                daysFlag = View.GONE;
            }
            // A step of whole days, such as 2880, hides the hour spinner; a step of whole hours,
            // such as 120, hides the minute spinner. A whole-day step or a step of 0 hides both.
            if ((incrementalMinutes % MINUTES_IN_A_DAY) == 0){
                hoursFlag = View.GONE;
            }
            if ((incrementalMinutes % 60) == 0){
                minutesFlag = View.GONE;
            }
        }
        // keep one level visible when all of them would be hidden
        if ((daysFlag == View.GONE) && (hoursFlag == View.GONE) && (minutesFlag == View.GONE)){
            // Example: max 120 with step 1440 hides all three spinners; since 120 is at least 60,
            // the hour spinner comes back, while max 30 would bring back the minute spinner.
            if (maxDuration < MINUTES_IN_A_DAY){
                if (maxDuration >= MINUTES_IN_AN_HOUR){
                    hoursFlag = 0;
                }else{
                    minutesFlag = 0;
                }
            }
        }

        dayPicker.setVisibility(daysFlag);
        hourPicker.setVisibility(hoursFlag);
        minutePicker.setVisibility(minutesFlag);

        // This runs after the visibility rules, so those rules see the rounded minimum unchanged.
        // From here on the minimum never exceeds a positive maximum; a maximum of 0 is no cap.
        if (maxDuration < minDuration && maxDuration > 0) {
            minDuration = maxDuration;
        }
        updateDurationDisplay();
    }

    /**
     * Kept in registration order, so a listener added twice is called twice per change.
     */
    private final ArrayList<DurationChangeListener> listeners = new ArrayList<>();

    public interface DurationChangeListener {
        void onDurationChange(int duration);
    }

    public void addDurationChangeListener(DurationChangeListener listener) {
        listeners.add(listener);
    }

    private void durationChanged(int duration) {
        for (DurationChangeListener listener : listeners) {
            listener.onDurationChange(duration);
        }
    }

    public int getValue() {
        return currentDuration;
    }

    /**
     * Returns false for both GONE and INVISIBLE, and setDurationDefaults only sets VISIBLE or
     * GONE.
     */
    public boolean minutesEnabled() {
        return minutePicker.getVisibility() == View.VISIBLE;
    }

    public boolean hoursEnabled() {
        return hourPicker.getVisibility() == View.VISIBLE;
    }

    public boolean daysEnabled() {
        return dayPicker.getVisibility() == View.VISIBLE;
    }
}
