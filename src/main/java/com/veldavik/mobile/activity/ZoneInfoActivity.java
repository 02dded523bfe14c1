/*
 * Shows details for the zone held in the session, plus HTML fetched from the server, and offers
 * actions on that zone. initComponents fills either a whitelabel-specific layout backed by an
 * AvailabilityZoneItem or the default layout backed by the session PZone. It then starts a
 * background fetch whose result is rendered in a WebView on the UI thread. Whether
 * availabilityZoneItem is set decides the fetch URL, the zone-check parameters and the directions
 * target. Selecting the zone checks it with the server before handing it to ParkingSessionUtils,
 * and other buttons open directions or toggle a favorite.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPButton;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.AvailabilityZoneItem;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneInfoActivity extends PActivity {

    /**
     * Taken from the session in initComponents and read by both layouts and by the click handlers.
     */
    private PZone zone;
    /**
     * Set only by the item-based layout and null otherwise. The fetch, the zone check and the
     * directions handler fall back to zone when it is null.
     */
    private AvailabilityZoneItem availabilityZoneItem;
    /**
     * Assigned only once HTML content has arrived, which is why the lifecycle methods check for
     * null.
     */
    private WebView zoneInfoWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_info);

        // Without a session zone the activity finishes and onCreate returns early.
        if (Session.getZone() == null) {
            finish();
            return;
        }

        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView's own processing that onPause suspended.
        if (zoneInfoWebView != null) {
            zoneInfoWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity's own pause runs.
        if (zoneInfoWebView != null) {
            zoneInfoWebView.onPause();
        }
        super.onPause();
    }

    private void initComponents() {
        zone = Session.getZone();

        // The whitelabel with that id gets the item-based layout, and all others get the
        // PZone-based one. The fetch starts after either, so the fields it reads are already set.
        if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
            buildParkRightZoneInfoOptions();
        } else {
            buildDefaultZoneInfoOptions();
        }

        getWebViewContent();
    }

    private void buildDefaultZoneInfoOptions() {
        if (isSingleSpaceZone()) {
            ((PPTextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.zi_space_title));
        }

        if (!Whitelabel.hideZoneInfoName()) {
            ((TextView) findViewById(R.id.zoneName)).setText(zone.getName());
        } else {
            findViewById(R.id.zoneName).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.zoneOperator)).setText(
                Strings.get(R.string.zi_operator_label, zone.getOperatorName())
        );

        if (!Whitelabel.hideZoneInfoNumber()) {
            ((TextView) findViewById(R.id.zoneNumber)).setText(
                    Strings.get(R.string.zi_zone_number_label, zone.getZoneNumber())
            );
        } else {
            findViewById(R.id.zoneNumber).setVisibility(View.GONE);
        }

        // The address line appears only when both city and state are non-empty and not the literal
        // text "null"; otherwise it keeps its layout visibility.
        if (!Whitelabel.hideZoneInfoAddress()) {
            String city = zone.getCity();
            String state = zone.getStateAbbreviation();
            if (
                    city != null && !city.isEmpty() && !city.equals("null") &&
                            state != null && !state.isEmpty() && !state.equals("null")
            ) {
                TextView zoneAddress = findViewById(R.id.zoneAddress);
                zoneAddress.setText(
                        Strings.get(R.string.zi_address_label, city, state)
                );
                zoneAddress.setVisibility(View.VISIBLE);
            }
        }

        // The contact number is formatted for the operator's country code. A null, empty or "null"
        // result shows the not-available string instead.
        String zonePhoneNumber = PhoneNumberUtils.formatPhoneNumber(
                zone.getContactNumber(),
                Whitelabel.getOperatorSettings().getString("country_iso_code")
        );

        if (
                zonePhoneNumber == null || zonePhoneNumber.isEmpty() || zonePhoneNumber.equals("null")
        ) {
            zonePhoneNumber = Strings.get(R.string.na);
        }
        ((TextView) findViewById(R.id.zoneContact)).setText(
                Strings.get(R.string.zi_phone_number_label, zonePhoneNumber)
        );

        // getOccupancyText returns an empty string when no occupancy applies, which keeps the row
        // hidden.
        String occupancyText = getOccupancyText();
        if (!"".equals(occupancyText)) {
            TextView zoneOccupancy = findViewById(R.id.zoneOccupancy);
            // The placeholder is replaced as literal text rather than through format arguments; an
            // occupancy of "12" replaces each "%1$s" in the template with 12.
            zoneOccupancy.setText(
                    Strings.get(R.string.zi_occupied_spaces).replace("%1$s", occupancyText)
            );
            zoneOccupancy.setVisibility(View.VISIBLE);
        }

        // A negative count hides the line, while zero available spaces is still shown.
        if (zone.getAvailableSpaces() > -1) {
            TextView zoneAvailableSpaces = findViewById(R.id.zoneAvailableSpaces);
            zoneAvailableSpaces.setText(
                    Strings.get(R.string.zi_available_spaces, zone.getAvailableSpaces())
            );
            zoneAvailableSpaces.setVisibility(View.VISIBLE);
        }

        // Like the address, free-form text counts as missing when it is null, empty or the literal
        // "null". It is passed through Strings.get before display.
        if (zone.getFreeFormInfo() != null && !zone.getFreeFormInfo().equals("") && !zone.getFreeFormInfo().equals("null")) {
            TextView zoneFreeFormInfo = findViewById(R.id.zoneFreeFormInfo);
            zoneFreeFormInfo.setText(Strings.get(zone.getFreeFormInfo()));
            zoneFreeFormInfo.setVisibility(View.VISIBLE);
        }

        PPButton selectZoneButton = findViewById(R.id.selectZoneButton);
        // Zone type id "1" relabels the button with the scan-ticket string, which is looked up by
        // name.
        if (zone.getZoneTypeId().equals("1")) {
            selectZoneButton.setText(Strings.get("zi_scan_ticket_button_text"));
        }

        // The button is hidden for zones whose mobile value is 0, or when the caller passes
        // disableZoneSelect.
        if (
                zone.getMobile() == 0
                        || activityParams.getBoolean("disableZoneSelect", false)
        ) {
            selectZoneButton.setVisibility(View.GONE);
        }

        // Directions need both settings enabled, so either one being off hides the button.
        if (
                !zone.getOperatorSettings().isGetDirectionsEnabled() ||
                        !zone.getOperatorSettings().isFindParkingEnabled()
        ) {
            findViewById(R.id.getDirectionsButton).setVisibility(View.GONE);
        }

        // Hiding the item container goes with shouldRemoveWebViewMargins, so the WebView then
        // spans the width with no margins.
        if (zone.getOperatorSettings().isHideZoneInfoOptionsEnabled()) {
            findViewById(R.id.zoneInfoItemsContainer).setVisibility(View.GONE);
        }
    }

    private void buildParkRightZoneInfoOptions() {
        // In the tutorial flow the item comes from a bundled raw JSON resource instead of the
        // session.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                availabilityZoneItem = new AvailabilityZoneItem(
                        new JSONObject(Utils.loadRawString(R.raw.park_right_tutorial_mock_zone_info))
                );
            } catch (Exception e) {}
        } else {
            availabilityZoneItem = (AvailabilityZoneItem) Session.getZoneItem();
        }
        ((TextView) findViewById(R.id.zoneName)).setText(
                availabilityZoneItem.getZoneName()
        );
        // The tutorial flow always shows the enabled favorite icon, whatever the item's flag says.
        if (availabilityZoneItem.isFavorited() || activityParams.getBoolean("tutorialFlow", false)) {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(
                    R.drawable.favorite_icon_enabled
            );
        } else {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(
                    R.drawable.favorite_icon_disabled
            );
        }

        // Only this line ever makes the pay button visible; for unpaid items it keeps its layout
        // visibility.
        if (availabilityZoneItem.isPaid()) {
            findViewById(R.id.payButton).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The request runs on a new thread because Android does not allow network calls on the main
     * thread, and the view work is handed back through initZoneInfoWebView. Any exception, such as
     * a network failure, ends the thread with no change to the UI.
     */
    private void getWebViewContent() {
        Thread httpThread = new Thread(() -> {
            try {
                String url = PRestService.getApiBaseUrl();

                // Item-based zones query by the item's id and the operator. PZone zones query by
                // zone, operator and stored parker id, adding the space number for single-space
                // zones. Both then get the same interface, installation id and locale parameters
                // appended after an existing query string.
                if (availabilityZoneItem != null) {
                    url += "getparkopediaspaceinfo?" +
                            "operatorId=" + Whitelabel.getId() +
                            "&parkopedia_id=" + availabilityZoneItem.getParkopediaId();
                } else {
                    url += "getzoneinfowebviewcontent?" +
                            "zoneid=" + zone.getZoneId() +
                            "&operator_id=" + zone.getOperatorId() +
                            "&parkerid=" + AppData.getString("PARKER_ID");

                    if (isSingleSpaceZone()) {
                        url += "&spacenumber=" + zone.getSingleSpaceNumber();
                    }
                }

                url += "&interface=android&app_uuid=" + Utils.getInstallationId() +
                        "&locale=" + LocaleUtils.getLocale();

                HttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                HttpResponse response = httpclient.execute(request);
                HttpEntity entity = response.getEntity();

                InputStream is = entity.getContent();

                String content = convertInputStreamToString(is);
                // Empty content leaves the WebView unset and hidden.
                if (content.length() > 0) {
                    initZoneInfoWebView(content);
                }
            } catch (Exception exception) {
                // silent failure
            }
        });
        httpThread.start();
    }

    /**
     * Lines are joined with no separator, so line breaks in the response are dropped; "<p>a</p>"
     * and "<p>b</p>" on two lines become "<p>a</p><p>b</p>". A null stream yields an empty string,
     * which the caller treats as no content.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }

        String resultString = "";
        String line = "";
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream)
        );

        while ((line = bufferedReader.readLine()) != null) {
            resultString += line;
        }

        inputStream.close();
        return resultString;
    }

    private void initZoneInfoWebView(String htmlContent) {
        // Runs on the UI thread because it is called from the fetch thread and touches views.
        runOnUiThread(() -> {
            zoneInfoWebView = findViewById(R.id.zoneInfoWebView);
            if (shouldRemoveWebViewMargins()) {
                LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                newLayoutParams.setMargins(0, 0, 0, 0);
                zoneInfoWebView.setLayoutParams(newLayoutParams);
            }

            // The WebView becomes visible only when the page finishes loading.
            zoneInfoWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                    // The user is told about the SSL error, and the load is cancelled whichever
                    // button is chosen.
                    ViewUtils.alertOkCancel(
                            ZoneInfoActivity.this,
                            Strings.get(R.string.ssl_error_title),
                            Strings.get(R.string.ssl_error_message),
                            handler::cancel,
                            handler::cancel
                    );
                }

            });
            zoneInfoWebView.setWebChromeClient(new WebChromeClient() {

                // JavaScript alerts are shown as the app's own dialog with the page's message.
                // Cancelling the result and returning true tells the WebView the alert is handled,
                // so the page doesn't wait on it.
                @Override
                public boolean onJsAlert(
                        WebView view,
                        String url,
                        String message,
                        JsResult result
                ) {
                    ViewUtils.alert(MobileApp.getActivityContext(), "", message);
                    result.cancel();
                    return true;
                };

            });
            zoneInfoWebView.getSettings().setJavaScriptEnabled(true);

            // loadData is given base64 so characters in the HTML such as '#' or '%' are not read
            // as URL syntax. getBytes uses the platform default charset, UTF-8 on Android, which
            // matches the declared charset.
            String encodedHtml = Base64.encodeToString(htmlContent.getBytes(), Base64.NO_PADDING);
            zoneInfoWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
        });
    }

    private String getOccupancyText() {
        // Ids "2" and "3" show the occupied count when totals are known, so 40 total and 12
        // occupied gives "12". With no total spaces or a negative occupied count they fall through
        // to the low label. Ids "4" to "6" map to low, medium and high, and any other id gives an
        // empty string.
        switch (zone.getOccupancyInputMethodId()) {
            case "2":
            case "3":
                if (zone.getTotalSpaces() > 0 && zone.getOccupiedSpaces() > -1) {
                    return zone.getOccupiedSpaces() + "";
                } // else falls through to low occupancy below
            case "4": {
                return Strings.get(R.string.fp_occupancy_low);
            }
            case "5": {
                return Strings.get(R.string.fp_occupancy_medium);
            }
            case "6": {
                return Strings.get(R.string.fp_occupancy_high);
            }
        }
        return "";
    }

    private boolean isSingleSpaceZone() {
        return zone != null && zone.isSingleSpaceZone();
    }

    private boolean shouldRemoveWebViewMargins() {
        return zone != null && zone.getOperatorSettings().isHideZoneInfoOptionsEnabled();
    }

    /**
     * The check sends the item's zone id, or for PZone zones either the single space number or the
     * zone id. On success, the zone the server returns is the one selected, and navigation
     * continues forward.
     */
    public void onSelectZoneButtonClick(View view) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(
                new HashMap<String, String>() {{
                    if (availabilityZoneItem != null) {
                        put("zoneId", availabilityZoneItem.getZoneId());
                    } else {
                        if (isSingleSpaceZone()) {
                            put("zoneNumber", zone.getSingleSpaceNumber());
                        } else {
                            put("zoneId", zone.getZoneId());
                        }
                    }
                }},
                response -> {
                    hideSpinner();
                    try {
                        // This local zone shadows the field, so the field keeps the session zone.
                        PZone zone = new PZone(response.getJSONObject("data"));
                        ParkingSessionUtils.selectZone(
                                zone,
                                ParkingSessionUtils::navigateForwardAfterSelectZone
                        );
                    } catch (JSONException e) {
                        // A malformed response is only logged; the spinner is already hidden and
                        // the user stays on this screen.
                        e.printStackTrace();
                    }
                },
                error -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(
                            error,
                            Strings.get(R.string.zw_error_title),
                            Strings.get(R.string.zw_error_message)
                    );
                }
        );

    }

    /**
     * Directions run from the user's current location to the item's position or the zone's
     * coordinates. They are sent as an ACTION_VIEW web URL, which the system routes to whatever
     * app handles it.
     */
    public void onDirectionsButtonClick(View view) {
        final LatLng userLocation = LocaleUtils.getUserLocation();
        double lat;
        double lng;
        if (availabilityZoneItem != null) {
            lat = availabilityZoneItem.getPosition().latitude;
            lng = availabilityZoneItem.getPosition().longitude;
        } else {
            lat = zone.getLatitude();
            lng = zone.getLongitude();
        }
        final Intent lint = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                        "https://www.google.com/maps/dir/" +
                                userLocation.latitude + "," + userLocation.longitude +
                                "/" + lat + "," + lng + "/"
                )
        );
        startActivity(lint);
    }

    public void onToggleFavorite(View view) {
        // The icon is set from the flag after toggling, so it follows the item's new state. The
        // handler relies on availabilityZoneItem, which only the item-based layout sets.
        availabilityZoneItem.toggleFavorited();
        ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(
                availabilityZoneItem.isFavorited() ? R.drawable.favorite_icon_enabled : R.drawable.favorite_icon_disabled
        );
    }
}
