package com.veldavik.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veldavik.mobile.activity.GatedParkingEntryActivity;
import com.veldavik.mobile.activity.GatedParkingExitActivity;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.SessionActivity;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The gated garage's QR entry and exit codes, read by the gate, whose entry and exit
 * events reach the app over PubNub. Alone in its class: the app subscribes once per process.
 */
public class GatedQrTest extends AppTest {

    /** Decodes the QR code that the screen on top shows (dark modules on a transparent ground). */
    private String qrCode() {
        ImageView view = Host.top().findViewById(R.id.gatedQrCode);
        // The code image is drawn asynchronously; allow up to 30000 ms before reading it.
        Host.runUntil(activity -> view.getDrawable() != null, 30000);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // >>> yields the alpha as 0-255; >> would make alphas of 0x80 and above negative. The
            // reader looks only at the colour bits, so mostly opaque pixels become opaque dark
            // (0x99000000 → 0xFF000000) and the transparent ground becomes white (0x00000000 →
            // 0xFFFFFFFF).
            pixels[i] = (pixels[i] >>> 24) > 0x80 ? pixels[i] | 0xFF000000 : 0xFFFFFFFF;
        }
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (Exception e) {
            throw new AssertionError("no readable QR code", e);
        }
    }

    /** The gate reads a code: the stand-in's gate reader (first read enters, the next exits). */
    private void gateReads(String code) throws Exception {
        // NO_PROXY sends the request straight to the backend, bypassing any proxy setting in the
        // test process.
        HttpURLConnection gate = (HttpURLConnection) new URL(backend.baseUrl() + "/gate/scan?token=" + code).openConnection(Proxy.NO_PROXY);
        gate.setRequestMethod("POST");
        assertEquals(200, gate.getResponseCode());
    }

    @Test
    public void qrCodesLetTheParkerInAndOutOfTheGarage() throws Exception {
        signUp();
        menu("Gated parking");
        addCard("4111111111111111");
        await(GatedParkingEntryActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Connected payment: Visa-1111"));
        String code = qrCode();
        assertTrue(code, code.matches("CHI-[0-9A-Z]+"));
        // First read: the gate's entry event opens a session in the garage's zone.
        gateReads(code);
        await(SessionActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Millennium Garage (zone 1003)"));
        tap("Exit Garage");
        await(GatedParkingExitActivity.class);
        assertTrue(screen(), screen().contains("Zone\n  1003 - Millennium Garage"));
        // Exit uses the same code as entry.
        assertEquals(code, qrCode());
        gateReads(code);
        await(ParkerHistoryActivity.class);
        settle();
        assertTrue(screen(), screen().contains("Ended\n  Zone\n  1003 - Millennium Garage"));
    }
}
