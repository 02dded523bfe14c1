/*
 * Lets the user pick a parking zone, either by typing a zone number or, when the operator enables
 * location-based selection, from zones fetched near the device's GPS position. onCreate fixes the
 * mode through verifyZoneType before the layout is set up. onStart sets the title, starts the
 * recent-zones timer and the GPS feed, and onPause stops both. Every route ends in checkZone: a
 * typed entry, a tapped recent or nearby row, or a single nearby match. checkZone validates the
 * number with the server, stores the zone in Session, then either advances the parking flow or
 * shows zone info. zonesContainer is shared by the recent-zones list, the nearby-zones list and
 * the once-per-second expired-label refresh.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PParkerHistory;
import com.veldavik.mobile.utils.PRecentZone;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Permissions;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.ServiceUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneActivity extends PActivity {

    // declare variables
    private EditText zoneTextBox;
    /**
     * Holds the rows built by buildRecentZoneItem. It is found in listRecentZones or lazily in
     * buildNearbyZonesSelectList, and stays null until one of them runs, which
     * updateRecentZonesExpiredLabels checks for.
     */
    private LinearLayout zonesContainer;
    /**
     * Self-reposting tick created in startRecentZonesExpiredTimer; onPause removes it from the
     * handler so the one-second loop stops.
     */
    private Runnable recentZonesExpiredTimerRunnable;
    private final Handler recentZonesExpiredTimerHandler = new Handler();
    /**
     * Maps a zone number, or a space number for single-space zones, to an exit time string. It is
     * filled asynchronously by getParkerHistory and stays null until a successful response
     * arrives.
     */
    private HashMap<String, String> parkerHistory;
    private String externalLink;
    /**
     * Starts as regular and is overwritten in onCreate before any view depends on it.
     */
    private ZoneType zoneType = ZoneType.regular;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initComponents, which shows the manual entry box only in regular mode.
        verifyZoneType();
        setContentView(R.layout.activity_zone);
        setupUI(findViewById(R.id.parent));
        initComponents();
        // Clears coordinates left by an earlier location-based lookup; fetchLocationBasedZones
        // writes them again after each successful response.
        AppData.remove("LOCATION_BASED_ZONE_SELECTION_LATITUDE", "LOCATION_BASED_ZONE_SELECTION_LONGITUDE");
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle();
        // Each start posts a new timer and refetches the parker history, and GPS restarts only in
        // location-based mode.
        setupTimerForRecentZones();
        setupGPSForLocationBasedZones();
    }

    @Override
    public void onPause() {
        super.onPause();
        recentZonesExpiredTimerHandler.removeCallbacks(recentZonesExpiredTimerRunnable);
        ServiceUtils.stopGPSService(this, this);
    }

    private void initComponents() {
        // The menu icon shows unless the caller passed fromHomeActivity as true, in which case the
        // back arrow shows instead.
        setMenuEnabled(!activityParams.getBoolean("fromHomeActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        if (zoneType == ZoneType.regular) {
            zoneTextBox = findViewById(R.id.zoneTextBox);
            // Alphanumeric zone codes get a full text keyboard; otherwise the phone keypad limits
            // entry to digits and dial symbols.
            zoneTextBox.setInputType(MobileApp.getOperatorSettings().getAlphanumericZones()
                    ? InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_PHONE);

            if (AppData.has("RECENT_ZONES")) listRecentZones();
            ((TextView) findViewById(R.id.zoneWarningText)).setText(Utils.getZoneWarningText());
        } else {
            // In location-based mode zoneTextBox is never looked up and stays null, which is why
            // the recent-row click checks it before writing.
            setViewVisibility(findViewById(R.id.enterZoneView), false);
            setViewVisibility(findViewById(R.id.zoneWarningText), false);
        }

        // An empty setting leaves the button hidden; a non-empty one is kept for
        // onExternalLinkClick to open.
        final String link = Whitelabel.getOperatorSettings().getString("whitelabel_zone_entry_external_link", "");
        if (!link.isEmpty()) {
            externalLink = link;
            setViewVisibility(findViewById(R.id.id_external_link_button), true);
        }

        // The tutorial shows only when enabled for zone entry, the informational flow is off, and
        // the user has not turned it off.
        if (Whitelabel.getOperatorSettings().isEnabled("zone_entry_tutorial_dialog_enabled")
                && !Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")
                && !AppData.getBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG")) {
            Utils.showZoneEntryTutorialDialog(this);
        }

        // When space info is a required step, checkZone always shows the zone info, so a separate
        // info button is hidden.
        if (Whitelabel.isSpaceInfoScreenAsRequiredStep()) {
            setViewVisibility(findViewById(R.id.zoneInfoButton), false);
            setViewVisibility(findViewById(R.id.zoneInfoView), false);
        }

        // The space info message is shown for one specific whitelabel id only.
        setViewVisibility(findViewById(R.id.spaceInfoMessage), Whitelabel.ParkMontreal.getId() == Whitelabel.getId());
    }

    private void verifyZoneType() {
        zoneType = Whitelabel.getOperatorSettings().isEnabled("location_based_zone_selection_enabled")
                ? ZoneType.locationBased
                : ZoneType.regular;
    }

    private void setTitle() {
        final TextView viewHeader = findViewById(R.id.viewHeader);

        if (zoneType == ZoneType.locationBased) {
            viewHeader.setText(Strings.get(R.string.zw_window_title_select_zone));
        } else {
            viewHeader.setText(Strings.get(R.string.zw_window_title));
        }
    }

    private void setupTimerForRecentZones() {
        // When the setting is off, neither the timer nor the history fetch runs, so expired labels
        // stay empty.
        if (Whitelabel.getOperatorSettings().isEnabled("recent_zones_expired_timer_enabled")) {
            startRecentZonesExpiredTimer();
            getParkerHistory();
        }
    }

    private void setupGPSForLocationBasedZones() {
        if (zoneType == ZoneType.locationBased) {
            // Without location permission a dialog is shown instead. Its first callback re-runs
            // this method and so checks permission again; its second callback does nothing.
            if (Permissions.isGranted(Permissions.LOCATION_PERMISSIONS)) {
                ServiceUtils.startGPSService(GPSService.class, this, this, true);
                // Every GPS update triggers a fresh server lookup, so a moving device can rebuild
                // the zone list repeatedly.
                GPSService.setClientCallback((location) -> {
                    fetchLocationBasedZones(
                            Double.toString(location.getLatitude()),
                            Double.toString(location.getLongitude()),
                            Double.toString(location.getAccuracy())
                    );
                });

                // Queries at once with GPSService's stored position rather than waiting for the
                // first callback.
                fetchInitialLocation();
            } else {
                showGPSDialog(() -> setupGPSForLocationBasedZones(), () -> {
                });
            }
        }
    }

    private void fetchInitialLocation() {
        fetchLocationBasedZones(
                GPSService.getUserLatitude(),
                GPSService.getUserLongitude(),
                GPSService.getLocationAccuracy()
        );
    }

    private void fetchLocationBasedZones(String latitude, String longitude, String accuracy) {
        // The spinner is hidden on both success and error; on error nothing else changes.
        showSpinner(Strings.get(R.string.loading));

        Utils.getLocationBasedZones(latitude, longitude, accuracy, (response) -> {
            // The coordinates are stored only after a successful response, as plain strings.
            AppData.setString("LOCATION_BASED_ZONE_SELECTION_LATITUDE", latitude);
            AppData.setString("LOCATION_BASED_ZONE_SELECTION_LONGITUDE", longitude);
            List<HashMap<String, String>> zoneList = new ArrayList<>();

            try {
                final JSONArray jsonArray = response.getJSONArray("zones");
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject zone = jsonArray.getJSONObject(i);

                    // Each server zone becomes a map with keys zoneid, zonenumber and zonename,
                    // read later by continueWithNormalFlow and buildNearbyZonesSelectList.
                    zoneList.add(new HashMap<String, String>() {{
                        put("zoneid", zone.getString("zone_id"));
                        put("zonenumber", zone.getString("zone_number"));
                        put("zonename", zone.getString("zone_name"));
                    }});
                }
            } catch (JSONException e) {
                // Zones parsed before a bad entry are kept. For example, if the third of three
                // entries lacks zone_name, a list of two goes on and the picker is shown.
                e.printStackTrace();
            }

            hideSpinner();
            selectActionBasedOnNumberOfZones(zoneList);
        }, (error) -> {
            hideSpinner();
        });
    }

    public void onNextButtonClick(View v) {
        // True lets a valid zone move straight to the next step unless space info is a required
        // step.
        submitInput(true);
    }

    public void onInfoButtonClick(View v) {
        // False makes checkZone show the zone info instead of advancing.
        submitInput(false);
    }

    public void onRefreshButtonClick(View v) {
        // Hides the refresh view, then retries with the last position GPSService holds.
        setViewVisibility(findViewById(R.id.refreshView), false);

        fetchLocationBasedZones(
                GPSService.getUserLatitude(),
                GPSService.getUserLongitude(),
                GPSService.getLocationAccuracy()
        );
    }

    public void onExternalLinkClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink)));
    }

    private void submitInput(boolean goToNextStepIfOneZoneFound) {
        // remove whitespace from zone
        zoneTextBox.setText(zoneTextBox.getText().toString().replaceAll("\\s+",""));
        if (zoneTextBox.getText().length() > 0) {
            // A new manual submit restarts the retry-dialog click count.
            ViewUtils.resetRetryButtonClickCount();
            checkZone(zoneTextBox.getText().toString(), goToNextStepIfOneZoneFound);
        } else {
            // An empty box after trimming refocuses it and explains the problem instead of calling
            // the server.
            setFocusShowKeyboard(zoneTextBox);
            new PDialog(ZoneActivity.this,
                    Strings.get(R.string.zw_empty_title),
                    Strings.get(R.string.zw_empty_message),
                    null).show();
        }
    }

    private void checkZone(String zoneNumber, boolean goToNextStepIfOneZoneFound) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        // The response's data object is parsed into a PZone and stored in Session before any
        // navigation, so later steps can read it.
        PRestService.zoneCheck(new HashMap<String, String>() {{ put("zoneNumber", zoneNumber); }},
            response -> {
                hideSpinner();
                // if valid zone, store zone object
                try {
                    final PZone zone = new PZone(response.getJSONObject("data"));
                    Session.setZone(zone);
                    // if it's a "Single Space" zone put the space number in the session.
                    if (zone.getZoneTypeId().equals("6")) Session.setSpaceNumber(zoneNumber);

                    // continue to the next step, or show the zone info
                    if (!Whitelabel.isSpaceInfoScreenAsRequiredStep() && goToNextStepIfOneZoneFound) {
                        // selectZone receives navigateForwardAfterSelectZone as the step to run
                        // once the zone is selected.
                        ParkingSessionUtils.selectZone(zone,
                                ParkingSessionUtils::navigateForwardAfterSelectZone);
                    } else {
                        // A setting of 1 opens the full info screen; any other value shows the
                        // info text in a dialog.
                        if (zone.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1) {
                                Router.go(ZoneInfoActivity.class);
                        } else {
                            final PDialog dialog = new PDialog(this,
                                    Strings.get(R.string.zi_title),
                                    zone.getInfo(),
                                    null
                            );

                            // An override colour of 0 means none, so the dialog keeps its default
                            // button colour.
                            if (zone.getNonstandardAttributes() != null &&
                                    zone.getNonstandardAttributes().getOverrideColor() != 0) {
                                dialog.setButtonColor(zone.getNonstandardAttributes().getOverrideColor());
                            }

                            dialog.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
            }, error -> {
                hideSpinner();
                // If the error has no integer status, getInt throws, the exception is swallowed,
                // and no message is shown.
                try {
                    if (Whitelabel.getShowRetryButton() &&
                            error != null && ParkingSessionUtils.isApiFailure(error.getInt("status"))) {
                        // The retry always passes true, so a retried check advances to the next
                        // step whichever button started it.
                        ViewUtils.showRetryDialogue(this, () ->
                                checkZone(zoneNumber, true), ViewUtils::resetRetryButtonClickCount);
                    } else {
                        ViewUtils.showApiErrorMessage(
                                error, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
                    }
                } catch (JSONException ignored) {
                }
            }
        );
    }

    private void listRecentZones() {
        try{
            // parse the zones
            zonesContainer = findViewById(R.id.recentZonesContainer);
            // RECENT_ZONES holds a JSON array string; $.first trims it to the operator's
            // recent-zones limit, keeping the earliest entries.
            JSONArray zones = new JSONArray(AppData.getString("RECENT_ZONES"));
            List<JSONObject> recentZones = JSONUtils.jsonArrayToList(zones);
            recentZones = $.first(recentZones, MobileApp.getOperatorSettings().getRecentZonesLimit());

            // An entry missing zonenumber or zonename is skipped and the rest are still added.
            $.each(recentZones, item -> {
                try {
                    final PRecentZone zone = new PRecentZone(item.getString("zonenumber"), item.getString("zonename"));
                    zonesContainer.addView(buildRecentZoneItem(zone));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });

            // show the UI objects depending on how many recent zones we found
            setViewVisibility(findViewById(R.id.recentZonesView), zones.length() > 0);
            // Both checks use the full stored count, not the trimmed list. The help image shows
            // when nothing is stored, or always if the operator keeps it persistent.
            setViewVisibility(findViewById(R.id.zoneHelpImage),
                    zones.length() == 0 || MobileApp.getOperatorSettings().isZoneEntryAlternativeImagePersistent());
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    private View buildRecentZoneItem(PRecentZone zone) {
        // Inflated with no parent; the row is attached later by the caller through addView.
        final View recentItem = getLayoutInflater().inflate(R.layout.recent_item_row, null);
        TextView label = recentItem.findViewById(R.id.recentItemLabel);

        // hide the arrow if whitelabel settings tell us to
        setViewVisibility(recentItem.findViewById(R.id.recentZoneItemImage), Whitelabel.hasRecentZonesArrow());

        // align the expired label to the right when there is no nav arrow
        if (!Whitelabel.hasRecentZonesArrow()) {
            // Without the arrow, the expired-time label is pinned to the row's right edge.
            TextView expiredLabel = recentItem.findViewById(R.id.expiredTimeLabel);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) expiredLabel.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            expiredLabel.setLayoutParams(params);
        }

        // set on click listener
        recentItem.setOnClickListener(view -> {
            // The stored zone number is checked even when the label shows the name.
            String zoneNumber = zone.getNumber();

            if (zoneTextBox != null) {
                zoneTextBox.setText(zoneNumber);
            }

            // A tapped row always tries to advance to the next step after validation.
            checkZone(zoneNumber, true);
        });

        // populate the recent zone item view elements
        if (MobileApp.getOperatorSettings().getZoneDisplayField().equals("name")) {
            // The label text becomes the lookup key in updateRecentZonesExpiredLabels, so with the
            // name display, history keyed by number will not match.
            label.setText(zone.getName());
        } else {
            label.setText(zone.getNumber());
        }

        return recentItem;
    }

    private void startRecentZonesExpiredTimer() {
        // Reposts itself every 1000 ms until onPause removes it.
        recentZonesExpiredTimerRunnable = new Runnable() {
            @Override
            public void run() {
                updateRecentZonesExpiredLabels();
                recentZonesExpiredTimerHandler.postDelayed(this, 1000);
            }
        };

        recentZonesExpiredTimerHandler.postDelayed(recentZonesExpiredTimerRunnable, 1000);
    }

    private void updateRecentZonesExpiredLabels() {
        // Ticks before the history response arrives, or with no rows container, do nothing.
        if (parkerHistory == null || zonesContainer == null) {
            return;
        }

        for (int i = 0; i < zonesContainer.getChildCount(); i++) {
            final View childView = zonesContainer.getChildAt(i);
            final TextView recentZoneItemLabel = childView.findViewById(R.id.recentItemLabel);

            if (recentZoneItemLabel != null) {
                final String zoneNumber = recentZoneItemLabel.getText().toString();
                final String exitTimeUTC = parkerHistory.get(zoneNumber);
                if (exitTimeUTC != null) {
                    final Date exitTime = ViewUtils.getDateFromMysqlDateTime(exitTimeUTC);
                    // The exit time is parsed from a MySQL-style datetime string; for example, an
                    // exit at 12:00:00 checked at 12:05:30 gives 330 seconds.
                    final long elapsedSeconds = (new Date().getTime() - exitTime.getTime()) / 1000L;
                    final long timeoutInSeconds = Whitelabel.getOperatorSettings().getInt("recent_zones_expired_timeout_in_seconds");
                    // The label appears only while elapsed time is strictly between 0 and the
                    // timeout. With a timeout of 900, 330 seconds shows it, while 900 or more, or
                    // an exit time in the future, clears it.
                    final boolean zoneShouldBeExpired = 0L < elapsedSeconds
                            && elapsedSeconds < timeoutInSeconds
                            && parkerHistory.containsKey(zoneNumber);

                    final TextView expiredTimeLabel = childView.findViewById(R.id.expiredTimeLabel);
                    expiredTimeLabel.setText(zoneShouldBeExpired
                            ? Strings.get(R.string.recent_zones_expired_timer_label) + ViewUtils.getFormattedElapsedTime(elapsedSeconds)
                            : ""
                    );
                }
            }
        }
    }

    private void getParkerHistory() {
        // Sends no parameters. The error callback is empty, so after a failure parkerHistory stays
        // null and no expired labels appear.
        PRestService.getParkerHistory(new HashMap<>(), response -> {
            try {
                final List<PParkerHistory> parkerHistories = new ArrayList<>();
                final JSONArray data = response.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    parkerHistories.add(new PParkerHistory(data.getJSONObject(i)));
                }

                // Folds the history into one map. Single-space records are keyed by space number
                // and others by zone number. Records without an exit time are skipped, and only
                // the first record per key is kept; for example, two records for zone "101" keep
                // the first one's exit time.
                parkerHistory = Stream.of(parkerHistories).reduce(new HashMap<>(), (hash, parkerHistoryObject) -> {
                    final String hashKey = parkerHistoryObject.getZoneType().equals("single space")
                            ? parkerHistoryObject.getSpaceNumber()
                            : parkerHistoryObject.getZoneNumber();

                    if (!hash.containsKey(hashKey) && parkerHistoryObject.getExitTimeUTC() != null) {
                        hash.put(hashKey, parkerHistoryObject.getExitTimeUTC());
                    }

                    return hash;
                });

            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }, error -> {

        });
    }

    // Picks the next step based on how many nearby zones were found
    private void selectActionBasedOnNumberOfZones(List<HashMap<String,String>> zones) {
        // With no nearby zones the refresh button is shown. With exactly one, it is validated and
        // advanced at once. With two or more, the user picks from a list.
        switch (zones.size()) {
            case 0:{
                createRefreshButton();
                break;
            }
            case 1:{
                continueWithNormalFlow(zones.get(0));
                break;
            }
            default:{
                buildNearbyZonesSelectList(zones);
            }
        }
    }

    private void createRefreshButton() {
        setViewVisibility(findViewById(R.id.refreshView), true);
    }

    private void continueWithNormalFlow(HashMap<String, String> zone) {
        checkZone(zone.get("zonenumber"), true);
    }

    private void buildNearbyZonesSelectList(List<HashMap<String, String>> zones) {
        // listRecentZones may never have run, for example in location-based mode, so the container
        // is looked up here if needed.
        if (zonesContainer == null) {
            zonesContainer = findViewById(R.id.recentZonesContainer);
        }

        // Clears earlier rows, including recent zones, so only nearby zones are listed.
        zonesContainer.removeAllViews();
        for (int i = 0; i < zones.size(); i++) {
            PRecentZone zone = new PRecentZone(zones.get(i).get("zonenumber"), zones.get(i).get("zonename"));
            zonesContainer.addView(buildRecentZoneItem(zone));
        }

        setViewVisibility(findViewById(R.id.refreshView), false);
        setViewVisibility(findViewById(R.id.recentZonesView), true);
        setViewVisibility(zonesContainer, true);
    }

    enum ZoneType {
        regular,
        locationBased
    }
}
