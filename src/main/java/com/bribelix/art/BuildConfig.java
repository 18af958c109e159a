package com.bribelix.art;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.bribelix.art";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "39384235453946";
  public static final int VERSION_CODE = 1061000098;
  public static final String VERSION_NAME = "2.0.7";
}
