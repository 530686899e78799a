import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and plays it as a person would: keys go
 * through the emulator's event queue to the canvas, and tests wait for the game's public state or
 * read the screen. The game keeps its state in statics, so each test class gets a JVM of its own
 * (pom.xml: reuseForks false) and starts the MIDlet once.
 */
public final class GameHarness {
  /** Starts the MIDlet on a 128x128 screen and returns once a canvas is shown. */
  public static void start(String midlet) {
    Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", midlet});
    waitFor(() -> current() instanceof javax.microedition.lcdui.Canvas, 10000);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** The displayable on screen, or null while there is none. */
  public static Displayable current() {
    return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
  }

  /** Holds a key (a phone key code: '5', -1..-7, '*', '#') for ms, then lets go. */
  public static void hold(int key, long ms) {
    display().keyPressed(key);
    sleep(ms);
    display().keyReleased(key);
    sleep(100);
    // Two frames (at most 0.5 s) see the release: a slow frame cannot merge it with the next press.
    for (int frame = GameCanvas.frameTick, n = 0; GameCanvas.frameTick - frame < 2 && n < 40; n++)
      sleep(10);
  }

  /** A tap: held for two frames of the game's 12 a second. */
  public static void press(int key) {
    hold(key, 170);
  }

  /** Waits up to ms for the condition; fails the test with what is given if it never holds. */
  public static void waitFor(BooleanSupplier condition, long ms, Object... what) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out after " + ms + " ms " + java.util.Arrays.toString(what));
      sleep(10);
    }
  }

  /** The screen's last painted pixel at (x, y), as 0xRRGGBB. */
  public static int pixel(int x, int y) throws Exception {
    java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
    f.setAccessible(true);
    Image screen = ((org.microemu.EmulatorContext) f.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** From the start to the main menu, answering the sound question with yes or no. */
  public static void toMainMenu(boolean sound) {
    start("GloftPG09");
    waitFor(() -> GameCanvas.screenState == 11 && GameCanvas.menuId == 65536, 20000, "sound question");
    if (!sound)
      press(-2);
    press('5');
    waitFor(() -> GameCanvas.loaded, 30000, "loaded");
    press('5');
    waitFor(() -> GameCanvas.screenState == 11 && GameCanvas.menuId == 262149, 10000, "main menu");
  }

  /** The code of item i (1-based) of the menu on screen. */
  public static int item(int i) {
    return GameCanvas.menuTable[(GameCanvas.menuOffsets[GameCanvas.menuId & 0xFF] & 0xFF) + i];
  }

  /** Moves down the menu on screen to the item with this code and selects it. */
  public static void choose(int code) {
    for (int n = 0; item(GameCanvas.menuSelection) != code; n++) {
      if (n > 12)
        throw new AssertionError("no item " + code + " in menu " + GameCanvas.menuId);
      press(-2);
    }
    press('5');
  }

  /** Waits out the game's input lock (keyState[0] frames): a key pressed during it is lost. */
  public static void settle() {
    waitFor(() -> GameCanvas.keyState[0] == 0, 3000, "input lock");
  }

  /** From the hole's loading through "press a key" and the flyover to the first aim. */
  public static void teeOff() {
    waitFor(() -> GameCanvas.screenState == 5, 30000, "hole ready");
    press('5');
    waitFor(() -> GameCanvas.gamePhase == 16, 5000, "flyover");
    settle();
    press('5');
    waitFor(() -> GameCanvas.gamePhase == 0 && !GameCanvas.dialogOpen, 5000, "aim");
    settle();
  }

  /** On a menu, the game's hidden sequence * # 1 3 7 9 #: in play '7' then ends the hole. */
  public static void cheat() {
    for (int k : new int[] {'*', '#', '1', '3', '7', '9', '#'})
      press(k);
    waitFor(() -> GameCanvas.cheatMode && GameCanvas.menuId == 27, 2000, "cheat page");
    press(-7);
  }

  /** In play (or on "press a key"): pause menu, main menu, yes. */
  public static void leaveGame() {
    if (GameCanvas.screenState == 5)
      press('5');
    settle();
    press(-6);
    press(-1); // the last item, "main menu"
    choose(70);
    press(-1);
    press('5');
    waitFor(() -> GameCanvas.menuId == 262149, 3000, "main menu");
  }

  /** Waits for player 1's aim, past the first frame of the turn (which drops held keys). */
  public static void aimReady() {
    waitFor(() -> GameCanvas.gamePhase == 0 && GameCanvas.turnState == 1 && GameCanvas.turnStarted
        && GameCanvas.activeIndex == 0 && !GameCanvas.dialogOpen, 20000, "aim");
    settle();
  }

  /** Holds a key until the condition holds (or fails after ms), then lets go. */
  public static void holdUntil(int key, BooleanSupplier condition, long ms) {
    display().keyPressed(key);
    try {
      waitFor(condition, ms, "holding " + key);
    } finally {
      display().keyReleased(key);
    }
    sleep(200);
  }

  /** 5 starts the meter, 5 sets the power at or past power (16.16 %), 5 sets the accuracy mid-bar (no accuracy step on the green). */
  public static void swing(int power) {
    settle();
    hold('5', 60);
    waitFor(() -> GameCanvas.meterPower >= power, 8000, "power");
    hold('5', 60);
    if (GameCanvas.meterState == 4) {
      waitFor(() -> GameCanvas.swingAccuracy == 0, 5000, "accuracy");
      hold('5', 60);
    }
  }

  /** The game's string with this id. */
  public static String text(int id) throws Exception {
    java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("strings");
    f.setAccessible(true);
    return ((String[]) f.get(null))[id];
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
