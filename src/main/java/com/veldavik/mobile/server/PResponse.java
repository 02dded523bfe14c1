/*
 * Pairs a JSON response with a success or failure status.
 */
package com.veldavik.mobile.server;

import org.json.JSONObject;

public class PResponse {
    public JSONObject response;
    public RequestStatus status;

    public enum RequestStatus { SUCCESS, FAILURE }
}
