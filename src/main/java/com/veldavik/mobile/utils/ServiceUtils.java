/*
 * Handles Google Play services setup and the starting and stopping of the app's background
 * services. updateSecurityProviderIfNeeded and registerDevice run the caller's callback on every
 * path, whether setup succeeds, fails, or shows a dialog that is later dismissed, so startup steps
 * can be chained through them. The start and stop helpers first look the class up in
 * ActivityManager's running-services list. A running service is not started twice unless the GPS
 * start is forced, which stops it and then starts it again.
 */
package com.veldavik.mobile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.services.PCloudMessagingService;

public class ServiceUtils {
    private static final String TAG = "ServiceUtils";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The failure code and the recovery intent are ignored, so a failed install continues exactly
     * like a successful one.
     */
    public static void updateSecurityProviderIfNeeded(final Runnable callback) {
        ProviderInstaller.installIfNeededAsync(MobileApp.getCustomAppContext(), new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                callback.run();
            }

            @Override
            public void onProviderInstallFailed(int i, Intent intent) {
                callback.run();
            }
        });
    }

    public static void registerDevice(Runnable callback) {
        Activity activity = MobileApp.getActivityContext();
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Only user-resolvable errors show a dialog. Success and unresolvable errors both take the
        // else branch and start the messaging service.
        if (resultCode != ConnectionResult.SUCCESS && apiAvailability.isUserResolvableError(resultCode)) {
            activity.runOnUiThread(() -> {
                Dialog dialog = apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                // The callback waits until the dialog is dismissed, so the next startup step does
                // not run while the dialog is showing.
                dialog.setOnDismissListener(dialog1 -> {
                    callback.run();
                });
                dialog.show();
            });
        } else {
            activity.startService(new Intent(activity, (PCloudMessagingService.class)));
            callback.run();
        }
    }

    public static void startService(Class<?> aClass, Context context, Activity activity) {
        if (isServiceRunning(aClass, context)) {
            PLog.i(TAG, "Service is already running");
        } else {
            Intent intent = new Intent(context, aClass);
            activity.startService(intent);
        }
    }

    /**
     * Without forcing, a running service is left alone. Otherwise the service is started with
     * keepRunning set to the forceService value.
     */
    public static void startGPSService(Class<?> aClass, Context context, Activity activity, Boolean forceService) {
        if (isServiceRunning(aClass, context)) {
            PLog.i(TAG, "Service is already running");
            if (!forceService) return;
            // Forcing restarts a running service so that it picks up keepRunning=true. The
            // start request below is queued after the stop request, so a fresh instance is
            // created.
            stopService(aClass, context, activity);
        }
        Intent intent = new Intent(context, aClass);
        Bundle b = new Bundle();
        // For example, forceService false with no service running starts it with
        // keepRunning=false. forceService true with the service running stops it, then starts it
        // again with keepRunning=true.
        b.putBoolean("keepRunning", forceService);
        intent.putExtras(b);
        activity.startService(intent);
    }

    public static void stopGPSService(Context context, Activity activity) {
        // The client callback is set to null before the stop request is sent.
        GPSService.setClientCallback(null);
        stopService(GPSService.class, context, activity);
    }

    private static void stopService(Class<?> aClass, Context context, Activity activity) {
        // Requests the stop once; the service finishes shutting down on the main thread.
        if (isServiceRunning(aClass, context)) {
            activity.stopService(new Intent(context, aClass));
        }
    }

    private static boolean isServiceRunning(Class<?> serviceClass, Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on how many entries are returned. The match is made on
        // the fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
