package com.cydero.remot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cydero.remo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "freeapp";
  public static final int VERSION_CODE = 428;
  public static final String VERSION_NAME = "4.2.8";
}
