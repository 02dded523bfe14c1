// Stand-in for the Facebook SDK's CallbackManager (a sign-in service that is not rebuilt): passes a
// login activity result to the callback registered for it; a login never succeeds, so the callback
// hears onCancel (or onError if the result claims success).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 64206;

    private final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<>();

    private CallbackManager() {}

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, FacebookCallback<?> callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<?> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            // A result that is not a cancel gives onError here; the SDK would read it and could
            // call onSuccess.
            callback.onError(new FacebookException("Facebook login is not available"));
        }
        return true;
    }
}
