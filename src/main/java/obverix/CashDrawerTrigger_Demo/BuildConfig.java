package obverix.CashDrawerTrigger_Demo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "obverix.and_CashDrawerTrigger_Demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "examplevendor";
  public static final int VERSION_CODE = 2023040600;
  public static final String VERSION_NAME = "1.1.0";
}
