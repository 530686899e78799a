import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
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

  /**
   * Fills the screen and draws the text from the top-left, breaking lines at spaces that would
   * overflow the width and at every '\n'.
   */
  public static void paint(Graphics g) {
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setColor(0x102030);
    g.fillRect(0, 0, width, height);
    g.setColor(0xFFFFFF);
    g.setFont(f);
    int n = text.length();
    int y = 2;
    String line = "";
    for (int i = 0, j = 0; j <= n; j++) {
      if (j < n && text.charAt(j) != ' ' && text.charAt(j) != '\n')
        continue;
      String word = text.substring(i, j);
      String next = line.length() == 0 ? word : line + ' ' + word;
      if (line.length() > 0 && f.stringWidth(next) > width - 4) {
        g.drawString(line, 2, y, 20);
        y += f.getHeight();
        next = word;
      }
      line = next;
      if (j == n || text.charAt(j) == '\n') {
        g.drawString(line, 2, y, 20);
        y += f.getHeight();
        line = "";
      }
      i = j + 1;
    }
  }
}
