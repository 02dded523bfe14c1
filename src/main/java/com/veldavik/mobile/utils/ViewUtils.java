package com.veldavik.mobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.ProfileActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.services.GPSService;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every dialog helper here posts to this handler, so callers on any thread can use them; it is
 * bound to the application's main looper, and the app context must exist when the class is first
 * loaded.
 */
@SuppressWarnings("WeakerAccess")
public final class ViewUtils {

    private static final Handler uiThreadHandler = new Handler(MobileApp.getCustomAppContext().getMainLooper());
    private static final String TAG = "ViewUtils";

    private static Toast currentToast;
    private static boolean toastIsBeingShown = false;
    private static final int SHORT_DELAY = 2000; // 2 seconds
    private static final int LONG_DELAY = 3500; // 3.5 seconds

    public static final int FOUR_HOURS_IN_SECONDS = 14400;

    private static int retryButtonClickCount = 0;

    public static Typeface getDefaultTypeFace(Context context) {
        // Each call loads a new Typeface from assets, with the file name taken from Whitelabel.
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFont());
    }

    public static Typeface getDefaultBoldTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontBold());
    }

    public static Typeface getDefaultHeavyTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontHeavy());
    }

    public static Typeface getDefaultLightTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontLight());
    }

    public static Typeface getDefaultLightCondensedTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontLightCondensed());
    }

    public static Typeface getHelpTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getHelpFont());
    }

    public static Typeface getTitleTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getTitleFont());
    }

    public static void showApiErrorMessage() {
        showApiErrorMessage(null);
    }

    public static void showApiErrorMessage(JSONObject jsonObject) {
        showApiErrorMessage(jsonObject, null, null);
    }

    public static void showApiErrorMessage(JSONObject jsonObject, final Runnable onClick) {
        showApiErrorMessage(jsonObject, null, null, onClick);
    }

    public static void showApiErrorMessage(JSONObject jsonObject, String defaultErrorTitle, String defaultErrorDescription) {
        showApiErrorMessage(jsonObject, defaultErrorTitle, defaultErrorDescription, null);
    }

    /**
     * Display an AlertDialog with the API's error response, if the fields exist.
     *
     * @param responseJson JSONObject of the API error response.
     * @param defaultErrorTitle Static String for the provided title. If this exists, it will be used if the error response JSON does
     *                          not contain a `reasonclienttitle` field
     * @param defaultErrorDescription Static String for the provided description. If this exists, it will be used if the error response JSON does
     *                          not contain a `reasonclient` or `reasonclientmsg` field
     * @param onClick Runnable invoked when the dialog is confirmed.
     */
    public static void showApiErrorMessage(JSONObject responseJson, String defaultErrorTitle, String defaultErrorDescription, final Runnable onClick) {
        String title;
        String desc;

        String errTitle = Strings.get(R.string.error);
        String errDesc = Strings.get(R.string.api_error, Strings.get(R.string.app_name));
        // Before the server strings are loaded, the local resources are read through the current
        // activity instead of the Strings lookup.
        if (!AppData.has("SERVER_STRINGS") && MobileApp.getActivityContext() != null) {
            errTitle = MobileApp.getActivityContext().getString(R.string.error);
            errDesc = MobileApp.getActivityContext().getString(R.string.api_error, MobileApp.getActivityContext().getString(R.string.app_name));
        }

        // Check passed in default titles
        title = (defaultErrorTitle == null || defaultErrorTitle.trim().length() <= 0) ? errTitle : defaultErrorTitle;
        // Each server field replaces the current title or text only when it is present, non-null
        // and not blank. Otherwise the caller's default is kept, or the generic error string when
        // that default is also blank.
        if (responseJson != null && !responseJson.isNull("reasonclienttitle")) {
            try {
                String errorTitle = responseJson.getString("reasonclienttitle");
                if (errorTitle != null && errorTitle.trim().length() > 0) {
                    title = errorTitle;
                }
            } catch (JSONException e) {
            }
        }
        // Check passed in default descriptions
        desc = (defaultErrorDescription == null || defaultErrorDescription.trim().length() <= 0) ? errDesc : defaultErrorDescription;
        if (responseJson != null && !responseJson.isNull("reasonclient")) {
            try {
                String errorDesc = responseJson.getString("reasonclient");
                if (errorDesc != null && errorDesc.trim().length() > 0) {
                    desc = errorDesc;
                }
            } catch (JSONException e) {
            }
        }
        // This field is checked after "reasonclient", so when both are present and non-blank,
        // "reasonclientmsg" is the text shown.
        if (responseJson != null && !responseJson.isNull("reasonclientmsg")) {
            try {
                String errorDesc = responseJson.getString("reasonclientmsg");
                if (errorDesc != null && errorDesc.trim().length() > 0) {
                    desc = errorDesc;
                }
            } catch (JSONException e) {
            }
        }

        // No dialog is shown when there is no current activity or when it is not reported as
        // active. This also covers activities that are neither PActivity nor PFragmentActivity,
        // because isActivityRunning returns false for them.
        if (MobileApp.getActivityContext() != null && ViewUtils.isActivityRunning(MobileApp.getActivityContext())) {
            final String finalTitle = title;
            final String finalDesc = desc;
            uiThreadHandler.post(() -> {
                PDialog pd = new PDialog(MobileApp.getActivityContext(), finalTitle, finalDesc, onClick);
                pd.show();
            });
        }
    }

    public static void alert(Context context, String title, String desc) {
        alert(context, title, desc, null);
    }

    public static void alert(Context context, String title, String desc, final Runnable onOK) {
        uiThreadHandler.post(() -> {
            PDialog pd = new PDialog(context, title, desc, onOK);
            // A dialog is shown for an Activity context only while that activity reports itself
            // active. Other context types are shown without that check.
            if (context instanceof Activity) {
                if (isActivityRunning((Activity)context)) {
                    pd.show();
                }
            } else {
                pd.show();
            }
        });
    }

    public static void alertOkCancel(Context context, String title, String desc, final Runnable onOK, final Runnable onCancel) {
        uiThreadHandler.post(() -> {
            PDialog pd = new PDialog(context, title, desc, onOK, onCancel);
            if (context instanceof Activity) {
                if (isActivityRunning((Activity)context)) {
                    pd.show();
                }
            } else {
                pd.show();
            }
        });
    }

    public static void alertYesNo(Context context, String title, String desc, final Runnable onOK, final Runnable onCancel) {
        uiThreadHandler.post(() -> {
            PDialog pd = new PDialog(context, title, desc, onOK, onCancel);
            pd.setPositiveButtonText(Strings.get(R.string.yes));
            pd.setNegativeButtonText(Strings.get(R.string.no));
            pd.setShouldSwapYesNoButtons();

            if (context instanceof Activity) {
                if (isActivityRunning((Activity)context)) {
                    pd.show();
                }
            } else {
                pd.show();
            }
        });
    }

    public static void rateTheAppDialog(Context context, String title, String desc, final Runnable onOK, final Runnable onRateLater, final Runnable onCancel) {
        uiThreadHandler.post(() -> {
            PDialog pd = new PDialog(context, title, desc, onOK, onRateLater, onCancel);
            if (context instanceof Activity) {
                if (isActivityRunning((Activity)context)) {
                    pd.show();
                }
            } else {
                pd.show();
            }
        });
    }

    public static void showRetryDialogue(final Context context, final Runnable onRetry, final Runnable onCancel) {
        // Limit retry API calls to 3
        if(getRetryButtonClickCount() < 2){
            ViewUtils.increaseRetryButtonClickCount();
            // The dialog is posted through the current activity, not through the context passed
            // in, so a current activity must exist.
            MobileApp.getActivityContext().runOnUiThread(() -> {
                PDialog pd = new PDialog(context,Strings.get(R.string.an_error_occurred_title)
                        ,Strings.get(R.string.unable_to_load_data),onRetry,onCancel);
                pd.setPositiveButtonText(Strings.get(R.string.cpw_try_again_title));
                pd.show();
            });
        }else{
            ViewUtils.resetRetryButtonClickCount();
            MobileApp.getActivityContext().runOnUiThread(() -> {
                PDialog pd = new PDialog(context,Strings.get(R.string.an_error_occurred_title)
                        ,Strings.get(R.string.app_out_of_service), null);
                pd.setPositiveButtonText(Strings.get(R.string.cancel));
                pd.show();
            });
        }
    }

    public static int getRetryButtonClickCount(){
        return retryButtonClickCount;
    }

    public static void increaseRetryButtonClickCount(){
        retryButtonClickCount++;
    }
    public static void resetRetryButtonClickCount(){
        retryButtonClickCount = 0;
    }
    public static void toast(Activity activity, int message, int length) {
        activity.runOnUiThread(() -> {
            // Only one toast at a time is shown. While the flag is set, further toast requests are
            // dropped rather than queued.
            if(!toastIsBeingShown) {
                currentToast = Toast.makeText(activity, message, length);
                currentToast.show();
                toastIsBeingShown = true;
                // The delay matches the toast length, 3.5 s for long and 2 s otherwise. After it
                // passes, the flag is cleared so the next toast can appear.
                int delay = length == Toast.LENGTH_LONG ? LONG_DELAY : SHORT_DELAY;
                // A new Timer is created for each shown toast, and its task runs on the timer's
                // own thread, not on the UI thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ViewUtils.destroyCurrentToast();
                    }
                }, delay);
            }
        });
    }

    public static void toast(Activity activity, String message, int length) {
        activity.runOnUiThread(() -> {
            if(!toastIsBeingShown) {
                currentToast = Toast.makeText(activity, message, length);
                currentToast.show();
                toastIsBeingShown = true;
                int delay = length == Toast.LENGTH_LONG ? LONG_DELAY : SHORT_DELAY;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ViewUtils.destroyCurrentToast();
                    }
                }, delay);
            }
        });
    }

    /**
     * This must run only after a toast has been created. Clearing the flag here is what reopens
     * the gate in toast().
     */
    private static void destroyCurrentToast () {
        currentToast.cancel();
        toastIsBeingShown = false;
    }

    /**
     * @deprecated This method is deprecated. <br> {@link #showCurrentActivitySpinner(String text)} is available
     * and working in a similar manner.<br><br>
     *
     * createProgressDialog creates and returns a ProgressDialog instance.<br>
     * All data are hardcoded to a certain degree.<br>
     * The message ProgressDialog will be given is specified in the form of a String.<br>
     *
     * @param context Any Context of which you want the ProgressDialog to be displayed in.
     * @param message Message to be displayed within ProgressDialog.
     *
     * @return ProgressDialog, itself.
    **/
    @Deprecated
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        return dialog;
    }

    public static PPProgressDialog createPPProgressDialog(Context context, String message) {
        PPProgressDialog dialog = new PPProgressDialog(context);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * getFriendlyTimeFromMysqlDateTime converts the String Time Value, mysqlDateTime, which is retrieved from the mobile API into a more readable format.<p>
     *
     * The String -> Date -> String conversions are completed, adjusting the original value, solely to format the Date with the localized date format.<p>
     *
     * @param mysqlDateTime Time String such as 2015-02-12 08:24:50 that comes from the API.
     * @return Returns a formatted String of Time, or the input unchanged if it cannot be parsed.
     */
    static String getFriendlyTimeFromMysqlDateTime(String mysqlDateTime) {
        // Create a simple date format based on the way the API delivers dates
        SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Create a simple date format to spit the date out in a more readable form
        SimpleDateFormat sdfPassport = new SimpleDateFormat(Strings.get(R.string.dateformat));

        Date d;
        try {
            // A Date object created from the API mysql_datetime
            d = sdfMysql.parse(mysqlDateTime);
            // Specifies the string format for the date's text
            mysqlDateTime = "" + sdfPassport.format(d);
        } catch (ParseException e) {
        }

        return mysqlDateTime;
    }

    /**
     * getFriendlyTime returns a formatted String based on a Date.<p>
     *
     * This method takes the passed in value, formats it as MM/dd/yyyy, and returns the new, formatted String.<p>
     *
     * @param d Date object to format.
     * @return String containing the formatted result.
     */
    static String getFriendlyTime(Date d) {
        // Specifies the string format for the date's text
        SimpleDateFormat sdfPassport = new SimpleDateFormat("MM/dd/yyyy");
        // Return the formatted date
        return sdfPassport.format(d);
    }

    /**
     * getFormattedTime returns a formatted Time based on a String Time Value.<p>
     * Much like {@link #getFriendlyTime(Date d)} this method takes the passed in value and formats (see sdf) the value, returning it.<p>
     *
     * @param mysqlDateTime Time String such as 2015-02-12 08:24:50 that comes from the API.
     * @return String of the formatted time.
     */
    public static String getFormattedTime(String mysqlDateTime){
        SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfPassport = new SimpleDateFormat("h:mm a");

        Date d;
        try {
            // Unparseable input is returned unchanged. A null input is not caught here.
            d = sdfMysql.parse(mysqlDateTime);
            mysqlDateTime = "" + sdfPassport.format(d);
        } catch (ParseException e) {
        }

        return mysqlDateTime;

    }

    /**
     * getDateFromMysqlDateTime returns a Date object based on a String Time Value.<p>
     *
     * This method takes the passed in value and formats (see sdf) the time relative to UTC (rather than local time), returning it as a Date object.<p>
     *
     * @param mysqlDateTime Time String such as 2015-02-12 08:24:50 that comes from the API.
     * @return Date object containing relative storage of value.
     */
    public static Date getDateFromMysqlDateTime(String mysqlDateTime){

        SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date d = new Date();
        try {
            // Input is read as GMT. When parsing fails or the input is null, the current time is
            // returned rather than null.
            sdfMysql.setTimeZone(TimeZone.getTimeZone("GMT"));
            d = sdfMysql.parse(mysqlDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        return d;
    }

    /**
     * Returns null when parsing fails, unlike the Calendar version below, which then returns the
     * current time.
     */
    static Date getLocalDateFromMysqlDateTime(String mysqlDateTime) {
        Calendar c = Calendar.getInstance();
        try {
            SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfMysql.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = sdfMysql.parse(mysqlDateTime);
            c.setTime(d);

            return c.getTime();
        } catch (Exception e) { e.printStackTrace(); }

        return null;
    }

    public static Calendar getLocalCalendarFromMysqlDateTime(String mysqlDateTime) {
        Calendar c = Calendar.getInstance();
        try {
            SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfMysql.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = sdfMysql.parse(mysqlDateTime);
            c.setTime(d);
        } catch (Exception e) { e.printStackTrace(); }

        return c;
    }

    /**
     * Given the elapsed time, returns as a nice formatted String
     * eg. 45:12 for under hour or 2:45:12 for over an hour lapsed time
     * @param elapsed time in seconds until now
     * @return formatted String
     */
    public static String getFormattedElapsedTime(long elapsed) {
        Locale locale = LocaleUtils.getLocale();
        // The value is split into whole hours, then whole minutes of what is left, then leftover
        // seconds. For example, 9912 s gives 2 h, then 2712 s gives 45 min, then 12 s, so the
        // result is "2:45:12". The variable named min holds those leftover seconds.
        long hours = TimeUnit.SECONDS.toHours(elapsed);
        long elpasedFromHours = TimeUnit.SECONDS.toMinutes(elapsed - TimeUnit.HOURS.toSeconds(hours));
        long min = elapsed - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(elpasedFromHours);
        String elapsedStr;
        // The hour field appears only when at least one full hour has passed. 3599 s gives "59:59"
        // and 3600 s gives "1:00:00".
        if (hours > 0) {
            //Show over an hour, Eg. 2:45:43 meaning 2 hours 45 minutes and 43 seconds
            elapsedStr = String.format(locale, "%1$d:%2$02d:%3$02d", hours, elpasedFromHours, min);
        } else {
            //Show under an hour, Eg. 45:43 meaning 45 minutes and 43 seconds
            elapsedStr = String.format(locale, "%1$d:%2$02d", elpasedFromHours, min);
        }
        return elapsedStr;
    }

    /***
     * Take a markdown formatted String and converts all links to html <a href...></a>
     * @return The newly formatted html
     */
    private static String convertMarkdownLinksToAnchorTags(String markdown) {
        // This matches [text](url). The url part may not contain ')', '"' or whitespace, and the
        // link text may not contain ']'.
        Pattern pattern = Pattern.compile("\\[([^\\]]+)\\]\\(([^\\)\\\"\\s]+)\\)");
        Matcher matcher = pattern.matcher(markdown);
        boolean foundMatches = false;
        StringBuffer buf = new StringBuffer();
        while (matcher.find()) {
            if (matcher.groupCount() == 2) {
                foundMatches = true;
                String linkText = matcher.group(1);
                String linkUrl = matcher.group(2);
                if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
                    linkUrl = "http://" + linkUrl;
                }
                // quoteReplacement keeps any '$' or '\' in the link text or url literal, because
                // appendReplacement would otherwise treat them as group references.
                matcher.appendReplacement(buf, Matcher.quoteReplacement("<a href=\"" + linkUrl + "\">" + linkText + "</a>"));
            }
        }
        // appendTail is needed to keep the text after the last link. When nothing matched, the
        // input is returned as it is.
        if (foundMatches) {
            matcher.appendTail(buf);
            return buf.toString();
        }
        return markdown;
    }

    public static void setTextWithMarkdownLinks(TextView textView, String text) {
        String html = convertMarkdownLinksToAnchorTags(text);
        // The text is handled as HTML only when at least one link was converted. Plain text keeps
        // its characters without any HTML parsing.
        if (!html.equals(text)) {
            // Not PlainText
            textView.setText(Html.fromHtml(html));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setLinksClickable(true);
        } else {
            // Plain Text
            textView.setText(text);
        }

    }

    public static String getDollarsFromCents(String valueInCents) {
        // The string is converted with Utils.stringToInt before formatting as cents.
        return getDollarsFromCents(Utils.stringToInt(valueInCents));
    }

    /**
     * getDollarsFromCents formats a number of cents into an appropriately formatted dollar amount.<p>
     *
     * This method's main function is to encompass the actual formatting of cents into dollars.  The passed in int is formatted into the selected Locale.<p>
     *
     * @param amount int, in cents, to format and convert to dollars.
     * @return String containing the formatted cents -> dollars conversion.
     */
    public static String getDollarsFromCents(int amount) {
        // The locale decides the layout and the operator settings decide the currency. The
        // library's symbol for that currency is then replaced with the operator's own symbol.
        NumberFormat format = NumberFormat.getCurrencyInstance(LocaleUtils.getLocale());
        format.setCurrency(Currency.getInstance(MobileApp.getOperatorSettings().getCurrencyCode()));
        // Take the currency symbol out of the currency string, and put ours in to preserve whitelabel
        String currSymbol = format.getCurrency().getSymbol();
        PLog.i("Currency symbol: " + currSymbol);
        // Take the amount as cents, divide by 100 for dollars, format, and replace the currency symbol
        return format.format((float) amount / 100).replace(currSymbol, MobileApp.getOperatorSettings().getCurrencySymbol());
    }

    /**
     * Given a MINUTE duration, picks out whether it will be whole days, hours, and/or minutes it will return
     * a String representing the duration as a friendly string.
     *  e.g 10 returns "10 Minutes"
     *  e.g 60 returns "1 Hour"
     *  e.g 61 returns "1 Hour 1 Minute"
     *  e.g 63 returns "1 Hour 3 Minutes"
     *  e.g 120 returns "2 Hours"
     *  e.g 2880 returns "2 Days"
     * @param minutes Minutes
     * @return String friendly representation
     */
    public static String toWords(int minutes) {
        int numMinutes = minutes;
        // The minutes are broken into days of 1440 minutes, then hours of 60, then the rest. For
        // example, 1501 gives 1 day with 61 left, which is 1 hour and 1 minute, so the result is
        // "1 Day 1 Hour 1 Minute". Zero or negative input gives an empty string.
        int days = numMinutes / (24 * 60); //returns whole number so it will return everything after decimal point
        numMinutes %= (24 * 60); //remaining
        int hours = numMinutes / 60; //hours in decimals
        numMinutes %= 60;
        minutes = numMinutes; //remaining are minutes :) All units taken now.
        return toWords(days, hours, minutes);
    }

    /**
     * @param appVersion the applications current version
     * @param minVersion the current minimum version the application must be to work.
     * @return True if the app is at least the MIN version.
     * False if the app that is an older version defined in minVersion.
     */
    public static boolean passedMinVersionCheck(String appVersion, String minVersion) {
        // The app version is split on dots but the minimum version is split on commas, so the two
        // strings use different formats. For example, "2.5.1" against "2,5,0" passes and "2.4.9"
        // against "2,5,0" fails. Missing parts count as 0. More than three parts, a non-numeric
        // part or a null string lands in the catch and returns false.
        boolean passed = false;
        try {
            int[] appVersionInt = new int[3];
            int[] minVersionInt = new int[3];
            //App Ver
            String[] appVer = appVersion.split("\\."); //Escape the regex "." character as we don't want to split on all char
            for (int i = 0; i < appVer.length; i++) {
                appVersionInt[i] = Integer.parseInt(appVer[i]);
            }
            //Min Ver
            String[] minVer = minVersion.split(",");
            for (int i = 0; i < minVer.length; i++) {
                minVersionInt[i] = Integer.parseInt(minVer[i]);
            }
            //Check
            if (appVersionInt[0] > minVersionInt[0]){
                passed = true; //App's major is beyond the min major
            } else if (appVersionInt[0] == minVersionInt[0]) {
                //Largely same major.. now check minor
                if (appVersionInt[1] > minVersionInt[1]) {
                    passed = true; //App's minor is beyond the min minor
                } else if (appVersionInt[1] == minVersionInt[1]) {
                    if (appVersionInt[2] >= minVersionInt[2]){ //Equal or greater than the build is fine
                        passed = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            passed = false;
        }
        return passed;
    }

    /**
     * Takes a day / hour / minute breakdown and returns a friendly string representation
     * e.g. toWords(5,5,5) = 5 Days 5 Hours 5 Minutes
     * @param days
     * @param hours
     * @param minutes
     * @return Friendly String representation
     */
    private static String toWords(int days, int hours, int minutes) {
        // Units that are zero are left out, and spaces are added only between parts that are
        // present. An "s" is appended to the translated unit when the count is above 1, which
        // assumes the translation forms its plural that way.
        String friendly = "";
        if (days > 0) {
            friendly = days + " " + Strings.get(R.string.day);
            if (days > 1) friendly = friendly +"s";

        }
        if (hours > 0) {
            if (friendly.length() > 0) { friendly  = friendly + " "; }
            friendly = friendly + hours + " " + Strings.get(R.string.duration_hour);
            if (hours > 1) friendly = friendly +"s";
        }
        if (minutes > 0) {
            if (friendly.length() > 0) { friendly  = friendly + " "; }
            friendly = friendly + minutes + " " + Strings.get(R.string.duration_minute);
            if (minutes > 1) friendly = friendly +"s";
        }
        return friendly;
    }

    /**
     * getPhoneDetails returns a String of device metadata.<p>
     *
     * It includes information regarding our system, our Android version, and our application's version<p>
     *
     * @return JSON String containing our devices metadata.
    **/
    public static String getPhoneDetails() {
        // Create a JSON to store our system data (as well as the Android version and current application version)
        JSONObject phone = new JSONObject();
        try {
            phone.put("architecture", System.getProperty("os.arch"));
            // Get the current battery level
            phone.put("batteryLevel", String.valueOf(getBatteryLevel(MobileApp.getCustomAppContext())));
            phone.put("locale", LocaleUtils.getLocale().toString());
            phone.put("manufacturer", Build.MANUFACTURER);
            phone.put("model", Build.MODEL);
            phone.put("kernel", System.getProperty("os.name"));
            phone.put("kernelversion", System.getProperty("os.version"));
            phone.put("osname", "android");
            phone.put("version", Build.VERSION.RELEASE);
            // Get the current applications version (Whitelabel)
            phone.put("appversion", Utils.getAppVersion());
            phone.put("app_uuid", Utils.getInstallationId());
            String lat = GPSService.getUserLatitude();
            String lng = GPSService.getUserLongitude();
            // ONLY put latitude if there is one to give!
            if(lat != null && lng != null) {
                phone.put("lat", lat);
                phone.put("lng", lng);
            }
            
            // if there is a location based zone selection set it here to pass it along to server
            if(AppData.hasAll("LOCATION_BASED_ZONE_SELECTION_LATITUDE", "LOCATION_BASED_ZONE_SELECTION_LONGITUDE")) {
                phone.put("lat", AppData.getString("LOCATION_BASED_ZONE_SELECTION_LATITUDE"));
                phone.put("lng", AppData.getString("LOCATION_BASED_ZONE_SELECTION_LONGITUDE"));
            }
            
        } catch (JSONException e) { }

        return phone.toString();
    }

    /**
     * Get the battery level of this device (e.g. 50 == 50%) using Android's battery information API
     * @param mContext Calling context
     * @return Battery charge level as a FLOAT!
     */
    private static float getBatteryLevel(Context mContext) {
        // Registering a null receiver for this sticky broadcast only reads the last battery
        // status. Nothing stays registered afterwards.
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // When the level or scale is missing, 50 is reported in place of a reading.
        if (level == -1 || scale == -1)
            return 50.0f;

        // The level is scaled to a percentage. A level of 45 on a scale of 100 gives 45.0, and 9
        // on a scale of 10 gives 90.0.
        return ((float) level / (float) scale) * 100.0f;
    }

    private static boolean isActivityRunning(Activity activity) {
        if (activity instanceof PActivity) {
            return ((PActivity)activity).getActivityIsActive();
        } else if (activity instanceof PFragmentActivity) {
            return ((PFragmentActivity)activity).getActivityIsActive();
        } else {
           return false;
        }
    }

    public static Intent proceedToParkingFlow(Context context) {
        Intent intent;
        ArrayList<PSession> parkedSessions = Session.getParkedSessions();
        //FLEET: Cheek if the whitelabel app is not a FLEET app and requires ZoneCash signup only
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && !Whitelabel.isFleetApp() && Session.getWhitelabelZoneCashAccount() == null) {
            intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("whitelabelsignupzonecash", true);
        } else if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && !Whitelabel.isFleetApp() && !Session.parkerHasSetCard()) {
            intent = new Intent(context, CardUpdateActivity.class);
            intent.putExtra("newOfferCardFlow", true);
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fromZoneCashDetailActivity", true);
            // Check if WhitelabelZoneCashOnlyPaymentMethod is enabled in Operator_Settings then add zonecashData with intent
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                // This runs when the account check above has already passed, so the account is
                // non-null in this branch.
                intent.putExtra("zoneCashData", Session.getWhitelabelZoneCashAccount().toString());
            }
        } else if(parkedSessions != null && parkedSessions.size() > 0) {
            // Handle open session flow
            intent = new Intent(context, SessionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The most recent parked session, the last one in the list, is the one opened.
            // CLEAR_TOP reuses an existing SessionActivity in the stack.
            int entryId = parkedSessions.get(parkedSessions.size() - 1).getEntryId();
            Bundle b = new Bundle();
            b.putInt("parkerentryid", entryId);
            intent.putExtras(b);
        } else {
            intent = getZoneEntryIntent();
        }
        return intent;
    }

    public static Intent getZoneEntryIntent() {
        return Router.newIntent(getZoneEntryClass(), new HashMap<String, Object>() {{
            put("paymentFlow", true);
        }});
    }

    public static Class<?> getZoneEntryClass() {
        Class<?> activityClass;
        //Start up with a Home Activity if whitelabel has configured it.
        if (Whitelabel.hasHomeActivity()) {
            activityClass = Whitelabel.getHomeActivityClass();
        } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            activityClass = ParkingMapActivity.class;
        } else if (Whitelabel.hasSingleZoneNumber()) {
            // A single zone with type id "3" goes to the vehicle list and any other single zone
            // goes to space entry. A null zone also goes to space entry.
            if(Whitelabel.getSingleZone() != null && "3".equals(Whitelabel.getSingleZone().getZoneTypeId())) {
                activityClass = VehicleListActivity.class;
            } else {
                activityClass = SpaceActivity.class;
            }
        } else {
            activityClass = ZoneActivity.class;
        }
        return activityClass;
    }

    public static boolean validateEmail(String email) {
        // This only requires something, then "@", then something, a dot and something. find() also
        // accepts a match inside a longer string.
        Pattern p = Pattern.compile(".+@.+\\..+");
        Matcher m = p.matcher(email);
        return m.find();
    }

    public static Intent getLandingScreenIntent(Context c) {
        Optional<Intent> alternateLandingActivityIntent = Utils.getAlternateLandingActivityIntent();
        Intent intent;
        // The alternate landing intent is used only once. It is cleared right after being read, so
        // the next call falls back to the normal flow.
        if (alternateLandingActivityIntent.isPresent()) {
            intent = alternateLandingActivityIntent.get();
            Utils.setAlternateLandingActivityWithParams(null, null);
        } else {
            if (MobileApp.getOperatorSettings().isParkingEnabled()) {
                intent = proceedToParkingFlow(c);
            } else {
                PLog.e(TAG, "Not Parking nor Transit enabled!!!");
                intent = getZoneEntryIntent();
            }
        }
        return intent;
    }

    static void showCurrentActivitySpinner(String text) {
        // Nothing happens when the current activity is neither a PActivity nor a
        // PFragmentActivity.
        if (MobileApp.getActivityContext() instanceof PActivity) {
            ((PActivity)MobileApp.getActivityContext()).showSpinner(text);
        } else if (MobileApp.getActivityContext() instanceof PFragmentActivity) {
            ((PFragmentActivity)MobileApp.getActivityContext()).showSpinner(text);
        }
    }

    public static void hideCurrentActivitySpinner() {
        if (MobileApp.getActivityContext() instanceof PActivity) {
            ((PActivity)MobileApp.getActivityContext()).hideSpinner();
        } else if (MobileApp.getActivityContext() instanceof PFragmentActivity) {
            ((PFragmentActivity)MobileApp.getActivityContext()).hideSpinner();
        }
    }

    public static Drawable getDrawable(Context context, int id) {
        return ViewUtils.getDrawable(context, id, null);
    }

    public static Drawable getDrawable(Context context, int id, Resources.Theme theme) {
        // The themed overload exists only from Lollipop on. Older devices use the unthemed call,
        // which ignores the theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(id, theme);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    public static int getColor(Context context, int id) {
        return ViewUtils.getColor(context, id, null);
    }

    public static int getColor(Context context, int id, Resources.Theme theme) {
        // The themed getColor exists only from API 23 (M) on. Older devices ignore the theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(id, theme);
        } else {
            return context.getResources().getColor(id);
        }
    }

    static int parseColor(String colorString) {
        // An invalid or null colour string gives 0, which is fully transparent black.
        int result = 0;
        try {
            result = Color.parseColor(colorString);
        } catch (Exception e) {
        }
        return result;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // This returns 0 when the platform has no status_bar_height resource.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static RectF getViewFrame(Context context, View view, int insetSize){
        // The view is measured without constraints, so the frame uses its wanted size, which can
        // differ from its laid-out size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int left = viewLocation[0] - insetSize;
        // Screen coordinates are shifted up by the status bar height, and each edge is grown by
        // insetSize. For example, a view at y 300 with a 72 px bar and inset 8 has its top at 220.
        int top = viewLocation[1] - getStatusBarHeight(context) - insetSize;
        int right = viewLocation[0] + view.getMeasuredWidthAndState() + insetSize;
        int bottom = viewLocation[1] + view.getMeasuredHeightAndState() - getStatusBarHeight(context) + insetSize;
        return new RectF(left, top, right, bottom);
    }
}
