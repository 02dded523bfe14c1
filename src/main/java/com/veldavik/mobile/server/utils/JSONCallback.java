/*
 * Callback that receives a server response as a JSON object.
 */
package com.veldavik.mobile.server.utils;

import org.json.JSONObject;

public interface JSONCallback {
    void call(JSONObject response);
}
