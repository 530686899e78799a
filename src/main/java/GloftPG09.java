import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one GameCanvas on its first start and hands the host's pause and
 * destroy on to it.
 */
public final class GloftPG09 extends MIDlet {
  public static GloftPG09 instance;
  private GameCanvas canvas;

  public final void startApp() {
    // instance is set before the canvas is built: its constructor reads it.
    if (canvas == null) {
      instance = this;
      canvas = new GameCanvas();
    }
    // Setting the canvas already shown makes the emulator hide it again just after showing it,
    // which would leave the game paused for good: after a pause it is only told it is shown.
    if (Display.getDisplay(this).getCurrent() == canvas)
      canvas.showNotify();
    else
      canvas.showCanvas();
  }

  public final void pauseApp() {
    GameCanvas.pauseGame();
  }

  /**
   * Saves, then ends the MIDlet. It is public because GameCanvas calls it once its loop ends.
   */
  public final void destroyApp(boolean unconditional) {
    GameCanvas.saveOnExit();
    notifyDestroyed();
  }
}
