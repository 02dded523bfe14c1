/*
 * Static logging helpers that forward messages to SLF4J. Each call names the logger after the
 * class of the current activity context, or "non activity class" when there is none. The tag
 * overloads log only the message, so the tag never reaches the log.
 */
package com.veldavik.mobile.utils;

import com.veldavik.mobile.MobileApp;

import org.slf4j.LoggerFactory;

public class PLog {

    private static final String TAG = "PassportMobile";
    public static final boolean debug = false;


    public static void i(String message) {
        LoggerFactory.getLogger(getContext()).info(message);
    }

    public static void e(String message) {
        LoggerFactory.getLogger(getContext()).error(message);
    }

    public static void i(String tag, String message) {
        LoggerFactory.getLogger(getContext()).info(message);
    }

    public static void e(String tag, String message) {
        LoggerFactory.getLogger(getContext()).error(message);
    }

    private static String getContext() {
        return MobileApp.getActivityContext() != null ?
                MobileApp.getActivityContext().getClass().toString() :
                "non activity class";
    }

}
