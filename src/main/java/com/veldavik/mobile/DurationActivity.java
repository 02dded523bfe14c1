/*
 * Lets the user pick a custom parking duration for a new session or to extend an existing one,
 * then sends it on to payment or to an extension request. setupDuration reads the limits from the
 * launch extras, which use the keys that DurationShortcutActivity.onShortcutAccepted writes. It
 * sets up the DurationPicker with those limits and registers durationListener. Picker changes then
 * reach onDurationChanged, which updates selectedSeconds and shows warnings at the limits.
 * onNextButtonClick checks selectedSeconds against the same limits, stores it in AppState and
 * clears the end date, so a duration rather than an end time applies.
 */
package com.veldavik.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.common.AppLog;
import com.veldavik.mobile.common.AppState;
import com.veldavik.mobile.common.DialogUtils;
import com.veldavik.mobile.common.ParkerEntry;
import com.veldavik.mobile.common.ParkingSession;
import com.veldavik.mobile.common.Zone;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;
import java.util.Date;

public class DurationActivity extends BaseActivity {

	private TextView durationText;
	private TextView convFeeWaiverText;
	private DurationPicker durationPicker;
	/**
	 * Chosen duration in seconds. It stays 0 until minimum_seconds is supplied or the picker
	 * reports a change, and a value of 0 makes Next show the no-duration toast.
	 */
	private int selectedSeconds;
	/**
	 * Upper limit in seconds, where 0 means no limit; this is why every check against it also
	 * tests maximumSeconds != 0.
	 */
	private int maximumSeconds = 0;
	private int minimumSeconds;
	/**
	 * Set when the extras contain extendParking; it switches the titles, the back target and what
	 * Next does.
	 */
	private boolean extending = false;
	private ParkerEntry parkerEntry;
	private Zone rateInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duration);
		setupUI(findViewById(R.id.parent));

		setupDuration();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void setupDuration() {
		Intent intent = getIntent();
		Bundle bundl = intent.getExtras();
		
		// Only the presence of the key matters, not its value. The entry is found by matching
		// parkerentryid against the ids in AppState's list.
		if (bundl.containsKey("extendParking")) {
			ArrayList<ParkerEntry> parkerEntries = AppState.getParkerEntries();
			extending = true;
			outer_loop : for (ParkerEntry temp : parkerEntries) {
				if (temp.getId() == bundl.getInt("parkerentryid")) {
					parkerEntry = temp;
					break outer_loop;
				}
			}			
		}
		
		TextView headerText = (TextView) findViewById(R.id.viewHeader);
		TextView descriptionText = (TextView) findViewById(R.id.durationDescriptionTextView);
		String headerString = "";
		String descriptionString = "";
		
		if (extending) {
			headerString = Strings.get(StringRes.dpa_extend_title);
			descriptionString = Strings.get(StringRes.dpa_extend_info);
		}
		else {
			headerString = Strings.get(StringRes.dpa_duration_title);
			descriptionString = Strings.get(StringRes.dw_duration_label);
		}
		
		headerText.setText(headerString);
		descriptionText.setText(descriptionString);

		durationText = (TextView) findViewById(R.id.durationText);
		convFeeWaiverText = (TextView) findViewById(R.id.convFeeWaiverText);
		
		durationPicker = (DurationPicker) findViewById(R.id.duration_picker);
		
		// Defaults apply when a key is missing: 5-minute steps, no minimum, and maximumSeconds
		// keeps 0, meaning no limit.
		int incrementMinutes = 5;
		minimumSeconds = 0;
		if (bundl.containsKey("maximum_seconds")) {
			maximumSeconds = bundl.getInt("maximum_seconds");
		}
		if (bundl.containsKey("incremental_minutes")) {
			incrementMinutes = bundl.getInt("incremental_minutes");
		}
		if (bundl.containsKey("minimum_seconds")) {
			minimumSeconds = bundl.getInt("minimum_seconds");
			// Starting the selection at the minimum lets Next succeed without the picker being
			// touched.
			this.selectedSeconds = minimumSeconds;
		}
		
		// The listener is registered after setRange, so the notification fired by setRange's own
		// refresh reaches no listener of this activity.
		durationPicker.setRange(minimumSeconds, maximumSeconds, incrementMinutes);
		durationPicker.addListener(durationListener);
		final String durationString = DialogUtils.formatDuration(this, minimumSeconds / 60);
		durationText.setText(durationString);
		
		boolean showFeeWaiver = false;
		if (AppState.getZone() != null) {
			rateInfo = AppState.getZone();
			// The waiver note shows only when the zone has a waiver and the maximum reaches it.
			// For example, a waiver of 30 with maximumSeconds 3600 gives 60 >= 30, so the note
			// shows; a maximum of 0 hides it.
			if (rateInfo.getFeeWaiverMinutes() > 0 && maximumSeconds / 60 >= rateInfo.getFeeWaiverMinutes()) {
				showFeeWaiver = true;
			}
		}
		
		if (showFeeWaiver) {
			convFeeWaiverText.setText(Strings.format(StringRes.dpa_conv_fee_waive,
					new Object[] { DialogUtils.formatDuration(this, rateInfo.getFeeWaiverMinutes()) }));
			convFeeWaiverText.setVisibility(View.VISIBLE);
		}
		else {
			convFeeWaiverText.setVisibility(View.GONE);
		}
		
		Button nextButton = (Button) findViewById(R.id.duration_next_btn);
		nextButton.setText(Strings.get(StringRes.dpa_duration_button));
		
	}

	public void onNextButtonClick(View view) {
		
		if (selectedSeconds > 0 && selectedSeconds >= minimumSeconds) {
			// a partial last minute beyond the maximum is tolerated
			boolean overMaximum = (selectedSeconds > maximumSeconds && maximumSeconds != 0)
					&& (selectedSeconds > maximumSeconds + (maximumSeconds % 60 != 0 ? 60 : 0)) && maximumSeconds != 0;
			// One extra minute is allowed when the maximum has a partial minute, matching the
			// picker's rounded-up top. For example, maximumSeconds 3630 lets the picker reach 61
			// minutes, or 3660 seconds, which is not above 3630 + 60. It then passes and is
			// clamped back to 3630 below.
			if (!overMaximum) {
				if (selectedSeconds >= maximumSeconds && maximumSeconds != 0) {
					selectedSeconds = maximumSeconds;
				}

				// AppState holds either a duration or an end date, and clearing the end date makes
				// the duration the one that applies.
				AppState.setDurationSeconds(selectedSeconds);
				AppState.setEndDate((Date) null);
				
				// Extending sends the request here with the custom-duration flag and returns, so
				// only a new session reaches payment.
				if (extending) {
					ParkingSession parkingSession = new ParkingSession(this, this);
					parkingSession.setCustomDuration(true);
					parkingSession.extendParking(this.selectedSeconds, parkerEntry);
					return;
				}
				goToPayment();
				return;
			}
		}

		// Reached when the checks fail or overMaximum is true. A value of 0 gets its own message,
		// so an unset duration is told apart from an out-of-range one.
		if (selectedSeconds == 0) {
			DialogUtils.showToast(this, 
					Strings.get(StringRes.dpa_no_duration_set), Toast.LENGTH_SHORT);
		}
		else {
			DialogUtils.showToast(this, 
					Strings.get(StringRes.dpa_duration_error), Toast.LENGTH_SHORT);
		}
	}
	
	private void goToPayment() {
		Intent paymentActivityIntent = new Intent(this, PaymentMethodActivity.class);
		startActivity(paymentActivityIntent);
		finish();
	}

	public void onBackButtonClick(View view) {
		navigateBack();
	}
	
	private int currentPickerValue() {
		return durationPicker.getValue();
	}
	
	/**
	 * The picker passes its currentDuration, a count of minutes, and currentPickerValue reads the
	 * same count. name is the zone number used in the warnings.
	 */
	protected void onDurationChanged(int seconds) {
		AppLog.log("durationchanged: " + seconds);
		String name = "";
		if (extending) {
			AppLog.log("extend parking");
			name = parkerEntry.getZoneNumber();
		}
		else {
			AppLog.log("start parking");
			name = AppState.getZone().getNumber() + "";
		}

		int currentDuration = currentPickerValue();
		
		// At or below the minimum in whole minutes, the minimum warning shows unless there is no
		// minimum.
		if (currentDuration <= minimumSeconds / 60) {
			AppLog.log("currentDuration <= minTime / 60 : " + currentDuration);
			selectedSeconds = minimumSeconds;
			if (minimumSeconds != 0) {
				showToast(String.format(
					Strings.get(StringRes.dpa_min_time_error), name, DialogUtils.formatDuration(this, (int) Math.ceil(minimumSeconds / 60))));
			}
		}
		else if (currentDuration >= maximumSeconds / 60 && maximumSeconds != 0) {
			AppLog.log("currentDuration >= maxTime / 60 && maxTime != 0 : " + currentDuration);
			// With a maximum of 3630 seconds, 3630 / 60 is 60 and the picker tops out at 61. So 60
			// or 61 lands here, and the message names 61 minutes.
			if (maximumSeconds % 60 != 0 && currentDuration <= maximumSeconds / 60 + 1) {
				AppLog.log("maxTime % 60 != 0 && currentDuration <= maxTime / 60 + 1 : " + currentDuration + " Maxtime" + maximumSeconds);
				selectedSeconds = maximumSeconds;
				showToast(String.format(
						Strings.get(StringRes.dpa_max_time_error), name, DialogUtils.formatDuration(this, (int) Math.ceil(maximumSeconds / 60) + 1)));
			}
			else {
				AppLog.log("else : " + currentDuration);
				selectedSeconds = maximumSeconds;
				showToast(String.format(
						Strings.get(StringRes.dpa_max_time_error), name, DialogUtils.formatDuration(this, (int) Math.ceil(maximumSeconds / 60))));
			}
		}
		else {
			selectedSeconds = currentDuration * 60;
		}
		
		selectedSeconds = currentDuration * 60;
		
		String durationString = DialogUtils.formatDuration(this, seconds);
		durationText.setText(durationString);
		
	}
	

	private void showToast(CharSequence text) {
		DialogUtils.showToast(this, text.toString(), Toast.LENGTH_LONG);
	}
	
	/**
	 * When extending, it reopens the shortcut screen with the same extend extras so that screen
	 * can find the entry again. Otherwise it opens the shortcut screen without extras for either
	 * parking type.
	 */
	@Override
	public void navigateBack() {
		// go back one screen
		AppLog.log("in navigate back");
		if(extending) {
			AppLog.log("in extend");
			Intent durationActivityIntent = new Intent(this, DurationShortcutActivity.class);
			durationActivityIntent.putExtra("extendParking", true);
			durationActivityIntent.putExtra("parkerentryid", parkerEntry.getId());
			startActivity(durationActivityIntent);
			finish();
		}
		else {
			if (AppState.getZone().getParkingType().equals("space base")) {
				Intent startShortcutActivity = new Intent(this, DurationShortcutActivity.class);
				startActivity(startShortcutActivity);
				finish();
			}
			else {
				// go back to shortcuts
				Intent startShortcutActivity = new Intent(this, DurationShortcutActivity.class);
				startActivity(startShortcutActivity);			
				finish();
			}
		}
	}
	
	public void goToSpaceActivity() {
		Intent startShortcutActivity = new Intent(this, SpaceActivity.class);
		startActivity(startShortcutActivity);	
		finish();
	}
	
	public void goToLpnActivity() {
		Intent startShortcutActivity = new Intent(this, LpnActivity.class);
		startActivity(startShortcutActivity);		
		finish();
	}

	@Override
	public void onCleanup() {
	}

	@Override
	public void onSetupComplete() {
	}
	
	/**
	 * Created by a field initializer, so it exists before onCreate hands it to the picker.
	 */
	DurationListener durationListener = new DurationChangeHandler(this);
	

}
