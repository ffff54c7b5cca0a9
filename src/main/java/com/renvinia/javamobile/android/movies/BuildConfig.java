package com.renvinia.javamobile.android.movies;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvinia.javamobile.android.movies";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10000020;
  public static final String VERSION_NAME = "9.7.5";
  public static final boolean DEBUG_MODE = false;
}
