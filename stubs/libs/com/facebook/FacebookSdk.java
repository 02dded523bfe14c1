// Stand-in for the Facebook SDK (a sign-in service that is not rebuilt): only remembers that it was
// initialized.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean initialized;

    private FacebookSdk() {}

    public static synchronized void sdkInitialize(Context context) {
        // The context is not read here, unlike the SDK, which loads its settings from it.
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
