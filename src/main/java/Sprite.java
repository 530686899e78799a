import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames loaded from one resource, and the text renderer. Every frame carries its own
 * offset from the point it is drawn at. Text is drawn with the phone's small system font.
 *
 * Byte format, little-endian: u8 bpp (8 = one palette index per pixel, 1 = 1-bit rows); u8
 * palCount, u8 palSize, then palCount * palSize u16 ARGB4444 colours; u16 frameCount; per frame
 * u8 w, u8 h, s8 ox, s8 oy; then the pixels frame after frame, w * h bytes (bpp 8) or
 * h * ((w + 7) / 8) bytes (bpp 1, MSB = leftmost pixel).
 */
public final class Sprite {
  private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static final int TEXT_COLOR = 0xFFFFFF;
  private static final int HIGHLIGHT_COLOR = 0xFFFF00;
  private static final int SHADOW_COLOR = 0x000000;

  /** Char to glyph table; set by the loader, unused while text goes through the system font. */
  public static byte[] charMap;
  /** Pixel width of the string passed to the last measureText. */
  public static int textWidth;

  /** [palette][colour] as ARGB8888; alpha 0 is transparent. */
  public int[][] palette;
  public int frameCount;
  /** Raw pixels of a 1-bpp sheet, frame after frame. */
  public byte[] maskData;
  public int lineSpacing = 3;
  /** One-shot: the next text draw gets a 1-px dark shadow, and clears it. */
  public int shadow;

  private int bpp;
  private byte[] frameInfo;
  private int[] frameStart;
  private byte[] pixels;
  private Image[] images;
  private int currentPalette;

  public Sprite() {
  }

  public void load(byte[] data, int offset) {
    int p = offset;
    bpp = data[p++] & 0xFF;
    int palCount = data[p++] & 0xFF;
    int palSize = data[p++] & 0xFF;
    palette = new int[palCount][palSize];
    for (int i = 0; i < palCount; i++) {
      for (int j = 0; j < palSize; j++, p += 2) {
        int c = data[p] & 0xFF | (data[p + 1] & 0xFF) << 8;
        palette[i][j] = ((c >> 12 & 15) << 24 | (c >> 8 & 15) << 16 | (c >> 4 & 15) << 8 | c & 15) * 17;
      }
    }
    frameCount = data[p] & 0xFF | (data[p + 1] & 0xFF) << 8;
    p += 2;
    frameInfo = new byte[frameCount * 4];
    System.arraycopy(data, p, frameInfo, 0, frameInfo.length);
    p += frameInfo.length;
    frameStart = new int[frameCount];
    int size = 0;
    for (int f = 0; f < frameCount; f++) {
      frameStart[f] = size;
      int w = frameInfo[f * 4] & 0xFF;
      int h = frameInfo[f * 4 + 1] & 0xFF;
      size += bpp == 1 ? h * ((w + 7) >> 3) : w * h;
    }
    pixels = new byte[size];
    System.arraycopy(data, p, pixels, 0, size);
    maskData = bpp == 1 ? pixels : null;
    currentPalette = -1;
    images = new Image[frameCount];
    buildImages(0);
  }

  /**
   * Rebuilds the frame images with palette p. The frame range and flags are not needed: every
   * frame is built.
   */
  public void createImages(int p, int firstFrame, int lastFrame, int flags) {
    buildImages(p);
  }

  /**
   * Drops the raw pixels; the images already built keep drawing.
   */
  public void freeRawData() {
    pixels = null;
    maskData = null;
  }

  public void setPalette(int p) {
    buildImages(p);
  }

  private void buildImages(int p) {
    if (pixels == null || p == currentPalette || p < 0 || p >= palette.length)
      return;
    currentPalette = p;
    int[] colors = palette[p];
    for (int f = 0; f < frameCount; f++) {
      int w = frameInfo[f * 4] & 0xFF;
      int h = frameInfo[f * 4 + 1] & 0xFF;
      images[f] = null;
      if (w == 0 || h == 0)
        continue;
      int[] rgb = new int[w * h];
      int src = frameStart[f];
      int rowBytes = (w + 7) >> 3;
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int index = bpp == 1
              ? pixels[src + y * rowBytes + (x >> 3)] >> (7 - (x & 7)) & 1
              : pixels[src + y * w + x] & 0xFF;
          rgb[y * w + x] = index < colors.length ? colors[index] : 0;
        }
      }
      images[f] = Image.createRGBImage(rgb, w, h, true);
    }
  }

  /**
   * Draws a frame with its top-left at (x + ox, y + oy). Frames outside the sheet draw nothing.
   */
  public void drawFrame(Graphics g, int frame, int x, int y) {
    if (frame < 0 || frame >= frameCount || images[frame] == null)
      return;
    g.drawImage(images[frame], x + frameInfo[frame * 4 + 2], y + frameInfo[frame * 4 + 3],
        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws a frame with its top-left at (x, y), ignoring its offset. flip bit 0 mirrors it
   * horizontally and bit 1 vertically.
   */
  public void drawTransformed(Graphics g, int frame, int x, int y, int flip) {
    if (frame < 0 || frame >= frameCount || images[frame] == null)
      return;
    Image img = images[frame];
    int transform;
    switch (flip & 3) {
      case 1:
        transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        break;
      case 2:
        transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        break;
      case 3:
        transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        break;
      default:
        transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws s split on '\n'; the vertical anchor places the whole block.
   */
  public void drawText(Graphics g, String s, int x, int y, int anchor) {
    drawLines(g, s, wrapText(s, Integer.MAX_VALUE), x, y, 0, -1, anchor, TEXT_COLOR);
  }

  public void drawHighlightedText(Graphics g, String s, int x, int y, int anchor) {
    drawLines(g, s, wrapText(s, Integer.MAX_VALUE), x, y, 0, -1, anchor, HIGHLIGHT_COLOR);
  }

  /**
   * Draws lines from..to (to -1 = the last) of a wrapText result; the anchor places the block.
   */
  public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int from, int to,
      int anchor) {
    drawLines(g, s, lines, x, y, from, to, anchor, TEXT_COLOR);
  }

  private void drawLines(Graphics g, String s, short[] lines, int x, int y, int from, int to,
      int anchor, int color) {
    int n = lines[0];
    if (to < 0 || to >= n)
      to = n - 1;
    if (from < 0)
      from = 0;
    int pitch = getLineHeight();
    int height = (to - from + 1) * pitch - lineSpacing;
    if ((anchor & Graphics.BOTTOM) != 0)
      y -= height;
    else if ((anchor & Graphics.VCENTER) != 0)
      y -= height / 2;
    int oldColor = g.getColor();
    g.setFont(FONT);
    for (int i = from; i <= to; i++, y += pitch) {
      String line = s.substring(i == 0 ? 0 : nextLineStart(s, lines[i]), lines[i + 1]);
      int lx = x;
      if ((anchor & Graphics.HCENTER) != 0)
        lx -= FONT.stringWidth(line) / 2;
      else if ((anchor & Graphics.RIGHT) != 0)
        lx -= FONT.stringWidth(line);
      if (shadow != 0) {
        g.setColor(SHADOW_COLOR);
        g.drawString(line, lx + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(color);
      g.drawString(line, lx, y, Graphics.TOP | Graphics.LEFT);
    }
    shadow = 0;
    g.setColor(oldColor);
  }

  /**
   * Word-wraps s at width pixels and breaks at every '\n'. Result [0] is the line count and
   * [1..n] the end index of each line; the next line starts past one separating space or '\n'.
   */
  public short[] wrapText(String s, int width) {
    int len = s.length();
    short[] lines = new short[len + 2];
    int n = 0;
    int start = 0;
    int end;
    do {
      end = start;
      int breakAt = -1;
      int w = 0;
      char c;
      while (end < len && (c = s.charAt(end)) != '\n') {
        w += FONT.charWidth(c);
        if (w > width && end > start)
          break;
        if (c == ' ')
          breakAt = end;
        end++;
      }
      // A line that overflowed inside a word ends at the last space instead.
      if (end < len && s.charAt(end) != '\n' && s.charAt(end) != ' ' && breakAt > start)
        end = breakAt;
      lines[++n] = (short) end;
      start = nextLineStart(s, end);
    } while (end < len);
    lines[0] = (short) n;
    return lines;
  }

  private static int nextLineStart(String s, int end) {
    return end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
  }

  public int getLineHeight() {
    return FONT.getHeight() + lineSpacing;
  }

  /**
   * Measures only: sets textWidth to the pixel width of s.
   */
  public void measureText(String s) {
    textWidth = FONT.stringWidth(s);
  }
}
