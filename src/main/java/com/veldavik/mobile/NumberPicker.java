/*
 * A compound view holding an integer value between min and max that changes by step when its up
 * and down buttons are pressed, and that reports each change to its registered listeners. When
 * value flipping is allowed, a picker can be chained to a parent picker, so going past max carries
 * one step into the parent and going below min borrows from it, in the way an odometer's digit
 * wheels turn each other. setValue holds all of the range, carry and borrow logic, and increment,
 * decrement, stepUp and stepDown all go through it.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NumberPicker extends LinearLayout {
	int minValue = 0;
	int maxValue = 10;
	int value = 0;
	int step = 1;
	boolean allowValueFlip = true;
	NumberPicker parentPicker = null;
	/**
	 * Set by stepUp and stepDown and passed to listeners; setValue resets it after notifying, so
	 * in a nested flip only the innermost setValue call reports the change as manual.
	 */
	boolean manualChange = false;
	
	String label = "Number Picker";
	
	TextView labelText;
	TextView valueText;
	Button stepUpButton;
	Button stepDownButton;

	List<ValueChangeListener> valueListeners;

	public NumberPicker (Context context, AttributeSet attrs) {
		super (context, attrs);
		this.setOrientation(VERTICAL);
		// Inflate the picker layout
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layout.picker_layout, this);
		
		findViews();
		setupClickListeners();
	}

	public void setParentPicker (NumberPicker parent) {
		parentPicker = parent;
	}
	
	public NumberPicker getParentPicker() {
		return parentPicker;
	}
	
	public void setAllowValueFlip (boolean value) {
		allowValueFlip = value;
	}
	
	public boolean getAllowValueFlip() {
		return allowValueFlip;
	}
	
	public void setMinValue (int value) {
		minValue = value;
	}
	
	public void setMaxValue (int value) {
		maxValue = value;
	}
	
	public void setStep (int value) {
		step = value;
	}
	
	/**
	 * A value inside [min, max] is stored and displayed as it is; anything outside is flipped, or
	 * ignored when flipping is off, and the listeners are notified in every case, even when the
	 * value does not change.
	 */
	public void setValue (int newValue) {
		int oldValue = value;
		if (newValue >= minValue && newValue <= maxValue) {
			value = newValue;
			valueText.setText((newValue + ""));
		} else { // value has gone over or below the min or max and needs to be flipped
			// With min 0, max 59 and step 1, incrementing from 59 gives 60: the parent is
			// incremented and this picker is reset to 0.
			if (newValue >= maxValue) {
				if (allowValueFlip) {
					if (parentPicker != null) {
						parentPicker.increment();
					}

					setValue(minValue);
				} 
 	
			} else {
				// Borrowing is allowed when the parent is above 0, or when the parent is at 0 but
				// its own parent is above 0, in which case the parent's decrement flips it in
				// turn.
				boolean decParent = false;
					
				if (allowValueFlip)
				{
					if (parentPicker != null) {
						if (parentPicker.getValue() > 0 ) {
							parentPicker.decrement();
							decParent = true;
						} else if ((parentPicker.getParentPicker() != null) && parentPicker.getParentPicker().getValue() > 0){
							parentPicker.decrement();
							decParent = true;
						}
					}
						
					if (decParent) {
					    // After a borrow with max 59 and step 1, going from 0 down to -1 gives 1 <
					    // 59, so value becomes 60 and decrement lands on 59, which is back in
					    // range.
					    if ((newValue * -1) < maxValue) {
					    	value = maxValue + 1;
							decrement();
						} else {
							setValue(minValue);
							increment();
						}
					} else{
						// With nothing to borrow from, the value becomes min and then min + step,
						// so with min 0 and step 1 it ends at 1.
						setValue(minValue);
						increment();
					}	
				}
			}
		}
		
		// During a flip this runs after the nested setValue calls have already notified, so
		// listeners can receive more than one change for a single press.
		notifyValueChanged (oldValue, value);
		manualChange = false;
	}

	public int getValue() {
		return value;
	}
	
	public void setLabel (String newLabel) {
		labelText.setText(newLabel);
	}
	
	/**
	 * Marks the change as user-made before going through increment, so listeners can tell a button
	 * press apart from a programmatic setValue call.
	 */
	public void stepUp () {
		manualChange = true;
		increment();
	}
	
	public void stepDown () {
		manualChange = true;
		decrement();
	}
	
	public void addValueListener (ValueChangeListener listener) {
		valueListeners.add(listener);
	}
	
	public void removeValueListener (ValueChangeListener listener) {
		valueListeners.remove(listener);
	}

	@SuppressLint("WrongViewCast")
	private void findViews () {
		stepUpButton = (Button) findViewById(ViewIds.spinner_up_button);
		valueText = (TextView) findViewById(ViewIds.spinner_text);
		stepDownButton = (Button) findViewById(ViewIds.spinner_down_button);
		labelText = (TextView) findViewById(ViewIds.spinner_label);
		
		valueListeners = new ArrayList<ValueChangeListener>();
	}
	
	private void setupClickListeners () {
		stepUpButton.setOnClickListener(new UpClickListener(this));
		stepDownButton.setOnClickListener(new DownClickListener(this));
	}
	
	private void notifyValueChanged (int oldValue, int newValue) {
		for (ValueChangeListener listener : valueListeners) {
			listener.onValueChanged(oldValue, newValue, manualChange);
		}
	}
	
	/**
	 * The value is changed only through setValue, so the range checks and flips apply to both
	 * buttons and to calls from chained child pickers.
	 */
	public void increment() {
		setValue(value + step);
	}
	
	public void decrement() {
		setValue(value - step);
	}
}
