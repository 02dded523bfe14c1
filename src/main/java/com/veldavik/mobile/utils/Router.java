/*
 * Starts activities from whichever activity MobileApp reports as in front, turning a String-keyed
 * parameter map into intent extras. go pushes onto the current task and goForResult does the same
 * while expecting a result by request code. goFromRoot clears the task and starts the target fresh
 * with a custom transition, and it can drop side-menu navigation to the screen already shown. Each
 * public overload funnels into a private version that silently does nothing when there is no
 * current activity. back optionally sets a result and then finishes the current activity.
 */
package com.veldavik.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.SessionActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class Router {

    public static void go(Class<?> activity) {
        go(activity, new HashMap<>());
    }

    public static void go(Class<?> activity, HashMap<String, Object> params) {
        go(newIntent(activity), params);
    }

    public static void go(Intent intent) {
        go(intent, new HashMap<>());
    }

    /**
     * With no current activity the intent is dropped without any error.
     */
    private static void go(Intent intent, HashMap<String, Object> params) {
        if (currentActivity() == null)
            return;
        intent.putExtras(createBundleFromParams(params));
        currentActivity().startActivity(intent);
    }

    public static void goForResult(Class<?> activity, int requestCode) {
        goForResult(activity, requestCode, new HashMap<>());
    }

    public static void goForResult(Class<?> activity, int requestCode, HashMap<String, Object> params) {
        goForResult(newIntent(activity), requestCode, params);
    }

    public static void goForResult(Intent intent, int requestCode) {
        goForResult(intent, requestCode, new HashMap<>());
    }

    private static void goForResult(Intent intent, int requestCode, HashMap<String, Object> params) {
        if (currentActivity() == null)
            return;
        intent.putExtras(createBundleFromParams(params));
        currentActivity().startActivityForResult(intent, requestCode);
    }

    public static void goFromRoot(Class<?> activity) {
        goFromRoot(activity, new HashMap<>());
    }

    public static void goFromRoot(Class<?> activity, HashMap<String, Object> params) {
        goFromRoot(newIntent(activity), params);
    }

    public static void goFromRoot(Intent intent) {
        goFromRoot(intent, new HashMap<>());
    }

    /**
     * The control keys forceNavigation, fromSideMenu, parkerentryid and paymentFlow decide the
     * filtering below. Because the whole map is bundled, they also end up as extras on the started
     * activity.
     */
    private static void goFromRoot(Intent intent, HashMap<String, Object> params) {
        if (currentActivity() == null)
            return;
        boolean forceNavigation = params.get("forceNavigation") instanceof Boolean && (Boolean)params.get("forceNavigation");
        // Compares the target's class name with the class of the activity currently in front.
        boolean activityIsInFront = intent.getComponent().getClassName().equals(currentActivity().getClass().getName());
        boolean shouldFilter = false;
        if (params.get("fromSideMenu") instanceof Boolean && (Boolean)params.get("fromSideMenu")) {
            shouldFilter = true;
        }
        // Skip navigating from the side menu to the screen that is already showing the same content
        if (!forceNavigation && activityIsInFront && shouldFilter) {
            boolean targetIsSession = SessionActivity.class.getName().equals(intent.getComponent().getClassName());
            // A parameter that is not an Integer makes this false. A current intent without the
            // extra reads as 0.
            boolean parkeridIsTheSame = params.get("parkerentryid") instanceof Integer
                    && (Integer)params.get("parkerentryid") == currentActivity().getIntent().getIntExtra("parkerentryid", 0);
            // A missing or non-Boolean paymentFlow parameter counts as false. It is compared with
            // the current intent's flag, which defaults to false.
            boolean paymentFlowIsTheSame = (params.get("paymentFlow") instanceof Boolean && (Boolean)params.get("paymentFlow")) == currentActivity().getIntent().getBooleanExtra("paymentFlow", false);
            // For example, choosing SessionActivity from the side menu while it already shows
            // entry 42 with the same payment flag does nothing, but entry 43 navigates. Other
            // targets need only a matching payment flag to be skipped.
            if (paymentFlowIsTheSame && (!targetIsSession || parkeridIsTheSame))
                return;
        }
        intent.putExtras(createBundleFromParams(params));
        // NEW_TASK with CLEAR_TASK makes the target the only activity in a fresh task, so pressing
        // back leaves the app instead of returning.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        currentActivity().startActivity(intent);
        // The custom animation applies to the activity start just issued, so it must come right
        // after startActivity.
        currentActivity().overridePendingTransition(R.anim.appear, R.anim.disappear);
    }

    public static void back() {
        if (currentActivity() == null)
            return;
        currentActivity().finish();
    }

    public static void back(int resultCode) {
        back(resultCode, new HashMap<>());
    }

    /**
     * The result is set before finishing so the caller receives it. With no current activity,
     * neither step happens.
     */
    public static void back(int resultCode, HashMap<String, Object> params) {
        Intent resultIntent = new Intent();
        resultIntent.putExtras(createBundleFromParams(params));
        if (currentActivity() != null)
            currentActivity().setResult(resultCode, resultIntent);
        back();
    }

    /**
     * Falls back to the application context only to build the intent. Starting it through go still
     * needs a current activity.
     */
    public static Intent newIntent(Class<?> activity) {
        Context ctx = currentActivity();
        if (ctx == null)
            ctx = MobileApp.getCustomAppContext();

        return new Intent(ctx, activity);
    }

    public static Intent newIntent(Class<?> activity, HashMap<String, Object> params) {
        Intent intent = newIntent(activity);
        intent.putExtras(createBundleFromParams(params));
        return intent;
    }

    public static Activity currentActivity() {
        return MobileApp.getActivityContext();
    }

    /**
     * Types are tested in this order: String, Boolean, Integer, Float, Double, Parcelable,
     * Serializable. String comes before Serializable, so strings are stored as strings. A Long
     * goes in through putSerializable. Null values and objects matching none of these types are
     * skipped.
     */
    private static Bundle createBundleFromParams(HashMap<String, Object> params) {
        Bundle bundle = new Bundle();
        for(Map.Entry<String, Object> entry : params.entrySet())
        {
            if (entry.getValue() instanceof String)
            {
                bundle.putString(entry.getKey(), (String)entry.getValue());
            }
            else if (entry.getValue() instanceof Boolean)
            {
                bundle.putBoolean(entry.getKey(), (Boolean)entry.getValue());
            }
            else if (entry.getValue() instanceof Integer)
            {
                bundle.putInt(entry.getKey(), (Integer)entry.getValue());
            }
            else if (entry.getValue() instanceof Float)
            {
                bundle.putFloat(entry.getKey(), (Float)entry.getValue());
            }
            else if (entry.getValue() instanceof Double)
            {
                bundle.putDouble(entry.getKey(), (Double)entry.getValue());
            }
            else if (entry.getValue() instanceof Parcelable)
            {
                bundle.putParcelable(entry.getKey(), (Parcelable) entry.getValue());
            }
            else if (entry.getValue() instanceof Serializable)
            {
                bundle.putSerializable(entry.getKey(), (Serializable)entry.getValue());
            }
        }
        return bundle;
    }
}
