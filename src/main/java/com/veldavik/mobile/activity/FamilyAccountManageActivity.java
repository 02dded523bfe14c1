/*
 * Shows one family account: its members, the member and pending-invite counts, and the payment
 * method behind its wallet. Everything but the wallet comes from intent extras: "familyId",
 * "walletId", and the "members" and "invites" JSON strings. Those strings are forwarded unchanged
 * to the member, wallet history and edit screens, which can hand them back. getFamilyDetails
 * parses the extras, fills the member list, starts the wallet lookup and sets the counts. The
 * spinner shown in initComponents is hidden by the callbacks of getParkerData. zoneCashAccount
 * stays null until that lookup finds the wallet, and onWalletDetailsBtnClick waits for it.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.FamilyAccountMemberListAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PFamilyAccountMember;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountManageActivity extends PActivity {

	/**
	 * Row height in pixels, measured once from the first row plus 30; 0 means not yet measured.
	 */
	private int accountListItemHeight = 0;
	private ListView familyAccountMemberList;

	private FamilyAccountMemberListAdapter familyAccountMemberAdapter;
	private String familyId;
	private final ArrayList<PFamilyAccountMember> memberList = new ArrayList<PFamilyAccountMember>();
	private String walletId;
	private PParkerZoneCash zoneCashAccount;
	/**
	 * Parsed form of membersStr, read by displayMembers and setMemberCounts.
	 */
	private JSONArray members;
	/**
	 * Raw JSON strings kept to pass on to other screens.
	 */
	private String membersStr;
	private String invitesStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_manage);

		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	private void initComponents() {
		showSpinner(Strings.get(R.string.fa_loading_message));
		familyAccountMemberList = findViewById(R.id.manageFamilyMemberList);

		getFamilyDetails();
	}

	/**
	 * Requires members to be parsed; an empty array shows the two no-members labels instead of the
	 * list.
	 */
	private void displayMembers() {
		TextView textMembersLabel = findViewById(R.id.manageFamilyNoMembersLabel);
		TextView membersHelpLabel = findViewById(R.id.manageFamilyNoMembersHelpLabel);

		if (members.length() > 0) {
			textMembersLabel.setVisibility(View.GONE);
			membersHelpLabel.setVisibility(View.GONE);
			for (int i = 0; i < members.length(); i++) {
				try {
					// Elements that fail to parse are skipped, so memberList can be shorter than
					// members.
					JSONObject jsonObject = new JSONObject(members.getJSONObject(i).toString());
					PFamilyAccountMember member = new PFamilyAccountMember(jsonObject);
					memberList.add(member);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			familyAccountMemberAdapter = new FamilyAccountMemberListAdapter(this, R.layout.family_account_member, memberList);
			// Mutates the existing LayoutParams height so every row shows: 3 members with a
			// measured row of 60 px give 3 × 90 = 270 px.
			familyAccountMemberAdapter.setNotifyDataSetChangedCallback(dataset -> {
				if (accountListItemHeight == 0) {
					View item = familyAccountMemberAdapter.getView(0, null, familyAccountMemberList);
					item.measure(0, 0);

					accountListItemHeight = item.getMeasuredHeight() + 30;
				}

				familyAccountMemberList.getLayoutParams().height = familyAccountMemberAdapter.getCount() * accountListItemHeight;
			});
			familyAccountMemberAdapter.notifyDataSetChanged();
			familyAccountMemberList.setAdapter(familyAccountMemberAdapter);
			// The tapped position indexes memberList, which matches the adapter's order.
			familyAccountMemberList.setOnItemClickListener((parent, view, position, id) -> goToManageActivity(memberList.get(position)));
		} else {
			textMembersLabel.setVisibility(View.VISIBLE);
			membersHelpLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The JSON strings are passed along so the member screen can rebuild this screen's extras on
	 * return.
	 */
	private void goToManageActivity(PFamilyAccountMember member) {
		Intent intent = new Intent(this, FamilyAccountManageMemberActivity.class);
		intent.putExtra("familyId", this.familyId);
		intent.putExtra("invites", this.invitesStr);
		intent.putExtra("memberEmail", member.getEmailAddress());
		intent.putExtra("memberId", member.getId());
		intent.putExtra("memberName", member.getName());
		intent.putExtra("memberPhone", member.getPhoneNumber());
		intent.putExtra("members", this.membersStr);
		intent.putExtra("walletId", this.walletId);
		startActivity(intent);
	}

	private void getFamilyDetails() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Nothing loads unless the "walletId" extra is present.
			if(bundle.containsKey("walletId")) {
				this.familyId = bundle.getString("familyId");
				this.invitesStr = bundle.getString("invites");
				this.membersStr = bundle.getString("members");
				this.walletId = bundle.getString("walletId");
				// Stays 0 if the invites string fails to parse.
				int pendingInvites = 0;
				try {
					JSONArray invites = new JSONArray(invitesStr);
					pendingInvites = invites.length();
					members = new JSONArray(membersStr);
					displayMembers();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The wallet lookup is started before the counts are written.
				setWalletDetails(this.walletId);
				setMemberCounts(pendingInvites);
			}
		}
	}

	private void setMemberCounts(int pendingInvites) {
		setViewText(
			findViewById(R.id.manageFamilyMemberCount),
			Strings.get(R.string.famg_count_plural_label) + " " + members.length()
		);
		setViewText(
			findViewById(R.id.manageFamilyMemberPendingCount),
			Strings.get(R.string.famg_pending_invites) + " " + pendingInvites
		);
	}

	/**
	 * Finds the entry in data.paymentmethods.zonecash whose id equals offerId. A card shows its
	 * image and friendly name, PayPal shows its label, and anything else shows fixed text. Without
	 * a match, zoneCashAccount stays null.
	 */
	private void getParkerData(String offerId) {
		PRestService.getParkerStatus(parkerStatus -> {
			hideSpinner();
			try {
				JSONObject data = parkerStatus.getJSONObject("data");
				JSONObject paymentmethods = data.getJSONObject("paymentmethods");
				JSONArray zoncash = paymentmethods.getJSONArray("zonecash");

				for (int i = 0; i < zoncash.length(); i++) {
					JSONObject offerItem = zoncash.getJSONObject(i);
					if (offerItem.getString("id").equals(offerId)) {
						zoneCashAccount = new PParkerZoneCash(offerItem);
						ImageView cardTypeImage = findViewById(R.id.cardTypeImage);
						setViewVisibility(cardTypeImage, zoneCashAccount.getOfferCard() != null);
						if (zoneCashAccount.getOfferCard() != null) {
							// The card image is set through runOnUiThread.
							runOnUiThread(() -> cardTypeImage.setImageResource(PCard.getResourceForCardType(zoneCashAccount.getOfferCard())));
									setViewText(
									findViewById(R.id.walletText),
									Strings.getCardFriendlyName(zoneCashAccount.getOfferCard().getCardType(), zoneCashAccount.getOfferCard().getCardTail())
							);
						} else if (zoneCashAccount.getPaypalId() != null) {
							setViewText(findViewById(R.id.walletText), Strings.get(R.string.payment_method_paypal));
						} else {
							setViewText(findViewById(R.id.walletText), "No Payment Method");
						}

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

	private void setWalletDetails(String walletId) {
		getParkerData(walletId);
	}

	public void onWalletDetailsBtnClick(View sender) {
		// Taps are ignored until the wallet lookup has found the account.
		if (zoneCashAccount == null) {
			return;
		}
		// Forwards all state so the history screen can return here, then finishes this screen.
		Intent intent = new Intent(this, ZoneCashHistoryActivity.class);
		intent.putExtra("invites", invitesStr);
		intent.putExtra("members", membersStr);
		intent.putExtra("offerCurrentBalance", zoneCashAccount.getFormattedBalance());
		intent.putExtra("offerName", zoneCashAccount.getName());
		intent.putExtra("walletId", walletId);
		intent.putExtra("familyId", familyId);
		intent.putExtra("zoneCashId", zoneCashAccount.getId());
		startActivity(intent);
		finish();
	}

	public void onAddMemberBtnClick(View sender) {
		// The invite screen needs only familyId, and its back action goes to the selection screen,
		// not here.
		Intent intent = new Intent(this, FamilyAccountInviteActivity.class);
		intent.putExtra("familyId", this.familyId);
		startActivity(intent);
		finish();
	}

	public void onEditFamilyClick(View sender) {
		// The edit screen gets the same state this screen was opened with.
		Intent intent = new Intent(this, FamilyAccountEditActivity.class);
		intent.putExtra("familyId", this.familyId);
		intent.putExtra("invites", invitesStr);
		intent.putExtra("members", membersStr);
		intent.putExtra("walletId", this.walletId);
		startActivity(intent);
		finish();
	}

	@Override
	public void navigateBack() {
		Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
		startActivity(intent);
		finish();
	}
}
