/*
 * Collects a licence plate number and, when the account requires it, a state or province for the
 * zone in AppState, then submits it on a background thread. The account settings stored in
 * AppPrefs decide the zone label format, whether the state spinner is shown, and whether the state
 * list is built in code or fetched for the country. The submit reply either opens a
 * duplicate-session confirmation or moves on to DurationShortcutActivity. Up to three recent
 * plates from AppPrefs are offered as tappable rows, and the footer text is shown in their place
 * when there are none.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.common.AccountInfo;
import com.veldavik.mobile.common.AppLog;
import com.veldavik.mobile.common.AppPrefs;
import com.veldavik.mobile.common.AppState;
import com.veldavik.mobile.common.DialogUtils;
import com.veldavik.mobile.common.RecentLpn;
import com.veldavik.mobile.common.Zone;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LpnActivity extends BaseActivity {
	private TextView promptLabel;
	private TextView footerText;
	private TextView zoneInfoTitle;
	private TextView zoneInfoDescription;
	EditText lpnEditText;
	private LinearLayout recentLpnContainer;
	Spinner stateSpinner;
	ArrayAdapter<String> stateAdapter;
	private List<String> states;
	private ProgressDialog loadingStatesDialog;
	Typeface typeface;
	Zone parkingSession;
	private ProgressDialog submittingDialog;
	AccountInfo accountInfo;
	
	/**
	 * Handlers passed to the duplicate-session confirmation dialog in handleSubmitResponse, built
	 * once per activity instance.
	 */
	private Runnable duplicateYesAction = new DuplicateYesRunnable(this);
	private Runnable duplicateNoAction = new DuplicateNoRunnable(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		typeface = DialogUtils.getTypeface(getApplicationContext());
		
		analyticsEvent = AnalyticsEvent.LPN_ACTIVITY;
		setContentView(layout.activity_lpn);
		setupUI(findViewById(ViewIds.parent));
		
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
	
	private void initViews() {
		try {
			// If the stored JSON is missing or fails to parse, a default AccountInfo is used so
			// the rest of setup can still read account settings.
			JSONObject accountInfoJson = new JSONObject(AppPrefs.getAccountInfoJson(this));
			accountInfo = new AccountInfo(accountInfoJson);
		} catch (Exception e) {
			e.printStackTrace();
			accountInfo = new AccountInfo();
		}

		loadingStatesDialog = DialogUtils.createProgressDialog(this, Strings.get("lpnw_fetching_states") + "...");
		submittingDialog = DialogUtils.createProgressDialog(this, Strings.get(StringIds.loading) + "...");

		parkingSession = AppState.getZone();
		
		// A "name" format shows only the zone name; any other format shows the number with the
		// name in brackets, so zone number 12 named "Main" fills the label with "12 (Main)".
		String labelText = (accountInfo.getZoneLabelFormat()).equals("name") ? String.format(Strings.get(StringIds.lpnw_lpn_label_2), parkingSession.getName())
				: String.format(Strings.get(StringIds.lpnw_lpn_label_2), parkingSession.getNumber() + " (" + parkingSession.getName() + ")");

		promptLabel = (TextView) findViewById(ViewIds.lpnPromptLabel);
		promptLabel.setText(labelText);
		Button b = ((Button)findViewById(ViewIds.continueClick));
		b.setText(Strings.get(StringIds.continueword));
		
		stateSpinner = (Spinner) findViewById(ViewIds.stateSpinner);
		StateSpinnerAdapter spinneradapter = new StateSpinnerAdapter(this,
				this, layout.spinner_row);
		spinneradapter.setDropDownViewResource(layout.spinner_row);
		stateSpinner.setAdapter(spinneradapter);		
		
		// This must run before findStateIndex, which reads the list it builds; when the list is
		// fetched over the network instead, states is still null here.
		loadStateList();

		lpnEditText = (EditText) findViewById(ViewIds.lpnTextBox);
		lpnEditText.requestFocus();
		
		// With states still null while a fetch is in progress, this resolves to position 0, so the
		// zone's state is not preselected in that case.
		int statePos = findStateIndex(AppState.getZone().getState());
		stateSpinner.setSelection(statePos);
		recentLpnContainer = (LinearLayout) findViewById(ViewIds.recentLpnContainer);
		findViewById(ViewIds.recentLpnLabel).setVisibility(View.GONE);


		footerText = (TextView) findViewById(ViewIds.footertext);
		showRecentLpns();
		
		// When no state is required the spinner is hidden, and onNextButtonClick then leaves the
		// stored state untouched and submits a null state.
		if (!accountInfo.isStateRequired()) stateSpinner.setVisibility(View.GONE);
		EditText et = (EditText) findViewById(ViewIds.lpnTextBox);
		et.setHint(Strings.get(StringIds.lpnw_lpn_hint_text));
		zoneInfoDescription = (TextView) findViewById(com.veldavik.mobile.ViewIds.zoneInfoDescription);
		zoneInfoTitle = (TextView) findViewById(com.veldavik.mobile.ViewIds.zoneInfoTitle);
		zoneInfoDescription.setVisibility(View.GONE);
		zoneInfoTitle.setVisibility(View.GONE);
		// Title and description appear only for a description that is non-null, non-empty and not
		// the literal text "null"; the text is set either way but stays hidden otherwise.
		if (parkingSession.getInfo() != null) {
			if (parkingSession.getInfo().getDescription() != null && !parkingSession.getInfo().getDescription().equals("null") && !parkingSession.getInfo().getDescription().equals("")) {
				zoneInfoDescription.setVisibility(View.VISIBLE);
				zoneInfoTitle.setVisibility(View.VISIBLE);
			}
			zoneInfoDescription.setText(parkingSession.getInfo().getDescription());
		}
	}
	
	/**
	 * Returns the position of the first exact, case-sensitive match, or 0 when the list is null or
	 * has no match, so an unknown state falls back to the first entry.
	 */
	private int findStateIndex(String state) {
		int i = 0;
		if (states != null) {
			for (String stateString : states) {
				if (stateString.equals(state)) {
					return i;
				}
				i++;
			}
		} else {
			return 0;
		}
		return 0;
	}
	
	/*
	 * Click Events
	 */
	public void onNextButtonClick(View V) {
		if (isLpnValid()) {
			String selectedstate = null;
			
			if (accountInfo.isStateRequired()) {
				// Only reached when a state is required, and isLpnValid has then already ensured a
				// selection exists.
				selectedstate = stateSpinner.getSelectedItem().toString();
				AppState.setState(selectedstate);
			}
			// The text is trimmed here but not in isLpnValid, so a field holding only spaces
			// passes validation and is stored as an empty plate.
			String lpn = lpnEditText.getText().toString().trim();
			AppState.setLpn(lpn);
			// Rate and duration from any earlier selection are reset so the next screens start
			// fresh for this plate.
			AppState.setSelectedRate(null);
			AppState.setDuration(0);
			submitLpn(lpn, selectedstate);
		} else {            
			// The error dialog covers only an empty plate; when the plate is present but no state
			// is selected, the field is just refocused, and focusLpnInput clears the text the user
			// typed.
			if (lpnEditText.getText().length() == 0) {
				DialogUtils.showMessage(this, Strings.get(StringIds.lpnw_error_title), Strings.get(StringIds.lpnw_error_message));
			}
			focusLpnInput();
		}
	}
	
	private void submitLpn(String lpn, String selectedstate) {
		// The dialog is shown before the thread starts so it is visible for the whole request.
		submittingDialog.show();
		Thread submitLpnThread = new Thread(new SubmitLpnThread(this, lpn, selectedstate));
		submitLpnThread.start();
	}
	
	/**
	 * Takes the API reply for a plate submission: closes the progress dialog, then either asks
	 * about a duplicate session or continues to the duration screen.
	 */
	private void handleSubmitResponse(ApiResponse response) {
		JSONObject json = response.body;
		try {
			if (submittingDialog != null && submittingDialog.isShowing()) {
				submittingDialog.dismiss();
			}
		} catch (Exception ex) {}
		
		if (json != null) {
			try {
				// Only a status of 200 whose data has duplicatesession equal to "1" stops the
				// flow; a null body, any other status, or a JSON error all fall through to
				// goToDurationShortcut.
				if (json.getInt("status") == 200) {
					JSONObject results = json.getJSONObject("data");
					String duplicateFlag = results.getString("duplicatesession");
						
					if (duplicateFlag.equals("1")) { // Display error dialog
						DialogUtils.showConfirmDialog(this, Strings.get(StringIds.spw_duplicate_session), Strings.get(StringIds.spw_duplicate_session_lpn_message), true, duplicateYesAction, duplicateNoAction);
						return;
					}
				}
			} catch (JSONException e) {}
		}

		goToDurationShortcut();
	}
	
	/**
	 * finish() removes this screen from the back stack, so going back from the duration screen
	 * does not return here.
	 */
	private void goToDurationShortcut() {
		startActivity(new Intent(this, DurationShortcutActivity.class));
		finish();
	}
	
	/**
	 * Clears the field and opens the soft keyboard; the flag 1 passed to showSoftInput is
	 * InputMethodManager.SHOW_IMPLICIT.
	 */
	final void focusLpnInput() {
		lpnEditText.requestFocus();
		lpnEditText.setText("");
		lpnEditText.setSelection(0);
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(lpnEditText, 1);
	}

	/*
	 * Private Methods
	 */
	private void loadStateList() {
		// Canadian and US accounts get a fixed list holding the same codes, with the provinces
		// first for "CA" and the US codes first for "US"; the string comparison is written so a
		// null country code cannot throw.
		String countryCode = accountInfo.getCountryCode();
		if ("CA".equals(countryCode)) {
			states = Arrays.asList("AB,BC,MB,NB,NL,NS,NT,NU,ON,PE,QC,SK,AK,AL,AR,AZ,CA,CO,CT,DC,DE,FL,GA,HI,IA,ID,IL,IN,KS,KY,LA,MA,MD,ME,MI,MN,MO,MS,MT,NC,ND,NE,NH,NJ,NM,NV,NY,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VA,VT,WA,WI,WV,WY".split(","));
			stateAdapter = new ArrayAdapter<String>(this, layout.spinner_row, ViewIds.spinnerRow, states);
			stateSpinner.setAdapter(stateAdapter);
		} else if ("US".equals(countryCode)) {
			states = Arrays.asList("AK,AL,AR,AZ,CA,CO,CT,DC,DE,FL,GA,HI,IA,ID,IL,IN,KS,KY,LA,MA,MD,ME,MI,MN,MO,MS,MT,NC,ND,NE,NH,NJ,NM,NV,NY,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VA,VT,WA,WI,WV,WY,AB,BC,MB,NB,NL,NS,NT,NU,ON,PE,QC,SK".split(","));
			stateAdapter = new ArrayAdapter<String>(this, layout.spinner_row, ViewIds.spinnerRow, states);
			stateSpinner.setAdapter(stateAdapter);
		} else if (accountInfo.isStateRequired()){
			loadingStatesDialog.show();
			new Thread(new FetchStatesThread(this, countryCode)).start();
		} else {
			states = Arrays.asList("AK,AL,AR,AZ,CA,CO,CT,DC,DE,FL,GA,HI,IA,ID,IL,IN,KS,KY,LA,MA,MD,ME,MI,MN,MO,MS,MT,NC,ND,NE,NH,NJ,NM,NV,NY,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VA,VT,WA,WI,WV,WY,AB,BC,MB,NB,NL,NS,NT,NU,ON,PE,QC,SK".split(","));
			stateAdapter = new ArrayAdapter<String>(this, layout.spinner_row, ViewIds.spinnerRow, states);
			stateSpinner.setAdapter(stateAdapter);
		}
	}
	
	/**
	 * Takes the reply to the states request, replaces the state list with the server's
	 * stateabbreviation entries in their order, and hands the new adapter to StateListRunnable
	 * through runOnUiThread.
	 */
	private void handleStatesResponse(ApiResponse response) {
		JSONObject json = response.body;
		
		if (json != null) {
			try {
				if (json.getInt("status") == 200) {
					// The loading dialog is dismissed on every outcome: success, non-200 status,
					// JSON error and null body.
					dismissStatesDialog();
					JSONArray results = json.getJSONObject("data").optJSONArray("stateabbreviation");
					
					states = new ArrayList<String>();

					for (int i = 0; i < results.length(); i++) {
						states.add(results.getString(i));
					}
					
					stateAdapter = new ArrayAdapter<String>(this, layout.spinner_row, ViewIds.spinnerRow, states);
					runOnUiThread(new StateListRunnable(this));
				} else {
					dismissStatesDialog();
					DialogUtils.showMessage(this, Strings.get("lpnw_states_error_title"),
							Strings.get("lpnw_states_error_message"));

				}
			} catch (JSONException e) {
				dismissStatesDialog();
				// A malformed body is reported as a connection error, the same as no body at all.
				DialogUtils.showConnectionError(this);
			}
		} else {
			dismissStatesDialog();
			DialogUtils.showConnectionError(this);
		}
	}
	
	
	/**
	 * Tolerates a dialog that clearDialogs has set to null or that is already closed, and swallows
	 * any exception thrown by dismiss.
	 */
	private void dismissStatesDialog() {
		try {
			if (loadingStatesDialog != null && loadingStatesDialog.isShowing()) {
				loadingStatesDialog.dismiss();
			}
		} catch (Exception e) {}
	}

	/**
	 * The length is read from the raw, untrimmed text; the state check is skipped entirely when
	 * the account does not require a state.
	 */
	private boolean isLpnValid() {
		if (lpnEditText.getText().length() > 0
				&& (!accountInfo.isStateRequired() || stateSpinner
						.getSelectedItem() != null))
			return true;
		return false;
	}

	@Override
	public void goBack() {
		Intent intent = new Intent(this, ZoneActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void navigateAfterLogin() {}

	public void onBackButtonClick(View V) {
		goBack();
	}
	
	/**
	 * Shows at most three entries in stored order; an empty array hides the label and container
	 * and shows the footer instead.
	 */
	private void showRecentLpns() {
		try {
			JSONArray recentLpnArray = new JSONArray(AppPrefs.getRecentLpns(this));
			if (recentLpnArray == null) return;
		
			if (recentLpnArray.length() > 0) {
	 			findViewById(ViewIds.recentLpnLabel).setVisibility(View.VISIBLE);
				for (int index = 0; index < recentLpnArray.length(); index++) {
					// Stops at the fourth entry, so an array with five plates adds rows only for
					// indexes 0, 1 and 2.
					if (index == 3) break;
					JSONObject lpn = recentLpnArray.getJSONObject(index);
					RecentLpn r = new RecentLpn(lpn);
					recentLpnContainer.addView(createRecentItemView(r));
				}
				recentLpnContainer.setVisibility(View.VISIBLE);
				footerText.setVisibility(View.GONE);
			} else {
				findViewById(ViewIds.recentLpnLabel).setVisibility(View.GONE);
				recentLpnContainer.setVisibility(View.GONE);
				footerText.setVisibility(View.VISIBLE);
			}
		}catch (Exception e) {
			footerText.setVisibility(View.VISIBLE);
			e.printStackTrace();
			AppLog.log("exception in list recentplatelpns");
		}
	
	}
	
	private View createRecentItemView(RecentLpn recentlpn) {
		LayoutInflater inflater = 
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the row is attached by the caller through addView, and its
		// click listener receives the RecentLpn it shows.
		View recentItemView = inflater.inflate(layout.recent_item_row, null);
		TextView recentItemTextView = (TextView) recentItemView.findViewById(ViewIds.recentItemLabel);
		recentItemView.setOnClickListener(new RecentLpnClickListener(this, recentlpn));
		recentItemTextView.setText(recentlpn.getLpn());
		return recentItemView;
	}
	
	/**
	 * Drops both dialog references; dismissStatesDialog and the dismiss in handleSubmitResponse
	 * check for null and keep working afterwards.
	 */
	@Override
	public void clearDialogs() {
		loadingStatesDialog = null;
		submittingDialog = null;
	}
	
}
