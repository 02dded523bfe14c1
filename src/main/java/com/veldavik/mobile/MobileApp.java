/*
 * Application subclass that holds process-wide static state: the application context, the most
 * recent and the currently resumed activity, operator settings, the chat adapter and one-shot
 * activity listeners. onCreate stores the context and registers this object for activity lifecycle
 * callbacks, so the static getters only return useful values after it has run. The lifecycle
 * callbacks keep the activity fields current and fire each pending listener once before clearing
 * it. They also restart from the launcher intent whenever an activity resumes while
 * isInstanceValid is false.
 */
package com.veldavik.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.annimon.stream.Optional;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.adapters.ChatAdapter;
import com.veldavik.mobile.interfaces.Interfaces;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.FirebaseAnalyticsHelper;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PubNubClient;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Whitelabel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App Context
 */


public class MobileApp extends Application implements Application.ActivityLifecycleCallbacks {

    // Application Context & State
    private static Context applicationContext;
    /**
     * Last activity seen in the created, started or resumed callback; it is cleared only when that
     * same activity is destroyed, so it can be null between screens.
     */
    private static Activity currentActivity;
    /**
     * Set on resume and cleared on any pause; isApplicationPaused reports true whenever this is
     * null.
     */
    private static Activity activeActivity;

    // Listeners
    private static Interfaces.OnActivityEvent onNewActivityStarted;
    /**
     * Pending one-shot listeners: each fires at most once, on the next resume or the next
     * save-instance-state callback respectively, and a new registration replaces one that has not
     * fired yet.
     */
    private static Interfaces.OnActivityEvent onActivityLayoutComplete;

    // Elements for ChatActivity
    private static ChatAdapter chatAdapter;

    // Configurable Operator Settings
    private static POperatorSettings operatorSettings = new POperatorSettings();

    private static PubNubClient pubNubClient = PubNubClient.getShared();


    //region ---------------------------------------- Initialization

    @Override
    public void onCreate() {
        super.onCreate();

        // Kept in a static field so static helpers such as isConnectedToNetwork and
        // getLauncherIntent can reach a context without an instance.
        applicationContext = getApplicationContext();

        // Registering here, before any activity starts, lets the lifecycle callbacks below track
        // every activity from the first one.
        registerActivityLifecycleCallbacks(this);

        FirebaseAnalyticsHelper.initialize(this);

        startFacebook();

    }




    private void startFacebook() {

        // The Facebook SDK is started and app activation logged only when the whitelabel id equals
        // ParkMontreal's id; every other id skips both calls.
        if (Whitelabel.getId() == Whitelabel.ParkMontreal.getId()) {
            FacebookSdk.sdkInitialize(applicationContext);
            AppEventsLogger.activateApp(this);
        }

    }


    @Override
    protected void attachBaseContext(Context base) {

        // MultiDex.install needs the base context that super attaches, and because
        // attachBaseContext runs before onCreate, secondary dex classes are loadable by the time
        // onCreate executes.
        super.attachBaseContext(base);
        // We need to make sure classes are available to us when using multidex
        MultiDex.install(this);

    }

    //endregion ------------------------------------------------


    //region ---------------------------------------- Application / Activity States

    public static Context getCustomAppContext() {
        return applicationContext;
    }
    public static void setCustomAppContext(Context results) {
        // Overwrites the context that onCreate stored; every static helper here uses whichever
        // context was set last.
        MobileApp.applicationContext = results;
    }


    /**
     * True between any pause and the next resume, because only onActivityResumed sets
     * activeActivity.
     */
    public static boolean isApplicationPaused() {
        return activeActivity == null;
    }

    public static Activity getActivityContext() {
        return currentActivity;
    }

    //endregion ------------------------------------------------


    //region ---------------------------------------- Util

    public static boolean isConnectedToNetwork() {

        // Depends on the static context set in onCreate, so it must not be called before the
        // application has been created.
        ConnectivityManager connectivityManager = (ConnectivityManager) getCustomAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // A null NetworkInfo means there is no active network and yields false; otherwise true
        // while connected or still connecting.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    }

    //endregion ------------------------------------------------


    //region ---------------------------------------- Settings & Dependencies

    /**
     * Set / Update Operator Settings
     */

    public static void loadOperatorSettings(JSONObject rawSettings) {

        try {
            // On a JSONException the settings fall back to a default-constructed
            // POperatorSettings, so getOperatorSettings never returns null.
            operatorSettings = new POperatorSettings(rawSettings);

        } catch (JSONException e) {
            e.printStackTrace();
            // Set defaults if there is an error
            operatorSettings = new POperatorSettings();

        }

    }


    /**
     * Get Operator Settings
     */

    public static POperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    public static PubNubClient getPubNubClient() {
        return pubNubClient;
    }

    public static Intent getLauncherIntent() {

        // Launch intent for this app's own package; restart routes to it to get back to the entry
        // screen.
        return getCustomAppContext().getPackageManager().getLaunchIntentForPackage(getCustomAppContext().getPackageName());

    }

    //endregion ------------------------------------------------


    //region ---------------------------------------- ESDK


    /**
     * Set / Get ChatActivity Adapter
     */

    public static void setChatActivityAdapter(ChatAdapter adapter) {
        chatAdapter = adapter;
    }
    public static ChatAdapter getChatActivityAdapter() {
        return chatAdapter;
    }



    /**
     * Synchronized on the application instance, so concurrent callers of this accessor run one at
     * a time.
     */
    synchronized public Optional<Tracker> getDefaultTracker() {

        return Whitelabel.getAnalyticsTracker();

    }


    //endregion ------------------------------------------------


    //region ---------------------------------------- Callback Events


    /**
     *  Notify when a new activity has been started
     */

    public static void notifyNewActivityStarted(Interfaces.OnActivityEvent event) {
        // Stores the listener rather than calling it; onActivityResumed invokes it on the next
        // resume.
        onNewActivityStarted = event;
    }

    /**
     *  Notify when an activity layout has been completed
     */

    public static void notifyActivityLayoutComplete(Interfaces.OnActivityEvent event) {
        // Stores the listener; onActivitySaveInstanceState invokes it on the next save.
        onActivityLayoutComplete = event;
    }




    //endregion ------------------------------------------------


    //region ---------------------------------------- Misc


    /**
     * The instance is valid only when an API base URL is configured.
     */

    public static boolean isInstanceValid() {

        return !"".equals(PRestService.getApiBaseUrl());

    }


    public static void restart() {

        // Routes from the root to the launcher intent; onActivityResumed calls this while the
        // instance is not valid.
        Router.goFromRoot(MobileApp.getLauncherIntent());

    }


    public static void refreshSideMenu() {

        // Only PActivity and PFragmentActivity expose refreshSideMenu; any other current activity,
        // or a null one because instanceof is false for null, is left untouched.
        if (getActivityContext() instanceof PActivity) {
            ((PActivity) getActivityContext()).refreshSideMenu();
        }
        else if (getActivityContext() instanceof PFragmentActivity) {

            ((PFragmentActivity) getActivityContext()).refreshSideMenu();
        }
        
    }


    public static boolean hasCameraFlash() {

        // Requires a current activity: currentActivity must be non-null, which holds from a
        // created or started callback until that activity is destroyed.
        PackageManager pm = getActivityContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

    }

    //endregion ------------------------------------------------


    //region ---------------------------------------- ActivityLifecycleCallbacks


    @Override
    public void onActivityCreated(Activity activity, Bundle savedState) {

        currentActivity = activity;

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // Compared by identity, so destroying an older activity after a newer one has been created
        // or started does not clear the newer reference.
        if (currentActivity == activity) {

            currentActivity = null;
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {

        // Cleared on every pause regardless of which activity pauses; the next resume sets it
        // again.
        activeActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {

        currentActivity = activity;
        activeActivity = activity;

        // Fire the one-shot listener for the newly started activity
        if (onNewActivityStarted != null) {
            // Invoked with the resumed activity and then cleared, so one registration fires for
            // exactly one resume.
            onNewActivityStarted.onEvent(activity);
            onNewActivityStarted = null;
        }


        // Checked on every resume, so any screen reached while isInstanceValid is false sends the
        // user back through the launcher intent.
        if (!MobileApp.isInstanceValid()) {
            MobileApp.restart();
        }


    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedState) {

        if (onActivityLayoutComplete != null) {
            // Passes currentActivity rather than the activity argument, then clears the listener
            // so it fires only once.
            onActivityLayoutComplete.onEvent(currentActivity);
            onActivityLayoutComplete = null;
        }

    }

    @Override public void onActivityStarted(Activity activity) {

        currentActivity = activity;
    }

    @Override public void onActivityStopped(Activity activity) { }


    //endregion ---------------------------------------------

}
