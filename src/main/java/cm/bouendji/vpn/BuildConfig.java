package cm.bouendji.vpn;

/** Build constants (the Android Gradle plugin's BuildConfig, written by hand for the Maven build). */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cm.bouendji.vpn";
  public static final String VERSION_NAME = "1.0.0-beta.2";
  private BuildConfig() {}
}
