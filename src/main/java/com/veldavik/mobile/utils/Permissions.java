/*
 * Holds request codes and permission-name groups for location and camera, plus a check that every
 * given permission is granted to the app context.
 */
package com.veldavik.mobile.utils;

import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.veldavik.mobile.MobileApp;

public class Permissions {
    public static int REQUEST_LOCATION = 99;
    public static String[] LOCATION_PERMISSIONS = {
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION"
    };

    public static int REQUEST_CAMERA_ACCESS = 88;
    public static String[] CAMERA_PERMISSIONS = {
            "android.permission.CAMERA"
    };

    public static boolean isGranted(String ... permissions) {
        // Below API 23, or when the array is null, the loop is skipped and the method returns
        // true; an empty varargs call also returns true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for(String permission : permissions) {
                // 0 is PackageManager.PERMISSION_GRANTED, so the first permission that is not
                // granted makes the method return false.
                if(ActivityCompat.checkSelfPermission(MobileApp.getCustomAppContext(), permission) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
