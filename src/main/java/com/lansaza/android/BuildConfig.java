package com.lansaza.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lansaza.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "0.2.0-beta.32";
  public static final boolean ALLOW_ASIA_PILOT = false;
  public static final boolean ALLOW_MANUAL_PROFILES = false;
  public static final boolean CONNECTION_JOURNAL_ENABLED = true;
  public static final boolean SHOW_DEVELOPER_TOOLS = false;
  public static final boolean SUPPORT_UPLOAD_ENABLED = true;
}
