/*
 * Runs as a started Android service that publishes fixes into static fields shared across the
 * process. getLocation first publishes the provider's last known fix and then registers both
 * listeners. Each listener keeps its own provider's best fix and publishes it only when it is at
 * least as accurate as the other provider's fix. Published fixes reach the static getters and,
 * when set, the client callback. Unless started with keepRunning, a timer stops the service after
 * 50 seconds.
 */
package com.veldavik.mobile.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.interfaces.Interfaces;
import com.veldavik.mobile.utils.PLog;

// This is a helper class that:
// 1. Listens for location updates from the GPS provider and the NETWORK provider, whichever are enabled
// 2. Compares location information if it receives a location from both providers, and prefers the location with the highest accuracy
// 3. Saves the current location and notifies the client callback
public class GPSService extends Service {
    private static final String TAG = "GPSService";
    /**
     * Last published fix as decimal strings; static, so the values outlive the service and stay
     * null until the first fix.
     */
    private static String userLatitude;
    private static String userLongitude;
    private static String accuracy;
    /**
     * Single receiver of published fixes; setting a new one replaces the old.
     */
    private static Interfaces.LocationCallback clientCallback;

    private LocationManager locationManager;
    private Location gpsLocation;
    private Location networkLocation;
    private boolean keepRunning;
    /**
     * Bound to the looper of the thread that creates the service, the main thread, and used only
     * for the delayed stopSelf.
     */
    private final Handler handler = new Handler();
    /**
     * Counts GPS callbacks so GPS updates can be dropped after five when keepRunning is false.
     */
    private int timesGpsLocationChanged = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final LocationListener gpsLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            PLog.i(TAG, "gps location changed");
            // A GPS fix is kept if it is newer than or at least as accurate as the stored one;
            // smaller accuracy values in metres mean more precise.
            if (gpsLocation == null || location.getAccuracy() <= gpsLocation.getAccuracy() || location.getTime() > gpsLocation.getTime()) {
                gpsLocation = location;
                // Example: a GPS fix of 12 m against a stored network fix of 30 m is published,
                // but a 40 m GPS fix is only stored.
                if (networkLocation == null || gpsLocation.getAccuracy() <= networkLocation.getAccuracy()) {
                    updateUserCoordinates(gpsLocation);
                }
            }

            timesGpsLocationChanged++;
            // After the fifth GPS callback of a timed run the GPS listener is removed and the
            // count reset; network updates continue until onDestroy.
            if (!keepRunning && timesGpsLocationChanged == 5) {
                timesGpsLocationChanged = 0;
                locationManager.removeUpdates(gpsLocationListener);
            }
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
            return;
        }

        public void onProviderDisabled(String s) {
            PLog.i(TAG, "gps provider disabled");
        }

        public void onProviderEnabled(String s) {
            PLog.i(TAG, "gps provider enabled" + s);
        }
    };

    private final LocationListener networkLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            PLog.i(TAG, "net location changed");
            if (networkLocation == null || location.getAccuracy() <= networkLocation.getAccuracy() || location.getTime() > networkLocation.getTime()) {
                networkLocation = location;
                if (gpsLocation == null || networkLocation.getAccuracy() <= gpsLocation.getAccuracy()) {
                    updateUserCoordinates(networkLocation);
                }
            }
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
            return;
        }

        public void onProviderDisabled(String s) {
            PLog.i(TAG, "net provider disabled");
        }

        public void onProviderEnabled(String s) {
            PLog.i(TAG, "net provider enabled" + s);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PLog.i(TAG, "gps service started");
        // keepRunning is false for a null intent or a missing extra, so such starts are always
        // time-limited.
        keepRunning = (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("keepRunning", false));
        // Each start re-registers the same listener objects, which replaces their earlier
        // registrations instead of adding new ones.
        getLocation();

        // Clears any pending stop, so the 50-second timeout counts from the latest start, and a
        // keepRunning start cancels it entirely.
        handler.removeCallbacksAndMessages(null);
        if (!keepRunning) handler.postDelayed(this::stopSelf, 50000); //Stop GPS service after timeout
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        PLog.i(TAG, "gps service stopped");
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            if (gpsLocationListener != null) locationManager.removeUpdates(gpsLocationListener);
            if (networkLocationListener != null) locationManager.removeUpdates(networkLocationListener);
        }
        super.onDestroy();
    }

    private void getLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;

        final Criteria criteria = new Criteria();
        // With empty criteria and enabledOnly false, the chosen provider may be disabled; its last
        // known fix, if any, is published at once before live updates arrive.
        final String bestProvider = locationManager.getBestProvider(criteria, false);

        Location location = locationManager.getLastKnownLocation(bestProvider);
        if (location != null) updateUserCoordinates(location);

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Updates are requested at most every 10 ms and for moves of at least 2 m, and only
            // for providers enabled at this moment.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 2, gpsLocationListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 2, networkLocationListener);
        }
    }

    /**
     * Stores latitude, longitude and accuracy as strings in the static fields, then passes the
     * full Location to the callback when locationChanged is set and a callback exists.
     */
    private void updateUserCoordinates(Location location) {
        Boolean locationChanged = false;
        final String latitude = Double.toString(location.getLatitude());
        final String longitude =  Double.toString(location.getLongitude());
        final String newAccuracy =  Double.toString(location.getAccuracy());

        if (latitude != userLatitude || longitude != userLongitude) locationChanged = true;

        userLatitude = latitude;
        userLongitude = longitude;
        accuracy = newAccuracy;

        PLog.i(TAG, "saved lat => " + userLatitude);
        PLog.i(TAG, "saved long => " + userLongitude);

        if (locationChanged && clientCallbackIsSet()) clientCallback.accept(location);
    }

    public static String getUserLatitude() {
        return userLatitude;
    }

    public static String getUserLongitude() {
        return userLongitude;
    }

    public static String getLocationAccuracy() { return accuracy; }

    /**
     * Returns null until both coordinates are stored, since parsing a null string throws and the
     * exception is caught.
     */
    public static LatLng getUserLocation() {
        try {
            return new LatLng(Double.parseDouble(userLatitude), Double.parseDouble(userLongitude));
        } catch (Exception e) {
            return null;
        }
    }

    public static void setClientCallback(Interfaces.LocationCallback locationCallback) {
        clientCallback = locationCallback;
    }

    public static Boolean clientCallbackIsSet() {
        return clientCallback != null;
    }
}
