/*
 * Shows one active parking session and drives the actions taken from it. The session comes either
 * from the in-memory list, matched by an id passed in the intent, or from a server reload, which
 * falls back to the latest session. Network work runs on new threads, and results reach the screen
 * through runOnUiThread tasks. The start-parking reply maps each server error code to its own
 * alert dialog and listener. Extension, validation and payment each hand off to another activity.
 * initViews must run before anything else in onCreate, because the session match, the dialogs and
 * every UI update use the views and dialogs it creates, and the extension receiver stays
 * registered from onCreate until onDestroy.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.g.AppLog;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.ConfirmDialog;
import com.veldavik.mobile.g.ParkerEntry;
import com.veldavik.mobile.g.Zone;
import com.veldavik.mobile.g.ZoneSettings;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides navigateBack, onSecondaryAction and releaseDialogs from its base activity. The fields
 * below are shared between lifecycle callbacks, click handlers and the tasks posted to the main
 * thread.
 */
public class SessionActivity extends BaseActivity {
    
     public static final String LOG_TAG= "Session Activity";
    
    /**
     * onActivityResult reloads the session only for this request code. The payment screen is
     * started with code 0, so its result triggers nothing here.
     */
    private static final int REQUEST_CODE_VALIDATION= 1;
     
     /**
      * The extension receiver's IntentFilter matches on this action string. Senders must broadcast
      * it through LocalBroadcastManager, which delivers only within this app's process.
      */
     public static final String EXTEND_EVENT_ACTION= "EXTEND_EVENT";
    static LayoutInflater layoutInflater = null;
    
    /**
     * At most one timer runs at a time, because startCountdown cancels the previous timer before
     * replacing it.
     */
    private CountDownTimer countdownTimer;
    
    // UI
    FrameLayout swipeOverlay;
    LinearLayout sessionDetails;
    Button btnValidate, btnExtend;
    LinearLayout timerView;
    /**
     * Along with the three layouts below, this is switched by updateTimerVisibility. Days and
     * their padding show only when at least one day remains, and seconds and their padding show
     * otherwise.
     */
    private LinearLayout timeSectionDayView;
    private LinearLayout timeSectionDayHourPadding;
    private LinearLayout timeSectionMinuteSecondPadding;
    private LinearLayout timeSectionSecondView;
    
    private TextView overlayValidateText;
    private ImageView overlayArrow;
    
    TextView locationText;
    TextView zoneText;
    
    private TextView durationDaysText;
    private TextView durationHoursText;
    private TextView durationMinutesText;
    private TextView durationSecondsText;
    
    TextView headerText;

    /**
     * Created in initViews. releaseDialogs nulls this dialog and refreshDialog, and the dismiss
     * helpers check for null before dismissing.
     */
    private ProgressDialog startParkingDialog;
    private ProgressDialog refreshDialog;
    private ConfirmDialog paymentCardDialog;
    private ProgressDialog verifyingZoneDialog;

    // Data
    private ArrayList<ParkerEntry> sessions;
    /**
     * Stays null until onCreate finds the id from the intent or parseSessionData picks a session.
     * Click handlers that read it either check for null first or rely on a catch.
     */
    ParkerEntry currentSession;
    /**
     * A 1-based position of currentSession in the session list, shown in the header text.
     */
    int sessionIndex;

    /**
     * The divisor behind every unit in the countdown math. Seconds use it directly, minutes use it
     * times 60, and so on, so changing it rescales every field.
     */
    int tickMillis = 1000; // one second 
    /**
     * Set to true in onDestroy and never reset for this instance.
     */
    boolean destroyed = false;
    
    // Receives extension events
    private BroadcastReceiver extendReceiver = new ExtendEventReceiver(this);
    
    // Server and device time mismatch
    Long timeOffset= Long.parseLong("0");
    
    @Override
    public void onCreate(Bundle paramBundle){
        super.onCreate(paramBundle);
        initWindow();
        // The layout must be set before setupUI and initViews look up views by id. Otherwise every
        // findViewById returns null.
        setContentView(LayoutIds.activity_session);
        currentScreen= AnalyticsEvent.SESSION_ACTIVITY;
        setupUI(findViewById(ViewIds.parent));
        // Load UI
        initViews();
        
        // The receiver is registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(this.extendReceiver, new IntentFilter(EXTEND_EVENT_ACTION));

        AppLog.debug("session activity started");
        AppLog.debug("visibility of overlay here = " + swipeOverlay.getVisibility());
        
        // Holds the list currently kept in AppState. parseSessionData reads the list again from
        // AppState rather than using this field.
        sessions= com.veldavik.mobile.g.AppState.getSessions();
        

        // Check for parker entry passed in the intent
        Bundle extras= getIntent().getExtras();
        // The counter starts at 1 and grows once for each entry passed over. A match on the third
        // entry therefore shows index 3. If nothing matches, currentSession stays null and the
        // counter ends at the list size plus one.
        sessionIndex= 1;
        if(extras != null) {
            // Find the session matching the passed parker entry
            if(extras.containsKey("parkerentryid")){
           
                if(sessions != null && sessions.size() > 0) {
                    for(ParkerEntry session : sessions) {
                        // The id from the extras is read with getInt and compared by value against
                        // each entry. The first match wins and ends the loop.
                        if(session.getParkerEntryId() == extras.getInt("parkerentryid")) {
                            currentSession= session;
                            headerText.setText(
                                    new StringBuilder(String.valueOf(Strings.get(StringIds.sm_active_session))).append(" ").append(sessionIndex)
                                    .toString());
                            break;
                        }
                        sessionIndex++;
                    }
                }
                // Checked only when an entry id was passed. It forces a server refresh with the
                // progress dialog, so the extended end time replaces the cached one.
                if(extras.containsKey("isExtend")) {
                    refreshSession(true);
                }
            }
            // Set session data on UI
            refreshUi();
        } else {
            // With no extras at all, a start request is sent only if AppState still has the
            // pending-start flag set. Otherwise nothing is loaded here, and onResume only
            // refreshes the UI.
            if(com.veldavik.mobile.g.AppState.isStartParkingPending())
            startParking2();
        }

    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("session activity started");
    }
    
    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("session activity stopped");
    }

    @Override
    public void onResume(){
        super.onResume();
        AppLog.debug("****session activity resumed updating UI***");
        refreshUi();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Both dialogs belong to this activity's window. Leaving them showing while the activity
        // goes away would leak that window, so they are closed on every pause.
        if(startParkingDialog != null)
        dismissStartDialog();
        
        if(paymentCardDialog != null)
        dismissPaymentCardDialog();
        
        AppLog.debug("session activity paused");
    }
 
   
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        destroyed = true;
        // Pairs with the registration in onCreate. Without it, LocalBroadcastManager would keep a
        // reference to this destroyed activity through the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.extendReceiver);
        
        AppLog.debug("->session activity destroyed");
    }
  
  private void initWindow() {
    }

  private void showPaymentCardSetupDialog() {
    // The dialog is kept in a field so that onPause and dismissPaymentCardDialog can close it
    // later.
    paymentCardDialog = new ConfirmDialog(this, 0, "", Strings.get(StringIds.sw_payment_card_setup_dialog), new PaymentCardDialogListener(this));
    paymentCardDialog.setCancelable(true);
    paymentCardDialog.show();
  }    
  
  public void openPaymentActivity()
  {
    Intent localIntent = new Intent(this, PaymentActivity.class);
    // Request code 0 does not match REQUEST_CODE_VALIDATION, so returning from the payment screen
    // does not reload the session.
    localIntent.putExtra("missingCardOnFile", true);
    startActivityForResult(localIntent, 0);
  }
    
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent){
      AppLog.debugWithTag(LOG_TAG, "on activity result called");
      // resultCode and the returned intent are ignored. Any return from the validation screen
      // reloads the session, even a cancel.
      if(requestCode == REQUEST_CODE_VALIDATION) {
          reloadSession();
      }
  }
    
    private void startParking2() {
        
        AppLog.debug("call to startParking()");
        
        // Show progress bar message
        stopInactivityTimer();
        startParkingDialog.show();
        new Thread(new StartParkingTask(this)).start();
    }
    
    private void handleStartResponse(ApiResponse apiResponse) {
        // The start request's reply. The status is compared with equals(200), so only a JSON
        // number 200 counts as success, and a string "200" falls through to the error branch.
        JSONObject json= apiResponse.body;
        try
        {
            // Parking started successfully
            if(json.get("status").equals(200)){
                
                // Reset parking flag
                com.veldavik.mobile.g.AppState.setStartParkingPending(false);

                
                // Clear values in pref
                AppPrefs.clearParkingValues(this);
                
                // Order matters here. The session reload fetches the new entry from the server,
                // the inactivity timer resumes, and the started UI is posted to the main thread.
                reloadSession();
                startInactivityTimer();
                showParkingStarted();
                
              
            } else {
                // Start failed, dismiss start dialog
                dismissStartDialog();
                // The code is logged through toString and parseInt, then cast to Integer. If the
                // cast fails because the code is not an Integer, the catch below shows the
                // technical-difficulties dialog.
                AppLog.debug("error code received: " + Integer.parseInt(json.get("errorcode").toString()));
                int errorCode= (Integer) json.get("errorcode");
                switch (errorCode) {
                // Codes 100, 104 and 851 show the same title and text. Only their listeners
                // differ, so what happens after the user dismisses the dialog differs by code.
                case 100:
                    AppLog.debug("Error code transaction error: " + errorCode);
                    com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                            Strings.get(StringIds.csa_sp_auth_error_title),                        
                        Strings.get(StringIds.csa_sp_auth_error), false, new AuthErrorListener(this));
                    break;
                case 101:
                    AppLog.debug("Error code no payment card: " + errorCode);
                    com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                            Strings.get(StringIds.csa_no_card_error_title),                        
                        Strings.get(StringIds.csa_sp_card_error), false, new NoCardListener(this));
                    break;                    
                case 104:
                    AppLog.debug("Error code transaction error: " + errorCode);
                    com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                            Strings.get(StringIds.csa_sp_auth_error_title),                        
                        Strings.get(StringIds.csa_sp_auth_error), false, new AuthErrorDismissListener(this));
                    break;
                case 308:
                    AppLog.debug("Error code repark space time: " + errorCode);
                    // Codes 308 and 313 show a dialog only when the data object has
                    // reparktimeinmins. Without it, the only visible effect is the start dialog
                    // closing.
                    if (((JSONObject) json.get("data")).has("reparktimeinmins")) {
                        String reparktime= ((JSONObject) json.get("data")).get("reparktimeinmins").toString(); 
                        com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                                Strings.get(StringIds.csa_zone_repark_error_title),
                            String.format(Strings.get(StringIds.sw_repark_time_error), reparktime), false, new ReparkSpaceListener(this));
                    }
                    break;
                case 313:
                    AppLog.debug("Error code repark zone time: " + errorCode);
                    if (((JSONObject) json.get("data")).has("reparktimeinmins")) {
                        String reparktime= ((JSONObject) json.get("data")).get("reparktimeinmins").toString(); 
                        com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                                Strings.get(StringIds.csa_zone_repark_error_title),
                            String.format(Strings.get(StringIds.sw_repark_time_error), reparktime), false, new ReparkZoneListener(this));
                    }
                    break;    
                case 310:
                    AppLog.debug("Error code zone lockout: " + errorCode);
                    String message;
                    String title;
                    // Server-supplied lockout text is used when lockoutmessage is present, and
                    // lockouttitle must then exist too. Otherwise getString throws, and the catch
                    // shows the generic error dialog.
                    if (((JSONObject) json.get("data")).has("lockoutmessage")) {
                        message= ((JSONObject) json.get("data")).getString("lockoutmessage");
                        title = ((JSONObject) json.get("data")).getString("lockouttitle");
                    } else {
                        message= String.format(Strings.get(StringIds.csa_sp_zone_lock_error));
                        title= String.format(Strings.get(StringIds.csa_sp_zone_lock_error_title));
                    }
                    com.veldavik.mobile.g.DialogUtils.showAlertDialog(this, title, message,
                        false, new ZoneLockoutListener(
                            this));
                    break;    
                case 311:
                    AppLog.debug("Error code space lockout: " + errorCode);
                    String message1;
                    String title1;
                    // Same fallback rule as the zone lockout case, but with the space-lockout
                    // title. This branch also passes true as the fourth argument, where the other
                    // cases pass false.
                    if (((JSONObject) json.get("data")).has("lockoutmessage")) {
                        message1= ((JSONObject) json.get("data")).getString("lockoutmessage");
                        title1 = ((JSONObject) json.get("data")).getString("lockouttitle");
                    } else {
                        message1= String.format(Strings.get(StringIds.csa_sp_zone_lock_error));
                        title1= String.format(Strings.get(StringIds.csa_sp_space_lock_error_title));
                    }
                        com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                            title1,
                            message1,
                            true, new SpaceLockoutListener(this));
                    break;
                case 301:                
                    AppLog.debug("Error code invalid space: " + errorCode);
                    com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                            Strings.get(StringIds.csa_sp_space_error_title),                                                    
                        Strings.get(StringIds.csa_sp_space_error), false, new InvalidSpaceListener(this));
                    break; 
                case 307:
                    AppLog.debug("Error code max time error: " + errorCode);
                    Integer intervalSeconds;
                    if (((JSONObject) json.get("data")).has("maxparkingtimeinsecs")) {
                        // The server sends seconds and the value is divided by 60 before
                        // formatting. For example, 7200 becomes 120 before it is passed to
                        // formatDuration.
                        intervalSeconds= Integer.parseInt(((JSONObject) json.get("data")).get("maxparkingtimeinsecs").toString())/60;
                        com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                                Strings.get(StringIds.csa_sp_duration_error_title),
                            String.format(Strings.get(StringIds.csa_sp_duration_max_error),
                            com.veldavik.mobile.g.DialogUtils.formatDuration(this, intervalSeconds.intValue())), false, new MaxDurationListener(this));
                    }
                    break;
                case 306:
                    AppLog.debug("Error code min park time error: " + errorCode);
                    String intervalMinutes ;
                    // The minimum is already in minutes and is inserted into the message string as
                    // the server sent it.
                    if (((JSONObject) json.get("data")).has("minparkingtimeinmins")) {
                        intervalMinutes= ((JSONObject) json.get("data")).get("minparkingtimeinmins").toString();
                        com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                                Strings.get(StringIds.csa_sp_duration_error_title),
                            String.format(Strings.get(StringIds.csa_sp_duration_min_error), intervalMinutes), false, new MinDurationListener(this));
                    }
                    break;    
                case 303:
                    // Reload session to get updated details
                    AppLog.debug("Error code invalid session: " + errorCode);
                    // No dialog is shown for this code. The reload replaces the cached session
                    // details with the server's.
                    reloadSession();
                    break;     
                case 813:
                    AppLog.debug("Error code quoted prices expired: " + errorCode);
                    com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                            Strings.get(StringIds.sa_quoted_time_expired_title),
                        Strings.get(StringIds.sa_quoted_time_expired_message), false, new QuotedPriceExpiredListener(this));
                    break;                 
                case 851:
                    AppLog.debug("Error code transaction error: " + errorCode);
                    com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                            Strings.get(StringIds.csa_sp_auth_error_title),
                        Strings.get(StringIds.csa_sp_auth_error), false, new TransactionRetryListener(this));
                    break;                       
                // Any code not listed above, including 102, gets the generic
                // technical-difficulties dialog.
                default:
                    // some other error scenario  display generic error 
                    AppLog.debug("Error code default: " + errorCode);
                    com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                            Strings.get(StringIds.technical_difficulties_title),
                        Strings.get(StringIds.technical_difficulties), false, new TechnicalErrorListener(this));

                break;
                }

                AppLog.debug("Error code processed: " + errorCode);
            }
        }
        catch (Exception e)
        {
            // Catches any failure while reading the reply, such as a missing status, errorcode or
            // data key, or a wrong type, and shows the same generic dialog.
            com.veldavik.mobile.g.DialogUtils.showAlertDialog(this,
                    Strings.get(StringIds.technical_difficulties_title),
                Strings.get(StringIds.technical_difficulties), false, new ParseErrorListener(this));
        }        
    }
    
    private void showParkingStarted() {
        
        // Posted to the main thread so that this method can be called from a worker thread.
        this.runOnUiThread(new ParkingStartedUiTask(this));
    }
    
    @Override
    public void navigateBack() {
        AppLog.debugWithTag(LOG_TAG, "*Session activity is finished by this function call. NavigateBack*");
        finish();
    }
 
    // Navigate to zone activity and end this activity
    public void openZoneActivity()
    {
        Intent localIntent = new Intent(this, ZoneActivity.class);
        startActivity(localIntent);
        // This activity is finished after the zone screen starts, so Back from the zone screen
        // does not return here.
        finish();
    }
    
    public void openDurationShortcut()
    {
        Intent localIntent = new Intent(this, DurationShortcutActivity.class);
        startActivity(localIntent);
        // As with the zone screen, this activity is removed from the back stack.
        finish();
    }    

    @Override
    public void onSecondaryAction() {};
    
    private void initViews()
    {
        // Both settings come from the base activity. The sliding-menu touch mode is set before any
        // view lookup.
        navigationEnabled= true;
  
      getSlidingMenu()
      .setTouchModeAbove(1);
      
     overlayValidateText =  (TextView)findViewById(ViewIds.overlay_validate);
     overlayArrow =  (ImageView)findViewById(ViewIds.curved_arrow_right);

    swipeOverlay= (FrameLayout)findViewById(ViewIds.swipe_overlay);

    AppLog.debug("visibility of overlay1 = " + swipeOverlay.getVisibility());

        // Session detail Views
        sessionDetails = (LinearLayout) findViewById(ViewIds.sessionDetails);
        // Shown while zone information loads in onInfoButtonClick, and closed by
        // dismissVerifyingDialog.
        verifyingZoneDialog= com.veldavik.mobile.g.DialogUtils.createProgressDialog(this, new StringBuilder(String.valueOf(Strings.get(StringIds.zw_verifying_zone))).append(
                    "...").toString());
        // Location views
        locationText = (TextView)findViewById(ViewIds.locationText);
        zoneText = (TextView)findViewById(ViewIds.zoneText);
        
        // Button views
        btnExtend = (Button) findViewById(ViewIds.btnExtendParking);
        btnValidate = (Button) findViewById(ViewIds.btnValidateParking);
        
        // Duration timer views
        timerView= (LinearLayout) findViewById(ViewIds.timerView);
        timeSectionDayView= (LinearLayout) findViewById(ViewIds.timeSectionDayView);
        timeSectionDayHourPadding= (LinearLayout) findViewById(ViewIds.timeSectionViewDayHourPadding);
        timeSectionMinuteSecondPadding= (LinearLayout) findViewById(ViewIds.timeSectionViewMinuteSecondPadding);
        timeSectionSecondView= (LinearLayout) findViewById(ViewIds.timeSectionSecondView);
        durationDaysText = (TextView) findViewById(ViewIds.durationTimerDays);
        durationHoursText = (TextView) findViewById(ViewIds.durationTimerHours);
        durationMinutesText= (TextView) findViewById(ViewIds.durationTimerMinutes);
        durationSecondsText= (TextView) findViewById(ViewIds.durationTimerSeconds);
        
        // One typeface is applied to every text view in the help overlay, including the validate
        // hint kept in a field.
        Typeface tf = com.veldavik.mobile.g.DialogUtils.getTypeface(getApplicationContext());
        ((TextView) findViewById(ViewIds.overlay_header)).setTypeface(tf);
        ((TextView) findViewById(ViewIds.overlay_description)).setTypeface(tf);
        ((TextView) findViewById(ViewIds.overlay_extend)).setTypeface(tf);
        overlayValidateText.setTypeface(tf);
        ((TextView) findViewById(ViewIds.overlay_tap_to_close)).setTypeface(tf);
        
        // Initialize progress dialog and set message for Start/Extend parking
        startParkingDialog = com.veldavik.mobile.g.DialogUtils.createProgressDialog(this, Strings.get(StringIds.sw_start_parking));
        refreshDialog = com.veldavik.mobile.g.DialogUtils.createProgressDialog(this, Strings.get(StringIds.sw_refresh_parking_dialog));
        
        // These look up the same views already held in btnExtend and btnValidate, only to set
        // their labels.
        Button localButton1 = (Button)findViewById(ViewIds.btnExtendParking);
        localButton1.setText(Strings.get(StringIds.sw_extend_button_title));
        Button localButton2 = (Button)findViewById(ViewIds.btnValidateParking);
        localButton2.setText(Strings.get(StringIds.sw_val_button_title));
        headerText= (TextView) findViewById(ViewIds.viewHeader);
    }

    
  @SuppressLint("SimpleDateFormat") private void refreshUi(){
      // Every UI refresh goes through the main thread, so onResume and the background session
      // parse can both call this method.
      runOnUiThread(new RefreshUiTask(this));
      }
    
    protected void showRateThisApp()
    {
      // The flag is saved before the dialog opens, so the prompt is not offered again even if the
      // user closes it without choosing.
      AppPrefs.setRateDialogShown(this, true);
        // Show rate this app
        com.veldavik.mobile.g.DialogUtils.showChoiceDialog(this, Strings.get(StringIds.ratethisapp_title),
            Strings.get(StringIds.ratethisapp_message), new RateNowListener(this), new RateLaterListener(this), new RateNeverListener(this));
    }
    
    
    final void showOverlayIfNeeded()
    {
        {
            
            AppLog.debug("showing overlay");
           // The overlay is a one-time hint. It appears only if it has never been shown and a
           // session exists, and the flag is saved as soon as it appears.
           Boolean isSwipped =   Boolean.valueOf(AppPrefs.isOverlayShown(this));
           if (!isSwipped && currentSession != null) {
               // The validate hint and its arrow appear only when the session has validation info
               // that is enabled.
               if (currentSession.getValidationInfo() != null && currentSession.getValidationInfo().isEnabled()){
                   overlayValidateText.setVisibility(View.VISIBLE);
                   overlayArrow.setVisibility(View.VISIBLE);
               }
               else {
                   overlayValidateText.setVisibility(View.GONE);
                   overlayArrow.setVisibility(View.GONE);
               }
               swipeOverlay.setVisibility(View.VISIBLE);
               // bringToFront puts the overlay above sibling views that would otherwise draw over
               // it.
               swipeOverlay.bringToFront();
               AppPrefs.setOverlayShown(this, true);
           }
           else {
               swipeOverlay.setVisibility(View.GONE);
           }
        }
    }

    /**
     * A silent reload with no progress dialog, used after validation, after a successful start and
     * for code 303.
     */
    final void reloadSession() {
        requestSession(false, false);
    }

    private void refreshSession(boolean showProgress) {
        requestSession(showProgress, false);
    }
    
    /**
     * The system flag is passed to SessionLoadTask unchanged and is not otherwise used here. Both
     * callers in this class pass false.
     */
    private void requestSession(boolean showProgress, boolean system) {
        
        AppLog.debug("---- Load current parking session----");
        if (showProgress)
          refreshDialog.show();
        
        // Start thread to load parking sessions from server
        new Thread(new SessionLoadTask(this, system)).start();
    }
    
    /**
     * Both progress dialogs are closed first, whatever the outcome. The status is compared as a
     * string through optString, so a number or a string 200 both match.
     */
    private void parseSessionResponse(ApiResponse apiResponse, boolean system) {
        
        AppLog.debug("-------Parse Session Response----------");
        // Dismiss progress dialogs
        
        dismissStartDialog();
        dismissRefreshDialog();
        try {
            
            JSONObject json = apiResponse.body;
            
            if(json.has("status")) {
                if (json.optString("status").equals(Integer.toString(200))) {
                    parseSessionData(json);
                } 
                           
                if(json.has("status")) {
                    AppLog.debug("received session response with status");
                    // Status 302 marks the session as expired. Statuses other than 200 and 302
                    // only close the dialogs.
                    if(json.optString("status").equals(Integer.toString(302))) {
                        handleSessionExpired();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from parsing, including one thrown inside parseSessionData, ends here.
            com.veldavik.mobile.g.DialogUtils.showErrorDialog(this, new SessionErrorTask(this));
        }
    }

    private void handleSessionExpired() {

        // Reset current session
        com.veldavik.mobile.g.AppState.setExtensionOptions((ArrayList) null);
        com.veldavik.mobile.g.AppState.setExtensionFlag(false);

        runOnUiThread(new ExpiredSessionUiTask(this));

        // openZoneActivity also finishes this activity, which ends the expired-session screen.
        openZoneActivity();

    }

    private void parseSessionData(JSONObject json) throws JSONException {
        
        AppLog.debug("---------------Load parking session called--------------------");

        JSONObject data= json.getJSONObject("data");
        
        // Store sessions
        com.veldavik.mobile.g.SessionParser.parseSessions(data.getJSONArray("sessions"));
        AppLog.debug("loaded sessions successfully");
        
        
        // Refresh UI
        runOnUiThread(new SessionLoadedUiTask(this));
        
        ArrayList<ParkerEntry> localSessions = com.veldavik.mobile.g.AppState.getSessions();
        
        if (currentSession == null) {
            // No session selected yet, take the latest one
            currentSession = localSessions.get(localSessions.size() -1 );
            sessionIndex =localSessions.size();
        } else {
            // Refresh the selected session
            for (int i = 0; i < localSessions.size(); i++) {
                // The loop does not break, so the last entry with a matching id wins. If none
                // matches, the old currentSession object and index are kept.
                if (localSessions.get(i).getParkerEntryId() == currentSession.getParkerEntryId()) {
                    currentSession = localSessions.get(i);
                    sessionIndex = i+1;
                }
            }
        }
        com.veldavik.mobile.g.SessionParser.parseUserData(this, data); 
        com.veldavik.mobile.g.SessionParser.parseZoneData(this, data);
    
        // Runs after the session and the user and zone data are updated, so the refresh shows the
        // new values.
        refreshUi();  
    }

    public void onRefreshSession(View b) {
        refreshSession(true); 
    }
    
    public void onExtendParkingClick(View v)
    {
        extendParking2();
    }
    
    private void extendParking2() {
        int remainingMinutes;
        try {
             // Parked minutes are the end time minus the start time, in milliseconds, divided by
             // 60000. A start at 10:00 and an end at 11:30 give 90.
             long parkedMinutes = (com.veldavik.mobile.g.DialogUtils.parseDate(currentSession.getEndTime())
                .getTime() - com.veldavik.mobile.g.DialogUtils.parseDate(currentSession.getStartTime())
                .getTime()) / 60000L;

            // The zone maximum arrives in seconds. With "7200", maxMinutes is 120, and 120 minus
            // 90 leaves 30 minutes.
            int maxMinutes = Integer.parseInt(currentSession.getZoneMaxTime()) / 60;
            // A zone maximum of 0 selects a fixed non-zero value, so the zone never blocks
            // extension on time alone.
            remainingMinutes = maxMinutes == 0 ? 142560 : (int) (maxMinutes - parkedMinutes);
            com.veldavik.mobile.g.AppState.setExtensionOptions(currentSession.getExtensionOptions());
            com.veldavik.mobile.g.AppState.setExtensionFlag(currentSession.getExtensionFlag());

            AppLog.debug("current Parking duration in mins = " + parkedMinutes);
            AppLog.debug("zone max time in mins = " + maxMinutes);
        }
        catch (NullPointerException e) {
            remainingMinutes = 0;
            AppLog.error("SessionActivity", "extendParking() threw a NullPointerException. Not going to allow an extension");
        }

        // Only exactly zero blocks the extension. Any other value, including a negative one, opens
        // the duration screen.
        if (remainingMinutes == 0) {
            com.veldavik.mobile.g.DialogUtils.showAlertDialog(this, Strings.get(StringIds.sorry), Strings.get(StringIds.sa_no_extending), true, new NoExtendListener(
                    this));
        }
        else {
            Intent localIntent = new Intent(this, DurationShortcutActivity.class);
            // The duration screen gets the extend flag and the session id. Unlike
            // openDurationShortcut, this activity stays open underneath.
            localIntent.putExtra("extendParking", true);
            localIntent.putExtra("parkerentryid", currentSession.getParkerEntryId());
            startActivity(localIntent);
        }
    }

     /** Gets the zone limit. */
    final int getZoneLimit(){
        // Returns 0 when there is no session or no zone settings. A limit string that is not
        // numeric makes parseInt throw NumberFormatException.
        int limit = 0;
        if (currentSession != null) {
            ZoneSettings zoneSetting= currentSession.getZoneSettings();
            if(zoneSetting != null)
            limit = Integer.parseInt(zoneSetting.getLimit());
        }
        return limit;
    }
    
    public void onValidationClick(View v) {
        if (currentSession == null)
            return;
        
        String zoneLat= currentSession.getZoneLatitude();
        String zoneLong= currentSession.getZoneLongitude();
        
        AppLog.debug("---** zoneLat: " + zoneLat + " zoneLng: " + zoneLong);
        // The zone coordinates are saved to preferences before the request, even when they are
        // null.
        AppPrefs.setZoneLatitude(this, zoneLat);
        AppPrefs.setZoneLongitude(this, zoneLong);
        
        // Get user lat and lng from preferences
        String userLat= AppPrefs.getUserLatitude(this);
        String userLong= AppPrefs.getUserLongitude(this);
        
        AppLog.debug("---** userLat: " + userLat + " userLng: " + userLong);
        // Zone coordinates are preferred. The user's saved position is used only when a zone
        // coordinate is missing. With neither, the validation data is cleared and no request is
        // sent.
        if(zoneLat != null && zoneLong != null) {
            // Start thread to load zones from server
            new Thread(new ZoneValidationTask(this, zoneLat, zoneLong)).start();
        } else if (userLat != null && userLong != null) {
            new Thread(new UserValidationTask(this, userLat, userLong)).start();
        }else {
            com.veldavik.mobile.g.AppState.setValidationData((JSONArray) null);
        }
    }

    protected void handleValidationResponse(ApiResponse apiResponse){
        JSONObject json = apiResponse.body;
        if(json != null){
            try
            {
                // A 200 status stores the returned array, and any other status clears it. A
                // missing key throws JSONException, which shows the dialog below.
                if(json.getInt("status") == 200)
                    com.veldavik.mobile.g.AppState.setValidationData(json.getJSONArray("data"));
                else
                    com.veldavik.mobile.g.AppState.setValidationData((JSONArray) null);

            }
            catch(JSONException e)
            {
                com.veldavik.mobile.g.DialogUtils.showAlertDialog(this, Strings.get(StringIds.technical_difficulties_title),
                    Strings.get(StringIds.technical_difficulties), true, new ValidationErrorListener(this));
            }
           
        }else{
            com.veldavik.mobile.g.DialogUtils.showDefaultErrorDialog(this);
        }

      // The validation screen opens on every path, even after an error dialog, so it must cope
      // with null validation data. Its return triggers a reload through REQUEST_CODE_VALIDATION.
      Intent localIntent = new Intent(this, ValidationActivity.class);
      localIntent.putExtra("parkerentryid", currentSession.getParkerEntryId());
      startActivityForResult(localIntent , REQUEST_CODE_VALIDATION);          
}
 
    // Set device and server time mismatch
    private void updateTimeOffset(JSONObject json){
         // The offset is recalculated only for status 200, but the UI task below is posted either
         // way.
         if (json.has("status") && json.optString("status").equals(Integer.toString(200))){
                Date deviceTime = com.veldavik.mobile.g.DialogUtils.parseDate(currentSession.getDeviceTime());
                Date serverTime = com.veldavik.mobile.g.DialogUtils.parseDate(json.optString(
                    "servertime"));
            
              // The parse of the string form gives back the same long difference. A device time 3
              // seconds behind the server gives -3000.
              timeOffset =   Long.parseLong(String.valueOf(deviceTime.getTime() - serverTime.getTime()));
            
           }
        
         this.runOnUiThread(new TimeOffsetUiTask(this));
            }
    
    // Start countdown timer
    public void startCountdown(long duration, final int increment) {
        
        AppLog.debug("duration timer value in ms= " + duration);
        // Cancelling first ensures two timers never write to the same text views.
        if (countdownTimer != null)
          countdownTimer.cancel();
        
        countdownTimer= new DurationCountDownTimer(this, duration, increment);
      countdownTimer.start();
    }
    
   private void updateCountdownDisplay(long millisUntilFinished) {
         // With tickMillis at 1000 and 90061000 ms left: 90061 seconds mod 60 is 1, 1501 minutes
         // mod 60 is 1, 25 hours mod 24 is 1, and 1 day. Each field then shows "01".
         int remainingSec= (int) (millisUntilFinished/(tickMillis)) % 60;
         int remainingMin= (int) ((millisUntilFinished/(tickMillis*60)) % 60);
         int remainingHours= (int) ((millisUntilFinished/(tickMillis*60*60)) % 24);
         int remainingDays= (int) (millisUntilFinished/(tickMillis*60*60*24));
         // Format timers
         String seconds = remainingSec >= 10 ? ""+remainingSec : "0"+remainingSec;
         String minutes= remainingMin >= 10 ? ""+remainingMin : "0"+remainingMin;
         String hours= remainingHours >= 10 ? ""+remainingHours : "0"+remainingHours;
         // Values below 10 get a leading zero. Days are not capped, so 100 or more days show every
         // digit.
         String days= remainingDays >= 10 ? ""+remainingDays : "0"+remainingDays;
         
         // Set timer value on UI
         durationDaysText.setText(days);
         durationHoursText.setText(hours);
         durationMinutesText.setText(minutes);
         durationSecondsText.setText(seconds);
         
         updateTimerVisibility(millisUntilFinished);
      }
   
   private void updateTimerVisibility(long millisUntilFinished) {
       // Uses the same day calculation as the display. For example, 86400000 ms is exactly 1 day,
       // which shows the day section and hides seconds.
       int remainingDays= (int) (millisUntilFinished/(tickMillis*60*60*24));
       // Check count of remaining days
       if (remainingDays >= 1) {
           timeSectionDayView.setVisibility(View.VISIBLE);
           timeSectionDayHourPadding.setVisibility(View.VISIBLE);
           timeSectionMinuteSecondPadding.setVisibility(View.GONE);
           timeSectionSecondView.setVisibility(View.GONE);
       } else {
           timeSectionDayView.setVisibility(View.GONE);
           timeSectionDayHourPadding.setVisibility(View.GONE);
           timeSectionMinuteSecondPadding.setVisibility(View.VISIBLE);
           timeSectionSecondView.setVisibility(View.VISIBLE);
       }
      }

    public void onInfoButtonClick(View view) {
        
     // Start thread to load zone from server
        verifyingZoneDialog.show();
        new Thread(new ZoneInfoTask(this)).start();
        }
    
    final void dismissVerifyingDialog() {
        
        try
        {
          // Dismissing is skipped when the dialog is missing or not showing, and any exception
          // from dismiss is ignored.
          if ((verifyingZoneDialog != null) && (verifyingZoneDialog.isShowing())) {
                verifyingZoneDialog.dismiss();
          }
        }catch(Exception e){};
        }
    
    // Handles the zone info response
    private void handleInfoResponse(ApiResponse apiResponse) {
        
        JSONObject json= apiResponse.body;
        if(json != null){
            try
            {
                // For status 200, the dialog is closed and the zone is built from the data object.
                // If the zone has no info object, nothing is shown. An empty description is
                // replaced by the no-information text.
                if(json.getInt("status") == 200) {
                    dismissVerifyingDialog();
                    Zone zone= new Zone(json.getJSONObject("data"));
                    if(zone.getZoneInfo() != null) {
                    String content=zone.getZoneInfo().getDescription().equals("") ? 
                            Strings.get(StringIds.no_zone_information_available) : zone.getZoneInfo().getDescription();
                    com.veldavik.mobile.g.DialogUtils.showInfoDialog(this, Strings.get(StringIds.zi_title),
                         content);
                    }
                } else {
                    // A non-200 status is passed on as a string, so "404" can be compared in
                    // handleErrorStatus.
                    handleErrorStatus(json.getString("status"));
                }
            } catch(JSONException e){
                dismissVerifyingDialog();
                com.veldavik.mobile.g.DialogUtils.showDefaultErrorDialog(this);
            }
        }else{
            dismissVerifyingDialog();
            com.veldavik.mobile.g.DialogUtils.showDefaultErrorDialog(this);
            }
        }
    
    private void handleErrorStatus(String status) {
        
        // Switch to main thread and dismiss dialog
        this.runOnUiThread(new ErrorUiTask(this));
        // Only "404" gets a message. Any other error status just closes the dialog through
        // ErrorUiTask.
        if(status.equals("404")) {
            com.veldavik.mobile.g.DialogUtils.showInfoDialog(this,
                    Strings.get(StringIds.zw_error_title),
                Strings.get(StringIds.zw_error_message));
        }
    }
    
  public void onHelpClick(View paramView) {
      // Unlike showOverlayIfNeeded, this ignores the shown flag.
      if (currentSession != null && currentSession.getValidationInfo() != null && currentSession.getValidationInfo().isEnabled()) {
          overlayValidateText.setVisibility(View.VISIBLE);
          overlayArrow.setVisibility(View.VISIBLE);
      }
      else {
          overlayValidateText.setVisibility(View.GONE);
          overlayArrow.setVisibility(View.GONE);
      }
      // The shown flag is neither checked nor set here, so the help button can reopen the overlay
      // at any time.
      swipeOverlay.setVisibility(View.VISIBLE);
      swipeOverlay.bringToFront();
    }
  
  public void onOverlayClicked(View paramView)
  {
      // The clicked view itself is hidden, and the flag is saved so that showOverlayIfNeeded will
      // not bring the overlay back.
      paramView.setVisibility(View.GONE);
      AppPrefs.setOverlayShown(this, true);
  }
  
  final void dismissPaymentCardDialog() {                
      try {                 
          // Same guard as the other dismiss helpers: a missing or hidden dialog is skipped, and
          // exceptions from dismiss are ignored.
          if ((paymentCardDialog != null) &&(paymentCardDialog.isShowing())) {      
              paymentCardDialog.dismiss();         
          }            
      } catch (Exception localException)    {         }    
              }    
  
  private void dismissStartDialog() {                        
      try {    
          if ((startParkingDialog != null) &&(startParkingDialog.isShowing())) {  
              startParkingDialog.dismiss();       
          }            
      } catch (Exception localException)    {   
      }
  }

  private void dismissRefreshDialog() {
      try {
          if ((refreshDialog != null) && (refreshDialog.isShowing())) {
              refreshDialog.dismiss();
          }
      } catch (Exception localException) {}
  }
  
  @Override
  public void releaseDialogs() {
      
        // Only these two dialogs are released. The dismiss helpers and onPause check for null, so
        // later calls to them still work.
        startParkingDialog=null;
        refreshDialog = null;
   }
}
