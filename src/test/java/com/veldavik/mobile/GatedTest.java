package com.veldavik.mobile;

import org.junit.Test;

import host.Host;

public class GatedTest extends AppTest {

    private void show(String step) {
        settle();
        System.out.println("=== " + step + "\n" + screen() + (dialog() != null ? "\n--- dialog:\n" + dialogText() : ""));
    }

    @Test
    public void exploreTicket() {
        signUp();
        menu("Scan ticket");
        await(com.veldavik.mobile.activity.GatedScanTicketActivity.class);
        show("scan");
        tapInDialog("Continue");
        show("scan2");
        System.out.println("scanned " + ((com.journeyapps.barcodescanner.BarcodeView) Host.top().findViewById(R.id.barcodeView)).scan("GT-5001"));
        show("after scan");
        tap(R.id.ccButton);
        settle();
        type(R.id.cardNumberTextBox, "4111111111111111");
        type(R.id.zipCodeTextBox, "60601");
        type(R.id.cvvTextBox, "123");
        ((android.widget.Spinner) Host.top().findViewById(R.id.yearSpinner)).setSelection(3);
        tap(R.id.saveCardButton);
        show("card saved");
        tapInDialog("Pay");
        show("paid");
        menu("Scan ticket");
        await(com.veldavik.mobile.activity.GatedScanTicketActivity.class);
        tapInDialog("Continue");
        settle();
        System.out.println("scanned " + ((com.journeyapps.barcodescanner.BarcodeView) Host.top().findViewById(R.id.barcodeView)).scan("GT-5001"));
        show("used");
        tapInDialog("OK");
        tap("Continue");
        show("blank");
    }

    @Test
    public void explore() {
        signUp();
        menu("Gated parking");
        show("gated");
        type(R.id.cardNumberTextBox, "4111111111111111");
        type(R.id.zipCodeTextBox, "60601");
        type(R.id.cvvTextBox, "123");
        ((android.widget.Spinner) Host.top().findViewById(R.id.yearSpinner)).setSelection(3);
        show("card typed");
        tap(R.id.saveCardButton);
        show("card saved");
        String code = qr();
        System.out.println("QR: " + code);
        System.out.println(gate("token=" + code));
        show("after entry");
        Host.runUntil(a -> a instanceof com.veldavik.mobile.activity.SessionActivity, 30000);
        show("session");
        System.out.println(gate("token=" + code));
        Host.runUntil(a -> a instanceof com.veldavik.mobile.activity.ParkerHistoryActivity, 30000);
        show("history");
    }

    private String qr() {
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) Host.top().findViewById(R.id.gatedQrCode)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] >>> 24) > 0x80 ? 0xFF000000 : 0xFFFFFFFF;
        }
        try {
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                    new com.google.zxing.RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (Exception e) {
            throw new AssertionError("no QR code", e);
        }
    }

    private String gate(String query) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.baseUrl() + "/gate/scan?" + query).openConnection(java.net.Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            return new String(c.getInputStream().readAllBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
