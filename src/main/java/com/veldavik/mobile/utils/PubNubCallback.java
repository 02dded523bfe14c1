/*
 * Handles each PubNub subscribe event by printing the channel and message to standard output, then
 * passing the event on to the base Callback.
 */
package com.veldavik.mobile.utils;

import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;

public class PubNubCallback extends Callback {

    @Override
    public void connectCallback(String channel, Object message) {
        System.out.println("SUBSCRIBE: CONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
        // Each override calls super after printing, so whatever the base class does for the event
        // still happens.
        super.connectCallback(channel, message);
    }

    @Override
    public void disconnectCallback(String channel, Object message) {
        System.out.println("SUBSCRIBE: DISCONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
        super.disconnectCallback(channel, message);
    }

    @Override
    public void reconnectCallback(String channel, Object message) {
        System.out.println("SUBSCRIBE: RECONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
        super.reconnectCallback(channel, message);
    }

    @Override
    public void successCallback(String channel, Object message) {
        // Unlike the other events, the success line leaves out the channel and the message class.
        System.out.println("SUBSCRIBE: SUCCESS... : " + message.toString());
        super.successCallback(channel, message);
    }

    @Override
    public void errorCallback(String channel, PubnubError error) {
        System.out.println("SUBSCRIBE: ERROR on channel " + channel + " : " + error.toString());
        super.errorCallback(channel, error);
    }
}
