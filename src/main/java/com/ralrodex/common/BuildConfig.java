package com.ralrodex.common;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.ralrodex.common";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10627;
  public static final String VERSION_NAME = "1.0.6";
  public static final String BASE_URL = "https://api.services.example";
  public static final String BASE_URL_ALT = "https://www.site.example/api";
  public static final String DEV_PASSWORD = "";
  public static final String DEV_USERNAME = "";
  public static final Boolean FRESH_DB = Boolean.parseBoolean("false");
  @Deprecated
  public static final String APPLICATION_ID = "com.ralrodex.common";
}
