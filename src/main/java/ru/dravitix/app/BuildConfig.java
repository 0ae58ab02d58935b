package ru.dravitix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.dravitix.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "2.0.37";
  public static final boolean SELF_UPDATE = true;
}
