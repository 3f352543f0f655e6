package mx.com.galnorel.galnorel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "www.shop.example";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 115094749;
  public static final String VERSION_NAME = "13.3.10";
  public static final String DOMAIN = "https://shop.example";
}
