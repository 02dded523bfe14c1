// Stand-in for the maker's log-upload library (not served): told the outcome of an upload, on the
// main thread; code is the HTTP status, or -1 when the server could not be reached.
package com.passport.pplogback;

import org.json.JSONObject;

public interface UploadResponse {
    void onResponse(JSONObject response, int code);
}
