import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The three scorings of a custom game against a CPU, each hole ended by the game's '7' key (the
 * player at par, the CPU one over): match play wins holes and ends once decided, stroke play
 * counts strokes to par (lower wins), points give nothing for par or worse (a draw).
 */
public class ScoringTest {
  static String play(int holes) {
    GameHarness.choose(302);
    for (int h = 1; h <= holes; h++) {
      GameHarness.teeOff();
      GameHarness.press('7');
      GameHarness.waitFor(() -> GameCanvas.screenState == 14, 8000, "scorecard");
      GameHarness.settle();
      if (h < holes)
        GameHarness.press(-7);
    }
    String result = GameCanvas.dialogSubtext;
    GameHarness.press(-7);
    GameHarness.waitFor(() -> GameCanvas.menuId == 262149, 3000, "main menu");
    GameHarness.choose(89);
    return result;
  }

  @Test
  public void matchStrokeAndPoints() {
    GameHarness.toMainMenu(false);
    GameHarness.cheat();
    GameHarness.choose(89);
    GameHarness.press(-4);
    String won = play(2);
    assertEquals(2, GameCanvas.lastHole);
    assertArrayEquals(new byte[] {1, 1, 127}, java.util.Arrays.copyOf(GameCanvas.holeScoresA, 3));
    assertArrayEquals(new byte[] {0, 0, 127}, java.util.Arrays.copyOf(GameCanvas.holeScoresB, 3));

    GameHarness.press(-2);
    GameHarness.press(-2);
    GameHarness.press(-3);
    GameHarness.press(-2);
    GameHarness.press(-4);
    assertEquals(1, GameCanvas.setupChoices[3]);
    assertEquals(won, play(1));
    assertEquals(0, GameCanvas.holeScoresA[17]);
    assertEquals(1, GameCanvas.holeScoresB[17]);

    GameHarness.press(-2);
    GameHarness.press(-2);
    GameHarness.press(-2);
    GameHarness.press(-4);
    assertNotEquals(won, play(1));
    assertEquals(0, GameCanvas.holeScoresA[17]);
    assertEquals(0, GameCanvas.holeScoresB[17]);
  }
}
