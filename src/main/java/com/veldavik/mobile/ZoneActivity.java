/*
 * Screen where the user picks a parking zone by typing a zone number, tapping one of the stored
 * recent zones, or (in parent/child dropdown mode) choosing from spinners filled from a zone list.
 * Stored zone settings, parsed in initViews, choose the entry mode, whether a location lookup
 * runs, and how recent zones are labelled. A typed zone is checked on a background thread while
 * verifyDialog is shown, and the result comes back through handleZoneResponse. The
 * nextButtonPressed flag, set by whichever button started the check, decides whether a good result
 * stores the zone and moves on to the space or plate screen, or only shows zone information.
 * initViews must run before any submit, because it creates zoneTextBox and verifyDialog.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.common.AccountInfo;
import com.veldavik.mobile.common.AppLog;
import com.veldavik.mobile.common.AppPrefs;
import com.veldavik.mobile.common.AppState;
import com.veldavik.mobile.common.DialogUtils;
import com.veldavik.mobile.common.LockoutInfo;
import com.veldavik.mobile.common.ParentZoneGroup;
import com.veldavik.mobile.common.RecentZone;
import com.veldavik.mobile.common.Zone;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.api.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener, but only onLocationChanged does anything; the provider status
 * callbacks are empty.
 */
public class ZoneActivity extends BaseActivity implements LocationListener {

	private String bestProvider;
	private LocationManager locationManager;
	/**
	 * Built in initViews from the stored settings JSON, or a default AccountInfo when that JSON
	 * cannot be parsed, so later code can call it without a null check.
	 */
	private AccountInfo zoneSettings;
	private LinearLayout recentZonesContainer;
	private ProgressDialog spinnerDialog;
	private ProgressDialog verifyDialog;
	EditText zoneTextBox;
	Spinner parentZoneSpinner, childZoneSpinner;
	Typeface typeface;
	ZoneHelper zoneHelper;
	/**
	 * Set by selectZoneInSpinner to the child zone whose id matches the zone passed in.
	 */
	Zone selectedZone;
	int lastZoneId;
	ZoneSpinnerAdapter spinnerAdapter;
	/**
	 * Written by the two button handlers before the check starts and read in handleZoneResponse
	 * once the response arrives.
	 */
	boolean nextButtonPressed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenId = ScreenId.ZONE_ACTIVITY;
		setContentView(LayoutRes.activity_zone);
		setupUI(findViewById(IdRes.parent));
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void closeScreen() {
		finish();
	}

	@Override
	public void goToSpaceActivity() {
		openSpaceActivity();
	}

	/**
	 * Sets the flag to true so a good response leads to the next screen; empty input instead
	 * clears the box, raises the keyboard and shows an input error.
	 */
	public void onNextButtonClick(View v) {
		nextButtonPressed = true;
		if (hasZoneInput()) {
			submitZone();
		} else {
			resetZoneInput();
			DialogUtils.showAlert(
					ZoneActivity.this,
					Strings.get(StringRes.zw_input_error_title),
					Strings.get(StringRes.zw_input_error_message));
		}
	}

	/**
	 * Same checks as onNextButtonClick, but the flag is false, so a good response only shows the
	 * zone's description.
	 */
	public void onInfoButtonClick(View v) {
		nextButtonPressed = false;
		if (hasZoneInput()) {
			submitZone();
		} else {
			resetZoneInput();
			DialogUtils.showAlert(
					ZoneActivity.this,
					Strings.get(StringRes.zw_input_error_title),
					Strings.get(StringRes.zw_input_error_message));
		}
	}

	final void submitZone() {
		String tempZone = zoneTextBox.getText().toString();
		verifyZone(tempZone);
	}

	/**
	 * The progress dialog is shown before the thread starts; the success, null-body and bad-JSON
	 * paths in handleZoneResponse dismiss it.
	 */
	private void verifyZone(String zone) {
		verifyDialog.show();
		Thread zoneThread = new Thread(new VerifyZoneTask(this, zone));
		zoneThread.start();
	}

	/**
	 * A null body or a JSON error gives a generic error. Status 200 builds a Zone from "data" and
	 * stores it. Any other status is handed to handleZoneError as a string.
	 */
	private void handleZoneResponse(ApiResponse r) {
		JSONObject responseJson = r.body;

		if (responseJson == null) {
			dismissVerifyDialog();
			DialogUtils.showGenericError(ZoneActivity.this);
		} else {
			try {
				int status = responseJson.getInt("status");
				if (status == 200) {
					dismissVerifyDialog();
					JSONObject data = responseJson.getJSONObject("data");
					Zone zone = new Zone(data);
					AppState.setZone(zone);
					// Sets the secondary zone to null so none from an earlier choice stays next to
					// the new zone.
					AppState.setSecondaryZone((Zone) null);
					if (nextButtonPressed) {
						Zone z = AppState.getZone();
						AppLog.log("ZoneActivity", z.getSummary());
						AppLog.log("ZoneActivity", "zone after setting the zone object: " + z.getEntries().size());
						if (!zone.isLockedOut()) {
							// Only the exact string "space base" opens the space screen; any other
							// parking type opens the plate screen.
							if (zone.getParkingType().equals("space base")) {
								openSpaceActivity();
							} else {
								openLpnActivity();
							}
						} else {
							// Only the first lockout is read, and an empty title or message is
							// replaced by the localized default lockout text.
							DialogUtils.showAlert(
									ZoneActivity.this,
									((LockoutInfo) zone.getLockouts().get(0)).getTitle().equals("")?Strings.get(StringRes.zw_lockout_title):((LockoutInfo) zone.getLockouts().get(0)).getTitle(),
									((LockoutInfo) zone.getLockouts().get(0)).getMessage().equals("")?Strings.get(StringRes.zw_lockout_description):((LockoutInfo) zone.getLockouts().get(0)).getMessage());
						}
					} else {
						// No dialog appears when the zone has no info object; an empty description
						// shows the localized "no information" text.
						if (zone.getZoneInfo() != null) {
							String content = zone.getZoneInfo().getDescription().equals("")?Strings.get(StringRes.no_zone_information_available):zone.getZoneInfo().getDescription();
							DialogUtils.showAlert(
									ZoneActivity.this,
									Strings.get(StringRes.zi_title), content);
						}
					}
				} else {
					// Status is read again as a string, so for example 404 becomes "404", the only
					// value handleZoneError alerts on.
					handleZoneError(responseJson.getString("status"));
				}
			} catch (JSONException e) {
				dismissVerifyDialog();
				DialogUtils.showGenericError(ZoneActivity.this);
			}
		}

	}

	/**
	 * finish() takes this screen off the back stack, so Back from the next screen does not return
	 * here.
	 */
	private void openSpaceActivity() {
		Intent rateIntent = new Intent(this, SpaceActivity.class);
		startActivity(rateIntent);
		finish();
	}

	private void openLpnActivity() {
		Intent rateIntent = new Intent(this, LpnActivity.class);
		startActivity(rateIntent);
		finish();
	}

	/**
	 * The UI task is posted first; the not-found alert is shown only for "404", and other statuses
	 * get no alert here.
	 */
	private void handleZoneError(String errorMessage) {
		runOnUiThread(new ZoneErrorUiTask(this));
		if (errorMessage.equals("404")) {
			DialogUtils.showAlert(
					ZoneActivity.this,
					Strings.get(StringRes.zw_error_title),
					Strings.get(StringRes.zw_error_message));
		}
	}

	final void resetZoneInput() {
		zoneTextBox.requestFocus();
		zoneTextBox.setText("");
		zoneTextBox.setSelection(0);
		// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
		InputMethodManager inputManager = (InputMethodManager) getSystemService("input_method");
		inputManager.showSoftInput(zoneTextBox, InputMethodManager.SHOW_IMPLICIT);
	}

	private void initViews() {
		menuEnabled = true;
		getSlidingMenu().setTouchModeAbove(1);

		zoneTextBox = (EditText) findViewById(IdRes.zoneTextBox);
		recentZonesContainer = (LinearLayout) findViewById(IdRes.recentZonesContainer);
		verifyDialog = DialogUtils.createProgressDialog(ZoneActivity.this,
				Strings.get(StringRes.zw_verifying_zone) + "...");
		lastZoneId = AppPrefs.getLastZoneId(this);

		// Any failure, including missing or malformed stored JSON, falls back to default settings.
		try {
			JSONObject jsonZoneSettings = new JSONObject(
					AppPrefs.getZoneSettingsJson(ZoneActivity.this));
			zoneSettings = new AccountInfo(jsonZoneSettings);
		} catch (Exception e) {
			e.printStackTrace();
			zoneSettings = new AccountInfo();
		}

		// "regular" hides the spinners and starts the location lookup at once.
		// "dropdown_parent_child" hides manual entry and loads the spinners, and the lookup waits
		// until they load. Any other mode does neither.
		if (zoneSettings.getZoneEntryMode().equals("regular")) {
			LinearLayout parentZoneLin = (LinearLayout) findViewById(IdRes.zoneSpinnersContainer);
			parentZoneLin.setVisibility(View.GONE);
			startLocationLookup();
		} else if (zoneSettings.getZoneEntryMode().equals("dropdown_parent_child")) {
			spinnerDialog = DialogUtils.createProgressDialog(ZoneActivity.this, getString(StringRes.zw_get_progress_message)
					+ "...");
			LinearLayout parentZoneLin = (LinearLayout) findViewById(IdRes.zoneSpinnersContainer);
			parentZoneLin.setVisibility(View.VISIBLE);
			parentZoneSpinner = (Spinner) findViewById(IdRes.parentZoneSpinner);
			childZoneSpinner = (Spinner) findViewById(IdRes.childZoneSpinner);
			LinearLayout manualEntry = (LinearLayout) findViewById(IdRes.zoneEntryContainer);
			manualEntry.setVisibility(View.GONE);
			startSpinnerLoad();
		}
		loadRecentZones();
		((EditText) findViewById(IdRes.zoneTextBox)).setHint(Strings.get(StringRes.zw_zone_hint_text));
	}

	private boolean hasZoneInput() {
		return (zoneTextBox.getText().length() > 0);
	}

	/**
	 * Shows at most three rows. The loop counts array positions, not rows added, so a skipped
	 * entry still uses a slot: with five entries where the second has an empty zone_id, only
	 * entries 0 and 2 are shown.
	 */
	private void loadRecentZones() {
		try {
			JSONArray recentZonesArray = new JSONArray(
					AppPrefs.getRecentZonesJson(ZoneActivity.this));
			if (recentZonesArray != null) {
				if (recentZonesArray.length() > 0) {
					AppLog.logMessage("recentZonesArray length = "
							+ recentZonesArray.length());
					// Only the first three recent zones are shown.
					for (int i = 0; i < recentZonesArray.length() && i != 3; i++) {
						JSONObject zoneObject = recentZonesArray
								.getJSONObject(i);
						if (!"".equals(zoneObject.getString("zone_id"))
								&& !"".equals(zoneObject.getString("zonenumber"))
								&& !"null".equals(zoneObject.getString("zonenumber"))) {
							RecentZone recentZone = new RecentZone(
									zoneObject.getString("zone_id"),
									zoneObject.getString("zonenumber"),
									zoneObject.getString("zonename"));
							recentZonesContainer
									.addView(buildRecentZoneRow(recentZone));
						}
					}
					// The recent list is shown whenever the array is non-empty, even if every
					// entry was skipped.
					findViewById(IdRes.recentZonesView)
							.setVisibility(View.VISIBLE);
					findViewById(IdRes.zoneHelpImage).setVisibility(View.GONE);
				} else {
					findViewById(IdRes.recentZonesView)
							.setVisibility(View.GONE);
					findViewById(IdRes.zoneHelpImage)
							.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			// A parse error or a missing key hides the recent list and shows the help image
			// instead.
			findViewById(IdRes.recentZonesView).setVisibility(View.GONE);
			findViewById(IdRes.zoneHelpImage).setVisibility(View.VISIBLE);
		}
	}

	private View buildRecentZoneRow(RecentZone recentZone) {
		View v = getLayoutInflater().inflate(LayoutRes.recent_item_row, null);
		final TextView itemLabel = (TextView) v.findViewById(IdRes.recentItemLabel);
		v.setOnClickListener(new RecentZoneClickListener(this, recentZone));
		// The row shows the zone name only when the label setting is "name"; otherwise it shows
		// the zone number.
		if (zoneSettings != null && zoneSettings.getRecentZoneLabel().equals("name")) {
			itemLabel.setText(recentZone.getZoneName());
		} else {
			itemLabel.setText(recentZone.getZoneNumber());
		}
		return v;
	}

	public void onFindParkingButtonClick(View v) {
		startActivity(new Intent(this, FindParkingActivity.class));
	}

	private void startSpinnerLoad() {
		spinnerDialog.show();
		Thread spinnerThread = new Thread(new LoadZonesTask(this));
		spinnerThread.start();
	}

	/**
	 * Each element of "data" yields both a Zone and a ParentZoneGroup at the same index; only the
	 * groups go into the adapter. A non-200 status goes to showZoneNotFound.
	 */
	private void handleSpinnerResponse(ApiResponse r) {
		JSONObject responseJson = r.body;

		if (responseJson == null) {
			dismissSpinnerDialog();
			DialogUtils.showGenericError(ZoneActivity.this);
		} else {
			try {
				int status = responseJson.getInt("status");
				if (status == 200) {
					dismissSpinnerDialog();
					JSONArray zonesArray = responseJson.getJSONArray("data");
					Zone[] zones = new Zone[zonesArray.length()];
					ParentZoneGroup[] zoneGroups = new ParentZoneGroup[zonesArray
							.length()];
					for (int i = 0; i < zonesArray.length(); i++) {
						zones[i] = new Zone((JSONObject) zonesArray.get(i));
						zoneGroups[i] = new ParentZoneGroup(
								(JSONObject) zonesArray.get(i));
					}

					spinnerAdapter = new ZoneSpinnerAdapter(ZoneActivity.this, ZoneActivity.this,
							LayoutRes.spinner_row, IdRes.spinnerRow, zoneGroups);
					runOnUiThread(new ParentSpinnerSetupTask(this));
					// The listener is set on the calling thread while spinner setup is posted to
					// the UI thread.
					parentZoneSpinner.setOnItemSelectedListener(new ParentZoneSelectedListener(this));
					// In dropdown mode this is the only place the location lookup starts, so
					// spinnerAdapter is set before any location result is handled.
					startLocationLookup();
				} else {
					showZoneNotFound(responseJson.getString("status"));
				}
			} catch (JSONException e) {
				dismissSpinnerDialog();
				DialogUtils.showGenericError(ZoneActivity.this);
			}
		}
	}

	private void showZoneNotFound(String errorMessage) {
		runOnUiThread(new ZonesErrorUiTask(this));
		if (errorMessage.equals("404")) {
			DialogUtils.showAlert(
					ZoneActivity.this,
					Strings.get(StringRes.zw_not_found_title),
					Strings.get(StringRes.zw_not_found_message));
		}
	}

	/**
	 * Runs only when location is enabled in the settings. Empty criteria with enabledOnly false
	 * may return a disabled provider, and only its last known fix, if any, is passed to
	 * onLocationChanged.
	 */
	private void startLocationLookup() {
		if (zoneSettings.isLocationEnabled()) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			bestProvider = locationManager.getBestProvider(criteria, false);

			if (bestProvider != null) {

				Location location = locationManager
						.getLastKnownLocation(bestProvider);

				if (location != null) {
					onLocationChanged(location);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Thread tempThread;
		tempThread = new Thread(new LocationZoneTask(this, location));
		tempThread.start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Posts the response to the UI thread, since the caller may be a background thread.
	 */
	private void dispatchSpinnerResponse(final ApiResponse r) {
		runOnUiThread(new LocationZoneResultTask(this, r));
	}

	/**
	 * Acts only in dropdown mode with parent mode "no_parent". It matches by id, and break leaves
	 * only the child loop, so the outer loop goes on to the next group.
	 */
	private void selectZoneInSpinner(Zone zone) {
		if (zoneSettings.getZoneEntryMode().equals("dropdown_parent_child")
				&& zoneSettings.getParentMode().equals("no_parent")) {
			for (ParentZoneGroup parentZone : spinnerAdapter.zoneGroups) {
				for (Zone child : parentZone.getChildZones()) {
					if (child.getId() == zone.getId()) {
						selectedZone = child;
						parentZoneSpinner.setSelection(spinnerAdapter
								.getPosition(parentZone));
						break;
					}
				}
			}
		}
	}

	/**
	 * A null check covers the period after clearDialogs; any exception from dismiss is caught and
	 * ignored.
	 */
	final void dismissVerifyDialog() {
		try {
			if (verifyDialog != null && verifyDialog.isShowing()) {
				verifyDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	final void dismissSpinnerDialog() {
		try {
			if (spinnerDialog != null && spinnerDialog.isShowing()) {
				spinnerDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void clearDialogs() {
		verifyDialog = null;
		spinnerDialog = null;
	}
}
