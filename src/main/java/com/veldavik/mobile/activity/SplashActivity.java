package com.veldavik.mobile.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.home.GoParkCityHomeActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.CardType;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.PermitOptions;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.ServiceUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.utils.gated.GatedUtils;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point. It resets per-launch state, loads whitelabel settings, card types, menu links,
 * permits, the single zone and strings in sequence, runs the app-split and location checks, and
 * then routes.
 */
public class SplashActivity extends PActivity {

	public static final int REQUEST_LOCATION_PERMISSIONS = 1;

	private boolean settingsLoadStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check if this activity is the root in the app's task (i.e. doesn't have a parent activity)
		if(!isTaskRoot()) {
			// if this isn't the root, just finish the activity here
			finish();
			return;
		}

		FacebookSdk.sdkInitialize(getApplicationContext());

		setContentView(R.layout.activity_splash);

		PRestService.setServerMode();

		// handle any context dependent things we need to init before we can load the rest of the app
		initWhitelabel();

		setAppData();

		logDisplayDensity();

		// let's make sure we have connection before doing anything else first
		if (MobileApp.isConnectedToNetwork()) {
			// The empty callback means startup continues only through the settings load in
			// onResume.
			ServiceUtils.updateSecurityProviderIfNeeded(() -> { });
		} else {
			Router.goFromRoot(NoConnectionActivity.class);
		}
	}

	/*
		Hook for whitelabel specific setup; does nothing by default.
	 */
	protected void initWhitelabel() { }

	@Override
	public void onResume() {
		super.onResume();
		if (settingsLoadStarted) {
			return;
		}
		settingsLoadStarted = true;
		// load the whitelabel app settings from the server
		Whitelabel.loadOperatorSettings(this::getWhitelabelAppSettings, () ->
			Router.goFromRoot(NoConnectionActivity.class));
	}

	@Override
	public void navigateForward() {
		// A session id passed in the launch extras is kept as the intent to open after login.
		if (activityParams.containsKey("parkerentryid")) {
			Session.setAfterLoginIntent(Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {{
				put("parkerentryid", activityParams.getInt("parkerentryid"));
			}}));
		}

		// Fleet apps take their minimum version from a separate operator setting.
		final String minimumAppVersion = Whitelabel.isFleetApp() ? Whitelabel.getOperatorSettings().getString("android_minversion_fleet") : MobileApp.getOperatorSettings().getMinimumVersion();

		// display an alert and forward them to app download if they don't meet the min version
		if (!ViewUtils.passedMinVersionCheck(Utils.getAppVersion(), minimumAppVersion)) {
			notifyUserToUpdateApp();
		// if they have a valid non-Facebook account first start by automatically logging in if set to
		} else if (LoginUtils.isNonFacebookAccountValid() && AppData.getBoolean("LOGIN_AUTOMATICALLY")) {
			logInWithPin(AppData.getString("PIN"));
		// otherwise if they are logged into Facebook still go for that
		} else if (LoginUtils.isFacebookAccountValid()) {
			LoginUtils.logInWithFacebook();
		// go to the whitelabel home screen if there is one
		} else if (Whitelabel.hasHomeActivity()) {
			Router.goFromRoot(Whitelabel.getHomeActivityClass());
		// otherwise send a valid non-Facebook account to the login screen
		} else if (LoginUtils.isNonFacebookAccountValid()) {
			Router.goFromRoot(LoginActivity.class);
		} else if (shouldGoToCountrySelection()) {
			Router.goFromRoot(CountrySelectionActivity.class);
		} else {
			if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
				Router.goFromRoot(ParkingMapActivity.class);
			} else if (Whitelabel.getId() == 651) { // GoPark City
				// Unlike the other branches, this one uses a plain go rather than goFromRoot.
				Router.go(GoParkCityHomeActivity.class);
			} else {
				Router.goFromRoot(WelcomeActivity.class);
			}
		}
	}

	private boolean shouldGoToCountrySelection() {
		// Country selection is shown unless the manifest metadata flag turns it off.
		return !Utils.getMetaDataBoolean("com.passport.skip_country_selection", false);
	}

	private void logDisplayDensity() {
		switch(getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				PLog.i("Display Density", "LDPI");
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				PLog.i("Display Density", "MDPI/Default");
				break;
			case DisplayMetrics.DENSITY_HIGH:
				PLog.i("Display Density","HDPI");
				break;
			case DisplayMetrics.DENSITY_280:
				PLog.i("Intermediate Display Density","280 between HIGH and XHIGH");
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				PLog.i("Display Density","XHDPI");
				break;
			case DisplayMetrics.DENSITY_360:
				PLog.i("Intermediate Display Density","360 between XHIGH and XXHIGH");
				break;
			case DisplayMetrics.DENSITY_400:
				PLog.i("Intermediate Display Density","400 between XHIGH and XXHIGH");
				break;
			case DisplayMetrics.DENSITY_420:
				PLog.i("Intermediate Display Density","420 between XHIGH and XXHIGH");
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				PLog.i("Display Density", "XXHDPI");
				break;
			case DisplayMetrics.DENSITY_560:
				PLog.i("Intermediate Display Density","560 between XXHIGH and XXXHIGH");
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				PLog.i("Display Density","XXXHDPI");
				break;
			default:
				PLog.i("Unknown Display Density", Integer.toString(getResources().getDisplayMetrics().densityDpi));
				break;
		}
	}

	private void setAppData() {
		// Clears session and permit state on every launch, so permit data always comes fresh from
		// the current settings response.
		AppData.remove(
				"SESSION_KEY",
				"PERMITS_ENABLED",
				"PERMITS_SUBDOMAIN",
				"USER_IS_LOGGED_IN");
		// A new random id is made on each cold start.
		AppData.setString("SESSION_ID", UUID.randomUUID().toString());

		// if this value hasn't been saved before we want to default it to TRUE
		if (!AppData.has("APPLICATION_REMINDERS_ENABLED")) {
			AppData.setBoolean("APPLICATION_REMINDERS_ENABLED", true);
		}

		// if this value hasn't been saved before we want to default it to TRUE
		if (!AppData.has("REMINDER_SOUND")) {
			AppData.setBoolean("REMINDER_SOUND", true);
		}
	}

	private void getServerStrings() {
		// request the server strings, sending the local strings version
		PRestService.getStrings(new HashMap<String, String>(){{
			// "0.0" is sent when no local strings version exists, so the server returns the full
			// set.
			put("version", Strings.isPresent("0_version") ? Strings.get("0_version") : "0.0");
		}}, response -> checkSplashDialog(), response -> checkSplashDialog(), ViewUtils::showApiErrorMessage);
	}

	private void notifyUserToUpdateApp() {
		ViewUtils.alert(SplashActivity.this,
				Strings.get(R.string.splash_minimum_version_fail_header),
				Strings.get(R.string.splash_minimum_version_fail_message, Strings.get(R.string.app_name)), () -> {
					Intent viewLocalAppStorePageIntent = new Intent(Intent.ACTION_VIEW);
					viewLocalAppStorePageIntent.setData(Uri.parse(MobileApp.getOperatorSettings().getAndroidAppStoreURL()));
					startActivity(viewLocalAppStorePageIntent);
					finish();
				});
	}

	private void getWhitelabelAppSettings() {
		PRestService.getWhitelabelAppSettings(response -> {
			try {
				JSONObject data = response.getJSONObject("data");
				if(data == null) {
					ViewUtils.showApiErrorMessage();
					return;
				}

				// Read certain whitelabel settings from the loaded app settings
				if(data.has("cardTypes") && !data.isNull("cardTypes")) {
					CardType.setDefinedCardTypes(data.getJSONArray("cardTypes"));
				}

				if(data.has("sideMenuLinks") && !data.isNull("sideMenuLinks")) {
					JSONArray sidemenulinks = data.getJSONArray("sideMenuLinks");
					AppData.setString("SIDEMENU_LINKS", sidemenulinks.toString());
				}

				if(data.has("permitOptions") && !data.isNull("permitOptions")) {
					PermitOptions permitOptions = new PermitOptions(data.getJSONObject("permitOptions"));
					AppData.setBoolean("PERMITS_ENABLED", permitOptions.isEnabledInApp());
					AppData.setString("PERMITS_SUBDOMAIN", permitOptions.getSubdomain());
				}

				// A single-zone whitelabel must resolve its zone before the strings request, since
				// loadWhitelabelSingleZone calls getServerStrings itself.
				if(Whitelabel.hasSingleZoneNumber()) {
					loadWhitelabelSingleZone();
				}
				else {
					getServerStrings();
				}

				GatedUtils.setupPubNub();

			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		}, ViewUtils::showApiErrorMessage);
	}

	private void loadWhitelabelSingleZone() {
		PRestService.zoneCheck(new HashMap<String, String>() {{
			put("zoneNumber", String.valueOf(Whitelabel.getSingleZoneNumber()));
		}}, response -> {
			try {
				Whitelabel.setSingleZone(new PZone(response.getJSONObject("data")));
				getServerStrings();
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		}, ViewUtils::showApiErrorMessage);
	}

	private void checkSplashDialog() {
		// The app-split dialog is shown only for this whitelabel, when the operator setting is on
		// and the user has not chosen parking before.
		if (Whitelabel.getId() == 237) {
			boolean dontShowDialog = AppData.getBoolean("DISABLE_APP_SPLIT_DIALOG", false);
			if (!Whitelabel.getOperatorSettings().isEnabled("show_app_split_dialog") || dontShowDialog) {
				checkGPS();
			} else {

				PDialog dialog = new PDialog(this, Strings.get(R.string.app_split_dialog_title),
						Strings.get(R.string.app_split_dialog_message));
				// The dialog stays open after a button tap. The parking button closes it and
				// remembers the choice, and the transit button leaves it open.
				dialog.manuallyDismissDialog = true;
				dialog.shouldStackButtons = true;
				dialog.okCallback = () -> {
					AppData.setBoolean("DISABLE_APP_SPLIT_DIALOG", true);
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					checkGPS();
				};
				dialog.cancelCallback = () -> {
					String deeplink = Whitelabel.getOperatorSettings().getString("transit_deeplink_android");
					// Opens the installed transit app if there is one; otherwise it opens its Play
					// Store page.
					Intent launchIntent = SplashActivity.this.getPackageManager().getLaunchIntentForPackage(deeplink);
					if (launchIntent == null) {
						launchIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(Whitelabel.getOperatorSettings().getString("transit_deeplink_android_playstore_url")));
					}
					SplashActivity.this.startActivity(launchIntent);

				};
				dialog.setPositiveButtonText(Strings.get(R.string.app_split_dialog_parking_button_title));
				dialog.setNegativeButtonText(Strings.get(R.string.app_split_dialog_transit_button_title));
				dialog.show();
			}
		} else {
			checkGPS();
		}
	}

	private void startGPS() {
		ServiceUtils.startGPSService(GPSService.class, this, SplashActivity.this, false);
		navigateForward();
	}

	private void checkGPS() {
		if(Whitelabel.getOperatorSettings().isEnabled("mobilegpsenabled")) {
			// Checks whether location permission (needed for GPS) is already granted to the app
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				//User is granted permission, start service
				startGPS();
			}
			else {
				// After an earlier refusal, the rationale dialog is shown instead of the system
				// prompt, and dismissing it moves on without GPS.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						android.Manifest.permission.ACCESS_FINE_LOCATION)) {
					//Show the GPS rationale dialog to the user; coming back from the location
					// settings runs the startup again.
					showGPSDialog(() -> settingsLoadStarted = false, this::navigateForward);
				} else {
					// Permit not currently granted, request permission
					ActivityCompat.requestPermissions(
							this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
							REQUEST_LOCATION_PERMISSIONS);
				}
			}
		}
		else {
			navigateForward();
		}
	}

	private void logInWithPin(String pin) {
		showSpinner(Strings.get(R.string.lw_progress_message));

		LoginUtils.logInWithPin(pin, () -> {
			hideSpinner();
			LoginUtils.loginComplete();
		}, () -> {
			hideSpinner();
			AppData.remove("PIN", "LOGIN_AUTOMATICALLY");
			Router.goFromRoot(LoginActivity.class);
		}, SplashActivity.this::hideSpinner);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Startup moves on whatever the result, and GPS is not started here even if permission was
		// just granted.
		navigateForward();
	}
}
