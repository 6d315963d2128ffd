package com.quaviro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quaviro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 634;
  public static final String VERSION_NAME = "6.3.4";
}
