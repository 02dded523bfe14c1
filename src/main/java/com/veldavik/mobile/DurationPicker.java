/*
 * Compound view that shows a duration as day, hour and minute counters, each with up and down
 * buttons, and reports changes to registered DurationListener objects. The value lives in
 * currentDuration as whole minutes. setRange converts limits given in seconds to minutes, resets
 * the value to the minimum and chooses which counters are visible. refreshDisplay splits the value
 * across the three counters and notifies the listeners. The button handlers are separate classes
 * built with this picker.
 */
package com.veldavik.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.common.AppLog;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;

public class DurationPicker extends LinearLayout {
	public static final String TAG = "Duration Picker";
	/**
	 * Current value in whole minutes. These range fields are package-private, so classes in this
	 * package can read and change them.
	 */
	int currentDuration = 0;
	int maxMinutes = 0;
	int minMinutes = 0;
	private int maxRemainderSeconds = 0;
	int incrementMinutes = 0;
	private View dayPicker;
	private View hourPicker;
	private View minutePicker;
	private TextView dayText;
	private TextView hourText;
	private TextView minuteText;
	private ImageButton dayUpButton;
	private ImageButton dayDownButton;
	private ImageButton hourUpButton;
	private ImageButton hourDownButton;
	private ImageButton minuteUpButton;
	private ImageButton minuteDownButton;
	public static final int MINUTES_PER_DAY = 24 * 60;
	public static final int MINUTES_PER_HOUR = 60;
	public static final int MIN_INCREMENT = 1;
	/**
	 * Field initializers run before the constructor body, so these handlers and the listener list
	 * exist when setupPickers and refreshDisplay use them.
	 */
	private OnClickListener minuteUpListener = new MinuteUpClick(this);
	private OnClickListener minuteDownListener = new MinuteDownClick(this);
	private OnClickListener hourUpListener = new HourUpClick(this);
	private OnClickListener hourDownListener = new HourDownClick(this);
	private OnClickListener dayUpListener = new DayUpClick(this);
	private OnClickListener dayDownListener = new DayDownClick(this);
	private ArrayList<DurationListener> listeners = new ArrayList<DurationListener>();

	public DurationPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this view makes the three counters its children, which lets the
		// findViewById calls below reach them.
		inflater.inflate(R.layout.duration_picker, this);
		setupPickers(context);
		refreshDisplay();
	}

	private void setupPickers(final Context context) {
		setupDayPicker(context);
		setupHourPicker(context);
		setupMinutePicker(context);
	}

	private void setupMinutePicker(final Context context) {
		minutePicker = this.findViewById(R.id.minutePicker);
		minuteText = (TextView) minutePicker.findViewById(R.id.spinner_text);
		TextView labelText = (TextView) minutePicker.findViewById(R.id.spinner_label);
		labelText.setText(Strings.get(StringRes.minutes));
		minuteUpButton = (ImageButton) minutePicker.findViewById(R.id.spinner_up_button);
		minuteDownButton = (ImageButton) minutePicker.findViewById(R.id.spinner_down_button);
		minuteDownButton.setOnClickListener(minuteDownListener);
		minuteUpButton.setOnClickListener(minuteUpListener);
	}

	private void setupHourPicker(final Context context) {
		hourPicker = this.findViewById(R.id.hourPicker);
		hourText = (TextView) hourPicker.findViewById(R.id.spinner_text);
		TextView labelText = (TextView) hourPicker.findViewById(R.id.spinner_label);
		labelText.setText(Strings.get(StringRes.duration_hour));
		hourUpButton = (ImageButton) hourPicker.findViewById(R.id.spinner_up_button);
		hourDownButton = (ImageButton) hourPicker.findViewById(R.id.spinner_down_button);
		hourDownButton.setOnClickListener(hourDownListener);
		hourUpButton.setOnClickListener(hourUpListener);
	}

	private void setupDayPicker(final Context context) {
		dayPicker = this.findViewById(R.id.dayPicker);
		dayText = (TextView) dayPicker.findViewById(R.id.spinner_text);
		TextView labelText = (TextView) dayPicker.findViewById(R.id.spinner_label);
		labelText.setText(Strings.get(StringRes.days));
		dayUpButton = (ImageButton) dayPicker.findViewById(R.id.spinner_up_button);
		dayDownButton = (ImageButton) dayPicker.findViewById(R.id.spinner_down_button);
		dayDownButton.setOnClickListener(dayDownListener);
		dayUpButton.setOnClickListener(dayUpListener);
	}
	
	/**
	 * Splits the total minutes into counters. For example, 1505 gives 1 day with 65 left, which is
	 * 1 hour and 5 minutes; listeners receive the total in minutes.
	 */
	final void refreshDisplay() {
		int days = currentDuration / MINUTES_PER_DAY;
		dayText.setText(days + "");
		int hours = (currentDuration % MINUTES_PER_DAY) / MINUTES_PER_HOUR;
		hourText.setText(hours + "");
		int minutes = currentDuration - days * MINUTES_PER_DAY - hours * MINUTES_PER_HOUR;
		minuteText.setText(minutes + "");
		AppLog.log("Calling duration changed - currentDuration = " + currentDuration);
		notifyListeners(currentDuration);
	}

	public void setRange(int minTime, int maxTime, int incrementMinutes) {
		
		maxRemainderSeconds = maxTime % 60;
		
		// Partial minutes round up in both limits, so 3630 seconds becomes 61 and 90 seconds
		// becomes 2.
		if (maxTime % 60 != 0) {
			this.maxMinutes = maxTime / 60 + 1;
		}
		else {
			this.maxMinutes = maxTime / 60;
		}
		
		if (minTime % 60 != 0) {
			this.minMinutes = (minTime / 60) + 1;
		}
		else {
			this.minMinutes = (minTime / 60);
		}
		
		this.currentDuration = minMinutes;
		this.incrementMinutes = incrementMinutes;
		// Hours hide when the step is whole days and minutes hide when it is whole hours, so a
		// step of 0 hides both. Days hide only when a nonzero maximum is under one day.
		if (this.incrementMinutes % DurationPicker.MINUTES_PER_DAY == 0) {
			hourPicker.setVisibility(View.GONE);
		}
		else {
			hourPicker.setVisibility(View.VISIBLE);
		}
		if (this.maxMinutes > 0 && this.maxMinutes < DurationPicker.MINUTES_PER_DAY) {
			dayPicker.setVisibility(View.GONE);
		}
		else {
			dayPicker.setVisibility(View.VISIBLE);
		}
		if (this.incrementMinutes % DurationPicker.MINUTES_PER_HOUR == 0) {
			minutePicker.setVisibility(View.GONE);
		}
		else {
			minutePicker.setVisibility(View.VISIBLE);
		}
		// A maximum below the minimum pulls the minimum down to it.
		if (this.maxMinutes < this.minMinutes) {
			this.minMinutes = this.maxMinutes;
		}
		// Notifies whichever listeners are registered at this moment.
		refreshDisplay();
	}

	public void addListener(DurationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DurationListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(int seconds) {
		for (DurationListener listener : listeners) {
			listener.onDurationChanged(seconds);
		}
		
	}

	public int getValue() {
		return currentDuration;
	}

	/**
	 * Takes a value in minutes without checking it against the range, then refreshes and notifies.
	 */
	public void setDuration(int currentDuration2) {
		this.currentDuration = currentDuration2;
		refreshDisplay();
	}
}
