/*
 * Shows one integer from 0 to 10 between stacked up and down buttons. Each press moves it by one
 * step through setValue, which updates the label and wraps values that leave the range.
 */
package com.veldavik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;

public class NumberPicker extends LinearLayout {

    /**
     * Bounds and step are fixed constants with no setter.
     */
    private final int minValue = 0;
    private final int maxValue = 10;
    private int value = 0;
    private final int step = 1;
    private TextView valueLabel;

    public NumberPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.picker_layout, this);
        initComponents();
    }

    private void setValue(int newVal) {
        if (newVal >= minValue && newVal <= maxValue) {
            value = newVal;
            valueLabel.setText(newVal + "");
        } else if (newVal >= maxValue) {
            setValue(minValue);
        } else {
            setValue(minValue);
            increment();
        }
    }

    private void initComponents() {

        // hook up onclick listeners
        findViewById(R.id.spinner_up_button).setOnClickListener(view -> {
            increment();
        });
        findViewById(R.id.spinner_down_button).setOnClickListener(view -> {
            decrement();
        });

        valueLabel = findViewById(R.id.spinner_text);

    }

    private void increment() {
        setValue(value + step);
    }

    private void decrement() {
        setValue(value - step);
    }
}
