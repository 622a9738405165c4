package io.livekit.android.sample;

public final class BuildConfig {
  public static final String APPLICATION_ID = "org.x39matrix.llamadas";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "general";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "1.0.8";
  }
