/*
 * Shows a form built from the shared AdditionalInfoItemController's items and, on continue,
 * validates them, sends their responses to the server and routes onward. The activityParams flags
 * paymentFlow, isUpdateSessionInfoFlow, isUpdateHistorySessionInfoFlow and isSessionEnd decide
 * which item types are sent, whether a zone id or parker entry id goes with them, and where both
 * the back action and completeCallback navigate. Only items that produced an input field take part
 * in validation and response building.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.underscore.$;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AdditionalInfoItem;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdditionalInfoActivity extends PActivity {

    /**
     * Holds only the items whose buildInputField produced a field; validateInput and
     * getResponseArray iterate this list, never the controller's full list.
     */
    private final List<AdditionalInfoItem> additionalInfoItemsWithFields = new ArrayList<>();



    //region ---------------------------------------- Initialization

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_info);
        initComponents();
        setupUI(findViewById(R.id.parent));
    }

    @Override
    public void navigateBack() {
        // Checked in priority order: paymentFlow wins, then an ended session in the update flow
        // goes to history, and anything else uses the default back behaviour.
        if (activityParams.getBoolean("paymentFlow", false)) {
            ParkingSessionUtils.goToSpaceOrVehicleActivity();
        } else if (activityParams.getBoolean("isUpdateSessionInfoFlow", false) && activityParams.getBoolean("isSessionEnd", false)) {
            Router.goFromRoot(ParkerHistoryActivity.class);
        } else {
            super.navigateBack();
        }
    }

    private void initComponents() {

        if (Whitelabel.isFleetApp()) {
            ((PPTextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.addtl_info_window_title_fleet));
        }

        final List<AdditionalInfoItem> additionalInfoItems = AdditionalInfoItemController.getInstance().getAdditionalInfoItems();

        // A null item list skips the form entirely and routes straight on. An empty list shows an
        // empty form, and pressing continue then validates nothing, builds an empty array and also
        // routes on without an API call.
        if (additionalInfoItems == null) {
            completeCallback();
            return;
        }

        LinearLayout additionalInfoItemsContainer = findViewById(R.id.additionalInfoItemsContainer);
        int verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);

        // Cleared before refilling so that building the form again does not add duplicate entries.
        additionalInfoItemsWithFields.clear();
        for (AdditionalInfoItem ai : additionalInfoItems) {
            ai.buildInputField(this);
            if (ai.getInputField() == null) {
                continue;
            }
            ((RelativeLayout.LayoutParams) ai.getInputField().getContainer().getLayoutParams()).setMargins(0, 0, 0, verticalSpacing);
            additionalInfoItemsContainer.addView(ai.getInputField());
            additionalInfoItemsWithFields.add(ai);
        }
    }


    //endregion ------------------------------------------------


    //region ---------------------------------------- Business Logic

    /**
     * Check if required fields are not empty and valid
     */
    private boolean validateInput() {
        // Keeps the items that fail validation and succeeds only if none remain; for example,
        // three items with one invalid leave a list of size 1, so the result is false.
        return $.filter(additionalInfoItemsWithFields, additionalInfoItem -> !additionalInfoItem.validateInput()).isEmpty();
    }

    private JSONArray getResponseArray(int... additionalInfoTypes) {
        JSONArray responseArray = new JSONArray();
        for (AdditionalInfoItem additionalInfoItem : additionalInfoItemsWithFields) {
            // Only items whose type is among the requested types are serialized. For example,
            // getResponseArray(3) skips a type 1 item, and an item whose getResponseItem returns
            // null is skipped too.
            if (!ArrayUtils.contains(additionalInfoTypes, additionalInfoItem.getType())) {
                continue;
            }
            JSONObject responseItem = additionalInfoItem.getResponseItem();
            if(responseItem != null) responseArray.put(responseItem);
        }
        return responseArray;
    }

    /**
     * Save responses with API call
     */
    private void saveResponses() {

        if (!validateInput()) {
            ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.addtl_info_incomplete_message));
            return;
        }

        JSONArray responseArray;

        // In the payment flow, type 3 responses are also stored on the shared controller, but only
        // when at least one exists.
        if (activityParams.getBoolean("paymentFlow", false)) {
            responseArray = getResponseArray(3);
            if (responseArray.length() > 0) {
                AdditionalInfoItemController.getInstance().setResponseArray(responseArray);
            }
        }

        // The array actually sent is type 3 for either update flow and type 1 otherwise, which
        // includes the payment flow.
        if (activityParams.getBoolean("isUpdateSessionInfoFlow", false) || activityParams.getBoolean("isUpdateHistorySessionInfoFlow", false)) {
            responseArray = getResponseArray(3);
        } else {
            responseArray = getResponseArray(1);
        }

        final HashMap<String, String> params = new HashMap<>();

        // With nothing to send there is no server call, and the screen moves straight to the next
        // step.
        if (responseArray.length() == 0) {
            completeCallback();
        } else {
            params.put("additionalInfoResponses", responseArray.toString());
            // In the payment flow with a current zone, the zone id is added and the save waits
            // until validateAdditionalInfo runs its callback. A payment flow without a zone falls
            // through to the later branches.
            if (activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null) {
                params.put( "zoneId", Session.getZone().getZoneId());
                ParkingSessionUtils.validateAdditionalInfo(responseArray, () -> updateSavedResponses(params));
            } else  if (activityParams.getBoolean("isUpdateSessionInfoFlow", false) || activityParams.getBoolean("isUpdateHistorySessionInfoFlow", false)) {
                params.put( "parkerEntryId", String.valueOf(activityParams.getString("parkerentryid")));
                updateSavedResponses(params);
            } else {
                updateSavedResponses(params);
            }
        }
    }

    private void updateSavedResponses(HashMap<String, String> params) {
        // Both callbacks hide the spinner and call completeCallback, so navigation continues
        // whether the update succeeds or fails.
        showSpinner(Strings.get(R.string.loading));

        PRestService.updateAccountInfo(params, responseObject -> {
            hideSpinner();
            completeCallback();
        }, error -> {
            hideSpinner();
            // Best effort save; continue without showing the error.
            completeCallback();
        });
    }

    /**
     * Go to target activity
     */
    private void completeCallback() {

        // Routing order: the payment flow loads rate shortcuts, an unended session update reopens
        // that session, a history update or ended session goes to history, and everything else
        // returns to zone entry.
        if (activityParams.getBoolean("paymentFlow", false)) {
            RateShortcutUtils.getRateShortcuts();
        } else if (activityParams.getBoolean("isUpdateSessionInfoFlow", false) && !activityParams.getBoolean("isSessionEnd", false)) {
            Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {{
                // Integer.parseInt throws if parkerentryid is missing or not a decimal integer
                // string.
                put("parkerentryid", Integer.parseInt(activityParams.getString("parkerentryid")));
            }});
        } else if (activityParams.getBoolean("isUpdateHistorySessionInfoFlow", false) || (activityParams.getBoolean("isUpdateSessionInfoFlow", false) && activityParams.getBoolean("isSessionEnd", false))) {
            Router.goFromRoot(ParkerHistoryActivity.class);
        } else {
            Utils.goToZoneEntry();
        }
    }

    //endregion ------------------------------------------------


    //region ---------------------------------------- Listeners/Recyclers

    public void onContinueClick(View v) {

        // Click handler for the continue button; all validation and routing happen in
        // saveResponses.
        saveResponses();
    }


    //endregion ------------------------------------------------
}
