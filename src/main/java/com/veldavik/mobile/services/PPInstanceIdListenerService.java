/*
 * When the instance ID token is refreshed, starts PCloudMessagingService so a new token is fetched
 * and registered with the server.
 */
package com.veldavik.mobile.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.veldavik.mobile.utils.PLog;

public class PPInstanceIdListenerService extends InstanceIDListenerService {
    private static final String TAG = PPInstanceIdListenerService.class.getCanonicalName();

    @Override
    public void onTokenRefresh() {
        PLog.i(TAG, "Refreshing GCM token");
        startService(new Intent(this, PCloudMessagingService.class));
    }
}
