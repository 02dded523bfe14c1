/*
 * Lets the user enter a mobile number, pick a country prefix from a spinner built from an embedded
 * JSON country table, and confirm the number before being contacted by SMS or by call. onCreate
 * clears the stored phone session, then initViews fills the field from saved state or the device
 * line number, builds two non-cancelable progress dialogs, loads any stored account to decide
 * whether the back button shows, and loads the prefix list. Phone checks, session checks and
 * verification-code requests each run on a new thread through a task object that receives this
 * activity, while the matching progress dialog is shown. The handle methods read the status fields
 * of the JSON responses and move on to code verification, PIN creation, the PIN screen or login,
 * or show an error. progressDialog and reloadDialog are created only in initViews, so they must
 * exist before sendPhoneCheck, startSessionCheck or sendVerificationCode calls show() on them.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.veldavik.mobile.d.ApiClient;
import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.d.ContactMethod;
import com.veldavik.mobile.g.AccountInfo;
import com.veldavik.mobile.g.AppLog;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.AppState;
import com.veldavik.mobile.g.ConfirmDialog;
import com.veldavik.mobile.g.CountryItem;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.g.ParserOptions;
import com.veldavik.mobile.g.SessionParser;
import com.veldavik.mobile.g.Zone;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerificationActivity extends BaseActivity 
{

	/**
	 * Shown while a phone check or verification-code request runs. It is built in initViews and
	 * closed through dismissProgress; after clearDialogs it is null until initViews runs again.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Shown while a session check runs; handleSessionResponse dismisses it before it reads the
	 * response.
	 */
	private ProgressDialog reloadDialog;
	String pendingPhone ="";
	/**
	 * The number entry box; getPhoneDigits strips its text down to digits before the number is
	 * shown or used.
	 */
	private EditText phoneField;
	/**
	 * Assigned in initViews just before loadCountryList, which sets its selection listener.
	 */
	Spinner prefixSpinner;
	/**
	 * Built in loadCountryList from countryDataJson; its items array is also scanned there to
	 * preselect the preferred country.
	 */
	CountryPrefixAdapter prefixAdapter;
	Typeface fontTypeface;
	
	/**
	 * Account parsed from the stored session JSON in initViews, or null when nothing usable is
	 * stored; returnToStart and the back-button visibility both depend on it.
	 */
	private AccountInfo session;
	/**
	 * Hidden by default in initViews and made visible only when the stored account is signed in.
	 */
	private ImageView backButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupUI and initViews, because both look up views by id.
		setContentView(R.layout.activity_mobile_verification);
		// Runs before initViews, so the stored phone session is already cleared when the field is
		// filled from AppState or the device.
		checkExistingPhone();
        setupUI(findViewById(R.id.parent));
        initViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Releases the progress dialogs.
	 */
	@Override
	public void clearDialogs() {
		// Only the references are dropped; a dialog that is showing at that moment is not
		// dismissed by this method.
		progressDialog = null;
		reloadDialog = null;
	}
	
	@Override
	public void returnToStart() {
		Intent i = null;
		// With an active session the app's own launch intent is used. FLAG_ACTIVITY_CLEAR_TOP
		// removes any activities above an existing instance of that launch activity instead of
		// stacking a new one on top.
		if (session != null && session.isActive()) {
			i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			// Without a session, or with an inactive one, the user goes back to the welcome
			// screen.
			i = new Intent(this, WelcomeActivity.class);
		}
		startActivity(i);
		// finish removes this screen, so Back from the next screen does not return here.
		finish();
	}

	@Override
	public void goToCodeVerification() {
		Intent i = new Intent(this, CodeVerificationActivity.class);
		Bundle b2 = new Bundle();
		// isEmail=false tells the code screen that the code was sent for a phone number rather
		// than an email address.
		b2.putBoolean("isEmail", false);
		i.putExtras(b2);
		startActivity(i);
		// Finishing here means Back from code entry does not reopen number entry.
		finish();
	}
	
	
	/**
	 * Each object carries iso_code, phoneprefix and name, and each one becomes one CountryItem in
	 * array order. The first six entries come before the alphabetical run, so they sit at the
	 * front of the array. Some codes repeat with different prefixes (DO three times, XK three
	 * times, VA and KZ twice), and a few entries have a bare "+" prefix. Preselection stops at the
	 * first matching code, so a preferred country of "DO" selects the +1809 row.
	 */
	private String countryDataJson = "[" +
			
			"{\"iso_code\":\"US\",\"phoneprefix\":\"+1\",\"name\":\"United States\"}," +
			"{\"iso_code\":\"ES\",\"phoneprefix\":\"+34\",\"name\":\"Espa\u00f1a\"}," +
			"{\"iso_code\":\"CA\",\"phoneprefix\":\"+1\",\"name\":\"Canada\"}," +
			"{\"iso_code\":\"AU\",\"phoneprefix\":\"+61\",\"name\":\"Australia\"}," +
			"{\"iso_code\":\"AR\",\"phoneprefix\":\"+54\",\"name\":\"Argentina\"}," +
			"{\"iso_code\":\"GB\",\"phoneprefix\":\"+44\",\"name\":\"United Kingdom\"}," +
			
			
			
   "{\"iso_code\":\"IN\",\"phoneprefix\":\"+91\",\"name\":\"\u092d\u093e\u0930\u0924\"},"+
   "{\"iso_code\":\"AF\",\"phoneprefix\":\"+93\",\"name\":\"\u0627\u0641\u063a\u0627\u0646\u0633\u062a\u0627\u0646\"},"+
   "{\"iso_code\":\"AX\",\"phoneprefix\":\"+358\",\"name\":\"\u00c5land\"},"+
   "{\"iso_code\":\"AL\",\"phoneprefix\":\"+355\",\"name\":\"Shqip\u00ebria\"},"+
   "{\"iso_code\":\"DZ\",\"phoneprefix\":\"+213\",\"name\":\"\u0627\u0644\u062c\u0632\u0627\u0626\u0631\"},"+
   "{\"iso_code\":\"AS\",\"phoneprefix\":\"+1684\",\"name\":\"American Samoa\"},"+
   "{\"iso_code\":\"AD\",\"phoneprefix\":\"+376\",\"name\":\"Andorra\"},"+
   "{\"iso_code\":\"AO\",\"phoneprefix\":\"+244\",\"name\":\"Angola\"},"+
   "{\"iso_code\":\"AI\",\"phoneprefix\":\"+1264\",\"name\":\"Anguilla\"},"+
   "{\"iso_code\":\"AQ\",\"phoneprefix\":\"+\",\"name\":\"\"},"+
   "{\"iso_code\":\"AG\",\"phoneprefix\":\"+1268\",\"name\":\"Antigua and Barbuda\"},"+
   "{\"iso_code\":\"AM\",\"phoneprefix\":\"+374\",\"name\":\"\u0540\u0561\u0575\u0561\u057d\u057f\u0561\u0576\"},"+
   "{\"iso_code\":\"AW\",\"phoneprefix\":\"+297\",\"name\":\"Aruba\"},"+
   "{\"iso_code\":\"SH\",\"phoneprefix\":\"+247\",\"name\":\"Ascension Island\"},"+
   "{\"iso_code\":\"AT\",\"phoneprefix\":\"+43\",\"name\":\"\u00d6sterreich\"},"+
   "{\"iso_code\":\"AZ\",\"phoneprefix\":\"+994\",\"name\":\"Az\u0259rbaycan\"},"+
   "{\"iso_code\":\"BS\",\"phoneprefix\":\"+1242\",\"name\":\"Bahamas\"},"+
   "{\"iso_code\":\"BH\",\"phoneprefix\":\"+973\",\"name\":\"\u200f\u0627\u0644\u0628\u062d\u0631\u064a\u0646\"},"+
   "{\"iso_code\":\"BD\",\"phoneprefix\":\"+880\",\"name\":\"Bangladesh\"},"+
   "{\"iso_code\":\"BB\",\"phoneprefix\":\"+1246\",\"name\":\"Barbados\"},"+
   "{\"iso_code\":\"BY\",\"phoneprefix\":\"+375\",\"name\":\"\u0411\u0435\u043b\u0430\u0440\u0443\u0301\u0441\u044c\"},"+
   "{\"iso_code\":\"BE\",\"phoneprefix\":\"+32\",\"name\":\"Belgi\u00eb\"},"+
   "{\"iso_code\":\"BZ\",\"phoneprefix\":\"+501\",\"name\":\"Belize\"},"+
   "{\"iso_code\":\"BJ\",\"phoneprefix\":\"+229\",\"name\":\"B\u00e9nin\"},"+
   "{\"iso_code\":\"BM\",\"phoneprefix\":\"+1441\",\"name\":\"Bermuda\"},"+
   "{\"iso_code\":\"BT\",\"phoneprefix\":\"+975\",\"name\":\"\u02bcbrug-yul\"},"+
   "{\"iso_code\":\"BO\",\"phoneprefix\":\"+591\",\"name\":\"Bolivia\"},"+
   "{\"iso_code\":\"BQ\",\"phoneprefix\":\"+5997\",\"name\":\"Bonaire\"},"+
   "{\"iso_code\":\"BA\",\"phoneprefix\":\"+387\",\"name\":\"Bosna i Hercegovina\"},"+
   "{\"iso_code\":\"BW\",\"phoneprefix\":\"+267\",\"name\":\"Botswana\"},"+
   "{\"iso_code\":\"BV\",\"phoneprefix\":\"+\",\"name\":\"Bouvet\u00f8ya\"},"+
   "{\"iso_code\":\"BR\",\"phoneprefix\":\"+55\",\"name\":\"Brasil\"},"+
   "{\"iso_code\":\"IO\",\"phoneprefix\":\"+246\",\"name\":\"British Indian Ocean Territory\"},"+
   "{\"iso_code\":\"VG\",\"phoneprefix\":\"+1284\",\"name\":\"British Virgin Islands\"},"+
   "{\"iso_code\":\"BN\",\"phoneprefix\":\"+673\",\"name\":\"Negara Brunei Darussalam\"},"+
   "{\"iso_code\":\"BG\",\"phoneprefix\":\"+359\",\"name\":\"\u0411\u044a\u043b\u0433\u0430\u0440\u0438\u044f\"},"+
   "{\"iso_code\":\"BF\",\"phoneprefix\":\"+226\",\"name\":\"Burkina Faso\"},"+
   "{\"iso_code\":\"BI\",\"phoneprefix\":\"+257\",\"name\":\"Burundi\"},"+
   "{\"iso_code\":\"KH\",\"phoneprefix\":\"+855\",\"name\":\"K\u00e2mp\u016dch\u00e9a\"},"+
   "{\"iso_code\":\"CM\",\"phoneprefix\":\"+237\",\"name\":\"Cameroon\"},"+
   "{\"iso_code\":\"CV\",\"phoneprefix\":\"+238\",\"name\":\"Cabo Verde\"},"+
   "{\"iso_code\":\"KY\",\"phoneprefix\":\"+1345\",\"name\":\"Cayman Islands\"},"+
   "{\"iso_code\":\"CF\",\"phoneprefix\":\"+236\",\"name\":\"K\u00f6d\u00f6r\u00f6s\u00ease t\u00ee B\u00eaafr\u00eeka\"},"+
   "{\"iso_code\":\"TD\",\"phoneprefix\":\"+235\",\"name\":\"Tchad\"},"+
   "{\"iso_code\":\"CL\",\"phoneprefix\":\"+56\",\"name\":\"Chile\"},"+
   "{\"iso_code\":\"CN\",\"phoneprefix\":\"+86\",\"name\":\"\u4e2d\u56fd\"},"+
   "{\"iso_code\":\"CX\",\"phoneprefix\":\"+61\",\"name\":\"Christmas Island\"},"+
   "{\"iso_code\":\"CC\",\"phoneprefix\":\"+61\",\"name\":\"Cocos (Keeling) Islands\"},"+
   "{\"iso_code\":\"CO\",\"phoneprefix\":\"+57\",\"name\":\"Colombia\"},"+
   "{\"iso_code\":\"KM\",\"phoneprefix\":\"+269\",\"name\":\"Komori\"},"+
   "{\"iso_code\":\"CG\",\"phoneprefix\":\"+242\",\"name\":\"R\u00e9publique du Congo\"},"+
   "{\"iso_code\":\"CD\",\"phoneprefix\":\"+243\",\"name\":\"R\u00e9publique d\u00e9mocratique du Congo\"},"+
   "{\"iso_code\":\"CK\",\"phoneprefix\":\"+682\",\"name\":\"Cook Islands\"},"+
   "{\"iso_code\":\"CR\",\"phoneprefix\":\"+506\",\"name\":\"Costa Rica\"},"+
   "{\"iso_code\":\"HR\",\"phoneprefix\":\"+385\",\"name\":\"Hrvatska\"},"+
   "{\"iso_code\":\"CU\",\"phoneprefix\":\"+53\",\"name\":\"Cuba\"},"+
   "{\"iso_code\":\"CW\",\"phoneprefix\":\"+5999\",\"name\":\"Cura\u00e7ao\"},"+
   "{\"iso_code\":\"CY\",\"phoneprefix\":\"+357\",\"name\":\"\u039a\u03cd\u03c0\u03c1\u03bf\u03c2\"},"+
   "{\"iso_code\":\"CZ\",\"phoneprefix\":\"+420\",\"name\":\"\u010cesk\u00e1 republika\"},"+
   "{\"iso_code\":\"DK\",\"phoneprefix\":\"+45\",\"name\":\"Danmark\"},"+
   "{\"iso_code\":\"DJ\",\"phoneprefix\":\"+253\",\"name\":\"Djibouti\"},"+
   "{\"iso_code\":\"DM\",\"phoneprefix\":\"+1767\",\"name\":\"Dominica\"},"+
   "{\"iso_code\":\"DO\",\"phoneprefix\":\"+1809\",\"name\":\"Rep\u00fablica Dominicana\"},"+
   "{\"iso_code\":\"DO\",\"phoneprefix\":\"+1829\",\"name\":\"Rep\u00fablica Dominicana\"},"+
   "{\"iso_code\":\"DO\",\"phoneprefix\":\"+1849\",\"name\":\"Rep\u00fablica Dominicana\"},"+
   "{\"iso_code\":\"EC\",\"phoneprefix\":\"+593\",\"name\":\"Ecuador\"},"+
   "{\"iso_code\":\"EG\",\"phoneprefix\":\"+20\",\"name\":\"\u0645\u0635\u0631\u200e\"},"+
   "{\"iso_code\":\"SV\",\"phoneprefix\":\"+503\",\"name\":\"El Salvador\"},"+
   "{\"iso_code\":\"GQ\",\"phoneprefix\":\"+240\",\"name\":\"Guinea Ecuatorial\"},"+
   "{\"iso_code\":\"ER\",\"phoneprefix\":\"+291\",\"name\":\"\u12a4\u122d\u1275\u122b\"},"+
   "{\"iso_code\":\"EE\",\"phoneprefix\":\"+372\",\"name\":\"Eesti\"},"+
   "{\"iso_code\":\"ET\",\"phoneprefix\":\"+251\",\"name\":\"\u12a2\u1275\u12ee\u1335\u12eb\"},"+
   "{\"iso_code\":\"FK\",\"phoneprefix\":\"+500\",\"name\":\"Falkland Islands\"},"+
   "{\"iso_code\":\"FO\",\"phoneprefix\":\"+298\",\"name\":\"F\u00f8royar\"},"+
   "{\"iso_code\":\"FJ\",\"phoneprefix\":\"+679\",\"name\":\"Fiji\"},"+
   "{\"iso_code\":\"FI\",\"phoneprefix\":\"+358\",\"name\":\"Suomi\"},"+
   "{\"iso_code\":\"FR\",\"phoneprefix\":\"+33\",\"name\":\"France\"},"+
   "{\"iso_code\":\"GF\",\"phoneprefix\":\"+594\",\"name\":\"Guyane fran\u00e7aise\"},"+
   "{\"iso_code\":\"PF\",\"phoneprefix\":\"+689\",\"name\":\"Polyn\u00e9sie fran\u00e7aise\"},"+
   "{\"iso_code\":\"TF\",\"phoneprefix\":\"+\",\"name\":\"Territoire des Terres australes et antarctiques fran\u00e7aises\"},"+
   "{\"iso_code\":\"GA\",\"phoneprefix\":\"+241\",\"name\":\"Gabon\"},"+
   "{\"iso_code\":\"GM\",\"phoneprefix\":\"+220\",\"name\":\"Gambia\"},"+
   "{\"iso_code\":\"GE\",\"phoneprefix\":\"+995\",\"name\":\"\u10e1\u10d0\u10e5\u10d0\u10e0\u10d7\u10d5\u10d4\u10da\u10dd\"},"+
   "{\"iso_code\":\"DE\",\"phoneprefix\":\"+49\",\"name\":\"Deutschland\"},"+
   "{\"iso_code\":\"GH\",\"phoneprefix\":\"+233\",\"name\":\"Ghana\"},"+
   "{\"iso_code\":\"GI\",\"phoneprefix\":\"+350\",\"name\":\"Gibraltar\"},"+
   "{\"iso_code\":\"GR\",\"phoneprefix\":\"+30\",\"name\":\"\u0395\u03bb\u03bb\u03ac\u03b4\u03b1\"},"+
   "{\"iso_code\":\"GL\",\"phoneprefix\":\"+299\",\"name\":\"Kalaallit Nunaat\"},"+
   "{\"iso_code\":\"GD\",\"phoneprefix\":\"+1473\",\"name\":\"Grenada\"},"+
   "{\"iso_code\":\"GP\",\"phoneprefix\":\"+590\",\"name\":\"Guadeloupe\"},"+
   "{\"iso_code\":\"GU\",\"phoneprefix\":\"+1671\",\"name\":\"Guam\"},"+
   "{\"iso_code\":\"GT\",\"phoneprefix\":\"+502\",\"name\":\"Guatemala\"},"+
   "{\"iso_code\":\"GG\",\"phoneprefix\":\"+44\",\"name\":\"Guernsey\"},"+
   "{\"iso_code\":\"GN\",\"phoneprefix\":\"+224\",\"name\":\"Guin\u00e9e\"},"+
   "{\"iso_code\":\"GW\",\"phoneprefix\":\"+245\",\"name\":\"Guin\u00e9-Bissau\"},"+
   "{\"iso_code\":\"GY\",\"phoneprefix\":\"+592\",\"name\":\"Guyana\"},"+
   "{\"iso_code\":\"HT\",\"phoneprefix\":\"+509\",\"name\":\"Ha\u00efti\"},"+
   "{\"iso_code\":\"HM\",\"phoneprefix\":\"+\",\"name\":\"Heard Island and McDonald Islands\"},"+
   "{\"iso_code\":\"VA\",\"phoneprefix\":\"+39066\",\"name\":\"Vaticano\"},"+
   "{\"iso_code\":\"VA\",\"phoneprefix\":\"+379\",\"name\":\"Vaticano\"},"+
   "{\"iso_code\":\"HN\",\"phoneprefix\":\"+504\",\"name\":\"Honduras\"},"+
   "{\"iso_code\":\"HK\",\"phoneprefix\":\"+852\",\"name\":\"Hong Kong\"},"+
   "{\"iso_code\":\"HU\",\"phoneprefix\":\"+36\",\"name\":\"Magyarorsz\u00e1g\"},"+
   "{\"iso_code\":\"IS\",\"phoneprefix\":\"+354\",\"name\":\"\u00cdsland\"},"+
   "{\"iso_code\":\"ID\",\"phoneprefix\":\"+62\",\"name\":\"Indonesia\"},"+
   "{\"iso_code\":\"CI\",\"phoneprefix\":\"+225\",\"name\":\"C\u00f4te d'Ivoire\"},"+
   "{\"iso_code\":\"IR\",\"phoneprefix\":\"+98\",\"name\":\"Ir\u0101n\"},"+
   "{\"iso_code\":\"IQ\",\"phoneprefix\":\"+964\",\"name\":\"\u0627\u0644\u0639\u0631\u0627\u0642\"},"+
   "{\"iso_code\":\"IE\",\"phoneprefix\":\"+353\",\"name\":\"\u00c9ire\"},"+
   "{\"iso_code\":\"IM\",\"phoneprefix\":\"+44\",\"name\":\"Isle of Man\"},"+
   "{\"iso_code\":\"IL\",\"phoneprefix\":\"+972\",\"name\":\"\u05d9\u05b4\u05e9\u05b0\u05c2\u05e8\u05b8\u05d0\u05b5\u05dc\"},"+
   "{\"iso_code\":\"IT\",\"phoneprefix\":\"+39\",\"name\":\"Italia\"},"+
   "{\"iso_code\":\"JM\",\"phoneprefix\":\"+1876\",\"name\":\"Jamaica\"},"+
   "{\"iso_code\":\"JP\",\"phoneprefix\":\"+81\",\"name\":\"\u65e5\u672c\"},"+
   "{\"iso_code\":\"JE\",\"phoneprefix\":\"+44\",\"name\":\"Jersey\"},"+
   "{\"iso_code\":\"JO\",\"phoneprefix\":\"+962\",\"name\":\"\u0627\u0644\u0623\u0631\u062f\u0646\"},"+
   "{\"iso_code\":\"KZ\",\"phoneprefix\":\"+76\",\"name\":\"\u049a\u0430\u0437\u0430\u049b\u0441\u0442\u0430\u043d\"},"+
   "{\"iso_code\":\"KZ\",\"phoneprefix\":\"+77\",\"name\":\"\u049a\u0430\u0437\u0430\u049b\u0441\u0442\u0430\u043d\"},"+
   "{\"iso_code\":\"KE\",\"phoneprefix\":\"+254\",\"name\":\"Kenya\"},"+
   "{\"iso_code\":\"KI\",\"phoneprefix\":\"+686\",\"name\":\"Kiribati\"},"+
   "{\"iso_code\":\"KW\",\"phoneprefix\":\"+965\",\"name\":\"\u0627\u0644\u0643\u0648\u064a\u062a\"},"+
   "{\"iso_code\":\"KG\",\"phoneprefix\":\"+996\",\"name\":\"\u041a\u044b\u0440\u0433\u044b\u0437\u0441\u0442\u0430\u043d\"},"+
   "{\"iso_code\":\"LA\",\"phoneprefix\":\"+856\",\"name\":\"\u0eaa\u0e9b\u0e9b\u0ea5\u0eb2\u0ea7\"},"+
   "{\"iso_code\":\"LV\",\"phoneprefix\":\"+371\",\"name\":\"Latvija\"},"+
   "{\"iso_code\":\"LB\",\"phoneprefix\":\"+961\",\"name\":\"\u0644\u0628\u0646\u0627\u0646\"},"+
   "{\"iso_code\":\"LS\",\"phoneprefix\":\"+266\",\"name\":\"Lesotho\"},"+
   "{\"iso_code\":\"LR\",\"phoneprefix\":\"+231\",\"name\":\"Liberia\"},"+
   "{\"iso_code\":\"LY\",\"phoneprefix\":\"+218\",\"name\":\"\u200f\u0644\u064a\u0628\u064a\u0627\"},"+
   "{\"iso_code\":\"LI\",\"phoneprefix\":\"+423\",\"name\":\"Liechtenstein\"},"+
   "{\"iso_code\":\"LT\",\"phoneprefix\":\"+370\",\"name\":\"Lietuva\"},"+
   "{\"iso_code\":\"LU\",\"phoneprefix\":\"+352\",\"name\":\"Luxembourg\"},"+
   "{\"iso_code\":\"MO\",\"phoneprefix\":\"+853\",\"name\":\"\u6fb3\u9580\"},"+
   "{\"iso_code\":\"MK\",\"phoneprefix\":\"+389\",\"name\":\"\u041c\u0430\u043a\u0435\u0434\u043e\u043d\u0438\u0458\u0430\"},"+
   "{\"iso_code\":\"MG\",\"phoneprefix\":\"+261\",\"name\":\"Madagasikara\"},"+
   "{\"iso_code\":\"MW\",\"phoneprefix\":\"+265\",\"name\":\"Malawi\"},"+
   "{\"iso_code\":\"MY\",\"phoneprefix\":\"+60\",\"name\":\"Malaysia\"},"+
   "{\"iso_code\":\"MV\",\"phoneprefix\":\"+960\",\"name\":\"Maldives\"},"+
   "{\"iso_code\":\"ML\",\"phoneprefix\":\"+223\",\"name\":\"Mali\"},"+
   "{\"iso_code\":\"MT\",\"phoneprefix\":\"+356\",\"name\":\"Malta\"},"+
   "{\"iso_code\":\"MH\",\"phoneprefix\":\"+692\",\"name\":\"M\u0327aje\u013c\"},"+
   "{\"iso_code\":\"MQ\",\"phoneprefix\":\"+596\",\"name\":\"Martinique\"},"+
   "{\"iso_code\":\"MR\",\"phoneprefix\":\"+222\",\"name\":\"\u0645\u0648\u0631\u064a\u062a\u0627\u0646\u064a\u0627\"},"+
   "{\"iso_code\":\"MU\",\"phoneprefix\":\"+230\",\"name\":\"Maurice\"},"+
   "{\"iso_code\":\"YT\",\"phoneprefix\":\"+262\",\"name\":\"Mayotte\"},"+
   "{\"iso_code\":\"MX\",\"phoneprefix\":\"+52\",\"name\":\"M\u00e9xico\"},"+
   "{\"iso_code\":\"FM\",\"phoneprefix\":\"+691\",\"name\":\"Micronesia\"},"+
   "{\"iso_code\":\"MD\",\"phoneprefix\":\"+373\",\"name\":\"Moldova\"},"+
   "{\"iso_code\":\"MC\",\"phoneprefix\":\"+377\",\"name\":\"Monaco\"},"+
   "{\"iso_code\":\"MN\",\"phoneprefix\":\"+976\",\"name\":\"\u041c\u043e\u043d\u0433\u043e\u043b \u0443\u043b\u0441\"},"+
   "{\"iso_code\":\"ME\",\"phoneprefix\":\"+382\",\"name\":\"\u0426\u0440\u043d\u0430 \u0413\u043e\u0440\u0430\"},"+
   "{\"iso_code\":\"MS\",\"phoneprefix\":\"+1664\",\"name\":\"Montserrat\"},"+
   "{\"iso_code\":\"MA\",\"phoneprefix\":\"+212\",\"name\":\"\u0627\u0644\u0645\u063a\u0631\u0628\"},"+
   "{\"iso_code\":\"MZ\",\"phoneprefix\":\"+258\",\"name\":\"Mo\u00e7ambique\"},"+
   "{\"iso_code\":\"MM\",\"phoneprefix\":\"+95\",\"name\":\"Myanma\"},"+
   "{\"iso_code\":\"NA\",\"phoneprefix\":\"+264\",\"name\":\"Namibia\"},"+
   "{\"iso_code\":\"NR\",\"phoneprefix\":\"+674\",\"name\":\"Nauru\"},"+
   "{\"iso_code\":\"NP\",\"phoneprefix\":\"+977\",\"name\":\"\u0928\u092a\u0932\"},"+
   "{\"iso_code\":\"NL\",\"phoneprefix\":\"+31\",\"name\":\"Nederland\"},"+
   "{\"iso_code\":\"NC\",\"phoneprefix\":\"+687\",\"name\":\"Nouvelle-Cal\u00e9donie\"},"+
   "{\"iso_code\":\"NZ\",\"phoneprefix\":\"+64\",\"name\":\"New Zealand\"},"+
   "{\"iso_code\":\"NI\",\"phoneprefix\":\"+505\",\"name\":\"Nicaragua\"},"+
   "{\"iso_code\":\"NE\",\"phoneprefix\":\"+227\",\"name\":\"Niger\"},"+
   "{\"iso_code\":\"NG\",\"phoneprefix\":\"+234\",\"name\":\"Nigeria\"},"+
   "{\"iso_code\":\"NU\",\"phoneprefix\":\"+683\",\"name\":\"Niu\u0113\"},"+
   "{\"iso_code\":\"NF\",\"phoneprefix\":\"+672\",\"name\":\"Norfolk Island\"},"+
   "{\"iso_code\":\"KP\",\"phoneprefix\":\"+850\",\"name\":\"\ubd81\ud55c\"},"+
   "{\"iso_code\":\"MP\",\"phoneprefix\":\"+1670\",\"name\":\"Northern Mariana Islands\"},"+
   "{\"iso_code\":\"NO\",\"phoneprefix\":\"+47\",\"name\":\"Norge\"},"+
   "{\"iso_code\":\"OM\",\"phoneprefix\":\"+968\",\"name\":\"\u0639\u0645\u0627\u0646\"},"+
   "{\"iso_code\":\"PK\",\"phoneprefix\":\"+92\",\"name\":\"Pakistan\"},"+
   "{\"iso_code\":\"PW\",\"phoneprefix\":\"+680\",\"name\":\"Palau\"},"+
   "{\"iso_code\":\"PS\",\"phoneprefix\":\"+970\",\"name\":\"\u0641\u0644\u0633\u0637\u064a\u0646\"},"+
   "{\"iso_code\":\"PA\",\"phoneprefix\":\"+507\",\"name\":\"Panam\u00e1\"},"+
   "{\"iso_code\":\"PG\",\"phoneprefix\":\"+675\",\"name\":\"Papua Niugini\"},"+
   "{\"iso_code\":\"PY\",\"phoneprefix\":\"+595\",\"name\":\"Paraguay\"},"+
   "{\"iso_code\":\"PE\",\"phoneprefix\":\"+51\",\"name\":\"Per\u00fa\"},"+
   "{\"iso_code\":\"PH\",\"phoneprefix\":\"+63\",\"name\":\"Pilipinas\"},"+
   "{\"iso_code\":\"PN\",\"phoneprefix\":\"+64\",\"name\":\"Pitcairn Islands\"},"+
   "{\"iso_code\":\"PL\",\"phoneprefix\":\"+48\",\"name\":\"Polska\"},"+
   "{\"iso_code\":\"PT\",\"phoneprefix\":\"+351\",\"name\":\"Portugal\"},"+
   "{\"iso_code\":\"PR\",\"phoneprefix\":\"+1787\",\"name\":\"Puerto Rico\"},"+
   "{\"iso_code\":\"PR\",\"phoneprefix\":\"+1939\",\"name\":\"Puerto Rico\"},"+
   "{\"iso_code\":\"QA\",\"phoneprefix\":\"+974\",\"name\":\"\u0642\u0637\u0631\"},"+
   "{\"iso_code\":\"XK\",\"phoneprefix\":\"+377\",\"name\":\"Republika e Kosov\u00ebs\"},"+
   "{\"iso_code\":\"XK\",\"phoneprefix\":\"+381\",\"name\":\"Republika e Kosov\u00ebs\"},"+
   "{\"iso_code\":\"XK\",\"phoneprefix\":\"+386\",\"name\":\"Republika e Kosov\u00ebs\"},"+
   "{\"iso_code\":\"RE\",\"phoneprefix\":\"+262\",\"name\":\"La R\u00e9union\"},"+
   "{\"iso_code\":\"RO\",\"phoneprefix\":\"+40\",\"name\":\"Rom\u00e2nia\"},"+
   "{\"iso_code\":\"RU\",\"phoneprefix\":\"+7\",\"name\":\"\u0420\u043e\u0441\u0441\u0438\u044f\"},"+
   "{\"iso_code\":\"RW\",\"phoneprefix\":\"+250\",\"name\":\"Rwanda\"},"+
   "{\"iso_code\":\"BL\",\"phoneprefix\":\"+590\",\"name\":\"Saint-Barth\u00e9lemy\"},"+
   "{\"iso_code\":\"SH\",\"phoneprefix\":\"+290\",\"name\":\"Saint Helena\"},"+
   "{\"iso_code\":\"KN\",\"phoneprefix\":\"+1869\",\"name\":\"Saint Kitts and Nevis\"},"+
   "{\"iso_code\":\"LC\",\"phoneprefix\":\"+1758\",\"name\":\"Saint Lucia\"},"+
   "{\"iso_code\":\"MF\",\"phoneprefix\":\"+590\",\"name\":\"Saint-Martin\"},"+
   "{\"iso_code\":\"PM\",\"phoneprefix\":\"+508\",\"name\":\"Saint-Pierre-et-Miquelon\"},"+
   "{\"iso_code\":\"VC\",\"phoneprefix\":\"+1784\",\"name\":\"Saint Vincent and the Grenadines\"},"+
   "{\"iso_code\":\"WS\",\"phoneprefix\":\"+685\",\"name\":\"Samoa\"},"+
   "{\"iso_code\":\"SM\",\"phoneprefix\":\"+378\",\"name\":\"San Marino\"},"+
   "{\"iso_code\":\"ST\",\"phoneprefix\":\"+239\",\"name\":\"S\u00e3o Tom\u00e9 e Pr\u00edncipe\"},"+
   "{\"iso_code\":\"SA\",\"phoneprefix\":\"+966\",\"name\":\"\u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629\"},"+
   "{\"iso_code\":\"SN\",\"phoneprefix\":\"+221\",\"name\":\"S\u00e9n\u00e9gal\"},"+
   "{\"iso_code\":\"RS\",\"phoneprefix\":\"+381\",\"name\":\"\u0421\u0440\u0431\u0438\u0458\u0430\"},"+
   "{\"iso_code\":\"SC\",\"phoneprefix\":\"+248\",\"name\":\"Seychelles\"},"+
   "{\"iso_code\":\"SL\",\"phoneprefix\":\"+232\",\"name\":\"Sierra Leone\"},"+
   "{\"iso_code\":\"SG\",\"phoneprefix\":\"+65\",\"name\":\"Singapore\"},"+
   "{\"iso_code\":\"SX\",\"phoneprefix\":\"+1721\",\"name\":\"Sint Maarten\"},"+
   "{\"iso_code\":\"SK\",\"phoneprefix\":\"+421\",\"name\":\"Slovensko\"},"+
   "{\"iso_code\":\"SI\",\"phoneprefix\":\"+386\",\"name\":\"Slovenija\"},"+
   "{\"iso_code\":\"SB\",\"phoneprefix\":\"+677\",\"name\":\"Solomon Islands\"},"+
   "{\"iso_code\":\"SO\",\"phoneprefix\":\"+252\",\"name\":\"Soomaaliya\"},"+
   "{\"iso_code\":\"ZA\",\"phoneprefix\":\"+27\",\"name\":\"South Africa\"},"+
   "{\"iso_code\":\"GS\",\"phoneprefix\":\"+500\",\"name\":\"South Georgia\"},"+
   "{\"iso_code\":\"KR\",\"phoneprefix\":\"+82\",\"name\":\"\ub300\ud55c\ubbfc\uad6d\"},"+
   "{\"iso_code\":\"SS\",\"phoneprefix\":\"+211\",\"name\":\"South Sudan\"},"+
   "{\"iso_code\":\"LK\",\"phoneprefix\":\"+94\",\"name\":\"\u015br\u012b la\u1e43k\u0101va\"},"+
   "{\"iso_code\":\"SD\",\"phoneprefix\":\"+249\",\"name\":\"\u0627\u0644\u0633\u0648\u062f\u0627\u0646\"},"+
   "{\"iso_code\":\"SR\",\"phoneprefix\":\"+597\",\"name\":\"Suriname\"},"+
   "{\"iso_code\":\"SJ\",\"phoneprefix\":\"+4779\",\"name\":\"Svalbard og Jan Mayen\"},"+
   "{\"iso_code\":\"SZ\",\"phoneprefix\":\"+268\",\"name\":\"Swaziland\"},"+
   "{\"iso_code\":\"SE\",\"phoneprefix\":\"+46\",\"name\":\"Sverige\"},"+
   "{\"iso_code\":\"CH\",\"phoneprefix\":\"+41\",\"name\":\"Schweiz\"},"+
   "{\"iso_code\":\"SY\",\"phoneprefix\":\"+963\",\"name\":\"\u0633\u0648\u0631\u064a\u0627\"},"+
   "{\"iso_code\":\"TW\",\"phoneprefix\":\"+886\",\"name\":\"\u81fa\u7063\"},"+
   "{\"iso_code\":\"TJ\",\"phoneprefix\":\"+992\",\"name\":\"\u0422\u043e\u04b7\u0438\u043a\u0438\u0441\u0442\u043e\u043d\"},"+
   "{\"iso_code\":\"TZ\",\"phoneprefix\":\"+255\",\"name\":\"Tanzania\"},"+
   "{\"iso_code\":\"TH\",\"phoneprefix\":\"+66\",\"name\":\"\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28\u0e44\u0e17\u0e22\"},"+
   "{\"iso_code\":\"TL\",\"phoneprefix\":\"+670\",\"name\":\"Timor-Leste\"},"+
   "{\"iso_code\":\"TG\",\"phoneprefix\":\"+228\",\"name\":\"Togo\"},"+
   "{\"iso_code\":\"TK\",\"phoneprefix\":\"+690\",\"name\":\"Tokelau\"},"+
   "{\"iso_code\":\"TO\",\"phoneprefix\":\"+676\",\"name\":\"Tonga\"},"+
   "{\"iso_code\":\"TT\",\"phoneprefix\":\"+1868\",\"name\":\"Trinidad and Tobago\"},"+
   "{\"iso_code\":\"TN\",\"phoneprefix\":\"+216\",\"name\":\"\u062a\u0648\u0646\u0633\"},"+
   "{\"iso_code\":\"TR\",\"phoneprefix\":\"+90\",\"name\":\"T\u00fcrkiye\"},"+
   "{\"iso_code\":\"TM\",\"phoneprefix\":\"+993\",\"name\":\"T\u00fcrkmenistan\"},"+
   "{\"iso_code\":\"TC\",\"phoneprefix\":\"+1649\",\"name\":\"Turks and Caicos Islands\"},"+
   "{\"iso_code\":\"TV\",\"phoneprefix\":\"+688\",\"name\":\"Tuvalu\"},"+
   "{\"iso_code\":\"UG\",\"phoneprefix\":\"+256\",\"name\":\"Uganda\"},"+
   "{\"iso_code\":\"UA\",\"phoneprefix\":\"+380\",\"name\":\"\u0423\u043a\u0440\u0430\u0457\u043d\u0430\"},"+
   "{\"iso_code\":\"AE\",\"phoneprefix\":\"+971\",\"name\":\"\u062f\u0648\u0644\u0629 \u0627\u0644\u0625\u0645\u0627\u0631\u0627\u062a \u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u0627\u0644\u0645\u062a\u062d\u062f\u0629\"},"+
   "{\"iso_code\":\"UM\",\"phoneprefix\":\"+\",\"name\":\"United States Minor Outlying Islands\"},"+
   "{\"iso_code\":\"VI\",\"phoneprefix\":\"+1340\",\"name\":\"United States Virgin Islands\"},"+
   "{\"iso_code\":\"UY\",\"phoneprefix\":\"+598\",\"name\":\"Uruguay\"},"+
   "{\"iso_code\":\"UZ\",\"phoneprefix\":\"+998\",\"name\":\"O\u2018zbekiston\"},"+
   "{\"iso_code\":\"VU\",\"phoneprefix\":\"+678\",\"name\":\"Vanuatu\"},"+
   "{\"iso_code\":\"VE\",\"phoneprefix\":\"+58\",\"name\":\"Venezuela\"},"+
   "{\"iso_code\":\"VN\",\"phoneprefix\":\"+84\",\"name\":\"Vi\u1ec7t Nam\"},"+
   "{\"iso_code\":\"WF\",\"phoneprefix\":\"+681\",\"name\":\"Wallis et Futuna\"},"+
   "{\"iso_code\":\"EH\",\"phoneprefix\":\"+212\",\"name\":\"\u0627\u0644\u0635\u062d\u0631\u0627\u0621 \u0627\u0644\u063a\u0631\u0628\u064a\u0629\"},"+
   "{\"iso_code\":\"YE\",\"phoneprefix\":\"+967\",\"name\":\"\u0627\u0644\u064a\u064e\u0645\u064e\u0646\"},"+
   "{\"iso_code\":\"ZM\",\"phoneprefix\":\"+260\",\"name\":\"Zambia\"},"+
   "{\"iso_code\":\"ZW\",\"phoneprefix\":\"+263\",\"name\":\"Zimbabwe\"}"+
   "]";
	
	
	/**
	 * Loads the list of supported countries.
	 */
	private void loadCountryList() {
		// Alias of this activity, passed as both of the adapter's leading arguments.
		final MobileVerificationActivity me = this;
		try {
			// The whole table is parsed on every call. prefixAdapter is only assigned when every
			// element parses; on a JSONException the trace is printed and the adapter keeps its
			// previous value.
			JSONArray countries = new JSONArray(countryDataJson);
			// The array is sized from the parsed length, and each element is cast to JSONObject
			// before it is wrapped.
			final CountryItem[] items = new CountryItem[countries.length()];
			for (int i = 0; i < countries.length(); i++) {
				items[i] = new CountryItem((JSONObject)countries.get(i));
			}

			prefixAdapter = new CountryPrefixAdapter(me, me, R.layout.spinner_row, R.id.spinnerRow, items);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		// runOnUiThread runs the task at once when called on the UI thread, as it is from
		// onCreate, so the spinner is set up before the listener below is attached.
		runOnUiThread(new SpinnerSetupTask(this));
		
		// The listener is attached after the adapter exists, and the preselection below comes
		// after the listener, so the listener is in place for that selection.
		prefixSpinner.setOnItemSelectedListener(new PrefixSelectedListener(this));
		
		// preselect a prefix based on the preference country code
		final String cc = AppPrefs.getPreferredCountry(this);
		if (cc != null) {
			for (CountryItem ci : prefixAdapter.items) {
				if (cc.equalsIgnoreCase(ci.getCode())) {
					runOnUiThread(new PreselectPrefixTask(this, ci));
					break;
				}
			}
		}
	}

	private String readDevicePhoneNumber() {
		// getLine1Number can return null or an empty string, depending on the SIM and the carrier.
		String phone = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		// Only an 11-character number that starts with "1" is shortened. "15551234567" becomes
		// "5551234567", while "+15551234567" has 12 characters and passes through unchanged.
		if (phone != null && !phone.isEmpty() && phone.length() == 11 && phone.substring(0, 1).equals("1")) {
			// strip leading 1: normalize to 10 digit phone
			phone = phone.substring(1);
		}
		// The log line runs before the null check, so it can print "phone = null".
		AppLog.log("phone = " + phone);
		// Callers always get a non-null string; a null line number becomes "", which leaves the
		// field empty.
		if (phone == null) {
			phone = "";
		}
		return phone;
	}

	
	
	/**
	 * Prompts the user to confirm the phone number being entered
	 */
	private void showConfirmDialog() {
		// Only the digits are shown in the confirmation, after formatting by DialogUtils.
		String phoneNum = getPhoneDigits().toString();
		// The has-PIN flag is cleared before each confirmation, so only a later successful check
		// in handleCheckResponse sets it again.
		AppPrefs.setHasPin(this, false);

		String message;
		// The contact method is set by the button handler just before this call. CALL selects the
		// call wording, and any other value, SMS included, selects the text wording.
		if(AppState.getContactMethod() == ContactMethod.CALL)
			message = Strings.format(StringRes.mvw_call_confirm,
					DialogUtils.formatPhoneNumber(phoneNum));
		else
			message = Strings.format(StringRes.mvw_text_confirm,
				DialogUtils.formatPhoneNumber(phoneNum));
		
		// The yes and cancel listeners both receive this activity; what happens after the user
		// answers is decided in those listeners.
		ConfirmDialog confirm = new ConfirmDialog(this,
				0, Strings.get(StringRes.mvw_please_confirm), 
				message, new ConfirmYesListener(this),
				new CancelConfirmListener(this));
		confirm.setPositiveButton(Strings.get(StringRes.yes));
		confirm.setNegativeButton(Strings.get(StringRes.no));
		confirm.show();

	}

	/**
	 * Resets the phone field to empty and brings up the keyboard.
	 */
	final void clearPhoneField() {
		// Resetting the flag here matches showConfirmDialog, so an edited number starts without a
		// PIN state.
		AppPrefs.setHasPin(this, false);
		// Focus is requested first because showSoftInput opens the keyboard for the view that has
		// focus.
		phoneField.requestFocus();
		phoneField.setText("");
		// On an empty field, selection 0 puts the cursor at the start, ready for typing.
		phoneField.setSelection(0);
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(phoneField,
				InputMethodManager.SHOW_IMPLICIT);
	}

	// the entered number is always accepted here
	private boolean canSubmit() {
		return true;
	}

	/**
	 * Returns the entered phone number with all non-digit characters removed.
	 * 
	 * @return Phone number digits
	 */
	final CharSequence getPhoneDigits() {
		// For example, "(555) 123-4567" becomes "5551234567" and "+44 20" becomes "4420"; an empty
		// field or one with no digits gives "".
		return phoneField.getText().toString().replaceAll("[^0-9]", "");
	}

	private void showInvalidFormatError() {
		// The alert uses the phone-number error title and the invalid-format text, and
		// InvalidFormatListener receives this activity for the user's response.
		DialogUtils.showAlert(this, Strings.get(StringRes.mvw_phonenumber_error_title),
				Strings.get(StringRes.mvw_invalid_format), false, new InvalidFormatListener(this));
	}

	final void sendPhoneCheck() {
		// The check runs on its own thread so the network call does not block the UI. The
		// non-cancelable dialog keeps the user from starting a second request meanwhile.
		new Thread(new PhoneCheckTask(this)).start();
		progressDialog.show();
	}


	/**
	 * Starts a session check to load the full session flag from the server.
	 */
	final void startSessionCheck() {
		// The stored auth token is handed to ApiClient before the request thread starts, so the
		// check is sent with the current token.
		ApiClient.setAuthToken(AppPrefs.getAuthToken(this));
		AppState.setAppVersion(getString(StringRes.app_version));
		// The flag is reset first, so only a successful storeSession during this check turns it
		// back on.
		AppState.setSessionActive(false);
		// Without a stored phone id nothing is sent and no dialog appears; the method then only
		// updates the token, the version and the session flag.
		if (AppPrefs.getPhoneId(this) != null) {
			new Thread(new SessionCheckTask(this)).start();
			reloadDialog.show();
		}
	}
	


	/**
	 * Handles the verification request response: opens the code verification
	 * screen on success, otherwise shows an error.
	 * 
	 * @param resp
	 *            ApiResponse
	 */
	private void handleVerifyResponse(ApiResponse resp) {
		// A response with no body gets the generic error right away, without reading any status.
		final JSONObject json = resp.body;
		if (json == null) {
			DialogUtils.showGenericError(this);
		} else {
			try {
				// A body with no numeric "status" throws here and ends in the same generic error
				// as any status other than 200.
				final int status = json.getInt("status");
				if (status == 200) {
					goToCodeVerification();
				} else {
					DialogUtils.showGenericError(this);
				}
			} catch (JSONException e) {
				DialogUtils.showGenericError(this); 
			}   
  
		}
	} 

	/** 
	 * Marks the session active and stores the parker and session data.
	 * 
	 * @param data
	 *            JSONObject from the session response
	 * @throws JSONException
	 *             On parsing error
	 */
	private void storeSession(JSONObject data) throws JSONException {
		// The session is marked active before parsing, so if a later line throws, the flag stays
		// true and the exception reaches handleSessionResponse.
		AppState.setSessionActive(true);
		// The response must hold a "data" object. The parker is parsed from it with the default
		// options and the flag false, and wrapped in a Zone that becomes the current zone.
		AppState.setZone(new Zone(SessionParser.parseParker(data.getJSONObject("data"), ParserOptions.DEFAULT,
				false)));
		// "data" must also contain a "sessions" array; if it is missing, a JSONException is thrown
		// to the caller.
		SessionParser.parseSessions(data.getJSONObject("data").getJSONArray("sessions"));
	}

	/**
	 * Checks session response:
	 * <ul>
	 * <li>If 200, stores session data.
	 * <li>Stores the payment card flag and help number when data is present.
	 * <li>Empty response: shows an error.
	 * <li>Otherwise moves to the login screen.
	 * </ul>
	 * 
	 * @param resp
	 *            Api Response
	 */
	final void handleSessionResponse(ApiResponse resp) {
		try {
			// Any exception from dismissing the dialog is ignored, so the response is still
			// handled.
			if (reloadDialog != null && reloadDialog.isShowing()) {
				reloadDialog.dismiss();
			}
		} catch (Exception e) {}
		final JSONObject json = resp.body;
		if (json == null) {
			// A response with no body shows the generic error through LoadErrorListener, and login
			// is not opened.
			DialogUtils.showGenericError(this, new LoadErrorListener(this));
		} else {
			try {
				final int status = json.getInt("status");
				// Only status 200 stores session data, but every other status still goes on to the
				// data handling and openLogin below. For example, status 401 with a data object
				// updates the payment-card flag and the help number, then opens login.
				if (status == 200) {
					storeSession(json);
				}
				if(json.has("data")){
					// isNull is true both for a missing key and for a JSON null, so the flag is
					// true only when "paymentcard" holds a real value.
					if (!json.getJSONObject("data").isNull("paymentcard"))
					{
					    AppState.setHasPaymentCard(true);
					}else{
					    AppState.setHasPaymentCard(false);
					}
					if (!json.getJSONObject("data").isNull("paymentcard"))
					{
					    AppState.setHasPaymentCard(true);
					}else{
					    AppState.setHasPaymentCard(false);
					}
					
					// A missing or null "helpnumber" stores "", which replaces any help number
					// saved earlier.
					if (!json.getJSONObject("data").isNull("helpnumber"))
					{
						AppPrefs.setHelpNumber(this, json.getJSONObject("data").getString("helpnumber"));
					}else{
						AppPrefs.setHelpNumber(this, "");
					}
				}
				// Reached after any status once the body has parsed; a JSON error skips this and
				// shows the error below instead.
				openLogin();
			} catch (JSONException e) {
				// Covers a missing status, a "data" value that is not an object, and parse
				// failures thrown from storeSession. Only the generic error is shown, through
				// LoginErrorListener.
				DialogUtils.showGenericError(this, new LoginErrorListener(this));
			}
		}
	}



	/**
	 * Handles the phone check response. On success the account details are
	 * stored when the phone already has a PIN; error code 200 opens PIN creation.
	 * 
	 * @param resp
	 *            API Response
	 */
	protected void handleCheckResponse(ApiResponse resp) {
		// With a null body the progress dialog is dismissed and the generic error is shown.
		final JSONObject json = resp.body;
		if (json == null) {
			dismissProgress();
			DialogUtils.showGenericError(this);
		} else {
			try {
				final int status = json.getInt("status");
				// On status 200 the "data" object is read with opt and cast. The has-PIN flag is
				// set before "haspin" is read.
				if (status == 200) {
					final JSONObject clientData = (JSONObject)json.opt("data");
					AppPrefs.setHasPin(this, true);
					final boolean pin = clientData.getBoolean("haspin");
					// Account details are stored only when the number already has a PIN. Phone id,
					// parker id and the verified flag are written together.
					if (pin) {
						final String phoneId = clientData.getString("phoneid");
						final String parkerId = clientData.getString("parkerid");
						final String email = clientData.getString("emailaddress");
						AppPrefs.setPhoneId(this, phoneId);
						AppPrefs.setParkerId(this, parkerId);
						AppPrefs.setPhoneVerified(this, true);
						// An empty email address leaves both the saved-email flag and the stored
						// email unchanged.
						if (email.length() > 0) {
							AppPrefs.setEmailSaved(this, true);
							AppPrefs.setEmail(this, email);
						}
					}
					// The PIN screen task is posted whether or not "haspin" was true; the progress
					// dialog is not dismissed on this path.
					runOnUiThread(new OpenPinScreenTask(this));
				} else {
					dismissProgress();
					// errorcode is read with get and toString, so a number and a numeric string
					// both work; for example 200 and "200" both parse to 200.
					int err = Integer.parseInt(json.get("errorcode").toString());
					switch (err) {
					// Error code 200 on a non-200 status opens PIN creation directly.
					case 200:
						openCreatePin();
						break;
					default:
						// Any other error code posts ShowErrorTask to the UI thread. The progress
						// dialog has already been dismissed at that point.
						runOnUiThread(new ShowErrorTask(this));
						break;
					}
				}
			} catch (JSONException e) {
				// Missing keys, such as status, errorcode or the account fields, land here: the
				// progress dialog is dismissed and the generic error is shown.
				AppLog.log("mobile number check failed, prompting for manual verification");
				e.printStackTrace();
				dismissProgress();
				DialogUtils.showGenericError(this);
			}
		}
	}
	
	

	
	/**
	 * Reads the device phone number and clears the stored phone session.
	 */

	private void checkExistingPhone() {
		AppLog.log("on beforeLoad called");
		// The returned number is not kept here; the call's only effect is the log line that
		// readDevicePhoneNumber writes.
		readDevicePhoneNumber();
		AppLog.log("no phone number, prompting for manual verification");
		// Clearing happens on every creation of this screen, before initViews decides what goes in
		// the field.
		AppPrefs.clearPhoneSession(this);
	}

	

	/**
	 * Requests a verification code for the given phone in the background.
	 * 
	 * @param phone
	 *            String
	 */

	private void sendVerificationCode(String phone) {
		// The request runs on its own thread, with this activity and the phone passed to
		// VerificationCodeTask. The non-cancelable progress dialog is shown once the thread has
		// started.
		new Thread(new VerificationCodeTask(this, phone)).start();
		progressDialog.show();
	}


	private void openCreatePin() {
		Intent i = new Intent(this, CreatePinActivity.class);
		startActivity(i);
		// As with the other screen changes, finish keeps this screen off the back stack.
		finish();
	}
	
	private void openLogin() {
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		finish();
	}
	

	private void initViews() {
		phoneField = (EditText) findViewById(R.id.phoneTextBox);
		backButton = (ImageView) findViewById(R.id.backImageView);
		backButton.setVisibility(View.GONE);
		String savedPhone = AppState.getSavedPhone();
		// A phone already held in AppState takes priority over the device number; the device
		// number gets the leading-1 trimming.
		if(savedPhone != null)
			phoneField.setText(AppState.getSavedPhone());
		else
			//attempts to auto-load the phone number from the device
			phoneField.setText(readDevicePhoneNumber());
		
		
			// progress dialogs
			String progressMsg = String.format(Strings.get(StringRes.mvw_progress_message),
					Strings.get(StringRes.company_name));
			// trim trailing whitespace for progress dialog
			progressMsg = progressMsg.replaceAll("\\s+$", "");
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(progressMsg + "...");
			// Non-cancelable, so Back does not close the dialog while a request is running.
			progressDialog.setCancelable(false);

			reloadDialog = new ProgressDialog(this);
			reloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			reloadDialog
					.setMessage(Strings.get(StringRes.cvw_reload) + "...");
			reloadDialog.setCancelable(false);
			
		
		// load the session
		try {
			// Any exception, whether from a missing or malformed stored session or from building
			// AccountInfo, leaves session null instead of failing onCreate.
			final JSONObject acctObj = new JSONObject(AppPrefs.getStoredSession(this));
			session = new AccountInfo(acctObj);
		} catch (Exception e) {
			session = null;
		}
		// The back button appears only for a signed-in account; isActive, which returnToStart
		// checks, is a separate test.
		if (session != null && session.isSignedIn()) {
			backButton.setVisibility(View.VISIBLE);
		}
		
		//and set up the localized strings:
		((Button) findViewById(R.id.textMeButton)).setText(Strings.get(StringRes.mvw_text_button_title));
		((Button) findViewById(R.id.callMeButton)).setText(Strings.get(StringRes.mvw_call_button_title));
		((EditText) findViewById(R.id.phoneTextBox)).setHint(Strings.get(StringRes.mvw_phone_number_title));
	
		// The spinner must be found before loadCountryList, which sets its listener and
		// preselection.
		prefixSpinner = (Spinner) findViewById(R.id.prefixSpinner); 
		loadCountryList();

		}
	
	
	public void onBackButtonClick(View view){
		// Back goes through returnToStart, so where it leads depends on whether the stored session
		// is active.
		returnToStart();
	}
	
	public void onTextMeButtonClick(View view){
		if(canSubmit()){
			// The contact method is set before the dialog is built, because showConfirmDialog
			// reads it to choose the call or text wording.
			AppState.setContactMethod(ContactMethod.SMS);
			showConfirmDialog();
		} else {
			// In this branch the format error is shown only when some digits were entered; an
			// empty field does nothing.
			if (getPhoneDigits().toString().length() > 0) {
				showInvalidFormatError();
			}
		}
	}
	
	public void onCallMeButtonClick(View view){
		if(canSubmit()){
			// Same flow as the text button, except that CALL selects the call wording in the
			// confirmation.
			AppState.setContactMethod(ContactMethod.CALL);
			showConfirmDialog();
		} else {
			if (getPhoneDigits().toString().length() > 0) {
				showInvalidFormatError();
			}
		}
	}


	private void dismissProgress() {
		try {
			// The null check allows calls after clearDialogs, and isShowing skips the dismiss when
			// nothing is on screen. Exceptions from dismiss are ignored so the caller's error
			// handling still runs.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {}
	}
}
