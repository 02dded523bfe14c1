/*
 * Lets JavaScript in the pay-citation web page call back into its hosting PayCitationActivity.
 * Bridge calls arrive off the main thread, so heading changes and the document picker are posted
 * to the UI thread, while doneWithTicketing closes the activity.
 */
package com.veldavik.mobile.utils;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.veldavik.mobile.activity.PayCitationActivity;
import com.veldavik.mobile.widget.PayCitationWebView;

public class WebAppInterface {

    private final Handler handler;
    private final PayCitationActivity parent;

    public WebAppInterface(PayCitationActivity parent) {
        this.handler = new Handler();
        this.parent = parent;
    }

    @JavascriptInterface
    public void setHeading(String heading) {
        parent.runOnUiThread(() -> parent.setHeading(heading));
    }

    @JavascriptInterface
    public void attachFiles() {
        // When the web view can upload files itself, the native picker is skipped; otherwise it
        // opens after a 500 ms delay.
        if (PayCitationWebView.isFileUploadAvailable()) {
            return;
        }
        handler.postDelayed(() -> parent.runOnUiThread(parent::showDocumentPickerDialog), 500);
    }

    @JavascriptInterface
    public void doneWithTicketing() {
        parent.finish();
    }
}
