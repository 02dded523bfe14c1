/*
 * Lets the owner delete a family after a yes/no confirmation, using the family id received as an
 * extra. The wallet id, invites and members extras are only kept so navigateBack can pass them
 * back to FamilyAccountManageActivity. The delete request runs off the main thread, and its
 * outcome is shown as an alert. On success, the alert leads to FamilyAccountSelectActivity.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class FamilyAccountEditActivity extends PActivity {

	private String familyId;
	private String walletId;
	/**
	 * Kept as the raw extra strings and passed back unchanged when returning to the manage screen.
	 */
	private String invites;
	private String members;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_edit);

		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	private void initComponents() {

		Bundle intentBundle = getIntent().getExtras();

		if (intentBundle != null) {

			if (intentBundle.containsKey("walletId")) {
				this.walletId = intentBundle.getString("walletId");
			}

			if (intentBundle.containsKey("invites")) {
				this.invites = intentBundle.getString("invites");
			}

			if (intentBundle.containsKey("members")) {
				this.members = intentBundle.getString("members");
			}

			if (intentBundle.containsKey("familyId")) {
				this.familyId = intentBundle.getString("familyId");
			}


		}
	}

	private void navigateToFamilySelect() {
		Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
		startActivity(intent);
		finish();
	}

	private void deleteFamilyAccount() {

		new Thread(() -> {
			PResponse r = PRestService.deleteFamilyAccount(this.familyId);
			parseDeleteResponse(r);
		}).start();

	}

	/**
	 * Runs directly on the thread started by deleteFamilyAccount. Unlike the other family screens,
	 * it does not post its work to the UI thread.
	 */
	private void parseDeleteResponse(PResponse response) {
		JSONObject data = response.response;

		try {
			int statusCode = data.getInt("status");
			// Only HTTP 200 counts as success. Dismissing the alert then calls
			// navigateToFamilySelect, which finishes this screen.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				ViewUtils.alert(this,
						Strings.get(R.string.fae_delete_success_title),
						Strings.get(R.string.fae_delete_success_message), this::navigateToFamilySelect);
			} else {
				ViewUtils.showApiErrorMessage(data,
						Strings.get(R.string.fae_delete_account_failure_title),
						Strings.get(R.string.fae_delete_account_failure_message)
				);
			}
		} catch (Exception ex) {
			//Do nothing.
		}
	}

	private void confirmFamilyDelete() {

		PDialog dialog = new PDialog(this,
				Strings.get(R.string.fae_confirm_delete_title),
				Strings.get(R.string.fae_confirm_delete_message),
				()->{
					// This starts a thread that starts the request thread in deleteFamilyAccount,
					// so the call is nested two threads deep.
					new Thread(this::deleteFamilyAccount).start();
				},
				null
		);
		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));
		dialog.show();

	}

	public void onDeleteFamilyBtnClick(View view) {
		confirmFamilyDelete();
	}

	/**
	 * Returns all four received extras to the manage screen, so it can rebuild its state.
	 */
	@Override
	public void navigateBack() {
		Intent intent = new Intent(this, FamilyAccountManageActivity.class);
		intent.putExtra("walletId", walletId);
		intent.putExtra("invites", invites);
		intent.putExtra("members", members);
		intent.putExtra("familyId", familyId);
		startActivity(intent);
		finish();
	}
}
