package org.peldevo.lyClient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.peldevo.lyClient.ly_cnyingji";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ly_cnyingji";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "2.2.6.202106160001";
}
