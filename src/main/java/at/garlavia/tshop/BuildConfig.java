package at.garlavia.tshop;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "at.garlavia.tshop";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "243";
  public static final int VERSION_CODE = 243;
}
