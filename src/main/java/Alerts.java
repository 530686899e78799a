import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen message of screen 8. It shows one text, word-wrapped in the phone's small font,
 * until select or back closes it, and opens no address.
 */
public final class Alerts {
  private static int width;
  private static int height;
  private static String text;
  private static boolean active = false;

  public static void init(MIDlet m, Canvas c, int w, int h) {
    width = w;
    height = h;
  }

  // mode is always 0.
  public static void showText(String s, int mode) {
    text = s;
    active = true;
  }

  public static boolean isActive() {
    return active;
  }

  /**
   * Key codes are GameCanvas's menu codes: 25 select and 26 back close the alert, and only the
   * closing frame returns true.
   */
  public static boolean processKey(int code) {
    if (active && (code == 25 || code == 26)) {
      active = false;
      return true;
    }
    return false;
  }

  /** Fills the screen and draws the text word-wrapped from the top-left, in the game's font. */
  public static void paint(Graphics g) {
    g.setColor(0x102030);
    g.fillRect(0, 0, width, height);
    short[] lines = GameCanvas.textRenderer.wrapText(text, width - 4);
    GameCanvas.textRenderer.drawWrapped(g, text, lines, 2, 2, 0, -1, 20);
  }
}
