/*
 * Lets the user send a support report: it checks the typed email and description, builds a
 * plain-text report, and passes it to PPLogback.uploadLogs. The report holds the phone details,
 * the typed email when no address is stored, and the description. A spinner is shown before the
 * upload, and uploadCallback hides it when the result arrives, then shows a success or error
 * alert. initComponents decides which optional views are visible. The other click handlers open
 * the dispute flow, the FAQ screen or the phone dialer.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.passport.pplogback.PPLogback;
import com.passport.pplogback.UploadResponse;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import org.json.JSONObject;

public class SendLogReportActivity extends PActivity {

	private TextView emailAddressInput;
	private TextView commentsText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_log_report);
		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	private void initComponents() {
		// The menu is enabled only when the screen was opened from neither the help nor the home
		// screen; otherwise a back button takes its place. Both flags default to false, so opening
		// the screen without them enables the menu.
		boolean fromHelp = activityParams.getBoolean("fromHelpActivity", false);
		boolean fromHome = activityParams.getBoolean("fromHomeActivity", false);
		setMenuEnabled(!fromHelp && !fromHome);
		setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
		setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

		emailAddressInput = findViewById(R.id.emailAddressInput);
		commentsText = findViewById(R.id.commentsText);

		// The email field is shown only when no EMAIL_ADDRESS is stored. The send handler makes
		// the same check, so with a stored address the typed email is neither validated nor added
		// to the report.
		setViewVisibility(findViewById(R.id.emailContainer), !AppData.has("EMAIL_ADDRESS"));
		setViewVisibility(findViewById(R.id.disputeTicketView), Whitelabel.getOperatorSettings().isEnabled("disputeticketenabled"));
		setViewVisibility(findViewById(R.id.faqView), true);
		setViewVisibility(findViewById(R.id.callButtonView), true);
		setViewVisibility(findViewById(R.id.appVersionView), true);
		((TextView) findViewById(R.id.app_version_label)).setText(Strings.get(R.string.ha_version) + " " + Utils.getAppVersion());
	}

	public void onSendReportButtonClick(View view) {
		String emailAddress = emailAddressInput.getText().toString().trim();
		String comments = commentsText.getText().toString().trim();
		// NO_PARKER_ID is sent as the uploader's id when no parker id is stored.
		String parkerId = AppData.has("PARKER_ID") ? AppData.getString("PARKER_ID") : "NO_PARKER_ID";

		// The checks run in order and stop at the first failure: missing email, then malformed
		// email (both only without a stored address), then empty description. Because the text is
		// trimmed, a description of only spaces counts as empty.
		if(!AppData.has("EMAIL_ADDRESS") && emailAddress.isEmpty()) {
			ViewUtils.alert(this, Strings.get(R.string.evw_empty_email_title), Strings.get(R.string.evw_empty_email));
		}
		else if(!AppData.has("EMAIL_ADDRESS") && !ViewUtils.validateEmail(emailAddress)) {
			ViewUtils.alert(this, Strings.get(R.string.evw_invalid_format_title), Strings.get(R.string.evw_invalid_format));
		}
		else if(comments.isEmpty()) {
			ViewUtils.alert(this, Strings.get(R.string.sm_bug_report_missing_description_title), Strings.get(R.string.sm_bug_report_missing_description_message));
		}
		else {
			// The spinner stays up until uploadCallback hides it.
			showSpinner(Strings.get(R.string.sm_bug_report_sending));
			String deviceDetails = "PHONE DETAILS\n" + ViewUtils.getPhoneDetails();
			String reportText;

			if(!AppData.has("EMAIL_ADDRESS")) reportText = deviceDetails + "\n\n" + "UNREGISTERED EMAIL" + "\n" + emailAddress;
			else reportText = deviceDetails;

			reportText += "\n\n" + "ISSUE DESCRIPTION" + "\n" + comments;

			PPLogback pplogback = new PPLogback(this, parkerId, "mobilepayandroid",
					String.valueOf(Whitelabel.getId()), Utils.getAppVersion());

			// The server mode and the custom upload URL both take the plogback URL from
			// PRestService.
			pplogback.setServerMode(PRestService.getServerMode(), PRestService.getPlogbackUrl() );
			pplogback.setCustomUploadUrl(PRestService.getPlogbackUrl());
			pplogback.uploadLogs(uploadCallback, reportText);
		}
	}

	public void onDisputeTicketButtonClick(View view) {
		ViewUtils.alert(this,
				Strings.get(R.string.ha_dispute_process_title),
				Strings.get(R.string.ha_dispute_process_message),
				() -> {
					// This runs only after the user acknowledges the dispute alert; it then opens
					// the history screen with clicktype PARKING and finishes this screen.
					Intent intent = new Intent(SendLogReportActivity.this, ParkerHistoryActivity.class);
					intent.putExtra("clicktype", PSlideMenuItems.ClickType.PARKING);
					startActivity(intent);
					finish();
				});
	}

	public void onFAQButtonClick(View view) {
		Router.go(FAQActivity.class);
	}

	public void onCallButtonClick(View view) {
		callHelpNumber();
	}

    /**
     * An empty help number shows the generic API error. Otherwise the dialer is opened with the
     * number filled in. If no installed app resolves ACTION_DIAL, the number is shown instead in
     * an alert, formatted for the operator's country code.
     */
    private void callHelpNumber() {
        String phoneNumber = MobileApp.getOperatorSettings().getHelpnumber();

        if(!phoneNumber.isEmpty()) {
            PackageManager packageManager = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));

            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);
            }
            else {
                ViewUtils.alert(this, Strings.get(R.string.ha_call_us), PhoneNumberUtils.formatPhoneNumber(phoneNumber, Whitelabel.getOperatorSettings().getString("country_iso_code")));
            }
        }
        else {
            ViewUtils.showApiErrorMessage();
        }
    }

	private final UploadResponse uploadCallback = new UploadResponse() {
		@Override
		public void onResponse(JSONObject response, int code) {
			hideSpinner();
			PLog.i("logs upload response code = " + code);
			// Only code 200 counts as success. Clearing the description afterwards means a further
			// send is refused until a new description is typed, while the email entry is kept.
			if(code == 200) {
				PLog.i("logs upload response = " + response.toString());
				ViewUtils.alert(
						SendLogReportActivity.this,
						Strings.get(R.string.sm_send_report_success_title),
						Strings.get(R.string.sm_send_report_success_message));
				commentsText.getEditableText().clear();
			} else {
				PLog.i("log upload failed");
				ViewUtils.alert(
						SendLogReportActivity.this,
						Strings.get(R.string.sm_send_report_error_title),
						Strings.get(R.string.sm_send_report_error_message));
			}
		}
	};
}
