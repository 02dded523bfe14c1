// Stand-in for Google Analytics' Tracker (Play services can't run here): settings and hits are
// accepted and dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

    Tracker() {}

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
    }
}
