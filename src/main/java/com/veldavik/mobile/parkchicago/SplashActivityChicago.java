/*
 * Runs the startup sequence for this build. onCreate stores the default operator id and font file
 * names in preferences, then reads server strings on a background thread and passes the result to
 * UI-thread tasks. Operator settings come either from a default AccountInfo or from a fetch on a
 * new thread, whose response handleOperatorSettings stores. Both paths then call
 * checkExistingUser, which starts a user check on another thread or routes straight on.
 * routeToNextScreen checks the minimum app version and opens login or the welcome screen. Failures
 * clear the stored data and post a load-failure message to the UI thread.
 */
package com.veldavik.mobile.parkchicago;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.veldavik.mobile.Analytics;
import com.veldavik.mobile.BaseActivity;
import com.veldavik.mobile.LoginActivity;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.api.ApiClient;
import com.veldavik.mobile.api.ApiResponse;
import com.veldavik.mobile.services.BackgroundService;
import com.veldavik.mobile.util.AccountInfo;
import com.veldavik.mobile.util.AppLog;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.AppState;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.LocaleUtils;
import com.veldavik.mobile.util.PaymentCard;
import com.veldavik.mobile.util.SessionParser;
import com.veldavik.mobile.i18n.Strings;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivityChicago extends BaseActivity {

	/**
	 * Set by initOperatorSettings or handleOperatorSettings, and null after a settings parse
	 * exception. routeToNextScreen reads its minimum version, so it must be non-null before
	 * routing.
	 */
	AccountInfo operatorSettings;
	private boolean stringsChecked;
	Runnable alertTask = new AlertTask(this);
	ProgressDialog progressDialog;
	private PaymentCard paymentCard;

	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_splash);

	    // Writes the default operator id and the font names into preferences before the strings
	    // thread starts.
	    setFontPreferences();

	    loadStrings();

	  }



	private void showLoadFailure() {
		this.runOnUiThread(new ShowLoadFailureTask(this));
	}

	Runnable retryTask = new RetryTask(this);

	/**
	 * recreate() exists only from API 11. On older versions the activity restarts by starting its
	 * own launch intent and then finishing the current instance.
	 */
	final void restartActivity() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.recreate();

		} else {
			Intent intent = getIntent();
			startActivity(intent);
			finish();

		}
	}

	Runnable loadSettingsTask = new LoadSettingsTask(this);
	Runnable pendingTask = new PendingTask(this);

	/**
	 * Resets the shared app state (version, logged-out flag, parker entries) before choosing a
	 * settings source. A stored white-label operator of 0 saves default settings and runs the user
	 * check at once on the calling thread. Any other id starts a fetch on a new thread.
	 */
	final void initOperatorSettings() {
		AppState.setAppVersion(getString(R.string.app_version));
		AppState.setLoggedIn(false);
		AppState.setParkerEntries(null);
		int whitelabelId = AppPrefs.getWhitelabelOperator(this);
		if (whitelabelId == 0) {
			AppLog.log("setting default operator settings");
			operatorSettings = new AccountInfo();
			AppPrefs.setOperatorSettings(this, operatorSettings.toString());
			checkExistingUser();
		} else {
			AppLog.log("whitelabel operator = " + whitelabelId);
			Thread loadSettings = new Thread(new FetchOperatorSettingsTask(this));
			loadSettings.start();
		}
	}
	/**
	 * Only a JSON body with status 200 succeeds. Its data object is saved as the settings string
	 * and parsed into operatorSettings, and non-null account type, service area and provider are
	 * copied into preferences. A null body, any other status, or an exception (for example a
	 * missing status key, or absent data leaving dataJson null) clears the saved settings, shows
	 * the failure and skips the user check.
	 */
	protected void handleOperatorSettings(ApiResponse response) {
		JSONObject jresponse = response.json;
		if (jresponse == null) {
			AppLog.log("getoperatorsettings api failed");
			AppPrefs.setOperatorSettings(this, "");
			this.showLoadFailure();
		} else {
			try {
				int status = jresponse.getInt("status");
				if (status == 200) {
					AppLog.log("getoperatorsettings api pass");
					JSONObject dataJson = (JSONObject) jresponse.opt("data");
					AppPrefs.setOperatorSettings(this, dataJson.toString());
					this.operatorSettings = new AccountInfo(dataJson);
					if (operatorSettings.getAccountType() != null) {
						AppLog.log(operatorSettings.getAccountType());
						AppPrefs.setAccountType(MobileApp.getContext(),
								operatorSettings.getAccountType());
					}
					if (operatorSettings.getServiceArea() != null) {
						AppLog.log(operatorSettings.getServiceArea());
						AppPrefs.setServiceArea(MobileApp.getContext(),
								operatorSettings.getServiceArea());
					}
					if (operatorSettings.getServiceProvider() != null) {
						AppLog.log(operatorSettings.getServiceProvider());
						AppPrefs.setServiceProvider(MobileApp.getContext(),
								operatorSettings.getServiceProvider());
					}
					// The id comes from the operator id preference, which setFontPreferences sets
					// to the default id in onCreate.
					ApiClient.setOperatorId(this.getWhitelabelId());
				} else {
					AppLog.log("getoperatorsettings retunred 404");
					AppPrefs.setOperatorSettings(this, "");
					this.showLoadFailure();
					return;
				}
			} catch (Exception ex) {
				AppLog.log("getoperatorsettings exception");
				this.operatorSettings = null;
				AppPrefs.setOperatorSettings(this, "");
				this.showLoadFailure();
				return;
			}
			AppLog.log("check for existing or new user");
			checkExistingUser();

		}
	}

	/**
	 * The locale is applied in both branches: right after the check thread starts, or after
	 * routing is requested.
	 */
	private void checkExistingUser() {
		if (AppPrefs.getUserId(this) != null) {
			Thread checkUser = new Thread(new CheckUserTask(this));
			checkUser.start();
		} else {
			hideProgress();
			this.routeToNextScreen();
		}
		applyLocale();
	}
	final private void applyLocale() {
		Configuration config = new Configuration();
		config.locale = getLocale();
		this.getBaseContext()
				.getResources()
				.updateConfiguration(config,
						this.getBaseContext().getResources()
								.getDisplayMetrics());
	}

	/**
	 * An empty stored language setting keeps the device default. Any other value converts the
	 * stored locale setting, not the language setting, through LocaleUtils.toLocale.
	 */
	private Locale getLocale() {
		return (!("".equals(AppPrefs.getLanguageSetting(this.getBaseContext()))) ? LocaleUtils.toLocale(AppPrefs.getLocaleSetting(this.getBaseContext())) : Locale.getDefault());
	}


	public int getDefaultOperatorId() {
		return DEFAULT_OPERATOR_ID;
	}
	/**
	 * Used both as the operator id written on every create and as the id sent with the strings
	 * request.
	 */
	private static final int DEFAULT_OPERATOR_ID = 64;

	/**
	 * Not cancellable, so back presses and outside touches leave it open. It closes through its
	 * single positive button, handled by ApiErrorListener.
	 */
	final void showApiError() {

		final String message = getString(R.string.api_error, "the server");

		String errorTitle = getString(R.string.error);
		ApiErrorListener listener = new ApiErrorListener(this);

		ConfirmDialog confirmDialog = new ConfirmDialog(this, 0, errorTitle, message, listener);
		confirmDialog.setCancelable(false);
		confirmDialog.setPositiveText(getString(R.string.ok));
		confirmDialog.show();
	}

	/**
	 * Always requests strings for the default operator id and passes along the cached strings
	 * version. The loading status is posted to the UI thread before the reader thread starts.
	 */
	private void loadStrings() {
		int whitelabelId = getDefaultOperatorId();
		getLocale().getLanguage();
		String cachedVersion = AppPrefs.getStringsVersion(this);
		AppLog.logWithTag("strings", "Version: " + cachedVersion);


		showStatus(getString(R.string.loading) + "...");
		Thread reader = new Thread(new LoadStringsTask(this, whitelabelId, cachedVersion));
		reader.start();
	}

	private void showStatus(final String msg) {
		runOnUiThread(new ShowStatusTask(this, msg));
	}

	private void hideProgress() {
		runOnUiThread(new HideProgressTask(this));
	}

	/**
	 * A null body still proceeds when strings were cached earlier; otherwise it proceeds without
	 * strings. Status 200 stores the new version and strings, 204 keeps
	 * the cached ones, and any other status proceeds with or without strings depending on the
	 * cache.
	 */
	private void parseStringsResponse(ApiResponse response) {
		AppLog.logWithTag("strings", "parseGetStringResponse");
		JSONObject responseJson = response.json;
		if (responseJson == null) {
			AppLog.logWithTag("strings", "response is null");

			boolean stringFromserver = (AppPrefs.getServerStrings(this) != null);

			if (stringFromserver) {
				AppLog.logWithTag("strings", "server strings are not null");
				proceedWithStrings();
			} else {
				AppLog.logWithTag("strings", "server strings are null");
				proceedWithoutStrings();
			}
		} else {



			try {
				int status = responseJson.getInt("status");
				if (status == 200) {
					JSONObject dataJson = responseJson.getJSONObject("data");
					// The version comes from the data object's 0_version key, which also stays
					// inside the saved strings JSON.
					AppPrefs.setStringsVersion(this, dataJson.getString("0_version"));
					AppPrefs.setServerStrings(this, dataJson.toString());
					AppLog.logWithTag("strings", "New Strings added");
					proceedWithStrings();

				} else if (status == 204) {// no new strings
					AppLog.logWithTag("strings", "No change");
					proceedWithStrings();
				} else {
					boolean stringFromserver = (AppPrefs.getServerStrings(this) != null);

					if (stringFromserver) {
						proceedWithStrings();
					} else {
						proceedWithoutStrings();
					}

				}

			} catch (Exception e) {
				// Any parse failure, such as a missing status or data key, falls back to the same
				// cache check used for a null body.
				if (AppPrefs.getServerStrings(this) != null) {
					proceedWithStrings();
				} else {
					proceedWithoutStrings();
				}
			}
		}
	}

	private void proceedWithoutStrings() {

		runOnUiThread(new ProceedWithoutStringsTask(this));

	}

	private void proceedWithStrings() {
		runOnUiThread(new ProceedWithStringsTask(this));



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
	public void onDestroy() {
		super.onDestroy();
		AppLog.log("spalshactivity destroyed");
	}

	@Override
	public void onEmptyHook() {

	}


	@Override
	public void closeActivity() {
		this.finish();
	}

	/**
	 * Posts RouteUiTask and then checks the minimum version on the calling thread without waiting
	 * for that task. A version below the operator minimum shows the version alert instead of
	 * moving on. Otherwise a saved user id with an empty account type opens login, for example id
	 * present and type "", and every other case opens the welcome screen. Either screen finishes
	 * this activity.
	 */
	@Override
	public void routeToNextScreen() {
		  runOnUiThread(new RouteUiTask(this));
		  if (!DialogUtils.isVersionSupported(operatorSettings.getMinimumVersion())) {
			  showMinimumVersionError();
		  } else {
			  if (AppPrefs.getUserId(this) != null && AppPrefs.getAccountType(this).length() == 0) {
				  openLogin();
			  } else {
				  openWelcome();
			  }
		  }
	}

	public void openWelcome() {
		 Intent signup = new Intent(this, WelcomeInfoActivity.class);
		 startActivity(signup);
		 finish();
	}

	public void openLogin() {
			  Intent signup = new Intent(this, LoginActivity.class);
			  startActivity(signup);
			  finish();
	}

	private void showMinimumVersionError() {
		String message = String.format(Strings.get(R.string.splash_minimum_version_fail_message), Strings.get(R.string.app_name));
		DialogUtils.showAlert(
        	this,
        	Strings.get(R.string.splash_minimum_version_fail_header),
        	message,
        	false,
        	new MinimumVersionListener(this));
	}



		/**
		 * Hides progress first, so every outcome below runs without it. A null body or a
		 * JSONException clears the saved user and shows the failure. Only status 200 parses the
		 * session, but any status other than 403 or 404 still stores fields from a data object and
		 * routes on.
		 */
		final void handleUserResponse(ApiResponse response) {
			hideProgress();
			JSONObject jresponse = response.json;
			if (jresponse == null) {
				AppPrefs.clearUser(this);
				showLoadFailure();
			} else {
				try {
					int status = jresponse.getInt("status");
					// 404 and 403 clear the user, show the failure and return without routing.
					if (status == 404 || status == 403) {
						AppPrefs.clearUser(this);
						showLoadFailure();
						return;
					}
					if (status == 200) {
						SessionParser.parseSessionResponse(jresponse);
					}
					if (jresponse.has("data")) {
						JSONObject json_data = jresponse.getJSONObject("data");
						if (!jresponse.getJSONObject("data").isNull("paymentcard")) {
							AppState.setHasPaymentCard(true);
							JSONObject cardData = json_data
									.getJSONObject("paymentcard");
							paymentCard = new PaymentCard(cardData);
						} else {
							AppState.setHasPaymentCard(false);
							paymentCard = new PaymentCard(null);
						}

						// Null or missing hasemailaddress, sendreminder and helpnumber reset to
						// false, false and an empty string. A missing hasoffers leaves the earlier
						// app-state value in place. A value that getBoolean cannot read throws
						// JSONException, which is handled below.
						if (!json_data.isNull("hasemailaddress")) {
							AppPrefs.setHasEmailAddress(this,json_data
											.getBoolean("hasemailaddress"));
						} else {
							AppPrefs.setHasEmailAddress(this,false);
						}

						if (!json_data.isNull("hasoffers")) {
							AppState.setHasOffers(json_data
									.getBoolean("hasoffers"));
						}

						if (!json_data.isNull("sendreminder")) {
							AppPrefs.setSendReminder(this,json_data
									.getBoolean("sendreminder"));
						} else {
							AppPrefs.setSendReminder(this,false);
						}

						if (!json_data.isNull("helpnumber")) {
							AppPrefs.setHelpNumber(this,json_data
									.getString("helpnumber"));
						} else {
							AppPrefs.setHelpNumber(this,"");
						}
						SessionParser.saveUserData(this,json_data);
						SessionParser.saveUserPreferences(this,json_data);
					}


					routeToNextScreen();
				} catch (JSONException e) {
					e.printStackTrace();
					AppPrefs.clearUser(this);
					showLoadFailure();
				}
			}
		}

		private void onIdle() {

		}

		final void startBackgroundService() {
			Analytics.startService(BackgroundService.class, this, this, false);

		}



		public int getWhitelabelId() {
			return AppPrefs.getOperatorId(this);
		}

		public String getRomanFontName() { return FONT_ROMAN; }
		public String getBoldFontName() { return FONT_BOLD; }
		public String getHeavyFontName() { return FONT_HEAVY; }
		public String getLightFontName() { return FONT_LIGHT; }
		public String getLightCondensedFontName() { return FONT_LIGHT_CONDENSED; }
		public String getLightSecondaryFontName() { return FONT_LIGHT_SECONDARY; }
		public String getLightTertiaryFontName() { return FONT_LIGHT_TERTIARY; }

		/**
		 * Clears the cached string preference, resets the operator id to the default and stores
		 * each font name through its getter. A subclass that overrides a getter therefore changes
		 * the stored name.
		 */
		protected void setFontPreferences() {
			AppPrefs.setCachedString((Context)this, (String)null);
			AppPrefs.setOperatorId(this, getDefaultOperatorId());
			AppPrefs.setRomanFont(this, getRomanFontName());
			AppPrefs.setBoldFont(this, getBoldFontName());
			AppPrefs.setHeavyFont(this, getHeavyFontName());
			AppPrefs.setLightFont(this, getLightFontName());
			AppPrefs.setLightCondensedFont(this, getLightCondensedFontName());
			AppPrefs.setLightSecondaryFont(this, getLightSecondaryFontName());
			AppPrefs.setLightTertiaryFont(this, getLightTertiaryFontName());
		}

		private static final String FONT_ROMAN = "HelveticaNeueLTStd-Roman.otf";
		private static final String FONT_BOLD = "HelveticaNeueLTStd-Bd.otf";
		private static final String FONT_HEAVY = "HelveticaNeueLTStd-Hv.otf";
		private static final String FONT_LIGHT = "HelveticaNeueLTStd-Lt.otf";
		private static final String FONT_LIGHT_CONDENSED = "HelveticaNeueLTStd-LtCn.otf";
		private static final String FONT_LIGHT_SECONDARY = "HelveticaNeueLTStd-Lt.otf";
		private static final String FONT_LIGHT_TERTIARY = "HelveticaNeueLTStd-Lt.otf";

}
