package com.solmenix.archiveshot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solmenix.archiveshot";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.2.7";
  public static final String API_BASE_URL = System.getProperty("api.base.url", "https://api.service.example/api");
  public static final boolean USE_REMOTE_AUTH = true;
}
