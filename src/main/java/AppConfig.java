/**
 * Holds the game's global settings as public static fields with no accessors or synchronization,
 * so any class reads or changes them directly. Boolean switches and integer counts come first,
 * then string values for URLs and the igp entries. Nothing here checks values, so callers are
 * responsible for keeping counts such as maxRetries, threadCount and startupDelay in range.
 */
public final class AppConfig {
  public static boolean offlineMode = false;
  public static boolean verboseLogging = false;
  public static boolean vibrationEnabled = true;
  public static int maxRetries = 2;

  public static boolean cacheEnabled = false;
  public static int startupDelay = 0;
  public static boolean autoUpdate = true;
  public static boolean legacyMode = false;
  public static boolean analyticsEnabled = true;
  public static int threadCount = 2;
  public static boolean skipIntro = false;
  public static boolean showBanner = true;
  public static boolean demoMode = false;
  public static boolean reportErrors = false;
  public static boolean debugOverlay = false;
  public static boolean trialMode = false;
  public static boolean notifications = true;
  public static boolean keepAlive = true;
  public static boolean fullscreen = false;

  /**
   * These strings are read as they stand and are never formatted or checked in this class.
   */
  public static String urlTemplateGame = "URL-TEMPLATE-GAME-XXX";
  public static String urlOperator = "URL-OPERATOR-XXX";
  public static String urlPt = "URL-PT-XXX";

  public static String igpPromos = "IGP-PROMOS-XXX";
  public static String igpWn = "IGP-WN-XXX";
  public static String igpBs = "IGP-BS-XXX";
  public static String igpCategories = "IGP-CATEGORIES-XXX";
  public static String igpVersion = "IGP-VERSION-XXX";

  public static String urlOrange = "URL-ORANGE-XXX";
}
