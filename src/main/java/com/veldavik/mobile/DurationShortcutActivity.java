/*
 * Offers preset parking durations (shortcuts) for starting or extending a session. onCreate picks
 * the mode from the extras. initShortcuts fills the header from the account settings and the
 * current zone, location, space or plate. startLoading runs a loader on a background thread while
 * a progress dialog shows. The result returns through showResult to the UI thread, where
 * buildShortcuts lays out the shortcuts and either auto-selects a single one or alerts when there
 * are none. A selected shortcut writes a duration or end time into AppState, while an accepted one
 * opens DurationActivity with its limits.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.common.AccountInfo;
import com.veldavik.mobile.common.AppLog;
import com.veldavik.mobile.common.AppPrefs;
import com.veldavik.mobile.common.AppState;
import com.veldavik.mobile.common.DialogUtils;
import com.veldavik.mobile.common.ParkerEntry;
import com.veldavik.mobile.common.ParkingSession;
import com.veldavik.mobile.common.ShortcutItem;
import com.veldavik.mobile.common.Zone;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.shortcut.ShortcutBuilder;
import com.veldavik.mobile.shortcut.ShortcutListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class DurationShortcutActivity extends BaseActivity implements
		ShortcutListener {
	ArrayList<ParkerEntry> parkerEntries;
	ArrayList<ShortcutItem> shortcuts;
	Zone rateInfo;
	/**
	 * Seconds from the last type 1 shortcut; selectedDate holds the end time from the other types.
	 */
	private long selectedDuration;
	private Date selectedDate;
	private ProgressDialog progressDialog;
	String message;
	ParkerEntry parkerEntry;
	private ShortcutBuilder shortcutBuilder = new ShortcutBuilder(this);
	boolean ready = false;
	boolean hasFeeWaiver = false;
	boolean extending = false;
	/**
	 * Set when launched with navBack; it stops buildShortcuts from automatically selecting a lone
	 * shortcut.
	 */
	private boolean fromNavBack = false;
	private TextView headerText;
	private TextView convFeeWaiverText;
	private AccountInfo parkingConfig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenId = ScreenId.OTHER;
		setContentView(R.layout.activity_duration_shortcut);

		setupUI(findViewById(R.id.parent));
		Intent intent = getIntent();
		ArrayList<ParkerEntry> entries = AppState.getParkerEntries();
		Bundle bundl = getIntent().getExtras();

		// extending becomes true only when parkerentryid matches an entry, so a missing list or an
		// unknown id leaves the screen in start mode.
		if (intent.hasExtra("extendParking") && entries != null) {
			outer_loop: for (ParkerEntry temp : entries) {
				if (temp.getId() == bundl.getInt("parkerentryid")) {
					extending = true;
					parkerEntry = temp;
					break outer_loop;
				}
			}
		} 
		
		fromNavBack = false;
		if (intent.hasExtra("navBack")) {
			fromNavBack = true;
		}

		initShortcuts();

	}

	@Override
	public void navigateBack() {
		// go back one screen
		if (extending) {
			finish();
		} else {
			// Start mode goes back to the space or plate entry screen, depending on the zone's
			// parking type.
			if (AppState.getZone().getParkingType().equals("space base")) {
				goToSpaceActivity();
			}
			else {
				goToLpnActivity();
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

	public void goToSession() {
		Intent sessionActivityIntent = new Intent(this, SessionActivity.class);
		// CLEAR_TOP brings an existing session screen forward and clears the activities above it;
		// the entry id is passed to that screen.
		sessionActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sessionActivityIntent.putExtra("parkerentryid", parkerEntry.getId());
		startActivity(sessionActivityIntent);
		finish();
	}

	@Override
	public void onCleanup() {
		progressDialog = null;
	}

	@Override
	public void onSetupComplete() {
	}

	public void onBackButtonClick(View view) {
		navigateBack();
	}

	private void initShortcuts() {
		progressDialog = DialogUtils.createProgressDialog(this,
				Strings.get(StringRes.dsw_progress_message) + "...");

		headerText = (TextView) findViewById(R.id.durationHeader);
		convFeeWaiverText = (TextView) findViewById(R.id.convFeeWaiverText);
		String desc = "";

		TextView headerTxt = (TextView) findViewById(R.id.viewHeader);

		// Any failure reading or parsing the stored account JSON falls back to a default
		// AccountInfo, so the header can still be built.
		try {
			JSONObject obj = new JSONObject(AppPrefs.getAccountJson(this));
			parkingConfig = new AccountInfo(obj);
		} catch (Exception e) {
			e.printStackTrace();
			parkingConfig = new AccountInfo();
		}

		if (extending) {
			desc = Strings.get(StringRes.dpa_extend_info);
			rateInfo = AppState.getZone();
			headerTxt
					.setText(Strings.get(StringRes.dsw_selection_duration_extend_title));
		} else {
			headerTxt.setText(Strings.get(StringRes.dsw_selection_duration_title));
			rateInfo = AppState.getZone();
			String zoneName = "";
			String spaceOrLpn = "";
			// A selected location takes precedence over the zone. A zone display setting of name
			// shows the name alone; any other setting shows "number (name)".
			if (AppState.getLocation() != null) {
				if (parkingConfig.getZoneDisplay().equals("name")) {
					zoneName = AppState.getLocation().getName();
				} else {
					zoneName = AppState.getLocation().getNumber()
							+ " (" + AppState.getLocation().getName() + ")";
				}
			} else {
				if (parkingConfig.getZoneDisplay().equals("name")) {
					zoneName = rateInfo.getName();
				} else {
					zoneName = rateInfo.getNumber() + " ("
							+ rateInfo.getName() + ")";
				}
			}
			// The second part names the space for space-based zones, and otherwise the plate and
			// its state.
			if (rateInfo.getParkingType().equals("space base")) {
				spaceOrLpn = Strings.get(StringRes.dsw_space) + " "
						+ AppState.getSpace();
			} else {
				spaceOrLpn = Strings.get(StringRes.dsw_plate) + " "
						+ AppState.getPlate() + " "
						+ AppState.getPlateState();
			}

			desc = String.format(
					Strings.get(StringRes.dsw_select_duration_label_display),
					zoneName, spaceOrLpn);
		}
		headerText.setText(desc);
		
		startLoading();

	}

	/**
	 * The loader runs off the UI thread while the dialog shows, and buildShortcuts dismisses the
	 * dialog afterwards.
	 */
	private void startLoading() {
		progressDialog.show();
		Thread thread;
		if (extending) {
			thread = new Thread(new ExtendShortcutLoader(this));
		} else {
			thread = new Thread(new StartShortcutLoader(this));
		}
		thread.start();
	}
	
	/**
	 * Can be called from any thread; it posts the response to the UI thread, where views may be
	 * changed.
	 */
	void showResult(ApiResponse response) {
		runOnUiThread(new ResultPoster(this, response));
	}


	/**
	 * Reads the shortcuts field but does not assign it, so the field must be filled before this
	 * runs. The builder's return value says whether a fee waiver note is needed.
	 */
	final void buildShortcuts() {
		if (extending == true) {
			AppLog.log("building shortcuts for extendparking");
			hasFeeWaiver = shortcutBuilder.buildExtendShortcuts(R.id.rateShortcutsView, this, true, shortcuts, parkerEntry);	
		}
		else {
			AppLog.log("building shortcuts for startparking");
			hasFeeWaiver = shortcutBuilder.buildStartShortcuts(R.id.rateShortcutsView, this);
		}
		selectedDate = null;
		AppState.setEndDate((Date) null);
		if (hasFeeWaiver) {
			convFeeWaiverText.setText(String.format(
					Strings.get(StringRes.dpa_conv_fee_waive), DialogUtils
							.formatDuration(this, rateInfo.getFeeWaiverMinutes())));
			convFeeWaiverText.setVisibility(View.VISIBLE);
		} else {
			convFeeWaiverText.setVisibility(View.GONE);
		}
		// Any exception while dismissing the dialog is ignored, so building goes on.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
		// A lone shortcut of any type but 2 is selected at once, unless the user came back here.
		// The view passed is null, which onShortcutSelected does not read.
		if (shortcuts != null && shortcuts.size() == 1 && fromNavBack == false
				&& shortcuts.get(0).getType() != 2) {
			onShortcutSelected(null, shortcuts.get(0));
		}

		// An empty list shows the no-shortcuts alert when extending and the lockout alert when
		// starting. A null list reaches the lockout alert through the second test.
		if (shortcuts != null && shortcuts.size() == 0) {
			if (extending == true) {
				DialogUtils.showAlert(this, Strings.get(StringRes.spw_no_shortcuts_title),
					Strings.get(StringRes.spw_no_shortcuts_message), true,
					new NoShortcutsHandler(this));
			}
			else {
				DialogUtils.showAlert(this, Strings.get(StringRes.zw_lockout_title),
						Strings.get(StringRes.zw_lockout_description), true, new LockoutHandler(this));
			}
		} else if (shortcuts == null || shortcuts.size() == 0) {
			DialogUtils.showAlert(this, Strings.get(StringRes.zw_lockout_title),
					Strings.get(StringRes.zw_lockout_description), true, new LockoutHandler(this));
		}

	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onShortcutSelected(View view, ShortcutItem shortcutItem) {
		// type 1 carries a duration in seconds, other types an end time
		if (shortcutItem.getType() == 1) {
			selectedDuration = Long.parseLong(shortcutItem.getDuration());
			AppState.setDurationSeconds((int) selectedDuration);
			AppState.setEndDate((Date) null);
		} else {
			// If the end time fails to parse, only the trace is printed, and AppState's end date
			// and selectedDate keep their prior values.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				selectedDate = sdf.parse(shortcutItem.getEndTime());
				AppState.setEndDate(selectedDate);

			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			AppState.setDurationSeconds(0);
		}

		SimpleDateFormat serverSdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		try {
			// The shortcut's server time is stored in AppState; in extend mode it is cleared again
			// before the request.
			AppState.setServerTime(serverSdf.parse(shortcutItem.getServerTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (extending) {
			AppState.setServerTime((Date) null);
			ParkingSession parkingSession = new ParkingSession(this, this);
			
			// Type 1 extends by a number of seconds, and the other types extend to the parsed end
			// time.
			if (shortcutItem.getType() == 1) {
				parkingSession.extendParking((int) selectedDuration, parkerEntry);
			} else {
				AppLog.log("duration");
				parkingSession.extendParkingUntil(selectedDate, parkerEntry);

			}

		} else {
			// start new parking
			goToPayment();

		}

	}

	/**
	 * Used for a custom duration. The shortcut's limits are packed under the keys that
	 * DurationActivity.setupDuration reads, plus the extend flag and the entry id when extending.
	 */
	@Override
	public void onShortcutAccepted(View view, ShortcutItem shortcutItem) {
		int incrementMinutes = shortcutItem.getIncrementalMinutes();
		int maximumSeconds = shortcutItem.getMaximumSeconds();
		int minimumSeconds = shortcutItem.getMinimumSeconds();
		SimpleDateFormat serverSdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		try {
			AppState.setServerTime(serverSdf.parse(shortcutItem.getServerTime()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Bundle bundl = new Bundle();

		bundl.putInt("incremental_minutes", incrementMinutes);
		bundl.putInt("maximum_seconds", maximumSeconds);
		bundl.putInt("minimum_seconds", minimumSeconds);
		if (extending) {
			AppState.setServerTime((Date) null);
			bundl.putBoolean("extendParking", true);
			bundl.putInt("parkerentryid", parkerEntry.getId());
		}

		startDurationActivity(bundl);
	}

	private void goToPayment() {
		Intent paymentMethodIntent = new Intent(this,
				PaymentMethodActivity.class);
		startActivity(paymentMethodIntent);
		finish();
	}

	/**
	 * This screen finishes, so DurationActivity's back navigation opens it anew rather than
	 * returning to it.
	 */
	private void startDurationActivity(Bundle bundle) {
		Intent durationActivityIntent = new Intent(this, DurationActivity.class);
		durationActivityIntent.putExtras(bundle);
		startActivity(durationActivityIntent);
		finish();
	}

}
