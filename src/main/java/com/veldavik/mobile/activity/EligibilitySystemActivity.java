/*
 * Lists the user's deals in one ListView, grouped under header rows: active, then enrolled, then
 * available deals not yet joined. onCreate builds the adapter and calls loadMyDeals, which fetches
 * the user's identifiers on a worker thread. updateUIwithUserDeals rebuilds the list, records each
 * verification id in verificationIdArray and then starts loadAvailableDeals, whose results are
 * filtered against that array and appended. Tapping a row either offers to make that deal the
 * default, followed by a full reload, or opens EligibilityAvailableDealActivity for tags made of
 * '<'-separated fields. The adapter's clear and add calls all run inside runOnUiThread blocks.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PEligibility;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EligibilitySystemActivity extends PActivity {

    /**
     * An empty list given to the adapter in setupListView, so initComponents must create it first.
     */
    private ArrayList<PEligibility> eligibilityListData;
    private ProgressDialog loadProgressDialog;
    /**
     * Verification ids of the user's own deals. updateUIwithUserDeals refills it, and
     * updateUIwithAvailableDeals reads it to skip deals already joined.
     */
    private ArrayList<String> verificationIdArray;
    private PEligibilityListAdapter eligibilityListAdapter;
    /**
     * Tag of the last tapped row, kept so setActiveDeal can send it after the user confirms.
     */
    private String identifierActiveDeal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_system);

        View root = findViewById(R.id.parent);
        setupUI(root);

        initComponents();

        loadMyDeals();

        // Defaults the result to cancelled; nothing in this class sets another result.
        setResult(RESULT_CANCELED);
    }

    private void dismissDialog() {
        try {
            if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }
        } catch (Exception e) {
            // Ignore.
        }

    }

    private void setupListView() {
        final View.OnClickListener onTap = (view) -> {
            // The row's tag decides the action: a tag with no '<' is treated as a deal identifier
            // and offered for activation, and a tag with '<' is split into detail fields.
            identifierActiveDeal = view.getTag().toString();

            if (identifierActiveDeal.indexOf('<') == -1) {
                ViewUtils.alertOkCancel(
                        this,
                        Strings.get(R.string.eligibility_activate_program_title),
                        Strings.get(R.string.eligibility_activate_program_message),
                        this::setActiveDeal,
                        null
                );
            } else {
                // A limit of -1 keeps trailing empty fields, so "P<7<u<" gives four parts with
                // empty instructions; the default limit would drop the last field, and parts[3]
                // would then throw.
                String[] parts = identifierActiveDeal.split("<", -1);

                String partnerName = parts[0];
                String verificationId = parts[1];
                String verificationTypeLogoUrl = parts[2];
                String verificationSignupInstructions = parts[3];

                PLog.i("--------------" + partnerName + verificationId + verificationTypeLogoUrl);

                Intent availableDealDetailActivity = new Intent(this, EligibilityAvailableDealActivity.class);

                availableDealDetailActivity.putExtra("PARTNER_NAME", partnerName);
                availableDealDetailActivity.putExtra("VERIFICATION_ID", verificationId);
                availableDealDetailActivity.putExtra("VERIFICATION_TYPE_LOGO_URL", verificationTypeLogoUrl);
                availableDealDetailActivity.putExtra("VERIFICATION_SIGNUP_INSTRUCTIONS", verificationSignupInstructions);

                startActivity(availableDealDetailActivity);
            }
        };

        // Created here, before any load, because updateUIwithUserDeals clears it and
        // updateUIwithAvailableDeals reads it.
        verificationIdArray = new ArrayList<>();

        eligibilityListAdapter = new PEligibilityListAdapter(getApplicationContext(), eligibilityListData, onTap);

        ListView dealsList = findViewById(R.id.eligibilityDealsList);

        dealsList.setAdapter(eligibilityListAdapter);
    }

    /**
     * Shows the spinner, then sends the stored identifier on a new thread.
     */
    private void setActiveDeal() {
        PLog.i("-------------------------" + identifierActiveDeal);

        loadProgressDialog.show();
        new Thread(() -> parseSetActiveDealResponse(PRestService.setDefaultDeal(identifierActiveDeal))).start();
    }

    /**
     * Runs on the worker thread. On success it shows the server's message and reloads the whole
     * list; NOT_FOUND only closes the spinner; other statuses and parse errors show the API error.
     */
    private void parseSetActiveDealResponse(PResponse resp) {
        JSONObject response = resp.response;

        if (response != null) {
            try {
                int status = response.getInt("status");
                if (status == PRestService.StatusCodes.SUCCESS) {
                    dismissDialog();
                    PLog.i("" + response.getString("message"));

                    String successMessage = response.getString("message");
                    // The title is the enroll-success string and the body is the message text
                    // returned by the server.
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.eligibility_enroll_success_message), successMessage);
                    // Posted to the UI thread because loadMyDeals shows the progress dialog before
                    // it starts its thread.
                    runOnUiThread(this::loadMyDeals);
                } else if (status == PRestService.StatusCodes.NOT_FOUND) {
                    dismissDialog();
                } else {
                    ViewUtils.showApiErrorMessage(response);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showApiErrorMessage(response);
            }
        } else {
            dismissDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void initComponents() {
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));
        eligibilityListData = new ArrayList<>();

        setupListView();
    }

    private void loadMyDeals() {
        loadProgressDialog.show();
        new Thread(() -> parseEligibilityGetIdentifiersResponse(PRestService.getIdentifiers())).start();
    }

    /**
     * Closes the spinner before the request, so the available section loads with no spinner
     * showing.
     */
    private void loadAvailableDeals() {
        dismissDialog();
        new Thread(() -> parseEligibilityAvailableDealsResponse(PRestService.getAllAvailableDeals())).start();
    }

    /**
     * Only SUCCESS appends anything; NOT_FOUND leaves the list with no available-deals header at
     * all.
     */
    private void parseEligibilityAvailableDealsResponse(PResponse resp) {
        JSONObject response = resp.response;

        if (response != null) {

            try {

                int status = response.getInt("status");
                if (status == PRestService.StatusCodes.SUCCESS) {
                    JSONArray data = response.getJSONArray("data");
                    dismissDialog();
                    PLog.i("Get all available deals response", data.toString());

                    updateUIwithAvailableDeals(data);
                } else if (status == PRestService.StatusCodes.NOT_FOUND) {
                    dismissDialog();
                } else {
                    ViewUtils.showApiErrorMessage(response);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();

                ViewUtils.showApiErrorMessage(response);
            }
        } else {
            dismissDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    /**
     * A NOT_FOUND status counts as having no deals: an empty array goes through
     * updateUIwithUserDeals, which shows both "none" rows and still loads the available deals.
     */
    private void parseEligibilityGetIdentifiersResponse(PResponse resp) {
        JSONObject response = resp.response;
        if (response != null) {

            try {

                int status = response.getInt("status");

                if (status == PRestService.StatusCodes.SUCCESS) {
                    JSONArray data = response.getJSONArray("data");
                    dismissDialog();
                    PLog.i("Get user specific deals response", data.toString());

                    updateUIwithUserDeals(data);
                } else if (response.getInt("status") == PRestService.StatusCodes.NOT_FOUND) {
                    dismissDialog();
                    updateUIwithUserDeals(new JSONArray());
                } else {
                    ViewUtils.showApiErrorMessage(response);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();

                ViewUtils.showApiErrorMessage(response);
            }
        } else {
            dismissDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    /**
     * Builds the filtered list off the UI thread, then appends a header and rows without clearing,
     * so it relies on updateUIwithUserDeals having cleared the adapter first. With user ids {A, B}
     * and available deals A and C, only C is added.
     */
    private void updateUIwithAvailableDeals(JSONArray data) throws JSONException {
        ArrayList<PEligibility> availableData = new ArrayList<>();

        availableData.clear();

        for (int i = 0; i < data.length(); i++) {
            JSONObject source = data.getJSONObject(i);

            PEligibility eligibilityId = new PEligibility(source);

            if (!verificationIdArray.contains(eligibilityId.getVerification_id())) {
                PLog.i("Verification ID = " + eligibilityId.getVerification_id());

                availableData.add(eligibilityId);

                eligibilityId.loadImage(eligibilityListAdapter);
            }
        }

        runOnUiThread(() -> {
            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_available_deals)));

            if (availableData.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_available_deals)));
            } else {
                for (PEligibility eligibilityId : availableData) {
                    eligibilityListAdapter.add(eligibilityId);
                }
            }
            eligibilityListAdapter.notifyDataSetChanged();
        });
    }

    /**
     * An entry whose default value is exactly "0" is listed as enrolled, and any other value, such
     * as "1", is listed as active. Each entry starts loading its image with the adapter.
     */
    private void updateUIwithUserDeals(JSONArray data) throws JSONException {
        ArrayList<PEligibility> activeData = new ArrayList<>(),
                enrolledData = new ArrayList<>();

        enrolledData.clear();
        activeData.clear();
        // Reset on each reload so the available-deals filter only reflects the latest reply.
        verificationIdArray.clear();

        for (int i = 0; i < data.length(); i++) {
            JSONObject source = data.getJSONObject(i);

            PEligibility eligibilityId = new PEligibility(source);

            // Every identifier's verification id is recorded, whether the entry is active or
            // enrolled.
            verificationIdArray.add(eligibilityId.getVerification_id());

            if (eligibilityId.getDefaultValue().equals("0")) {
                enrolledData.add(eligibilityId);

                eligibilityId.loadImage(eligibilityListAdapter);
            } else {
                PLog.i("adding active deals....");

                activeData.add(eligibilityId);

                eligibilityId.loadImage(eligibilityListAdapter);
            }
        }

        runOnUiThread(() -> {
            // Cleared first so a reload after setActiveDeal does not repeat rows.
            eligibilityListAdapter.clear();
            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_active_deals)));

            if (activeData.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_active_deals)));
            } else {
                for (PEligibility eligibilityId : activeData) {
                    eligibilityListAdapter.add(eligibilityId);
                }
            }

            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_enrolled_deals)));

            if (enrolledData.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_enrolled_deals)));
            } else {
                for (PEligibility eligibilityId : enrolledData) {
                    eligibilityListAdapter.add(eligibilityId);
                }
            }

            eligibilityListAdapter.notifyDataSetChanged();
        });

        // Started only after this post is queued and the id array is filled. The available-deals
        // post comes later, after its own network call, so that section always follows the user's
        // deals and sees every id.
        loadAvailableDeals();
    }

}
