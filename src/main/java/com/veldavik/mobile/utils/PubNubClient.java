/*
 * Lazily creates one shared PubNub client from the operator's publish and subscribe keys, and
 * exposes subscribing to a channel and unsubscribing from all channels.
 */
package com.veldavik.mobile.utils;

import com.veldavik.mobile.MobileApp;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubException;

public class PubNubClient {
    private static PubNubClient sharedClient;
    Pubnub client;

    private PubNubClient() {
        client = new Pubnub(MobileApp.getOperatorSettings().getPubnubPublishKey(), MobileApp.getOperatorSettings().getPubnubSubscribeKey());
    }

    public static PubNubClient getShared() {
        // The keys are read once, on the first call; later changes to the operator settings don't
        // reach the existing client.
        if (sharedClient == null) {
            sharedClient = new PubNubClient();
        }

        return sharedClient;
    }

    public void subscribeToChannel(String channel, Callback callback) {
        try {
            client.subscribe(channel, callback);
        } catch (PubnubException e) {
            e.printStackTrace();
        }
    }

    public void unsubscribeAllChannels() {
        client.unsubscribeAllChannels();
    }
}
