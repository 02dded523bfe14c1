package com.veldavik.mobile.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView of the citation payment site. A file input on the page asks the listener to pick
 * documents, and the chosen files are handed back to the page through onFilesChosen.
 */
public class PayCitationWebView extends WebView {

    private Runnable onFileChooserRequested;
    /**
     * Holds the file input's callback from the picker opening until onFilesChosen; each callback
     * is answered once.
     */
    private ValueCallback<Uri[]> pendingFileCallback;

    public PayCitationWebView(Context context) {
        super(context);
        init();
    }

    public PayCitationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The WebView lets a page's file input pick files itself (onShowFileChooser) from Android 5.0
     * on; before that the page has to ask the app through the JavaScript bridge.
     */
    public static boolean isFileUploadAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void init() {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (onFileChooserRequested == null) {
                    // Without a listener nothing is kept, and false tells the WebView this
                    // callback will not be called.
                    return false;
                }
                // Only one file input can wait at a time; an older one is answered with nothing.
                if (pendingFileCallback != null) {
                    pendingFileCallback.onReceiveValue(null);
                }
                // Kept before the picker opens, so a result that arrives at once finds it.
                pendingFileCallback = filePathCallback;
                onFileChooserRequested.run();
                return true;
            }
        });
    }

    public void setOnFileChooserRequested(Runnable onFileChooserRequested) {
        this.onFileChooserRequested = onFileChooserRequested;
    }

    /**
     * Gives the picked files (null when the pick was cancelled) to the waiting file input.
     */
    public void onFilesChosen(Uri[] files) {
        if (pendingFileCallback != null) {
            pendingFileCallback.onReceiveValue(files);
            // Cleared after answering, so a late or repeated result does nothing.
            pendingFileCallback = null;
        }
    }
}
