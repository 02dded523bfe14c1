// Stand-in for the Facebook SDK's AppEventsLogger (a sign-in service that is not rebuilt): app events
// are dropped.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {}

    public static void activateApp(Application application) {
    }
}
