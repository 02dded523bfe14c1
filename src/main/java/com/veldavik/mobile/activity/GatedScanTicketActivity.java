/*
 * Identifies a gated-parking ticket, either by scanning a Code 128 barcode with the camera or by
 * typing the ticket number, and sends it to the server through PRestService.scanGatedTicket. On
 * success the returned ticket id is stored in the GatedSessionController singleton, and the
 * returned zone is selected, which passes navigation on to ParkingSessionUtils. The camera preview
 * is paused whenever something else holds the user's attention (a request in flight, an error
 * dialog, the side menu, text entry, or the activity leaving the foreground) and is resumed when
 * that ends.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPEditText;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.GatedSessionController;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Permissions;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class GatedScanTicketActivity extends PActivity {

    private BarcodeView barcodeView;
    private ViewfinderView viewfinderView;

    private PPEditText ticketNumberField;

    /**
     * Each tap flips this value and pushes it to the scanner, so it has to mirror the torch state.
     */
    private boolean torchOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gated_scan_ticket);
        setupUI(findViewById(R.id.parent));
        initComponents(savedInstanceState);
        // Camera access is requested on creation only when it is not already granted.
        checkPermissions();
    }

    private void checkPermissions() {
        if(!Permissions.isGranted(Permissions.CAMERA_PERMISSIONS)) {
            ActivityCompat.requestPermissions(GatedScanTicketActivity.this, Permissions.CAMERA_PERMISSIONS, Permissions.REQUEST_CAMERA_ACCESS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning runs only between onResume and onPause, so the camera is held only while the
        // activity is in the foreground.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void sideMenuWillOpen() {
        super.sideMenuWillOpen();
        // Paused while the side menu is open so no scan fires behind it; sideMenuDidClose resumes
        // it.
        barcodeView.pause();
    }

    @Override
    protected void sideMenuDidClose() {
        super.sideMenuDidClose();
        barcodeView.resume();
    }

    private void initComponents(Bundle savedInstanceState) {
        // In the zone-select flow the side menu is disabled and the back arrow is shown instead.
        setMenuEnabled(!activityParams.getBoolean("isZoneSelectFlow", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        barcodeView = findViewById(R.id.barcodeView);
        // Limiting the decoder to CODE_128 keeps other barcode types from being reported.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.CODE_128);
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(formats));

        // Continuous decoding calls barcodeResult for every read. scanGatedTicket pauses the view
        // first, so the same ticket is not submitted again while a request runs.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                scanGatedTicket(result.getText(), null);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });

        viewfinderView = findViewById(R.id.viewfinderView);
        viewfinderView.setCameraPreview(barcodeView);

        // The torch toggle is shown only on devices with a camera flash.
        if(MobileApp.hasCameraFlash()) findViewById(R.id.torchToggle).setVisibility(View.VISIBLE);

        ticketNumberField = findViewById(R.id.ticketNumberField);
        // Keeps the camera paused while the number field has focus, so a barcode read cannot fire
        // while the user is typing.
        ticketNumberField.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
                barcodeView.pause();
            else
                barcodeView.resume();
        });

        // The help dialog appears only outside the zone-select flow, and only while the stored
        // disable flag is not set.
        if(!activityParams.getBoolean("isZoneSelectFlow", false) && !AppData.getBoolean("DISABLE_NON_ZONE_GATED_HELP_DIALOG")) {
            ParkingSessionUtils.showGatedHelpDialog();
        }
    }

    /**
     * Callers pass exactly one non-null argument. The null one is left out of the map, so the
     * request carries either ticketBarcode or ticketVendorId.
     */
    private void scanGatedTicket(final String ticketBarcode, final String ticketNumber) {
        barcodeView.pause();
        showSpinner(Strings.get(R.string.loading));
        PRestService.scanGatedTicket(new HashMap<String, String>() {{
            if(ticketBarcode != null) put("ticketBarcode", ticketBarcode);
            if(ticketNumber != null) put("ticketVendorId", ticketNumber);
        }},
                response -> {
                    hideSpinner();
                    try {
                        // Reads ticket.id and zone_data from the response. The ticket id is stored
                        // in the shared controller before the zone is selected. A missing key ends
                        // in the generic API error below.
                        GatedSessionController.getInstance().setTicketId(response.getJSONObject("ticket").getString("id"));
                        ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("zone_data")), ParkingSessionUtils::navigateForwardAfterSelectZone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                response -> {
                    // The second handler shows an error built from the response with the
                    // ticket-used message and no title, then resumes scanning from the dialog's
                    // callback.
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response, null, Strings.get(R.string.gated_scan_ticket_used_dialog_message), () -> barcodeView.resume());
                },
                response -> {
                    hideSpinner();
                    // The third handler logs the response and shows the scan-failure title and
                    // message, then resumes scanning from the dialog's callback.
                    PLog.i(getTag(), "Couldn't scan gated ticket: " + response);
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.gated_scan_ticket_failure_dialog_title), Strings.get(R.string.gated_scan_ticket_failure_dialog_message), () -> barcodeView.resume());
                });
    }

    public void onContinueClick(View v) {
        String ticketNumber = ticketNumberField.getText().toString().trim();
        // Input that is empty after trimming opens an input dialog instead of a request. The
        // camera is paused while the dialog is up and resumed from its callback.
        if("".equals(ticketNumber)) {
            barcodeView.pause();
            new PDialog(GatedScanTicketActivity.this, null, Strings.get(R.string.gated_scan_ticket_invalid_input_dialog_message), () -> barcodeView.resume()).show();
        }
        else scanGatedTicket(null, ticketNumber);
    }

    public void onTorchToggleClick(View v) {
        torchOn = !torchOn;
        barcodeView.setTorch(torchOn);
    }

}
