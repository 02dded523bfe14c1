/*
 * Shows the parker's history list and acts on the selected entry: emailing a receipt, opening the
 * dispute or pay screen with its "parkerentryid", or cancelling a session within its grace period.
 * initViews shows the history dialog, starts FetchHistoryTask and decides whether the swipe help
 * overlay appears; replies are posted back to the UI thread through postHistoryResponse and
 * postCancelResponse. The click handlers and handleSessions read selectedIndex and selectedEntry,
 * so those must be set before any of them runs. A cancellable session gets a cancel button that
 * counts down the remaining grace seconds.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.d.ApiResponse;
import com.veldavik.mobile.g.AppLog;
import com.veldavik.mobile.g.AppPrefs;
import com.veldavik.mobile.g.AppState;
import com.veldavik.mobile.g.DialogUtils;
import com.veldavik.mobile.g.HistoryEntry;
import com.veldavik.mobile.g.ParkerEntry;
import com.veldavik.mobile.g.SessionParser;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkerHistoryActivity extends BaseActivity {

    /**
     * Index into entries that onBack reads; it must be valid whenever entries is non-empty.
     */
    int selectedIndex;
    ListView historyList;
    ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
    HistoryEntry selectedEntry;
    ParkerEntry selectedSession;
    /**
     * Request code that onActivityResult acts on; only RESULT_OK under this code leads to a
     * receipt or an email prompt.
     */
    int REQUEST_CODE_PAY = 325;
    ProgressDialog historyDialog;
    TextView noHistoryText;
    private ProgressDialog emailDialog;
    ArrayAdapter<HistoryEntry> entryAdapter;
    Button cancelSessionButton;
    ArrayList<ParkerEntry> sessions;
    ProgressDialog cancelDialog;
    CountDownTimer countdownTimer;
    private int remainingSeconds;
    /**
     * Used both to convert seconds to milliseconds for the countdown and as the countdown's tick
     * interval.
     */
    private int MILLIS_PER_SECOND = 1000;
    private FrameLayout swipeOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_parker_history);
        analyticsEvent = AnalyticsEvent.OTHER;
        initViews();
    }

    @Override
    public void onBack() {
        // Back first collapses the selected entry if it is expanded and refreshes the list; the
        // screen closes only on a second back or when the list is empty.
        if(entries.size() > 0) {
            HistoryEntry pe = entries.get(selectedIndex);
            if(pe.expanded) {
                pe.expanded = false;
                entryAdapter.notifyDataSetChanged();
            } else {
                finish();
            }
        } else {
            finish();
        }   
    }

    @Override
    public void onClose() {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ParkerHistory", "result code = " + resultCode);
        if (requestCode == REQUEST_CODE_PAY) {
            if (resultCode == RESULT_OK) {
                // After a successful result the receipt is emailed at once when an address is on
                // file; otherwise the user is prompted to add one.
                Boolean hasEmailAddress = AppPrefs.hasEmailAddress(this);
                if (hasEmailAddress) {
                    // send receipt
                    sendReceipt();
                } else {
                    showEmailPrompt();
                }
            }
        }
    }

    private void initViews() {
        isSubScreen = true;
        getSlideMenu().setTouchModeAbove(1);

        swipeOverlay = (FrameLayout) findViewById(ViewIds.swipe_overlay);

        Typeface font = DialogUtils.getTypeface(getApplicationContext());
        ((TextView) findViewById(ViewIds.overlay_text)).setTypeface(font);

        noHistoryText = (TextView) findViewById(ViewIds.no_parker_history);
        historyList = (ListView) findViewById(ViewIds.parker_history_list);
        historyList.setOnItemClickListener(itemClickListener);
        cancelDialog = DialogUtils.createProgressDialog(this,
                Strings.get(StringIds.ph_cancel_parking));
        emailDialog = DialogUtils.createProgressDialog(this,
                Strings.get(StringIds.ph_emailing_receipt) + "...");
        historyDialog = DialogUtils.createProgressDialog(this,
                Strings.get(StringIds.ph_retrieving_history));
        // The history dialog is shown before the fetch thread starts, so it covers the whole
        // request.
        historyDialog.show();
        new Thread(new FetchHistoryTask(this)).start();

        updateOverlayVisibility();
    }

    private void updateOverlayVisibility() {
        AppLog.log("showing overlay");
        // The overlay shows until onOverlayClicked records it as seen; after that it appears only
        // through onHelpClick.
        Boolean overlaySeen = Boolean.valueOf(AppPrefs.isHistoryOverlaySeen(this));
        if (!overlaySeen) {
            swipeOverlay.setVisibility(View.VISIBLE);
            swipeOverlay.bringToFront();
        } else {
            swipeOverlay.setVisibility(View.GONE);
        }
    }

    final void postHistoryResponse(final ApiResponse response) {
        // HistoryResultRunnable handles the response on the UI thread, since this method may be
        // called from the fetch thread.
        runOnUiThread(new HistoryResultRunnable(this, response));        
    }

    AdapterView.OnItemClickListener itemClickListener = new HistoryItemClickListener(
            this);

    public void onEmailReceptClick(View v) {
        // Same branch as after a successful pay result: send now when an address is on file,
        // otherwise prompt for one.
        Boolean hasEmail = Boolean.valueOf(AppPrefs.hasEmailAddress(this));
        if (hasEmail) {
            sendReceipt();
        } else {
            showEmailPrompt();
        }
    }

    private void showEmailPrompt() {
        DialogUtils.showAlertDialog(
                this,
                android.R.drawable.ic_menu_help,
                Strings.get(StringIds.ph_no_email_title),
                Strings.get(StringIds.ph_no_email_message),
                true,
                new EmailPromptCallback(this));
    }

    private void sendReceipt() {
        emailDialog.show();
        new Thread(new SendReceiptTask(this)).start();
    }

    protected void handleReceiptResponse(ApiResponse response) {
        try {
            // Dismissed before the body is examined, so it goes away on every outcome; the null
            // check covers releaseDialogs.
            if (emailDialog != null && emailDialog.isShowing())
                emailDialog.dismiss();
        } catch (Exception e) {
        }

        if (response.body != null) {
            JSONObject json = response.body;
            try {
                int status = json.getInt("status");
                // On 200 the address reported by the server and the company name fill the message
                // template. Otherwise error code 706 gets the invalid-address toast and any other
                // code gets the general email error; a missing field falls through to the generic
                // error.
                if (status == 200) {
                    DialogUtils.showMessageDialog(this,
                            Strings.get(StringIds.ph_receipt_sent_title),
                            String.format(Strings.get(StringIds.ph_receipt_sent_message), json.getString("email"), Strings.get(StringIds.company_name)));
                } else {
                    int errorCode = json.getInt("errorcode");
                    if (errorCode == 706) {
                        DialogUtils.showToast(this,
                                Strings.get(StringIds.ph_email_error_invalid), 0);
                    } else {
                        DialogUtils.showToast(this,
                                Strings.get(StringIds.ph_email_error_message), 0);
                    }
                }
            } catch (JSONException e) {
                DialogUtils.showGenericError(this);
            }
        } else {
            DialogUtils.showGenericError(this);
        }
    }

    public void onDisputeTicketClick(View v) {
        Bundle bndl = new Bundle();
        // Requires selectedEntry to be set. Its id is passed under the same key that
        // ParkerDisputeActivity reads.
        bndl.putString("parkerentryid", selectedEntry.getParkerEntryId());
        Intent newIntent = new Intent(this, ParkerDisputeActivity.class);
        newIntent.putExtras(bndl);
        startActivity(newIntent);
    }

    public void onPayTicketClick(View v) {
        Bundle bndl = new Bundle();
        // Same contract as the dispute click, but this one opens PayTicketActivity.
        bndl.putString("parkerentryid", selectedEntry.getParkerEntryId());
        Intent newIntent = new Intent(this, PayTicketActivity.class);
        newIntent.putExtras(bndl);
        startActivity(newIntent);
    }

    protected void loadHistory() {
        new Thread(new LoadHistoryTask(this)).start();        
    }

    protected void postCancelResponse(final ApiResponse response) {
        runOnUiThread(new CancelResultRunnable(this, response));
    }
    
    private void handleSessions (JSONObject json) throws JSONException {
        // Parses the sessions array into AppState, then looks for the session whose id matches the
        // selected entry. Ids are compared as ints, so a non-numeric entry id throws
        // NumberFormatException rather than JSONException.
        JSONObject data = json.getJSONObject("data");
        JSONArray sessionArray = data.getJSONArray("sessions");
        SessionParser.parseSessions(sessionArray);
        sessions = AppState.getSessions();
        for(ParkerEntry ses : sessions) {
            if (ses.getParkerEntryId() == Integer.parseInt(selectedEntry.getParkerEntryId())) {
                // show cancel session button
                cancelSessionButton = (Button) findViewById(ViewIds.cancel_session);
                cancelSessionButton.setText(Strings.get(StringIds.ph_cancel_session));
                // The button shows only while the elapsed time is within the grace period and the
                // entry's status allows cancelling. Example: a 300 s grace period with 120 s
                // elapsed leaves 180 s and starts a 180000 ms countdown, while 301 s elapsed hides
                // the button.
                if(ses.getElapsedSeconds() <= ses.getCancelGracePeriod()) {
                    if(selectedEntry.getStatus().isCancellable()) {
                        selectedSession = ses;
                        cancelSessionButton.setVisibility(View.VISIBLE);
                        remainingSeconds = ses.getCancelGracePeriod() - ses.getElapsedSeconds();
                        startCountdown(remainingSeconds * MILLIS_PER_SECOND);    
                    } else {
                        cancelSessionButton.setVisibility(View.GONE);
                    }
                } else {
                    cancelSessionButton.setVisibility(View.GONE);
                }
                // Stops at the first match; when nothing matches, the button's visibility is left
                // as it was.
                break;
            }
        }
    }
    
    public void startCountdown(int milis) {
        // Cancelling the previous timer keeps only one countdown writing to the button.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new CancelCountdownTimer(this, milis, MILLIS_PER_SECOND);
        countdownTimer.start();
    }
    
    private void updateCountdownText(long millisUntilFinished) {
        // Example: 185000 ms gives 185 % 60 = 5 seconds and 185000 / 60000 = 3 minutes, shown as
        // the label followed by "03:05". Minutes wrap at 60, so any full hours are dropped from
        // the text.
        int seconds = (int) (millisUntilFinished / MILLIS_PER_SECOND) % 60;
        int minutes = (int) ((millisUntilFinished / (MILLIS_PER_SECOND * 60)) % 60);
        String strSeconds = seconds >= 10 ? "" + seconds : "0" + seconds;
        String strMinutes = minutes >= 10 ? "" + minutes : "0" + minutes;
        Log.i("ParkerHistory", minutes + ":" + seconds);
        String timeText = Strings.get(StringIds.ph_cancel_session) + " " + strMinutes
                + ":" + strSeconds;
        cancelSessionButton.setText(timeText);
    }

    public void onCancelSession(View v) {
        // The tap only opens a confirm dialog; what confirming or dismissing does lives in
        // CancelConfirmCallback and CancelDismissCallback.
        DialogUtils.showConfirmDialog(
                this,
                Strings.get(StringIds.sa_parking_cancelled_confirm_title),
                Strings.get(StringIds.sa_parking_cancelled_confirm_message),
                true,
                new CancelConfirmCallback(this),
                new CancelDismissCallback(this));
    }

    protected void cancelParking() {
        // The cancel dialog is shown before the request thread starts.
        cancelDialog.show();
        new Thread(new CancelParkingTask(this)).start();
    }

    protected void handleCancelResponse(ApiResponse response) {
        // There are four outcomes, each alert with its own callback: 200 gives the success alert,
        // another status gives the failure alert, a missing status gives the
        // technical-difficulties alert, and a null body gives the generic error.
        if (response.body != null) {
            JSONObject json = response.body;
            try {
                int status = json.getInt("status");
                if (status == 200) {
                    DialogUtils.showAlertDialog(
                            this,
                            Strings.get(StringIds.ph_cancel_parking_success_title),
                            Strings.get(StringIds.ph_cancel_parking_success_message),
                            true,
                            new CancelSuccessCallback(this));
                } else {
                    DialogUtils.showAlertDialog(
                            this,
                            Strings.get(StringIds.zcp_startparking_error_title),
                            Strings.get(StringIds.ph_cancel_parking_failure_message),
                            true,
                            new CancelFailureCallback(this));
                }
            } catch (JSONException ex) {
                DialogUtils.showAlertDialog(
                        this,
                        Strings.get(StringIds.technical_difficulties_title),
                        Strings.get(StringIds.technical_difficulties),
                        true,
                        new CancelErrorCallback(this));
            }
        } else {
            DialogUtils.showGenericError(this);
        }
    }

    public void onOverlayClicked(View v) {
        // Hides the tapped overlay and stores the seen flag, so updateOverlayVisibility keeps it
        // hidden on later visits.
        v.setVisibility(View.GONE);
        AppPrefs.setHistoryOverlaySeen(this, Boolean.valueOf(true));
    }

    public void onHelpClick(View v) {
        // Shows the help overlay again without clearing the seen flag.
        swipeOverlay.setVisibility(View.VISIBLE);
        swipeOverlay.bringToFront();
    }

    @Override
    public void releaseDialogs() {
        // handleReceiptResponse null-checks emailDialog, so it can still run after release.
        historyDialog = null;
        emailDialog = null;
        cancelDialog = null;
    }
}
