// Stands in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
// serves. Only the one pixel format that the game draws is handled.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * Draws w x h pixels in ARGB 4444 from pix, row after row scanlength apart. Each nibble is
   * widened to a byte (x17, so 0xF becomes 0xFF). Without transparency every pixel is opaque.
   */
  public void drawPixels(short[] pix, boolean transparency, int offset, int scanlength, int x, int y,
      int w, int h, int manipulation, int format) {
    int[] rgb = new int[w * h];
    for (int j = 0; j < h; j++)
      for (int i = 0; i < w; i++) {
        int p = pix[offset + j * scanlength + i];
        int c = 0;
        for (int s = 12; s >= 0; s -= 4)
          c = c << 8 | (p >> s & 15) * 17;
        rgb[j * w + i] = transparency ? c : c | 0xFF000000;
      }
    g.drawRGB(rgb, 0, w, x, y, w, h, transparency);
  }
}
