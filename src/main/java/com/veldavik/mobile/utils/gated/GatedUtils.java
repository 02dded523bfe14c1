/*
 * Subscribes once per process to a PubNub channel for gated parking events and turns each message
 * into navigation. setupPubNub reads the gated_parking operator setting, builds the channel name
 * from its pubnub_channel field plus the installation id, and registers a callback that parses
 * each message into string pairs. An entry message opens SessionActivity only after a parker
 * status refresh finds a parked session with the same entry id. An exit message refreshes status
 * and then opens ParkerHistoryActivity with that entry marked to expand. The static isSetup flag
 * guards against subscribing twice.
 */
package com.veldavik.mobile.utils.gated;

import android.content.Context;
import android.content.Intent;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.activity.ParkerHistoryActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PubNubCallback;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GatedUtils {
    /**
     * Holds the channel from the last setup; it stays empty until setupPubNub subscribes.
     */
    private static String pubnubChannel = "";
    private static Boolean isSetup = false;

    public static void setupPubNub(){
        Context context = MobileApp.getActivityContext();
        String gated_parking = Whitelabel.getOperatorSettings().getString("gated_parking");

        // Skipped when already subscribed or when the operator has no gated_parking setting, so
        // repeat calls do nothing.
        if (!isSetup && !gated_parking.isEmpty()) {
            pubnubChannel = getPubNubChannel();


            PubNubCallback pubNubCallback = new PubNubCallback() {
                @Override
                public void successCallback(String channel, Object message) {
                    System.out.println("SUBSCRIBE success... : "+message.toString());
                    Map<String, String> dict = jsonMessageToDictionary(message);
                    String type = dict.get("type");
                    // Values arrive as strings from jsonMessageToDictionary, so the entry id is
                    // parsed back: for example {"type":"exit","parkerentry":42} yields type exit
                    // and entry 42.
                    Integer parkerEntry = Integer.parseInt(dict.get("parkerentry"));

                    if (type.equals("entry")) {
                        Intent intent = new Intent(context, SessionActivity.class);

                        // Fetch new sessions to check if current user has a new one.
                        getNewSessionDetails(parkerEntry, () -> context.startActivity(intent));
                    }

                    if (type.equals("exit")) {
                        Intent intent = new Intent(context, ParkerHistoryActivity.class);
                        intent.putExtra("itemToExpand", parkerEntry.toString());

                        // Refresh the history, then open it.
                        refreshSessionDetails(() -> {
                            context.startActivity(intent);
                        });
                    }
                }
            };

            MobileApp.getPubNubClient().subscribeToChannel(pubnubChannel, pubNubCallback);

            isSetup = true;
        }
    }

    private static String getPubNubChannel() {
        String channel = "";
        try {
            String gated_parking = Whitelabel.getOperatorSettings().getString("gated_parking");
            JSONObject gatedJson = new JSONObject(gated_parking);
            // With pubnub_channel abc and installation id xyz the channel is abc-xyz. If the
            // setting is not valid JSON or lacks the key, the method returns an empty string.
            channel = gatedJson.getString("pubnub_channel") + "-" + Utils.getInstallationId();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return channel;
    }

    private static void getNewSessionDetails(Integer parkerEntry, Runnable callback) {
        PRestService.getParkerStatus(
            (JSONObject sessionResponse) -> {
                //check a parked session exists for parkerEntry
                if (Session.getParkedSessions() != null) {
                    for (PSession parkedSession : Session.getParkedSessions()) {
                        // The break limits the callback to one run even if several parked sessions
                        // match; when none match, nothing opens.
                        if (parkedSession.getEntryId().equals(parkerEntry)) {
                            callback.run();
                            break;
                        }
                    }
                }
            }, (error) -> {
                // On failure the callback is not run, so no screen opens and only the API error is
                // shown.
                ViewUtils.showApiErrorMessage(error, null);
            }
        );
    }

    private static void refreshSessionDetails(Runnable callback) {
        PRestService.getParkerStatus(
            (JSONObject sessionResponse) -> {
                callback.run();
            }, (error) -> {
                ViewUtils.showApiErrorMessage(error, null);
            }
        );
    }

    private static Map<String, String> jsonMessageToDictionary(Object message) {
        JSONObject jsonObject = null;
        Map<String, String> convertedDict = new HashMap<>();


        try {
            jsonObject = new JSONObject(message.toString());

            Iterator<String> iter = jsonObject.keys();

            while (iter.hasNext()) {

                String key = iter.next();

                convertedDict.put(key, jsonObject.get(key).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertedDict;
    }
}
