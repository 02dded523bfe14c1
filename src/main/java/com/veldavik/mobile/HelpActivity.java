/*
 * A help screen offering a call button, the FAQ, a bug report, and alerts explaining how to fix a
 * session or dispute a ticket. onCreate sets the layout, and initViews loads the account settings
 * from preferences, appends the app version with an environment tag to the version label, and
 * localizes the button texts. The fix-session and dispute sections start hidden until
 * updateSectionVisibility shows whichever ones the settings enable. The View-taking methods open
 * alerts or other activities, and onHelpClick and onOverlayClicked show and hide the swipe
 * overlay.
 */
package com.veldavik.mobile;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.AccountInfo;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity {
	private TextView versionLabel;
	private FrameLayout swipeOverlay;
	private LinearLayout fixSessionContainer;
	private LinearLayout disputeTicketContainer;
	/**
	 * Null when the stored account JSON throws JSONException. updateSectionVisibility and
	 * onCallButtonClick both handle that case.
	 */
	private AccountInfo settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		setupUI(findViewById(R.id.parent));

        initViews();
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
	public void onClose() {
		finish();

	}

	public void initViews(){
        super.isHelpScreen = true;

        getSideMenu().setTouchModeAbove(1);
        swipeOverlay = (FrameLayout) findViewById(R.id.swipe_overlay);

        versionLabel = (TextView) findViewById(R.id.app_version_label);
		fixSessionContainer = (LinearLayout) findViewById(R.id.fixSessionView);
        disputeTicketContainer = (LinearLayout) findViewById(R.id.disputeTicketView);

		// Load the account settings
		JSONObject infoJSON;
		try{
			infoJSON = new JSONObject(AppPrefs.getAccountInfoJson(this));
			settings = new AccountInfo(infoJSON);
		}
		catch(JSONException e){
			e.printStackTrace();
			settings = null;
		}

        // The version stays empty when the package lookup fails, and the label still gets its
        // environment suffix.
        String version = "";
        PackageManager manager = getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // Environment 1 appends only the version, while 2 and 3 also append a Staging or
        // Development tag; any other value leaves the label as laid out. For a label text L and
        // version name V, environment 2 gives "L V (Staging)".
        if (AppPrefs.getEnvironment(this) == 1) {
            versionLabel.setText(versionLabel.getText() + " " + version);
        } else if (AppPrefs.getEnvironment(this) == 2) {
            versionLabel.setText(versionLabel.getText() + " " + version + " (Staging)");
        } else if (AppPrefs.getEnvironment(this) == 3) {
            versionLabel.setText(versionLabel.getText() + " " + version + " (Development)");
        }

        Typeface pfHandWritingFont = DialogUtils.getHandwritingFont(this.getApplicationContext());
        ((TextView)findViewById(R.id.overlay_header)).setTypeface(pfHandWritingFont);
        ((TextView)findViewById(R.id.overlay_description)).setTypeface(pfHandWritingFont);

        // Initialize visibility of elements.
        fixSessionContainer.setVisibility(View.GONE);
        // Both sections start hidden, and updateSectionVisibility only turns them on, so a
        // disabled or missing setting leaves them hidden.
        disputeTicketContainer.setVisibility(View.GONE);
		updateSectionVisibility();

		//Set button text from Translation:
		((Button)findViewById(R.id.call_attendant_btn)).setText(Strings.get(StringRes.ha_call_us));
		((Button)findViewById(R.id.faq_btn)).setText(Strings.get(StringRes.ha_faq));
		((Button)findViewById(R.id.bug_button)).setText(Strings.get(StringRes.ha_bug_report));
		((Button)findViewById(R.id.fix_Session_btn)).setText(Strings.get(StringRes.ha_fix_session_button));
		((Button)findViewById(R.id.dispute_ticket_btn)).setText(Strings.get(StringRes.ha_disputes_button));
	}

	/**
	 * A null settings throws NullPointerException on the first check, which is caught, so both
	 * sections stay hidden.
	 */
	private void updateSectionVisibility() {
		try {
			if (settings.isFixSessionEnabled()) {
				fixSessionContainer.setVisibility(View.VISIBLE);
			}
			if (settings.isDisputeEnabled()) {
				disputeTicketContainer.setVisibility(View.VISIBLE);
			}
		} catch (NullPointerException e) {}
	}

    /**
     * Shows a help-icon alert with the fix-session title and message. What happens next is up to
     * FixSessionDialogListener.
     */
    public void onFixSessionButtonClick(View view){
		DialogUtils.showAlert(this,
				android.R.drawable.ic_menu_help,
				Strings.get(StringRes.ha_fix_session_process_title),
				Strings.get(StringRes.ha_fix_session_process_message),
				true, new FixSessionDialogListener(this));
    }

	/**
	 * Same pattern as the fix-session alert, using the dispute texts and DisputeDialogListener.
	 */
	public void onDisputeTicketButtonClick(View view){
		DialogUtils.showAlert(this,
				android.R.drawable.ic_menu_help,
				Strings.get(StringRes.ha_dispute_process_title),
				Strings.get(StringRes.ha_dispute_process_message),
				true, new DisputeDialogListener(this));
    }

    public void onCallButtonClick(View view)
    {
        // With null settings no call is placed, like the null handling in updateSectionVisibility.
        // An empty phone number means no call is placed.
        if(settings != null && !"".equals(settings.getPhoneNumber())) {
            String uri = "tel:" + settings.getPhoneNumber();
            startActivity(new Intent(Intent.ACTION_CALL,
                          Uri.parse(uri)));
        }
    }
    public void onFAQButtonClick(View view)
    {
    	startActivity(new Intent(HelpActivity.this, FAQActivity.class));
    }

    public void onBugClick(View view)
    {
        startActivity(new Intent(HelpActivity.this, SendLogReportActivity.class));
    }

    //BEGIN HELP OVERLAY EVENTS

    public void onHelpClick(View view){
        // bringToFront raises the overlay above its sibling views so that it sits on top until
        // onOverlayClicked hides it.
        swipeOverlay.setVisibility(View.VISIBLE);
        swipeOverlay.bringToFront();
    }
    public void onOverlayClicked(View view){
        swipeOverlay.setVisibility(View.GONE);
    }

    //END HELP OVERLAY EVENTS

    @Override
    public void onFaqLoaded() {
        //do nothing
    }

    @Override
    public void onOverlayHidden() {
        //when and if this is needed.
    }
};
