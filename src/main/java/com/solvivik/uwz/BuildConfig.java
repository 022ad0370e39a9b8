package com.solvivik.uwz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solvivik.uwr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uwr";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "2.7.7";
  // Field from product flavor: uwr
  public static final String BASE_URL = "portal.warnings.example";
  public static final String BASE_URL_STAGING = "portal.warnings.example";
  public static final String SUB_ID_ONE = "uwr_yearly_sub_one_location";
  public static final String SUB_ID_TWO = "uwr_yearly_sub_two_locations";
}
