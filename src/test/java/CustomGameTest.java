import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Custom game: left/right change the setup rows (values wrap), Start plays with those choices, and
 * each holes format gives its holes: all 18, random (one of 1..6 to one of 13..18), par 3s, the
 * back nine, one hole (the last value: hole 18).
 */
public class CustomGameTest {
  /** Opens the setup, moves to the holes row, presses left/right (sign of n) |n| times, starts. */
  static void start(int n) {
    GameHarness.choose(89);
    GameHarness.press(-2);
    GameHarness.press(-2);
    for (int i = 0; i < Math.abs(n); i++)
      GameHarness.press(n < 0 ? -3 : -4);
    GameHarness.choose(302);
    assertEquals(3, GameCanvas.screenState);
    assertEquals(1, GameCanvas.gameType);
  }

  static void check(int first, int last) {
    assertEquals(first, GameCanvas.holeNumber);
    assertEquals(last, GameCanvas.lastHole);
    leave();
  }

  static void leave() {
    GameHarness.waitFor(() -> GameCanvas.screenState == 5, 30000, "hole ready");
    GameHarness.leaveGame();
  }

  @Test
  public void setupAndHolesFormats() {
    GameHarness.toMainMenu(false);
    GameHarness.choose(89);
    GameHarness.press(-4);
    GameHarness.press(-4);
    GameHarness.press(-2);
    GameHarness.press(-3);
    GameHarness.press(-2);
    GameHarness.press(-2);
    GameHarness.press(-3);
    assertArrayEquals(new int[] {2, 2, 0, 2}, GameCanvas.setupChoices);
    GameHarness.press(-7);
    start(5);
    assertEquals(2, GameCanvas.playerStatus[1]);
    assertEquals(2, GameCanvas.chapter);
    assertEquals(2, GameCanvas.scoringMode);
    check(1, 18);

    start(-3);
    assertTrue(GameCanvas.holeNumber >= 1 && GameCanvas.holeNumber <= 6);
    assertTrue(GameCanvas.lastHole >= 13 && GameCanvas.lastHole <= 18);
    leave();

    start(2);
    int mask = 0; // par 3 holes of course 2 (getPar reads its holes through chapter2Holes)
    for (int h = 0; h < 18; h++)
      if (GameCanvas.holePars[GameCanvas.chapter2Holes[h]] == 3)
        mask |= 2 << h;
    assertEquals(mask, GameCanvas.holeMask);
    check(Integer.numberOfTrailingZeros(mask), 31 - Integer.numberOfLeadingZeros(mask));

    start(3);
    check(10, 18);
    start(-8);
    check(18, 18);
  }
}
