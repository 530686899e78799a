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

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
