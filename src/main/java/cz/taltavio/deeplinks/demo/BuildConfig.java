package cz.taltavio.deeplinks.demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.taltavio.deeplinks.demo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String CLICK_HOST = "click-host.example";
  public static final String SHOP_HOST = "shop-host.example";
}
