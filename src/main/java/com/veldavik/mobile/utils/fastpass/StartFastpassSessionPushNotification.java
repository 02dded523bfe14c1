/*
 * Turns a push payload whose action is fastpass_start_session into navigation to SessionActivity
 * with show_fastpass_session set to true. The constructor rejects any other payload.
 * createNotificationIntent picks between a direct intent and the launcher intent, depending on
 * whether an activity context exists and the login flag is set. getClickListener first requests
 * the parker status and then opens SessionActivity from the root, whatever the outcome of that
 * request.
 */
package com.veldavik.mobile.utils.fastpass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PushNotification;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Utils;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class StartFastpassSessionPushNotification extends PushNotification {
    private static final String TAG = StartFastpassSessionPushNotification.class.getName();

    public StartFastpassSessionPushNotification(
            Bundle payload
    ) throws IllegalArgumentException {
        super(payload);

        // Calling equals on the literal means a missing action reads as a mismatch, so a null
        // action also throws.
        if (!"fastpass_start_session".equals(payload.getString("action"))) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected Intent createNotificationIntent(Context applicationContext) {
        // If app is open and user is logged in, we go to SessionActivity with parameter show_fastpass_session = true
        if(MobileApp.getActivityContext() != null && AppData.getBoolean("USER_IS_LOGGED_IN"))
        {
            return Router.newIntent(SessionActivity.class, new HashMap<String, Object>(){{
                put("show_fastpass_session", true);
            }});
        } else {
            // we store the parameter so, after logging in, we can use it.
            Bundle parameters = new Bundle();

            parameters.putBoolean("show_fastpass_session", true);

            // Without a live, logged-in app the target cannot open directly, so it is recorded as
            // the landing activity along with its Bundle, and the launcher intent is returned
            // instead.
            Utils.setAlternateLandingActivityWithParams(SessionActivity.class, parameters);

            return MobileApp.getLauncherIntent();
        }
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {
        // Built once per listener and posted from each of the three status callbacks, so the same
        // navigation runs after success, no session or error.
        final Runnable runnable = () -> Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>(){{
            put("show_fastpass_session", true);
        }});

        return (dialog, id) -> {
            PRestService.getParkerStatus(response -> {
                PLog.i(TAG, "Fastpass start session notification -- Loading active session");
                mainHandler.post(runnable);
            }, (error) -> {
                PLog.e(TAG, "Fastpass start session notification -- No active sessions. Still loading Session Activity");
                mainHandler.post(runnable);
            }, (error) -> {
                PLog.e(TAG, "Fastpass start session notification -- Could not reload sessions. Still loading Session Activity");
                mainHandler.post(runnable);
            });
        };
    }
}
