/*
 * Keeps one process-wide FirebaseAnalytics instance and forwards events to it; events logged
 * before initialize are dropped silently.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsHelper {
    private static FirebaseAnalytics firebaseAnalytics;

    public static void initialize(Context context) {
        if (firebaseAnalytics == null) {
            // The application context is passed so that no Activity is kept alive through this
            // static field; later calls keep the first instance.
            firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        }
    }

    public static void logEvent(String eventName, Bundle bundle) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    public static void logEvent(String eventName) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, null);
        }
    }
}
