package com.veldavik.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.veldavik.mobile.parkchicago";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ParkChicago";
  public static final int VERSION_CODE = 192;
  public static final String VERSION_NAME = "7.1.2";
  // Fields from build type: release
  public static final boolean LOGGING_ENABLED = false;
  public static final String GIT_COMMIT = "f1ddd1501";
  public static final int OPERATOR_ID = 64;
  public static final String BUILD_TIME = "10-20-25 12:27:37 PM EDT";
  public static final String VIRTUALBOX_URL = "";
  public static final int SERVER_MODE = 1;
  public static final String STAGING_BUILD_NUMBER = "";
}
