package com.facebook.rethinkvision.Bimostitch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.facebook.rethinkvision.Bimostitch.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "2.4.5-pro";
  public static final boolean PRO_VERSION = true;
}
