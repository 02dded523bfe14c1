/*
 * Keeps the signed-in Facebook user's profile in one lazily created, process-wide instance.
 * loadFbUser sends an asynchronous Graph "me" request with the current access token. When the
 * answer arrives, the returned JSON replaces the cached user and is then passed to the caller's
 * callback. The getters read only that cache, so before the first answer they return their
 * defaults.
 */
package com.veldavik.mobile.utils;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import org.json.JSONObject;

public class PFacebookUserData {

    private JSONObject fbUser;

    private static PFacebookUserData instance;

    public static PFacebookUserData getInstance() {
        if (instance == null) {
            instance = new PFacebookUserData();
        }
        return instance;
    }

    private void saveParkerInfo(JSONObject jsonObject) {
        fbUser = jsonObject;
    }

    public void loadFbUser(final FacebookUserDataCallback fbUserDataCallback) {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                (object, response) -> {
                    saveParkerInfo(object);
                    fbUserDataCallback.callback(object);
                });
        Bundle parameters = new Bundle();
        // Only these fields are requested, so any other key would read as missing in the cached
        // user.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,timezone,locale");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private String getFbUserString(String key, String defaultValue) {
        return this.fbUser != null && this.fbUser.optString(key) != null ?
                this.fbUser.optString(key) :
                defaultValue;

    }

    /**
     * isNull is true for both a missing key and a JSON null, so either case yields the default.
     */
    private Double getFbUserDouble(String key, Double defaultValue) {
        return this.fbUser != null && this.fbUser.isNull(key) != true ?
                this.fbUser.optDouble(key) :
                defaultValue;

    }

    public String getFacebookId() {
        return getFbUserString("id", "");
    }

    public String getFirstName() {
        return getFbUserString("first_name", "");
    }

    public String getLastName() {
        return getFbUserString("last_name", "");
    }

    public String getEmail() {
        return getFbUserString("email", "");
    }

    public String getGender() {
        return getFbUserString("gender", "");
    }

    public String getTimeZone() {
        // 25 acts as a sentinel above any value the check accepts: a timezone of -5 gives "-5.0",
        // while a missing value keeps 25 and gives an empty string.
        Double timeZone = getFbUserDouble("timezone", (double) 25);
        return timeZone < 25 ? String.valueOf(timeZone) : "";
    }

    public interface FacebookUserDataCallback {
        public void callback(JSONObject fbUser);
    }




}
