// Stand-in for the maker's log-upload library (not served). It is also the app's slf4j backend
// (org.slf4j.impl.StaticLoggerBinder -> PPLoggerFactory): the last lines logged at INFO and above
// are kept in memory. uploadLogs POSTs them to the upload URL as a form
// (application/x-www-form-urlencoded; fields parker_id, app_name, operator_id, app_version, message,
// log) and hands the JSON reply and the HTTP status to the UploadResponse on the main thread.
package com.passport.pplogback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class PPLogback {

    private static final int MAX_LINES = 2000;
    private static final Deque<String> lines = new ArrayDeque<>();

    private final String parkerId;
    private final String appName;
    private final String operatorId;
    private final String appVersion;
    private String serverModeUrl;
    private String customUploadUrl;

    public PPLogback(Context context, String parkerId, String appName, String operatorId, String appVersion) {
        this.parkerId = parkerId;
        this.appName = appName;
        this.operatorId = operatorId;
        this.appVersion = appVersion;
    }

    static void append(String line) {
        synchronized (lines) {
            if (lines.size() == MAX_LINES) {
                lines.removeFirst();
            }
            lines.addLast(line);
        }
    }

    /** The log lines kept so far, one per line. */
    public static String getLogText() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    public void setServerMode(int serverMode, String uploadUrl) {
        serverModeUrl = uploadUrl;
    }

    public void setCustomUploadUrl(String uploadUrl) {
        customUploadUrl = uploadUrl;
    }

    public void uploadLogs(final UploadResponse callback, final String message) {
        final String url = customUploadUrl != null ? customUploadUrl : serverModeUrl;
        final Map<String, String> fields = new LinkedHashMap<>();
        fields.put("parker_id", parkerId);
        fields.put("app_name", appName);
        fields.put("operator_id", operatorId);
        fields.put("app_version", appVersion);
        fields.put("message", message);
        fields.put("log", getLogText());
        new Thread(() -> {
            int code = -1;
            JSONObject response = new JSONObject();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(formBody(fields).getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in != null ? readAll(in) : "";
                connection.disconnect();
                try {
                    response = new JSONObject(body);
                } catch (JSONException e) {
                    response = new JSONObject();
                }
            } catch (IOException | RuntimeException e) {
                code = -1;
            }
            final int resultCode = code;
            final JSONObject result = response;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(result, resultCode));
        }, "PPLogback-upload").start();
    }

    private static String formBody(Map<String, String> fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
