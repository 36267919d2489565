package com.evdaro.w.installer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evdaro.w.installer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sprint";
  public static final int VERSION_CODE = 2130600030;
  public static final String VERSION_NAME = "6.0.30-Release";
  public static final boolean ENABLE_LOGGING = false;
  public static final String TAG_PREFIX = "MCM-";
}
