/*
 * Builds form-encoded POST requests for one endpoint, sends them over HttpClient and keeps the raw
 * reply. A caller fills params, which a constructor may pre-fill with shared app, locale, operator
 * and session fields. It then calls execute to send them as one encrypted JSON field, or
 * executeUnencrypted to send them as separate fields, and afterwards reads getResponse. Both paths
 * go through executeRequest, which sets up https sockets from PPSSLSocketFactory, stores the body
 * in response and logs it by its status field.
 */
package com.veldavik.mobile.server.utils;

import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.github.underscore.$;
import com.veldavik.mobile.crypto.EncryptionUtil;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class RestService {
    private static final String STATUS_KEY = "status";
    private final HashMap<String, String> params = new HashMap<>();
    private final String url;
    private String response;
    /**
     * Last URL segment, used only in log lines and matched against logParamsBlackList.
     */
    private String path = "";
    private final ArrayList<String> logParamsBlackList = new ArrayList<String>() {{
        add("savepaymentcard2");
        add("savepaymentcard3");
        add("verifypin");
    }};

    public RestService(String URL) {
        url = URL;
        Pattern p = Pattern.compile("[^/]*$");
        Matcher m = p.matcher(url);
        if(m.find()) {
            path = m.group();
        }
        addBaseParams();
    }

    /**
     * baseURL and restPath are joined with no separator added; shared fields are added only when
     * addBaseParams is true.
     */
    public RestService(String baseURL, String restPath, Boolean addBaseParams) {
        url = baseURL + restPath;
        path = restPath;
        if (addBaseParams)  addBaseParams();
    }

    /**
     * Trims the body and removes Unicode control and format characters, including the newlines
     * added per line when reading; the result is stored back, and null means no body was read.
     */
    public String getResponse() {
        if (response != null) {
            response = response.trim();
            response = response.replaceAll("\\p{C}", "");
        }
        return response;
    }

    /**
     * Shared fields for each request; several values go under more than one key spelling, and the
     * parker id keys appear only when a parker id is stored.
     */
    private void addBaseParams() {
        params.put("app_uuid",  Utils.getInstallationId());
        params.put("appType",   "app");
        params.put("apptype",   "app");
        params.put("country_iso_code", LocaleUtils.getCountryCode());
        params.put("interface", "android");
        if (Whitelabel.isFleetApp()) params.put("isfleetapp", "1");
        params.put("locale", LocaleUtils.getLocale().toString());
        params.put("operator_id", String.valueOf(Whitelabel.getId()));
        params.put("operatorid", String.valueOf(Whitelabel.getId()));
        params.put("operatorId", String.valueOf(Whitelabel.getId()));
        if (AppData.has("PARKER_ID")) {
            params.put("parker_id", AppData.getString("PARKER_ID"));
            params.put("parkerid", AppData.getString("PARKER_ID"));
            params.put("parkerId", AppData.getString("PARKER_ID"));
        }
        params.put("ppsessiondata", AppData.getString("SESSION_KEY"));
        params.put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
        params.put("sess_uuid", AppData.getString("SESSION_ID"));
        params.put("whitelabel_operator_id", String.valueOf(Whitelabel.getId()));
    }

    /**
     * A null value is ignored, so any earlier value for that key stays in place.
     */
    public void addParam(String key, String value) {
        if (value != null) params.put(key, value);
    }

    public void addParams(HashMap<String, String> pp) {
        if(pp != null) {
            Stream.of(pp.entrySet())
                    .filter(e -> e.getValue() != null)
                    .forEach(e -> params.put(e.getKey(), e.getValue()));
        }
    }

    //ENCRYPTED REQUESTS (Body is encrypted and sent in the chloe param):-----------------------------------------

    public void execute() throws Exception {
        PLog.i("Request: " + url);

        // Only parameter names are logged, and not even those when path is in logParamsBlackList.
        if (!$.contains(logParamsBlackList, path)) {
            PLog.i("Parameters for " + path + " => " + params.keySet());
        } else {
            PLog.i("Parameters not logged for " + path);
        }

        HttpPost request = new HttpPost(url);
        // The whole map becomes one JSON object that is encrypted and sent as the single form
        // field chloe; encryption or encoding errors propagate to the caller.
        String jsonString = convertToJSONString(params);
        String encrypted = EncryptionUtil.encryptParams(jsonString);

        // add params and execute request
        List<NameValuePair> valuePairs = new ArrayList<>();
        valuePairs.add(new BasicNameValuePair("chloe", encrypted));
        if (!valuePairs.isEmpty()) {
            request.setEntity(new UrlEncodedFormEntity(valuePairs, HTTP.UTF_8));
        }
        executeRequest(request, url);
    }

    //UNENCRYPTED REQUESTS (params are sent as plain form fields)------------------------------------

    public void executeUnencrypted() throws Exception {
        PLog.i("Request: " + url);

        if (!$.contains(logParamsBlackList, path)) {
            PLog.i("Parameters for " + path + " => " + params.keySet());
        } else {
            PLog.i("Parameters not logged for " + path);
        }

        HttpPost request = new HttpPost(url);
        // Each parameter becomes its own form field; an empty map sends the POST without a body.
        List<NameValuePair> valuePairs = Stream.of(params.entrySet())
                .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue())).collect(Collectors.toList());
        if (!params.isEmpty()) {
            request.setEntity(new UrlEncodedFormEntity(valuePairs, HTTP.UTF_8));
        }
        executeRequest(request, url);
    }

    /**
     * Serializes the map as a JSON object of string values; on any exception it prints the trace
     * and returns null.
     */
    private String convertToJSONString(HashMap<String, String> settings) {
        try {
            JSONObject json = new JSONObject();

            for (Map.Entry<String, String> param : settings.entrySet()) {
                String key = param.getKey().replaceAll("\\[\\d+\\]", "[]"); //replace indexed keys like [0] with []
                json.put(key, param.getValue());
            }

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void executeRequest(HttpUriRequest request, String url) {
        // The default client only supplies a connection manager and params, which sslClient reuses
        // in a new client with the https scheme registered.
        HttpClient client = new DefaultHttpClient();
        client = sslClient(client);
        try {
            execute(request, url, client);
        } catch (IOException e) {
            if (client != null) client.getConnectionManager().shutdown();
            e.printStackTrace();
        }
    }

    // make request
    @SuppressWarnings("deprecation")
    private void execute(HttpUriRequest request, String url, HttpClient client) throws IOException {
        Log.v("Request", request.getURI().toString());
        Log.v("Method", request.getMethod());

        HttpResponse httpResponse = client.execute(request);
        HttpEntity httpEntity = httpResponse.getEntity();

        if (httpEntity != null) {
            InputStream inputStream = httpEntity.getContent();
            response = convertStreamToString(inputStream);

            logResponse(response);
            inputStream.close();
        }
    }

    /**
     * Registers PPSSLSocketFactory with browser-compatible hostname matching for https on port
     * 443, then builds a client on the same connection manager and params; returns null if the
     * factory cannot be created.
     */
    private HttpClient sslClient(HttpClient client) {
        try {
            SSLSocketFactory sf = new PPSSLSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", sf, 443));
            return new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("ThrowFromFinallyBlock")
    private static String convertStreamToString(InputStream is) {
        // Uses the platform default charset and appends a newline after each line; a read error
        // keeps the lines read so far, and the stream is closed in every case.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    //PRIVATE METHODS----------------------------------------------------------------
    private void logResponse(String response) {
        // Status 200, 203 or 302 logs as success, e.g. a body of {"status":203}; a missing or null
        // status, another code, or a body that is not a JSON object logs as failure along with the
        // full body.
        try {
            JSONObject json = new JSONObject(response);
            if (!json.isNull(STATUS_KEY) && Arrays.asList(200, 203, 302).contains(json.getInt(STATUS_KEY))) {
                PLog.i(path + " success => " + response);
            } else {
                PLog.e(path + " failed => " + response);
            }
        } catch (JSONException e) {
            PLog.e("Failed to parse response: " + e.getMessage());
            PLog.e("Request Response: " + response);
        }
    }

}
