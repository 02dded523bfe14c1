/*
 * Maps a gated_end_session push payload onto the parking history screen, ParkerHistoryActivity
 * with clicktype PARKING. Construction fails with IllegalArgumentException unless the payload
 * action matches exactly. When the notification is opened, the direct route is used only if an
 * activity context exists and the user is logged in. Otherwise the destination is saved through
 * Utils for use after login, and the launcher intent opens the app. Tapping the dialog triggers a
 * parker status request whose success, no-session and error callbacks all end in the same
 * navigation.
 */
package com.veldavik.mobile.utils.gated;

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
public class GatedSessionCompletePushNotification extends PushNotification {
    private static final String TAG = GatedSessionCompletePushNotification.class.getName();

    public GatedSessionCompletePushNotification(
            Bundle payload
    ) throws IllegalArgumentException {
        super(payload);

        // A null or different action fails this check, so only gated_end_session payloads build an
        // instance.
        if (!"gated_end_session".equals(payload.getString("action"))) {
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

            parameters.putSerializable("clicktype", PSlideMenuItems.ClickType.PARKING);

            // The saved Bundle mirrors the map used in the direct branch, so both routes open
            // history with the same clicktype.
            Utils.setAlternateLandingActivityWithParams(ParkerHistoryActivity.class, parameters);

            return MobileApp.getLauncherIntent();
        }
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {
        final Runnable runnable = () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>(){{
            put("clicktype", PSlideMenuItems.ClickType.PARKING);
        }});

        return (dialog, id) -> {
            // The status request only delays the navigation. Whichever callback fires starts it,
            // so a failed refresh still opens Parking History.
            PRestService.getParkerStatus(response -> {
                PLog.i(TAG, "Gated end session notification -- Active session present. Loading Parking History");
                mainHandler.post(runnable);
            }, (response) -> {
                PLog.e(TAG, "Gated end session notification -- No active sessions. Loading Parking History");
                mainHandler.post(runnable);
            }, (error) -> {
                PLog.e(TAG, "Gated end session notification -- Could not reload sessions. Still loading Parking History");
                mainHandler.post(runnable);
            });
        };
    }
}
