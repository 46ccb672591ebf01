package com.norvitra.rmk.employee;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvitra.rmk.employee";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "0.3.2";
  public static final String CRM_BASE_URL = "https://portal.example";
}
