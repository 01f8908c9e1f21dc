package com.solsarex.port;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solsarex.pes2013.moderno";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.3-fg-szr";
  public static final int VERSION_CODE = 1;
  // Field from default config.
  public static final boolean PROFILE = false;
}
