/*
 * Shows the start screen with sign-up and login buttons and links to the operator's terms and
 * privacy pages. setupViews builds a hidden dialog with three environment rows (modes 1 to 3) and
 * attaches a long-press listener for it to the root view. It also parses operator settings from
 * the JSON string saved in preferences. Sign-up and cash-purchase clicks first show confirmation
 * dialogs whose listeners decide what happens next. routeToNextScreen resumes the first stored
 * parker entry in the session screen when app state holds any, and otherwise opens the zone
 * screen.
 */
package com.veldavik.mobile.parkchicago;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.veldavik.mobile.BaseActivity;
import com.veldavik.mobile.MobileVerificationActivity;
import com.veldavik.mobile.SessionActivity;
import com.veldavik.mobile.ZoneActivity;
import com.veldavik.mobile.util.AccountInfo;
import com.veldavik.mobile.util.AppLog;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.AppState;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;

import org.json.JSONObject;

public class WelcomeInfoActivity extends BaseActivity {

	private ProgressDialog progressDialog;
	private LinearLayout engineeringMenuContainer;
	private AccountInfo operatorSettings;
	private Button signupButton;
	private AlertDialog termsDialog;
	Dialog engineeringMenu;
	private View rootView;
	/**
	 * Starts at 0, outside the modes 1 to 3 given to the menu rows.
	 */
	int environmentMode = 0;
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_welcome_info);

	    setupUI(findViewById(R.id.parent));

	    setupViews();
	  }


	  /**
	   * Requires setupViews to have run, since the dialog is created there.
	   */
	  final void showEngineeringMenu() {
		  engineeringMenu.show();
	  }


	  private void setupViews() {

		  engineeringMenu = new Dialog(this);
		    engineeringMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);

		    engineeringMenu.setContentView(R.layout.popup_engineering_menu);

		    // Not cancellable, so back presses and outside touches do not close it.
		    engineeringMenu.setCancelable(false);

		    engineeringMenuContainer = (LinearLayout) engineeringMenu.findViewById(R.id.engineeringMenuContainer);

		    rootView = findViewById(R.id.parent);

		    rootView.setBackgroundResource(R.drawable.facebook_background1);

		    engineeringMenuContainer.addView(createMenuRow(Strings.get(R.string.production), 1));

		    engineeringMenuContainer.addView(createMenuRow(Strings.get(R.string.staging), 2));

		    engineeringMenuContainer.addView(createMenuRow(Strings.get(R.string.development), 3));

		    rootView.setLongClickable(true);
		    rootView.setOnLongClickListener(new EngineeringMenuLongClickListener(this));


			// An empty or invalid saved settings string, such as the empty value left after a
			// failed settings load, throws here. It then falls back to default AccountInfo values,
			// so the terms and privacy handlers still have an object to read.
			try {
				JSONObject operatorJSON = new JSONObject(AppPrefs.getOperatorSettings(this));

				operatorSettings = new AccountInfo(operatorJSON);

			} catch (Exception e) {
				e.printStackTrace();
				operatorSettings = new AccountInfo();
			}

	    signupButton = (Button) findViewById(R.id.signupButton);
	    signupButton.setText(Strings.get(R.string.ws_sign_up));


	    ((Button) findViewById(R.id.loginButton)).setText(Strings.get(R.string.ws_login));
	    ((Button)findViewById(R.id.signupButton)).setText(Strings.get(R.string.ws_sign_up));
	    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	    builder1.setMessage(String.format(Strings.get(R.string.ta_decline_alert), Strings.get(R.string.company_name)))
	           .setCancelable(false)
	           .setPositiveButton(Strings.get(R.string.yes), new DeclineConfirmListener(this))
	           .setNegativeButton(Strings.get(R.string.no), new DeclineCancelListener(this));
	    builder1.create();
	  }

	  /**
	   * Only a RESULT_OK result is forwarded to the active Facebook Session. Any other result just
	   * dismisses a showing progress dialog and ignores errors from the dismissal.
	   */
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      if (resultCode == Activity.RESULT_OK) {


	         Session.getActiveSession().onActivityResult(this, requestCode,
	                 resultCode, data);




	         AppLog.log("fb session");
	    	 AppLog.log("session info = " + Session.getActiveSession());

	      } else {
	    	  try {
	    		  if (progressDialog != null) {
	    			  if (progressDialog.isShowing()) {
	    				  progressDialog.dismiss();
	    			  }
	    		  }
	    	  } catch(Exception e) {}
	      }
	  }




	@Override
	public void onStart() {
		super.onStart();

	}
	@Override
	public void onStop() {
		super.onStop();

	}


	@Override
	public void closeActivity() {
		this.finish();
	}



	/**
	 * Only the first parker entry is resumed: its id goes in the parkerentryid extra, and
	 * CLEAR_TOP removes activities above an existing SessionActivity in the task. A null or empty
	 * list opens the zone screen instead, and this activity finishes either way.
	 */
	@Override
	public void routeToNextScreen() {

		Intent t = null;

		   ArrayList<ParkerEntry> parkerEntryList = AppState.getParkerEntries();
		   if (parkerEntryList != null && parkerEntryList.size() > 0) {
			    t = new Intent(this, SessionActivity.class);
			    	t.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    Bundle b = new Bundle();
				b.putInt("parkerentryid", parkerEntryList.get(0).getParkerEntryId());
				t.putExtras(b);
		   } else {
			   t = new Intent(this, ZoneActivity.class);
		   }


		startActivity(t);
		finish();

	}


	  @Override
	  public void onDestroy() {
		  super.onDestroy();

		  AppLog.log("signup activity destroyed");

	  }

	  /**
	   * Shows the decline-alert text under the cash purchase offer title, and both listeners
	   * receive this activity. Only the positive label is set here.
	   */
	  public void onPPLoginClick(View v) {
		CashPurchaseYesListener yesListener = new CashPurchaseYesListener(this);

		CashPurchaseNoListener noListener = new CashPurchaseNoListener(this);

	    ConfirmDialog alertDialog = new ConfirmDialog(this, 0, Strings.get(R.string.activity_zone_cash_purchase_offer), String.format(Strings.get(R.string.ta_decline_alert), Strings.get(R.string.company_name)), yesListener, noListener);
	    alertDialog.setPositiveText(Strings.get(R.string.yes));
	    alertDialog.show();
	  }


	  public void openVerification() {
		  startActivity(new Intent(this, MobileVerificationActivity.class));
		  finish();
	  }


	  /**
	   * Sign-up is not started directly: the terms dialog opens first with accept and decline
	   * labels, and its two listeners handle the choice.
	   */
	  public void openSignupActivity(View v) {
				TermsAcceptListener yesListener = new TermsAcceptListener(this);

				TermsDeclineListener noListener = new TermsDeclineListener(this);

			    ConfirmDialog alertDialog = new ConfirmDialog(this, 0, Strings.get(R.string.ws_terms), String.format(Strings.get(R.string.ta_decline_alert), Strings.get(R.string.company_name)), yesListener, noListener);
			    alertDialog.setPositiveText(Strings.get(R.string.tw_accept_title));
			    alertDialog.setNegativeText(Strings.get(R.string.tw_decline_title));
			    alertDialog.show();
	  }

	  /**
	   * Relies on operatorSettings set by setupViews. The URL goes to whichever app handles a VIEW
	   * intent for it.
	   */
	  public void onTermsClick(View v) {
			Intent t = new Intent("android.intent.action.VIEW", Uri.parse(operatorSettings.getTermsUrl()));
			startActivity(t);
	  }

	  public void onPrivacyClick(View v) {
			Intent t = new Intent("android.intent.action.VIEW", Uri.parse(operatorSettings.getPrivacyUrl()));
			startActivity(t);
	  }

	  /**
	   * Inflates a row without a parent, labels it, and gives its click listener both the mode and
	   * the label. setupViews adds one row each for modes 1, 2 and 3.
	   */
	  private View createMenuRow(String label, final int mode) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.engineering_menu_row, null);

			TextView titleLabel = (TextView) v.findViewById(R.id.recentItemLabel);

			v.setOnClickListener(new EngineeringRowClickListener(this, mode, label));

			titleLabel.setText(label);

			return v;
		}

	  @Override
		public void onEmptyHook() {

		}

}
