/*
 * Fetches a push token for the white-label's sender id and registers it with the server, storing
 * the outcome in the REGISTERED_FOR_PUSH flag. As an IntentService it handles each start on a
 * worker thread, one at a time; PPInstanceIdListenerService starts it on token refresh.
 */
package com.veldavik.mobile.services;

import android.app.IntentService;
import android.content.Intent;

import com.annimon.stream.Optional;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Whitelabel;

import java.io.IOException;
import java.util.HashMap;

public class PCloudMessagingService extends IntentService {

    public PCloudMessagingService() {
        super(PCloudMessagingService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            final Optional<String> maybeSenderId = Whitelabel.getCloudMessagingSenderId();
            // Without a configured sender id nothing is requested and the stored flag is left as
            // is.
            if(!maybeSenderId.isPresent()) return;

            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocking network call; an IOException here skips registration and only logs an
            // error.
            final String token = instanceID.getToken(maybeSenderId.get(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            PRestService.registerForPush(new HashMap<String,String>(){{
                        put("registrationId", token);
                    }}, obj -> AppData.setBoolean("REGISTERED_FOR_PUSH", true),
                    obj -> AppData.setBoolean("REGISTERED_FOR_PUSH", false));

        } catch (IOException e) {
            PLog.e("Failed to retrieve push notification token");
        }
    }
}
