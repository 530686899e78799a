import org.junit.Test;

/**
 * The game starts and reaches the main menu: loading splash (screen 0), intro text (15), the
 * sound question (screen 11, menu 65536), answered; the title while loading (1), its blinking
 * prompt once loaded, then any key opens the main menu (menu 262149).
 */
public class StartTest {
  @Test
  public void reachesTheMainMenu() throws Exception {
    GameHarness.start("GloftPG09");
    GameHarness.waitFor(() -> GameCanvas.screenState == 15, 15000, "intro text");
    GameHarness.waitFor(() -> GameCanvas.screenState == 11 && GameCanvas.menuId == 65536, 15000, "sound question");
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.screenState == 1, 5000, "title");
    GameHarness.waitFor(() -> GameCanvas.loaded, 30000, "loaded");
    // Then the "Press 5" band (y 61..69) blinks: shown, hidden, shown.
    for (int i = 0; i < 3; i++)
      for (long end = System.currentTimeMillis() + 3000;
          (GameHarness.pixel(1, 62) == 0x6ABFC2) == (i == 1); )
        if (System.currentTimeMillis() > end)
          throw new AssertionError("prompt never " + (i == 1 ? "hidden" : "shown"));
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.screenState == 11 && GameCanvas.menuId == 262149, 10000, "main menu");
  }
}
