/*
 * Shows the zone stored in AppState and re-checks its number with the server on a background
 * thread. A 200 response replaces the stored zone with the server's data; other statuses and parse
 * failures raise error dialogs. The Next button opens the space or licence-plate screen depending
 * on the zone's parking type, and back navigation always returns to the find-parking screen.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.util.AppState;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Zone;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneInfoActivity extends BaseActivity {
	private TextView nameView, addressView, operatorView, contactView, numberView;
	private Zone zone;
	private ProgressDialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_zone_info);
	    setupUI(findViewById(R.id.parent));
	    setupViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void goBack() {
		goToFindParking();
	}

	@Override
	public void onSecondaryAction() {
		
	}
	
	public void onBackButtonClick(View view) {
		goToFindParking();
	}
	
	public void goToFindParking() {
		startActivity(new Intent(this, FindParkingActivity.class));
		finish();
	}

	private void setupViews() {
		// A zone must already be in AppState before this activity opens, since its fields are read
		// straight away.
		zone = AppState.getZone();
		loadingDialog = DialogUtils.createProgressDialog(this, new StringBuilder(String.valueOf(Strings.get(StringIds.zw_verifying_zone))).append("...").toString());
		nameView = (TextView) findViewById(R.id.zone_name);
		addressView = (TextView) findViewById(R.id.zone_address);
		operatorView = (TextView) findViewById(R.id.zone_operator);
		contactView = (TextView) findViewById(R.id.zone_contact);
		numberView = (TextView) findViewById(R.id.zone_number);
		bindZoneDetails();
		// Details are bound from the stored zone before verification, so they show immediately; a
		// successful response updates AppState but does not rebind these views.
		verifyZone(String.valueOf(zone.getNumber()));
		((Button) findViewById(R.id.btnNext)).setText(Strings.get(StringIds.zi_select_zone));
	}
	
	private void verifyZone(final String zoneNumber) {
		loadingDialog.show();
		new Thread(new VerifyZoneTask(this, zoneNumber)).start();
	}
	
	private void bindZoneDetails() {
		nameView.setText(zone.getName());
		addressView.setText(Strings.format(StringIds.zi_address_label, zone.getAddressLine1(), zone.getAddressLine2()));
		operatorView.setText(Strings.format(StringIds.zi_operator_label, zone.getOperatorName()));
		contactView.setText(Strings.format(StringIds.zi_phone_number_label, DialogUtils.formatPhoneNumber(zone.getPhoneNumber())));
		numberView.setText(Strings.format(StringIds.zi_zone_number_label, zone.getNumber()));
	}
	
	private void handleZoneResponse(final ApiResponse response) {
		final JSONObject result = response.body;
		if(result != null) {
			try {
				if(result.getInt("status") == 200) {
					// get zone info from json data
					dismissLoading();
					AppState.setZone(new Zone(result.getJSONObject("data")));
				} else {
					// A non-200 status is passed on as a string; org.json coerces the numeric
					// value, so a 404 becomes "404".
					showError(result.getString("status"));
				}
			} catch (JSONException jsonE) {
				dismissLoading();
				DialogUtils.showGenericError(this);
			}
		} else {
			dismissLoading();
			DialogUtils.showGenericError(this);
		}
	}
	
	final void dismissLoading() {
		try{
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}catch(Exception ex) {

		}
	}
	
	private void showError(final String str) {
		// The generic error task is always posted, and a 404 additionally shows the zone-specific
		// alert.
		runOnUiThread(new ZoneInfoErrorTask(this));
		if(str.equals("404")) {
			DialogUtils.showAlert(this, Strings.get(StringIds.zw_error_title), Strings.get(StringIds.zw_error_message));
		}
	}
	
	public void onNextButtonClick(View view) {
		// Only the exact string "space base" opens the space screen; every other parking type goes
		// to the licence-plate screen.
		if(zone.getParkingType().equals("space base")) {
			openSpaceScreen();
		} else {
			openLpnScreen();
		}
	}
	
	private void openSpaceScreen() {
		startActivity(new Intent(this, SpaceActivity.class));
		finish();
	}
	
	private void openLpnScreen() {
		// Unlike openSpaceScreen, this does not finish, so back returns to this screen.
		startActivity(new Intent(this, LpnActivity.class));
	}

	@Override
	public void releaseDialogs() {
		loadingDialog = null;
	}
}
