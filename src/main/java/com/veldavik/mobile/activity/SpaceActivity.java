/*
 * Asks for the space number within the current zone and sends it to the next parking step. For a
 * whitelabel with a single zone number, onCreate first loads that zone from the server and builds
 * the screen afterwards. Otherwise the screen is built at once from the session's zone, and a
 * pending parent zone takes over as the session zone. On Next, the entry is trimmed of leading
 * zeros and validated. A zone with children is resolved through the server to a child zone before
 * the space is confirmed; any other zone goes straight to ParkingSessionUtils.checkSpace. A server
 * failure during that lookup can offer a retry that repeats the same request.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SpaceActivity extends PActivity {

	private EditText spaceTextBox;
	private PZone currentlySelectedZone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space);
		setupUI(findViewById(R.id.parent));
		// The menu is enabled only for single-zone whitelabels; other whitelabels get a back
		// button instead.
		setMenuEnabled(Whitelabel.hasSingleZoneNumber());
		setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
		setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

		if(Whitelabel.hasSingleZoneNumber()) {
			loadSingleZone();
		}
		else {
			initComponents();
		}
	}

	private void initComponents() {
		// A pending parent zone wins: it becomes the session zone and is then cleared, so it is
		// used only once. Otherwise the session zone is used unchanged.
		if(Session.getParentZone() != null) {
			currentlySelectedZone = Session.getParentZone();
			Session.setZone(currentlySelectedZone);
			Session.setParentZone(null);
		}
		else {
			currentlySelectedZone = Session.getZone();
		}

		String zoneContent = "";
		if(currentlySelectedZone != null) {
            // The label shows "number (name)", e.g. "12 (Main St)", or only the name when the
            // operator's zoneDisplayField is "name". With no zone the label is empty.
            zoneContent = currentlySelectedZone.getZoneNumber() + " (" + currentlySelectedZone.getName() + ")";
            if(currentlySelectedZone.getOperatorSettings().getZoneDisplayField().equals("name")) {
                zoneContent = currentlySelectedZone.getName();
            }
		}
		LinearLayout mainContainerView = findViewById(R.id.mainContainer);
		setViewText((PPTextView)mainContainerView.findViewById(R.id.spacePromptLabel), Strings.get(R.string.spw_space_label_2, zoneContent));
		spaceTextBox = mainContainerView.findViewById(R.id.spaceContainer).findViewById(R.id.spaceTextBox);
		spaceTextBox.requestFocus();
		// The phone keypad is the default; the full text keyboard is used only when the zone
		// allows alphanumeric spaces.
		spaceTextBox.setInputType(InputType.TYPE_CLASS_PHONE);
		if(currentlySelectedZone != null && currentlySelectedZone.getAlphanumericSpaces()) {
			spaceTextBox.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		TextView zone_info = findViewById(R.id.zoneInfoDescription);
		String zone_info_message = "";
		if(currentlySelectedZone != null){
			zone_info_message = currentlySelectedZone.getInfo();
		}
		ViewUtils.setTextWithMarkdownLinks(zone_info, zone_info_message);
	}

	private void loadSingleZone() {
		showSpinner(Strings.get(R.string.zw_verifying_zone));

		PRestService.zoneCheck(new HashMap<String, String>() {{
			put("zoneNumber", String.valueOf(Whitelabel.getSingleZoneNumber()));
		}}, response -> {
			hideSpinner();
			try {
				// initComponents is posted with runOnUiThread so that its view work runs on the
				// main thread, and it runs only once selectZone calls back.
				ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")), () ->
						runOnUiThread(this::initComponents));
			}
			catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		}, errorResponse -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(errorResponse);
		});
	}

	public void onNextButtonClick(View view) {
		// Leading zeros are stripped: "007" becomes "7", and "000" becomes "", which then fails
		// the empty check.
		String spaceNumber = spaceTextBox.getText().toString().replaceAll("^0+", "");

		boolean allowAlphaSpaces = false;
		if(currentlySelectedZone != null && currentlySelectedZone.getAlphanumericSpaces()) {
			allowAlphaSpaces = true;
		}

		// The entry is rejected when no zone is selected, when it is empty, or, in a numeric-only
		// zone, when Utils.stringToInt returns 0.
		if(currentlySelectedZone == null || spaceNumber.length() == 0 ||
			(!allowAlphaSpaces && Utils.stringToInt(spaceNumber) == 0)) {
			ViewUtils.alert(this,
				Strings.get(R.string.spw_error_title),
				Strings.get(R.string.spw_input_error_message));
		} else {
			ViewUtils.resetRetryButtonClickCount();
			// The session zone is the same object as currentlySelectedZone, because initComponents
			// makes them match. A value of 1 sends the space to the server to find the child zone.
			if(Session.getZone().getHasChildren() == 1) {
				//Call GetZoneFromParentAndSpace to get the Zone from the entered space number
				getZoneFromParentAndSpace(spaceNumber);
			}
			else {
				//If this zone did not have any children we can try to check the space that
				//the user entered
				ParkingSessionUtils.checkSpace(spaceNumber);
			}
		}
	}

	private void getZoneFromParentAndSpace(String spaceNumber) {
        // Does nothing without a selected zone. The request sends the parent zone id and the space
        // number. duplicatesession is true only for the string "1", and it reaches
        // confirmSelectSpace only after selectZoneFromParent calls back.
        if (currentlySelectedZone != null) {
			showSpinner(Strings.get(R.string.zw_verifying_zone));

            PRestService.getZoneFromParentAndSpace(new HashMap<String, String>() {{
                put("parentId", currentlySelectedZone.getZoneId());
                put("spaceNumber", spaceNumber);
            }}, response -> {
                hideSpinner();
                try {
                    JSONObject dataJson = response.getJSONObject("data");
                    final boolean duplicateSession = "1".equals(dataJson.getString("duplicatesession"));

					ParkingSessionUtils.selectZoneFromParent(currentlySelectedZone, new PZone(dataJson), () ->
						//Once the zone is selected, we can now confirm we are in the right space
						ParkingSessionUtils.confirmSelectSpace(spaceNumber, duplicateSession));

                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
			}, errorResponse -> displayErrorDialogue(errorResponse, spaceNumber));
		}
	}
	
	/**
	 * When retries are enabled and a non-null error has a status that isApiFailure accepts, a
	 * retry dialog repeats the lookup for the same space, and its other action resets the retry
	 * counter. Every other error hides the spinner and shows the space error message. A missing
	 * status key throws a JSONException, which is only printed, so no dialog appears.
	 */
	private void displayErrorDialogue(JSONObject errorResponse, String spaceNumber) {
		try {
			// Check if this error is a failure on our api side and show proper messaging
			if (Whitelabel.getShowRetryButton() && errorResponse != null && ParkingSessionUtils.isApiFailure(errorResponse.getInt("status"))) {
				ViewUtils.showRetryDialogue(
						MobileApp.getActivityContext(),
						() -> getZoneFromParentAndSpace(spaceNumber),
						ViewUtils::resetRetryButtonClickCount);
			} else {
				hideSpinner();
				ViewUtils.showApiErrorMessage(
					errorResponse,
					Strings.get(R.string.spw_error_title),
					Strings.get(R.string.spw_error_message));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
