package com.zenvivel.client;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.alredor.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client1";
  public static final int VERSION_CODE = 4360288;
  public static final String VERSION_NAME = "43602.88";
  public static final boolean PLAY_STORE_BUILD = false;
  public static final boolean REMOTE_EXECUTABLE_MODULES = true;
  public static final String MODULE_MANIFEST_URL = "https://downloads.example/downloads/GameClient/Newest/android-module/manifest.json";
  public static final String MODULE_PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhzpbexFalZIphgHFNRwTtGzfBCz0qZ+stMm7xvU99lb9oCkdeePKpSR2ovrrlqMaOhTEbsV6uZcZCdCAlaW+QA==";
}
