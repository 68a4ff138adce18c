package lab.yahami.igetter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.instadownloader.instagetter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 40447;
  public static final String VERSION_NAME = "4.4.47-pro-upto-4.3.98-220214-1810-026b2a3";
  public static final String AUTHORITY = "null.database.provider";
}
