/*
 * Handles push payloads whose action is fastpass_end_session by sending the user to
 * ParkerHistoryActivity with clicktype set to PARKING. The constructor throws
 * IllegalArgumentException for any other action, including a missing one. createNotificationIntent
 * returns a direct intent only when an activity context exists and USER_IS_LOGGED_IN is true.
 * Otherwise it stores the target and its Bundle as the alternate landing activity and returns the
 * launcher intent. The dialog click listener refreshes the parker status and opens the history
 * from the root in every outcome.
 */
package com.veldavik.mobile.utils.fastpass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PushNotification;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Utils;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class StopFastpassSessionPushNotification extends PushNotification {
    private static final String TAG = StopFastpassSessionPushNotification.class.getName();

    public StopFastpassSessionPushNotification(
            Bundle payload
    ) throws IllegalArgumentException {
        super(payload);

        if (!"fastpass_end_session".equals(payload.getString("action"))) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected Intent createNotificationIntent(Context applicationContext) {
        // If app is open and user is logged in, we go to ParkerHistoryActivity with parameter clickType = PARKING
        if(MobileApp.getActivityContext() != null && AppData.getBoolean("USER_IS_LOGGED_IN"))
        {
            return Router.newIntent(ParkerHistoryActivity.class, new HashMap<String, Object>(){{
                put("clicktype", PSlideMenuItems.ClickType.PARKING);
            }});
        } else {
            // we store the parameter so, after logging in, we can use it.
            Bundle parameters = new Bundle();

            // The enum goes in as a Serializable, so the stored Bundle carries the same clicktype
            // value that the direct intent's map holds.
            parameters.putSerializable("clicktype", PSlideMenuItems.ClickType.PARKING);

            Utils.setAlternateLandingActivityWithParams(ParkerHistoryActivity.class, parameters);

            return MobileApp.getLauncherIntent();
        }
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {
        final Runnable runnable = () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>(){{
            put("clicktype", PSlideMenuItems.ClickType.PARKING);
        }});

        // Navigation waits for getParkerStatus to answer. Each of its three callbacks logs which
        // case occurred and posts the same runnable to mainHandler, so the activity start always
        // goes through that handler.
        return (dialog, id) -> {
            PRestService.getParkerStatus(response -> {
                PLog.i(TAG, "Fastpass stop session notification -- Active session present. Loading Parking History");
                mainHandler.post(runnable);
            }, (response) -> {
                PLog.e(TAG, "Fastpass stop session notification -- No active sessions. Loading Parking History");
                mainHandler.post(runnable);
            }, (error) -> {
                PLog.e(TAG, "Fastpass stop session notification -- Could not reload sessions. Still loading Parking History");
                mainHandler.post(runnable);
            });
        };
    }
}
