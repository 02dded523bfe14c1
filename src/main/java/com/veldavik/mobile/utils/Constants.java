/*
 * Groups shared string constants into nested holder classes, so callers write names such as
 * Constants.VerificationMethod.SMS.
 */
package com.veldavik.mobile.utils;

public final class Constants {

    public static final String DEFAULT_PARAM_ENCRYPTION_KEY = "PARAM_ENCRYPTION_KEY_PLACEHOLDER";

    /**
     * The values are compile-time constants, so they can be used as switch case labels even though
     * the nested classes are not static.
     */
    public final class VerificationMethod
    {
        public static final String SMS = "SMS";
        public static final String EMAIL = "EMAIL";
        public static final String VOICE = "VOICE";
    }

    public final class CitationQueryField {
        public static final String LPN = "lpn";
        public static final String NUMBER = "number";
        public static final String SCAN = "scan";
        public static final String VIN = "vin";
    }

    public final class PromiseMessage {
        public static final String DONE = "done";
        public static final String SKIP = "skip";
        public static final String STATES_NOT_FOUND = "statesNotFound";
        public static final String API_FAILURE = "apiFailure";
    }
}
