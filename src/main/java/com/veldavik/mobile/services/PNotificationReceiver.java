/*
 * Receives cloud messages and hands the payload to the first handler that accepts it: start
 * fastpass session, stop fastpass session, gated session complete, then a general push
 * notification. A handler rejects a payload by throwing IllegalArgumentException from its
 * constructor or sendNotification. If even the general handler rejects it, the payload is logged
 * as an error.
 */
package com.veldavik.mobile.services;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PushNotification;
import com.veldavik.mobile.utils.fastpass.StartFastpassSessionPushNotification;
import com.veldavik.mobile.utils.fastpass.StopFastpassSessionPushNotification;
import com.veldavik.mobile.utils.gated.GatedSessionCompletePushNotification;

public class PNotificationReceiver extends GcmListenerService {
    private static final String TAG = "PNotificationReceiver";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Each handler that accepts the payload sets this flag, so the later handlers run only if
        // the earlier ones rejected it.
        boolean sent = false;
        // Any exception other than IllegalArgumentException is not caught and ends the dispatch.
        try {
            new StartFastpassSessionPushNotification(data).sendNotification();
            sent = true;
        } catch (IllegalArgumentException ignored) {}

        if(!sent) {
            try {
                new StopFastpassSessionPushNotification(data).sendNotification();
                sent = true;
            } catch (IllegalArgumentException ignored) {}
        }

        if(!sent) {
            try {
                new GatedSessionCompletePushNotification(data).sendNotification();
                sent = true;
            } catch (IllegalArgumentException ignored) {}
        }

        if(!sent) {
            try {
                new PushNotification(data).sendNotification();
            } catch (IllegalArgumentException e) {
                PLog.e(TAG, "Failed to handle push notification " + data.toString());
            }
        }
    }
}
