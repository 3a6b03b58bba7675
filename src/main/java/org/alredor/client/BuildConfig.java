package org.alredor.client;

public final class BuildConfig {
	public static final String APPLICATION_ID = "org.alredor.downloadedclient";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "regular";
	public static final int VERSION_CODE = 11090;
	public static final String VERSION_NAME = "11090";
	public static final boolean DEBUG = false;
	public static final boolean BETA_BUILD = false;
	public static final boolean OWNER_BUILD = false;
	public static final boolean PLAY_STORE_BUILD = false;
	public static final boolean DEV_REFERENCE_PINCH_ZOOM_STEPS = true;
	public static final boolean BETA_VERBOSE_LOGGING = false;
	public static final int MODULE_RELEASE_ID = 11090;
}
