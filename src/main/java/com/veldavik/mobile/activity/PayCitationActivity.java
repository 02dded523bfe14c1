package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.WebAppInterface;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.widget.PayCitationWebView;

/**
 * Citation payment, opened from the side menu: the operator's citation site in a WebView, signed
 * in through the session and verification cookies. The page talks back through WebAppInterface:
 * it sets the header, asks for documents to attach, and closes the screen when done. Headers are
 * looked up in the citation strings (getRmcPayStrings), which are loaded before the page.
 */
public class PayCitationActivity extends PActivity {

    /**
     * Request code for the document picker; results with another code only reach the base class.
     */
    private static final int DOCUMENT_PICKER_REQUEST = 1;

    private PayCitationWebView payCitationWebView;
    private TextView headerText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_citation);

        headerText = findViewById(R.id.viewHeader);
        headerText.setText(Strings.get(R.string.pc_title));

        // Opened from the side menu the screen shows the menu button, otherwise a back button.
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        initWebView();

        // The page is loaded whether or not the strings could be fetched; headers without a
        // string stay as the page sent them.
        showSpinner(Strings.get(R.string.loading));
        // Either callback starts the page once the strings request ends, and the spinner shown
        // above stays until onPageFinished hides it.
        PRestService.getRmcPayStrings(response -> loadCitationPage(), error -> loadCitationPage());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView resumes and pauses with the screen, so the page's scripts and timers stop
        // while the screen is hidden.
        payCitationWebView.onResume();
    }

    @Override
    protected void onPause() {
        payCitationWebView.onPause();
        super.onPause();
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        payCitationWebView = findViewById(R.id.payCitationWebView);
        payCitationWebView.getSettings().setJavaScriptEnabled(true);
        payCitationWebView.getSettings().setDomStorageEnabled(true);
        // The page reaches WebAppInterface as window.Android, so this name must match the one the
        // page calls.
        payCitationWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        // A file input on the page opens the document picker, and onActivityResult answers it.
        payCitationWebView.setOnFileChooserRequested(this::showDocumentPickerDialog);
        payCitationWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link stays inside this WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideSpinner();
            }
        });
    }

    /**
     * The operator's citation site: the same host as the citation API, without "/api/".
     */
    private void loadCitationPage() {
        String subdomain = Whitelabel.getRmcSubDomain();
        // A blank or whitespace-only subdomain gives the bare domain; e.g. subdomain "city" gives
        // "city." followed by the domain.
        String host = (!subdomain.trim().isEmpty() ? subdomain + "." : "") + getString(R.string.prod_rmc_domain);

        // The cookies are stored before loadUrl so that the first request carries them.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(payCitationWebView, true);
        // The keys are URL-encoded, so a ';', ',' or '=' in a key cannot split the cookie.
        cookieManager.setCookie(host, "ppsessiondata=" + Uri.encode(AppData.getString("SESSION_KEY")));
        cookieManager.setCookie(host, "ppverifiedparker=" + Uri.encode(AppData.getString("VERIFICATION_KEY")));

        payCitationWebView.loadUrl("https://" + host + "?parkingapprequest=1");
    }

    /**
     * Called by the page; the heading may be a citation string key or the text itself.
     */
    public void setHeading(String heading) {
        headerText.setText(Strings.getRmcPayString(heading));
    }

    /**
     * Opens the system picker for images and PDF documents to attach to the citation.
     */
    public void showDocumentPickerDialog() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "application/pdf"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, Strings.get(R.string.pc_attach_documents)), DOCUMENT_PICKER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != DOCUMENT_PICKER_REQUEST) {
            return;
        }

        // Stays null when the pick is cancelled or returns nothing; the waiting file input is
        // still answered with it.
        Uri[] files = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // Several picks come in the ClipData, and a single pick may come only in getData.
            if (clipData != null) {
                files = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    files[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                files = new Uri[] {data.getData()};
            }
        }
        // Always called for this request, so the page's file input is released even on cancel.
        payCitationWebView.onFilesChosen(files);
    }
}
