/*
 * Reads two permit settings from a response, whether the feature is enabled in the app and its
 * subdomain; each keeps its default when its key is absent.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PermitOptions {

    private boolean enabledInApp = false;
    private String subdomain = "";
    public PermitOptions(JSONObject response){
        try {
            if (response.has("enable_in_app")){
                // Only the exact text "1" enables; any other value leaves it false.
                this.enabledInApp = response.getString("enable_in_app").equals("1");
            }
            if (response.has("subdomain")){
                this.subdomain = response.getString("subdomain");
            }
        }catch(Exception exception){
            exception.printStackTrace();
        }
    }

    public boolean isEnabledInApp() {
        return this.enabledInApp;
    }

    public String getSubdomain() {
        return this.subdomain;
    }

}
