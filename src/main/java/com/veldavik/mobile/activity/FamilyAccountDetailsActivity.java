/*
 * Shows a family's name together with its owner's name and contact details from the server, and
 * lets a member leave the family. initComponents reads the family name, family id and owner id
 * from the extras and fetches the owner details on a background thread. parseOwnerResponse and
 * parseLeaveResponse run on the UI thread and treat both HTTP 200 and
 * PRestService.StatusCodes.NO_ACTIVE_PARKING as success. Leaving requires a yes/no confirmation. A
 * successful leave and the back action both open FamilyAccountSelectActivity.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountDetailsActivity extends PActivity {

	private String ownerId;
	private String familyId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_details);

		setupUI(findViewById(R.id.parent));

		initComponents();
	}

	private void initComponents() {
		Bundle intentBundle = getIntent().getExtras();

		if (intentBundle != null) {

			if (intentBundle.containsKey("familyName")) {
				setFamilyNameText(intentBundle.getString("familyName"));
			}

			if (intentBundle.containsKey("familyId")) {
				this.familyId = intentBundle.getString("familyId");
			}

			if (intentBundle.containsKey("ownerId")) {
				this.ownerId = intentBundle.getString("ownerId");
			}

			// The owner fetch starts only when extras exist. If the bundle has no "ownerId", the
			// request gets null.
			new Thread(() -> {
				PResponse r = PRestService.getFamilyAccountOwnerDetails(this.ownerId);
				parseOwnerResponse(r);
			}).start();

		}
	}

	private void setFamilyNameText(String name) {
		TextView familyNameText = findViewById(R.id.familyNameText);
		familyNameText.setText(name);
	}

	public void onLeaveFamilyButtonClick(View view) {

		PDialog dialog = new PDialog(this, Strings.get(R.string.fagd_leave_confirm_btn), Strings.get(R.string.fagd_leave_family_confirmation_message),
				()->{
					// The confirm callback starts a thread, and leaveFamilyAccount starts another
					// one inside it. The request runs on the inner thread.
					new Thread(this::leaveFamilyAccount).start();
				},
				null
		);
		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));
		dialog.show();
	}

	private void leaveFamilyAccount() {
		new Thread(() -> {
			PResponse r = PRestService.leaveFamily(this.familyId);
			this.parseLeaveResponse(r);
		}).start();
	}

	private void parseOwnerResponse(PResponse response) {
		runOnUiThread(() -> {
			JSONObject data = response.response;

			// When there is no response body at all, the generic error message is shown instead.
			if (data == null) {
				ViewUtils.showApiErrorMessage();
				return;
			}

			try {
				int statusCode = data.getInt("status");
				if (statusCode == HttpURLConnection.HTTP_OK || statusCode == PRestService.StatusCodes.NO_ACTIVE_PARKING) {

					JSONObject owner = data.getJSONObject("data");
					TextView ownerNameText = findViewById(R.id.ownerNameText);
					PPTextView ownerNameTextLabel = findViewById(R.id.ownerNameTextLabel);
					// getString turns a JSON null into the text "null". So first_name "Ana" with a
					// null last_name builds "Ana null", which the replace and trim reduce to
					// "Ana".
					String ownerName = "" + owner.getString("first_name");
					ownerName +=  " " + owner.getString("last_name");
					ownerName = ownerName.replace("null", "").trim();
					// When both name parts are missing, the label and value are hidden together,
					// so no empty field is shown.
					if (ownerName.isEmpty()) {
						ownerNameTextLabel.setVisibility(View.GONE);
						ownerNameText.setVisibility(View.GONE);
					}else{
						ownerNameTextLabel.setVisibility(View.VISIBLE);
						ownerNameText.setVisibility(View.VISIBLE);
						ownerNameText.setText(ownerName);
					}



					TextView ownerEmailText = findViewById(R.id.ownerContactText);
					// A missing "contact_info" throws a JSONException. The name display is already
					// set by then, and the error is only logged.
					ownerEmailText.setText(owner.getString("contact_info"));



				} else {
					ViewUtils.showApiErrorMessage(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
	}

	private void parseLeaveResponse(PResponse response) {
		runOnUiThread(() -> {
			JSONObject data = response.response;

			if (data == null) {
				ViewUtils.showApiErrorMessage();
				return;
			}

			try {
				int statusCode = data.getInt("status");

				if (statusCode == HttpURLConnection.HTTP_OK || statusCode == PRestService.StatusCodes.NO_ACTIVE_PARKING) {
					// A successful leave replaces this screen with the selection screen.
					Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
					startActivity(intent);
					finish();
				} else {
					ViewUtils.showApiErrorMessage(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
	}

	@Override
	public void navigateBack() {
		Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
		startActivity(intent);
		finish();
	}

}
