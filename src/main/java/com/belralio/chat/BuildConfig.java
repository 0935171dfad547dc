package com.belralio.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belralio.chat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "domestic";
  public static final String VERSION_CODE = "151";
  public static final String VERSION_NAME = "4.4.1";
  public static final boolean DEBUG_MODE = false;
  public static final boolean IS_CI = true;
  public static final boolean IS_INTERNATIONAL = false;
  public static final String MARKET_TYPE = "domestic";
}
