/*
 * Shows one family member's name and either their phone number or their email address, all read
 * from intent extras, and removes the member after the user confirms. familyId, walletId, members
 * and invites are only kept so navigateBack can reopen FamilyAccountManageActivity with the extras
 * it needs. deleteFamilyMember first drops the member from the members JSON string, so the
 * reopened screen's list and count leave that member out.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountManageMemberActivity extends PActivity {

	/**
	 * Carried through only to rebuild the manage screen's extras in navigateBack.
	 */
	private String familyId;
	private String invites;
	private String memberId;
	private String members;
	private String walletId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_manage_member);

		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	private void initComponents() {
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			if (bundle.containsKey("memberId")) {
				this.memberId = bundle.getString("memberId");
			}

			String memberName = null;
			if (bundle.containsKey("memberName")) {
				memberName = bundle.getString("memberName");
			}

			String phone = null;
			if (bundle.containsKey("memberPhone")) {
				phone = bundle.getString("memberPhone");
			}

			String email = null;
			if (bundle.containsKey("memberEmail")) {
				email = bundle.getString("memberEmail");
			}
			this.walletId = bundle.getString("walletId");
			this.familyId = bundle.getString("familyId");
			this.members = bundle.getString("members");
			this.invites = bundle.getString("invites");

			writeMemberDetails(memberName, phone, email);
		}
	}

	/**
	 * The name row is hidden when the name is null or blank. A non-null phone number takes
	 * precedence and hides the email even if both exist; otherwise the email row is shown with
	 * whatever email arrived, possibly null.
	 */
	private void writeMemberDetails(String memberName, String phone, String email) {
		PPTextView nameData = findViewById(R.id.manageFamilyMemberNameData);
		PPTextView phoneData = findViewById(R.id.manageFamilyMemberPhoneData);
		PPTextView emailData = findViewById(R.id.manageFamilyMemberEmailData);

		PPTextView nameLabel = findViewById(R.id.manageFamilyMemberNameLabel);
		PPTextView phoneLabel = findViewById(R.id.manageFamilyMemberPhoneLabel);
		PPTextView emailLabel = findViewById(R.id.manageFamilyMemberEmailLabel);

		if (memberName == null || memberName.trim().equals("")) {
			nameData.setVisibility(View.GONE);
			nameLabel.setVisibility(View.GONE);
		} else {
			nameData.setText(memberName);
		}

		if (phone != null ) {
			phoneData.setText(phone);
			emailData.setVisibility(View.GONE);
			emailLabel.setVisibility(View.GONE);
		} else {
			emailData.setText(email);
			phoneData.setVisibility(View.GONE);
			phoneLabel.setVisibility(View.GONE);
		}
	}

	private void deleteFamilyMember() {
		// On a new thread, calls the server removal, then deletes the entry with the same id from
		// the local members JSON and navigates back.
		new Thread(() -> {
			PRestService.removeFamilyMember(memberId);
			try {
				JSONArray memberArray = new JSONArray(members);
				for (int i = 0; i < memberArray.length(); i++) {
					JSONObject member = memberArray.getJSONObject(i);
					if (member.getString("id").equals(memberId)) {
						// The array is changed in place, so the loop breaks after the first match.
						// With no match, members is unchanged and navigation does not happen here.
						memberArray.remove(i);
						members = memberArray.toString();
						navigateBack();
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}).start();
	}

	public void onRemoveMemberBtnClick(View sender) {
		// Confirming runs deleteFamilyMember; the negative action is null.
		PDialog dialog = new PDialog(
			this,
			"Confirm",
			"Are you sure you would like to delete this member from your family?",
			this::deleteFamilyMember,
			null
		);
		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));
		dialog.show();
	}

	@Override
	public void navigateBack() {
		// Reopens the manage screen with the current extras, including any updated members string.
		Intent intent = new Intent(this, FamilyAccountManageActivity.class);
		intent.putExtra("walletId", this.walletId);
		intent.putExtra("members", this.members);
		intent.putExtra("invites", this.invites);
		intent.putExtra("familyId", this.familyId);
		startActivity(intent);
		finish();
	}

}
