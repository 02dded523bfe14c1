/*
 * Lists the pending invitations of one family account (the "familyId" extra), lets the user cancel
 * one by tapping it and confirming, and sends new invites to an email address or a phone number.
 * Pending invites reach drawPendingInvites by two paths: the parker status callback in
 * getParkerData and the removal response in parseRemovePendingFamilyAccountInviteResponse. Each
 * path finds the owned family whose "id" equals familyId and passes its "invites.pending" array
 * on. Removal and sending run on new threads. A successful send clears the inputs and passes
 * getParkerData to the success alert as its callback.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.FamilyAccountInviteListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PFamilyAccountInvite;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountInviteActivity extends PActivity {

	/**
	 * Row height in pixels, measured once from the first row plus 30; 0 means not yet measured.
	 */
	private int accountListItemHeight = 0;
	private ListView familyAccountInviteList;
	private EditText memberNameBox;
	private EditText emailInput;

	private FamilyAccountInviteListAdapter familyAccountInviteListAdapter;
	private String familyId;
	/**
	 * "+1" for phone input and empty for email; set by onSendInviteBtnClick just before
	 * sendInviteCode reads it on its worker thread.
	 */
	private String selectedPrefix = "";
	/**
	 * Shared with the adapter; item click positions index into it, so it must stay in adapter
	 * order.
	 */
	private final ArrayList<PFamilyAccountInvite> inviteList = new ArrayList<PFamilyAccountInvite>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_invite);

		setupUI(findViewById(R.id.parent));
		init();
	}

	private void init() {
		// The spinner is hidden by either the success or the error callback of getParkerData.
		showSpinner(Strings.get(R.string.fa_loading_message));
		// getAccountData runs first because the status lookup matches families against familyId.
		getAccountData();
		getParkerData();

		familyAccountInviteList = findViewById(R.id.pendingFamilyInviteList);

		memberNameBox = findViewById(R.id.inviteMemberNameBox);
		emailInput = findViewById(R.id.emailBox);
	}

	/**
	 * If the extra is missing, familyId stays null, no family matches and no invites are drawn.
	 */
	private void getAccountData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if(bundle.containsKey("familyId")) {
				familyId = bundle.getString("familyId");
			}
		}
	}

	private void getParkerData() {
		PRestService.getParkerStatus(parkerStatus -> {
			hideSpinner();
            try {
                // Expects data.familyaccounts.owned[]; if no owned family matches familyId,
                // nothing is drawn and no error is shown.
                JSONObject data = parkerStatus.getJSONObject("data");
                JSONObject family = data.getJSONObject("familyaccounts");
                JSONArray familyOwnedAccounts = family.getJSONArray("owned");

                for (int i = 0; i < familyOwnedAccounts.length(); i++) {
                    JSONObject familyAccount = familyOwnedAccounts.getJSONObject(i);
                    if (familyAccount.getString("id").equals(familyId)) {
                        JSONObject invites = familyAccount.getJSONObject("invites");
						JSONArray pendingInvites = invites.getJSONArray("pending");
						drawPendingInvites(pendingInvites);
                        // Only the first family with a matching id is used.
                        return;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
				ViewUtils.showApiErrorMessage();
            }
		}, error -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(error);
		});
	}

	private void parseRemovePendingFamilyAccountInviteResponse(PResponse response) {
        // Called from the removal worker thread, so all view work is posted to the UI thread.
        runOnUiThread(() -> {
			hideSpinner();
			JSONObject parkerStatus = response.response;
			try {
				if( parkerStatus != null && parkerStatus.getInt("status") == PRestService.StatusCodes.SUCCESS){
					JSONObject data = parkerStatus.getJSONObject("data");
					// This response carries the owned array directly under "data", not under
					// "familyaccounts" as in the status call.
					JSONArray familyOwnedAccounts = data.getJSONArray("owned");

					for (int i = 0; i < familyOwnedAccounts.length(); i++) {
						JSONObject familyAccount = familyOwnedAccounts.getJSONObject(i);
						if (familyAccount.getString("id").equals(familyId)) {
							JSONObject invites = familyAccount.getJSONObject("invites");
							JSONArray pendingInvites = invites.getJSONArray("pending");
							drawPendingInvites(pendingInvites);
							return;
						}
					}
				} else {
					// A null response or a non-success status is reported with the raw object.
					ViewUtils.showApiErrorMessage(parkerStatus);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}

		});
	}

	/**
	 * Rebuilds the list from scratch; elements that fail to parse are skipped, so the list can be
	 * shorter than the array.
	 */
	private void drawPendingInvites(JSONArray invites){
		inviteList.clear();
		for (int j = 0; j < invites.length(); j++) {
			try {
				JSONObject jsonObjInvite = new JSONObject(invites.getJSONObject(j).toString());
				PFamilyAccountInvite familyAccountInvite = new PFamilyAccountInvite(jsonObjInvite);
				inviteList.add(familyAccountInvite);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		familyAccountInviteListAdapter = new FamilyAccountInviteListAdapter(this, R.layout.family_account_invite, inviteList);
		// Sizes the ListView to show every row: a measured row of 60 px gives 90 px per row, so 3
		// invites give 270 px. An empty dataset leaves the height unchanged.
		familyAccountInviteListAdapter.setNotifyDataSetChangedCallback(dataset -> {
			if (dataset.size() > 0) {
				ViewGroup.LayoutParams params = familyAccountInviteList.getLayoutParams();
				if (accountListItemHeight == 0) {
					View item = familyAccountInviteListAdapter.getView(0, null, familyAccountInviteList);
					// measure(0, 0) passes UNSPECIFIED for both dimensions, so the row reports its
					// natural height.
					item.measure(0, 0);
					accountListItemHeight = item.getMeasuredHeight() + 30;
				}
				params.height = familyAccountInviteListAdapter.getCount() * accountListItemHeight;
				familyAccountInviteList.setLayoutParams(params);
			}
		});
		familyAccountInviteListAdapter.notifyDataSetChanged();
		familyAccountInviteList.setAdapter(familyAccountInviteListAdapter);
		familyAccountInviteList.setOnItemClickListener((parent, view, position, id) -> {
			// The tapped position is mapped back to its invite id, and nothing is removed until
			// the dialog is confirmed.
			String inviteId = inviteList.get(position).getId();
			confirmDeleteInviteClick(inviteId);
		});

	}

	private void confirmDeleteInviteClick(String inviteId){
		// The positive action removes the invite, and the negative action is null.
		PDialog dialog = new PDialog(this,
				Strings.get(R.string.fai_delete_invite_confirm_title),
				Strings.get(R.string.fai_delete_invite_confirm_message),
				() -> removePendingInvite(inviteId),
				null);
		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));
		dialog.show();
	}

	private void removePendingInvite(String inviteId){
		// The network call runs off the UI thread, and the parse method posts its view updates
		// back.
		new Thread(() -> {
			PResponse response = PRestService.removePendingFamilyAccountInvite(inviteId);
			parseRemovePendingFamilyAccountInviteResponse(response);
		}).start();
	}

	private boolean isInputValid(String input, boolean isPhone) {
		// A phone number only needs exactly 10 characters, with no digit check: "5551234567"
		// passes and "555-123-4567" (12 characters) fails.
		if (isPhone == true) {
			return input.length() == 10;
		} else {
			return ViewUtils.validateEmail(input);
		}
	}

	/**
	 * Maps the server "errorcode" to a message; any other code gets the generic failure text.
	 */
	private String getErrorMessage(int errorCode) {
		switch (errorCode) {
			case PRestService.StatusCodes.FAMILYACCOUNT_MEMBER_ALREADY_EXISTS:
				return Strings.get(R.string.fai_error_member_already_exists);
			case PRestService.StatusCodes.FAMILYACCOUNT_INVITE_ALREADY_EXISTS:
				return Strings.get(R.string.fai_error_invite_already_exists);
			case PRestService.StatusCodes.FAMILYACCOUNT_INVALID_CONTACT_INFO:
				return Strings.get(R.string.fai_error_invalid_contact_info);
			case PRestService.StatusCodes.E_FAMILYACCOUNT_GROUP_OWNER_INVITE_ERROR:
				return Strings.get(R.string.fai_error_group_owner_invite_message);
			default:
				return Strings.get(R.string.fai_error_create_invite_failed);
		}
	}

	public void onSendInviteBtnClick(View sender) {
		final String name = ((EditText) findViewById(R.id.inviteMemberNameBox)).getText().toString();
		String input = emailInput.getText().toString();
		boolean isPhoneNumber = false;

		// Input without '@' is treated as a phone number with the "+1" prefix
		if (!input.contains("@")) {
			selectedPrefix = "+1";
			isPhoneNumber = true;
		} else {
			selectedPrefix = "";
			isPhoneNumber = false;
		}

		// Input containing '@' goes to email validation with an empty prefix.
		if (isInputValid(input, isPhoneNumber)) {
			sendInviteCode(input, name);
		} else {
			ViewUtils.alert(this,
				Strings.get(R.string.fai_contact_info_invalid_title),
				Strings.get(R.string.fai_contact_info_invalid_message));
		}
	}

	private void sendInviteCode(String input, String name) {
		// Reads familyId and selectedPrefix when the thread runs.
		new Thread(() -> {
			final PResponse response = PRestService.sendFamilyAccountInvite(input, familyId, name, selectedPrefix);
			parseResponse(response);
		}).start();
	}

	/**
	 * Runs on the worker thread; only the clearing of the inputs is posted to the UI thread.
	 */
	private void parseResponse(PResponse response) {
		JSONObject responseObject = response.response;

		try {
			if (responseObject.getInt("status") == PRestService.StatusCodes.SUCCESS) {
            	runOnUiThread(() -> {
					memberNameBox.setText("");
					emailInput.setText("");
				});
				// getParkerData is passed as the alert's callback so the pending list reloads from
				// the server.
				ViewUtils.alert(this,
					Strings.get(R.string.fai_invite_sent_success_title),
					Strings.get(R.string.fai_invite_sent_success_message),
					this::getParkerData);
			} else {
				ViewUtils.showApiErrorMessage(
					responseObject,
					Strings.get(R.string.fai_contact_info_invalid_title),
					getErrorMessage(responseObject.getInt("errorcode"))
				);
			}
		} catch (Exception e) {
			// Exceptions inside the try, such as a missing "status" or "errorcode", are only
			// printed.
			e.printStackTrace();
		}
	}

	@Override
	public void navigateBack() {
		Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
		startActivity(intent);
		finish();
	}

}
