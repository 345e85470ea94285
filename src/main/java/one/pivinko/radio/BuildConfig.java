package one.pivinko.radio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "one.pivinko.radio.play2";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "2.3.1";
  // A setting (-Dplay2.baseUrl=...) so that runs and tests reach a server on this machine.
  public static final String PLAY2_BASE_URL = System.getProperty("play2.baseUrl", "https://stream.radio.example");
}
