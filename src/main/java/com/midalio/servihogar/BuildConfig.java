package com.midalio.servihogar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.midalio.servihogar";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.001";
  public static final int VERSION_CODE = 51;
}
