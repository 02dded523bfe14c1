/*
 * Groups three single-method callback interfaces: one for an activity event, one for an integer
 * entry, one for a location.
 */
package com.veldavik.mobile.interfaces;

import android.app.Activity;
import android.location.Location;

public final class Interfaces {
    public interface OnActivityEvent {
        void onEvent(Activity activity);
    }

    public interface FunctionalMapper {
        void accept(int entry);
    }

    public interface LocationCallback {
        void accept(Location location);
    }
}
