package com.alpha.mpsen.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.yqcrtw.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mpstwGoogle";
  public static final String FLAVOR_code = "mpstw";
  public static final String FLAVOR_store = "google";
  public static final String CLIENT_LOG_URL = "http://clientlog.example/client_log/index.php";
        public static final Boolean CHECK_OBB = false;
        public static final Boolean SAND_BOX = CHECK_OBB;
        public static final String PACKAGE_TYPE = BUILD_TYPE;
        public static final String PLATFORM = FLAVOR_store;
  public static final int VERSION_CODE = 92;
  public static final String VERSION_NAME = "2.0.11";
}
