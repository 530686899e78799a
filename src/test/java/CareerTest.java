import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Career on the first course, each hole ended by the game's '7' key (the player at par): a locked
 * event is refused; the opening 8-player tournament shows its leaderboard with the CPUs' scores
 * and, won, gives the power upgrade; the match against the first CPU, won once decided, unlocks
 * the next event, and as the last uncleared event leads to the completion screen.
 */
public class CareerTest {
  static void hole() {
    GameHarness.teeOff();
    GameHarness.press('7');
    GameHarness.waitFor(() -> GameCanvas.screenState == 14 && GameCanvas.gamePhase == 7, 20000, "scorecard");
    GameHarness.settle();
  }

  @Test
  public void tournamentMatchAndCompletion() {
    GameHarness.toMainMenu(false);
    GameHarness.cheat();
    GameHarness.choose(13);
    GameHarness.choose(35);
    GameHarness.choose(239);
    assertEquals(262163, GameCanvas.menuId);
    assertEquals(11, GameCanvas.screenState);
    GameHarness.press(-1);
    GameHarness.press(-1);
    GameHarness.choose(237);
    assertEquals(5, GameCanvas.gameType);
    for (int h = 1; h <= 3; h++) {
      hole();
      assertEquals(23, GameCanvas.menuId);
      for (int p = 1; p < 8; p++)
        assertEquals(h, GameCanvas.fieldHoles[p]);
      GameHarness.press(-7);
    }
    assertEquals(2, GameCanvas.skillUpgrades & 15);
    assertEquals(1, GameCanvas.clearedEvents);
    assertEquals(262163, GameCanvas.menuId);

    GameCanvas.clearedEvents = 0x3F3F & ~2;
    GameHarness.choose(238);
    assertEquals(4, GameCanvas.gameType);
    for (int h = 1; h <= 4; h++) {
      hole();
      if (h < 4)
        GameHarness.press(-7);
    }
    assertEquals(4, GameCanvas.lastHole);
    assertEquals(7, GameCanvas.unlockedEvents & 7);
    assertTrue(GameCanvas.endingPending);
    GameHarness.press(-7);
    GameHarness.waitFor(() -> GameCanvas.screenState == 16, 2000, "completion screen");
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.screenState == 8, 2000, "alert");
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.menuId == 262149, 2000, "main menu");
    GameHarness.press(-7);
    assertEquals(262149, GameCanvas.menuId);
  }
}
