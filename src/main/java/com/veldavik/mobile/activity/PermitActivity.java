/*
 * Shows the permits site in a WebView, signed in through cookies that carry the stored session and
 * verification keys. The host is the prod domain string, prefixed with a subdomain from AppData
 * that a "subdomain" intent extra overrides. A "fromParkingFlow" extra swaps the menu button for a
 * back button and makes back navigation call RateShortcutUtils.getRateShortcuts instead of the
 * default. onCreate reads intent data before initWebView because the cookie host and URL both use
 * the final subdomain.
 */
package com.veldavik.mobile.activity;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermitActivity extends PActivity {

    private WebView permitWebView;
    private boolean fromParkingFlow = false;
    /**
     * Empty means no prefix; setCookies and getUrl both test it with trim().isEmpty().
     */
    private String subdomain = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permit);

        TextView headerText = findViewById(R.id.viewHeader);
        headerText.setText(Strings.get(R.string.permits_title));

        subdomain = AppData.getString("PERMITS_SUBDOMAIN");

        getIntentData();
        setTitleButton();
        initWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        permitWebView.onResume();
    }

    @Override
    protected void onPause() {
        permitWebView.onPause();
        super.onPause();

    }

    private void getIntentData(){

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            if (bundle.containsKey("fromParkingFlow")){
                fromParkingFlow = bundle.getBoolean("fromParkingFlow");
            }

            // The intent value replaces the stored one only when the key is present.
            if (bundle.containsKey("subdomain"))
                subdomain = bundle.getString("subdomain");
        }
    }

    private void setTitleButton(){

        if (fromParkingFlow){
            findViewById(R.id.menuButton).setVisibility(View.GONE);
            findViewById(R.id.backButton).setVisibility(View.VISIBLE);
        } else{
            findViewById(R.id.backButton).setVisibility(View.GONE);
            findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
            setMenuEnabled(true);
        }
    }

    private void initWebView(){

        permitWebView = findViewById(R.id.permitWebView);
        permitWebView.getSettings().setJavaScriptEnabled(true);
        permitWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Returning false keeps every link loading inside this WebView instead of handing it to
        // another app.
        permitWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // Cookies are set before loadUrl so the first request already carries them.
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("ppsessiondata", AppData.getString("SESSION_KEY"));
        cookies.put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));

        setCookies(cookies);

        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("parkingapprequest","1");

        permitWebView.loadUrl(getUrl(urlParams));
    }

    private void setCookies(HashMap<String, String> cookiesToSet){

        // Cookie host without a scheme; e.g. subdomain "abc" gives "abc." plus the domain string,
        // and a blank subdomain gives the bare domain.
        String serverURL = (!subdomain.trim().isEmpty() ? subdomain + "." : "") + getString(R.string.prod_rmc_domain);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled only from Lollipop on, where this method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(permitWebView, true);
        }

        for (Map.Entry<String,String> entry : cookiesToSet.entrySet()){

            // Values are URI-encoded so characters such as ; or = in a key's value cannot split
            // the cookie string.
            cookieManager.setCookie(serverURL, entry.getKey() + "=" + Uri.encode(entry.getValue()));

        }
    }

    private String getUrl(HashMap<String, String> params){

        String url ="";
        url += (!subdomain.trim().isEmpty() ? "https://" + subdomain + "." : "https://")
                + getString(R.string.prod_rmc_domain);

        if (params.size() > 0){

            url += "?";

            Iterator iter = params.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String,String> entry = (Map.Entry)iter.next();
                url += entry.getKey() + "=" + entry.getValue();

                if(iter.hasNext())
                    url += "&";

            }

        }

        return url;

    }

    @Override
    public void navigateBack() {

        if (fromParkingFlow) {
            RateShortcutUtils.getRateShortcuts();
        } else {
            super.navigateBack();
        }
    }
}
