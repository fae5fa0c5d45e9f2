package com.renmefen.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.renmefen.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "0.4.4";
  public static final String BRAND_NAME = "KRM";
  public static final String DIRECTORY_URL = System.getProperty("krm.directory.url", "https://directory.vendor.example");
  public static final String FIREBASE_API_KEY = "";
  public static final String FIREBASE_APPLICATION_ID = "";
  public static final String FIREBASE_GCM_SENDER_ID = "";
  public static final String FIREBASE_PROJECT_ID = "";
  public static final String MANIFEST_URL = System.getProperty("krm.manifest.url", "https://apps.vendor.example/latest.json");
  public static final String URL_SCHEME = "krm";
}
