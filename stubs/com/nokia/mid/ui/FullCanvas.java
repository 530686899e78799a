// Stands in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that fills the whole screen, with the phone's key codes for the keys that have no
 * game action.
 */
public abstract class FullCanvas extends Canvas {
  public static final int KEY_SOFTKEY1 = -6;
  public static final int KEY_SOFTKEY2 = -7;
  public static final int KEY_SOFTKEY3 = -5;
  public static final int KEY_SEND = -10;
  public static final int KEY_END = -11;
  public static final int KEY_UP_ARROW = -1;
  public static final int KEY_DOWN_ARROW = -2;
  public static final int KEY_LEFT_ARROW = -3;
  public static final int KEY_RIGHT_ARROW = -4;

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
