package com.belvedex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvedex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dewalt";
  public static final int VERSION_CODE = 207;
  public static final String VERSION_NAME = "1.7.62";
}
