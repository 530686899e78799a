import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause menu over a quick-play hole: the scorecard and the in-game options come back to it,
 * the hidden code adds "Restart hole", which replays the hole from the tee; resume; the main menu
 * asks first.
 */
public class PauseMenuTest {
  static void pause() {
    GameHarness.settle();
    GameHarness.press(-6);
    assertEquals(7, GameCanvas.screenState);
    assertEquals(65553, GameCanvas.menuId);
  }

  @Test
  public void pauseMenuItems() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.choose(12);
    GameHarness.teeOff();
    GameHarness.aimReady();
    for (int i = 0; i < 3; i++)
      GameHarness.hold('5', 60);
    GameHarness.waitFor(() -> GameCanvas.playerStrokes[0] == 1, 20000, "a stroke");
    pause();
    GameHarness.choose(72);
    assertEquals(14, GameCanvas.screenState);
    GameHarness.press(-7);
    assertEquals(7, GameCanvas.screenState);
    assertEquals(65553, GameCanvas.menuId);
    boolean minimap = GameCanvas.minimapEnabled;
    GameHarness.choose(71);
    GameHarness.choose(81);
    assertNotEquals(minimap, GameCanvas.minimapEnabled);
    GameHarness.press(-7);
    GameHarness.cheat();
    GameHarness.choose(69);
    GameHarness.press(-1);
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.screenState == 4 && GameCanvas.gamePhase == 16, 3000, "flyover");
    assertEquals(0, GameCanvas.strokeCount);
    assertEquals(0, GameCanvas.activeIndex);
    assertArrayEquals(GameCanvas.teePos, GameCanvas.ballPositions[0]);
    pause();
    GameHarness.choose(68);
    assertEquals(4, GameCanvas.screenState);
    pause();
    GameHarness.choose(70);
    GameHarness.press('5');
    assertEquals(65553, GameCanvas.menuId);
    GameHarness.choose(70);
    GameHarness.press(-1);
    GameHarness.press('5');
    assertEquals(11, GameCanvas.screenState);
    assertEquals(262149, GameCanvas.menuId);
  }
}
