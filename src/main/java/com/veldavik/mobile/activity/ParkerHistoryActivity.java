/*
 * Shows the parker's recent parking history as an expandable list and runs the actions offered on
 * an expanded entry. On create it refreshes the parker status, then fetches the history whether or
 * not that refresh succeeded, keeps the first ten entries and pre-expands the one whose id matches
 * the "itemToExpand" launch parameter. The adapter calls back into this activity for receipt
 * email, dispute, ticket payment, additional-info updates and session details, and each handler
 * acts on the adapter's currently expanded entry. While a matching parked session is still within
 * its zone grace time and the operator enables "sessionfixenabled", a cancel button counts down
 * the remaining time and lets the user stop that session.
 */
package com.veldavik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ParkerHistoryListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PParkerHistory;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkerHistoryActivity extends PActivity {
    /**
     * Backing list shared with the adapter; rows are appended only in getParkerHistory, and the
     * adapter is notified after the whole batch is added.
     */
    private final ArrayList<PParkerHistory> parkerHistoryList = new ArrayList<>();
    private ParkerHistoryListAdapter parkerHistoryListAdapter;
    private RecyclerView parkerHistoryListView;
    private LinearLayoutManager parkerHistoryListViewLayoutManager;
    /**
     * Session the visible cancel button belongs to; it is removed from the parked sessions after a
     * successful cancel.
     */
    private PSession currentSelectedSession;
    /**
     * Looked up again on each showSession call from the expanded row's cell, so it tracks
     * whichever row view is currently bound; the timer writes its countdown text here.
     */
    private Button cancelSessionBtn;
    /**
     * Only one countdown runs at a time: initTimer cancels any previous one, and onDestroy stops
     * it so ticks don't keep updating the button after the activity is gone.
     */
    private CountDownTimer durationTimer;
    private final int MILLISECONDS_IN_SECOND = 1000;
    /**
     * Request code for the profile screen opened when no email address is stored; onActivityResult
     * only acts on this code.
     */
    private final int UPDATE_REQUEST_CODE = 325;
    /**
     * Compared with each loaded item's id in checkIfShouldBeExpanded.
     */
    private String itemToExpand = ""; //id of the history item to show expanded
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parker_history);
        setupUI(findViewById(R.id.parent));
        // Must run before initComponents, because the history request started there checks every
        // loaded item against itemToExpand.
        getItemToExpand();
        initComponents();
    }
    
    @Override
    protected void onDestroy() {
        if(durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void navigateBack() {
        // Back first collapses an expanded row and stays on the screen; with nothing expanded, or
        // while the help overlay is showing, the default back handling runs.
        PParkerHistory currentExpandedObject = parkerHistoryListAdapter.getCurrentExpandedObject();
        if (currentExpandedObject != null && currentExpandedObject.isExpanded && !helpOverlayShowing) {
            currentExpandedObject.isExpanded = false;
            parkerHistoryListAdapter.notifyDataSetChanged();
        }
        else {
            super.navigateBack();
        }
    }
    
    /**
     * Handles callback receiving user data for receipt email from the profile screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ParkerHistory", "result code = " + resultCode);
        // The receipt is sent only when the profile screen returned OK and an email address is now
        // stored; otherwise nothing happens and the user has to tap the email action again.
        if (requestCode == UPDATE_REQUEST_CODE && resultCode == Activity.RESULT_OK && AppData.has("EMAIL_ADDRESS")) {
            emailReceipt(); //send the receipt
        }
    }
    
    private void getItemToExpand() {
        itemToExpand = activityParams.getString("itemToExpand", "");
    }

    private void initComponents() {
        setMenuEnabled(true);
        TextView overlayText = findViewById(R.id.overlay_text);
        overlayText.setTypeface(ViewUtils.getHelpTypeFace(getApplicationContext()));
    
        setViewText(findViewById(R.id.limitedOnlineLabel), Strings.get(R.string.phh_limited) + "\n" + Strings.get(R.string.phh_limited_online));
    
        // The adapter invokes these callbacks; the handlers read the adapter's current expanded
        // object, so they rely on a row being expanded when called.
        parkerHistoryListAdapter = new ParkerHistoryListAdapter(
            this,
            parkerHistoryList,
            this::getSessionDetails,
            this::onEmailReceptClick,
            this::onDisputeTicketClick,
            this::onPayTicketClick,
            this::onUpdateAdditionalInfoClick
        );
        parkerHistoryListView = findViewById(R.id.parker_history_list);
        parkerHistoryListViewLayoutManager = new LinearLayoutManager(this);
        parkerHistoryListView.setLayoutManager(parkerHistoryListViewLayoutManager);
        parkerHistoryListView.setAdapter(parkerHistoryListAdapter);
        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.ph_window_title));
        setViewText(findViewById(R.id.no_parker_history), Strings.get(R.string.ph_nohistory));
        // The spinner stays up until the history request's success or error callback hides it.
        showSpinner(Strings.get(R.string.ph_retrieving_history));
    
        //refresh the parker status first, then load the history either way
        PRestService.getParkerStatus(
            (response) -> getParkerHistory(),
            (error) -> getParkerHistory()
        );
    }
    
    private void getParkerHistory() {
        HashMap<String, String> params = new HashMap<>();
        PRestService.getParkerHistory(
            params,
            (response) -> {
                hideSpinner();
    
                try {
                    JSONArray parkerHistory = response.getJSONArray("data");
                    // Caps the list at ten entries; a response with 25 items adds only indices 0
                    // to 9, and a shorter array stops at its own length.
                    int maxItems = 10;
                    for (int i = 0; i < parkerHistory.length() && i < maxItems; i++) {
                        JSONObject jsonObject = parkerHistory.getJSONObject(i);
                        PParkerHistory parkerHistoryItem = new PParkerHistory(jsonObject);
                        checkIfShouldBeExpanded(parkerHistoryItem);
                        parkerHistoryList.add(parkerHistoryItem);
                    }
                    setViewVisibility(parkerHistoryListView, true);
                    setViewVisibility(findViewById(R.id.limitedOnlineLabel), true);
                    // Posts the adapter notification to the main thread whichever thread runs this
                    // callback.
                    runOnUiThread(() -> parkerHistoryListAdapter.notifyDataSetChanged());
                    showHelpOverlay();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    setViewVisibility(findViewById(R.id.no_parker_history), true);
                }
            },
            (error) -> {
                hideSpinner();
                setViewVisibility(findViewById(R.id.no_parker_history), true);
            }
        );
    }
    
    private void checkIfShouldBeExpanded(PParkerHistory parkerHistoryItem) {
        // Exact string match on the id, so at most the items carrying that id start expanded.
        if (parkerHistoryItem.getId().equals(itemToExpand)) {
            parkerHistoryItem.isExpanded = true;
        }
    }
    
    /**
     * With a stored email address the receipt is sent at once; otherwise an alert leads to the
     * profile screen for a result, and sending resumes in onActivityResult.
     */
    public void onEmailReceptClick() {
        if (AppData.has("EMAIL_ADDRESS")) {
            emailReceipt();
        } else {
            ViewUtils.alert(
                this,
                Strings.get(R.string.ph_no_email_title),
                Strings.get(R.string.ph_no_email_message),
                () -> {
                    Router.goForResult(ProfileActivity.class, UPDATE_REQUEST_CODE);
                }
            );
        }
    }
    
    private void emailReceipt() {
        showSpinner(Strings.get(R.string.ph_emailing_receipt));
        // Captured before the thread starts, so the receipt is requested for the row expanded at
        // tap time even if the expansion changes meanwhile.
        PParkerHistory currentExpandedObject = parkerHistoryListAdapter.getCurrentExpandedObject();
        // sendParkingReceipt returns its PResponse directly, so the call is moved off the main
        // thread.
        new Thread(() -> {
            PResponse response = PRestService.sendParkingReceipt(currentExpandedObject.getId());
            parseEmailReceiptResponse(response);
        }).start();
    }
    
    /**
     * A null JSON body shows the generic API error; status SUCCESS shows the sent message built
     * from the returned "email" and the company name; any other status shows a toast that depends
     * on "errorcode"; a missing key lands in the JSONException branch.
     */
    private void parseEmailReceiptResponse(PResponse response) {
        hideSpinner();
        JSONObject json = response.response;
        if (json == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }
        
        try {
            int status = json.getInt("status");
            if (status == PRestService.StatusCodes.SUCCESS) {
                ViewUtils.showApiErrorMessage(
                    json,
                    Strings.get(R.string.ph_receipt_sent_title),
                    Strings.get(
                        R.string.ph_receipt_sent_message,
                        json.getString("email"),
                        Strings.get(R.string.company_name)
                    )
                );
            }
            else {
                if (json.getInt("errorcode") == PRestService.StatusCodes.EMAIL_ADDRESS_NOT_FOUND) {
                    ViewUtils.toast(this, Strings.get(R.string.ph_email_error_invalid), Toast.LENGTH_SHORT);
                }
                else {
                    ViewUtils.toast(this, Strings.get(R.string.ph_email_error_message), Toast.LENGTH_SHORT);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }
    
    public void onDisputeTicketClick() {
        HashMap<String, Object> parameters = new HashMap<String, Object>() {{
            // The dispute screen receives only the expanded entry's id, under the key
            // "parkerentryid".
            put("parkerentryid", parkerHistoryListAdapter.getCurrentExpandedObject().getId());
        }};
        Router.go(ParkerDisputeActivity.class, parameters);
    }
    
    public void onPayTicketClick() {
        HashMap<String, Object> parameters = new HashMap<String, Object>() {{
            // Same parameter shape as the dispute flow, sent to the ticket payment screen instead.
            put("parkerentryid", parkerHistoryListAdapter.getCurrentExpandedObject().getId());
        }};
        Router.go(PayTicketActivity.class, parameters);
    }
    
    public void onUpdateAdditionalInfoClick() {
        // The additional info items go through the controller singleton rather than the route
        // parameters, which carry only the update flag and the entry id.
        AdditionalInfoItemController
            .getInstance()
            .setAdditionalInfoItems(parkerHistoryListAdapter.getCurrentExpandedObject().getAdditionalInfoItems());
        HashMap<String, Object> parameters = new HashMap<String, Object>() {{
            put("isUpdateHistorySessionInfoFlow", true);
            put("parkerentryid", parkerHistoryListAdapter.getCurrentExpandedObject().getId());
        }};
        Router.go(AdditionalInfoActivity.class, parameters);
    }
    
    private void getSessionDetails() {
        // Refreshes the parker status, then scans Session's parked sessions for the first whose
        // entry id equals the expanded entry's id parsed as an integer; a null list or no match
        // shows nothing, and a request error shows the API error and then finishes the activity.
        PRestService.getParkerStatus(
            (response) -> {
                if (Session.getParkedSessions() == null) {
                    return;
                }
                for (PSession parkedSession : Session.getParkedSessions()) {
                    if (parkedSession.getEntryId() == Integer.parseInt(parkerHistoryListAdapter.getCurrentExpandedObject().getId())) {
                        showSession(parkedSession);
                        break;
                    }
                }
            },
            (error) -> ViewUtils.showApiErrorMessage(error, this::finish)
        );
    }
    
    private void showSession(PSession session) {
        // Touches row views and the button, so the work is posted to the main thread.
        runOnUiThread(() -> {
            int currObjectPosition = parkerHistoryListAdapter.getPositionByEntryId(parkerHistoryListAdapter.getCurrentExpandedObject().getId());
            int first = parkerHistoryListViewLayoutManager.findFirstVisibleItemPosition();
            int last = parkerHistoryListViewLayoutManager.findLastVisibleItemPosition();
            if(currObjectPosition >= first && currObjectPosition <= last) {
                // getChildAt takes an index among visible children, so the adapter position is
                // offset by the first visible one: with first visible position 3 and the row at 5,
                // the child index is 2.
                View cell = parkerHistoryListView.getChildAt(currObjectPosition - first);
                cancelSessionBtn = cell.findViewById(R.id.cancel_session);
            } else {
                // Off-screen rows have no bound view, so this lookup can return null and then no
                // button is used.
                View cell = parkerHistoryListViewLayoutManager.findViewByPosition(currObjectPosition);
                cancelSessionBtn = cell != null ? cell.findViewById(R.id.cancel_session) : null;
            }
            
            if (cancelSessionBtn == null) {
                return;
            }
            // Cancelling is offered only while the parked duration has not passed the zone grace
            // time and the expanded entry's operator settings enable "sessionfixenabled";
            // otherwise the button is hidden.
            if (session.getParkingDurationInSeconds() <= session.getZoneGraceTimeInSecs()
                && parkerHistoryListAdapter.getCurrentExpandedObject().getOperatorSettings().isEnabled("sessionfixenabled")
            ) {
                currentSelectedSession = session;
                cancelSessionBtn.setVisibility(View.VISIBLE);
                // Remaining grace time in milliseconds: a grace of 300 s with 120 s already parked
                // gives (300 - 120) * 1000 = 180000.
                int graceTimeInMilliseconds = (session.getZoneGraceTimeInSecs() - session.getParkingDurationInSeconds()) * MILLISECONDS_IN_SECOND;
                initTimer(graceTimeInMilliseconds);
            }
            else {
                cancelSessionBtn.setVisibility(View.GONE);
            }
        });
    }
    
    private void initTimer(final int GRACE_TIME_MILLISECONDS) {
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        // Counts down the given milliseconds with a tick each second.
        durationTimer = new CountDownTimer(GRACE_TIME_MILLISECONDS, MILLISECONDS_IN_SECOND) {
            public void onTick(long millisUntilFinished) {
                // Formats the remaining time as mm:ss: 185000 ms gives 185 s, so seconds 5 and
                // minutes 3, shown as "03:05"; minutes wrap at 60, so whole hours are not shown.
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                String remainingTime = ((minutes < 10) ? "0" : "") + minutes + ":";
                remainingTime = remainingTime + ((seconds < 10) ? "0" : "") + seconds;
                cancelSessionBtn.setText(Strings.get(R.string.sa_grace_button, remainingTime));
            }
            
            public void onFinish() {
                // When the grace time runs out, the cancel button is hidden.
                cancelSessionBtn.setVisibility(View.GONE);
            }
        };
        durationTimer.start();
    }
    
    public void onCancelSession(View v) {
        // The confirmation dialog runs cancelParking only on OK; the cancel choice has no action.
        ViewUtils.alertOkCancel(
            this,
            Strings.get(R.string.sa_parking_cancelled_confirm_title),
            Strings.get(R.string.sa_parking_cancelled_confirm_message),
            this::cancelParking,
            null
        );
    }
    
    private void cancelParking() {
        showSpinner(Strings.get(R.string.ph_cancel_parking));
        new Thread(() -> {
            // stopParking also returns its response directly, so it runs on a worker thread for
            // the expanded entry's id.
            PResponse response = PRestService.stopParking(parkerHistoryListAdapter.getCurrentExpandedObject().getId());
            parseCancelResponse(response);
        }).start();
    }
    
    private void parseCancelResponse(PResponse response) {
        hideSpinner();
        try {
            JSONObject json = response.response;
            if (json != null && json.getInt("status") == PRestService.StatusCodes.SUCCESS) {
                // On success, once the user dismisses the message, the countdown stops, the
                // selected session leaves the parked list and the app moves to zone entry.
                ViewUtils.showApiErrorMessage(
                    json,
                    Strings.get(R.string.ph_cancel_parking_success_title),
                    Strings.get(R.string.ph_cancel_parking_success_message),
                    () -> {
                        durationTimer.cancel();
                        Session.getParkedSessions().remove(currentSelectedSession);
                        Utils.goToZoneEntry();
                    }
                );
                return;
            } else {
                // A null body or any non-success status shows the failure message with the
                // start-parking error title.
                ViewUtils.showApiErrorMessage(
                    json,
                    Strings.get(R.string.zcp_startparking_error_title),
                    Strings.get(R.string.ph_cancel_parking_failure_message)
                );
                return;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }
}
