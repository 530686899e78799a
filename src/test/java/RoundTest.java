import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A custom game of 3 holes, stroke play, against a CPU whose turns are not watched. The game's
 * hidden code is on, so '9' moves the ball to the aim point and '7' ends a hole.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
  static int yd() {
    return GameCanvas.aimLength >> 16;
  }

  /** Puts the ball on the line to the pin, short of it by yd, and putts it barely. */
  static void tapFrom(int yd) {
    GameHarness.aimReady();
    int[] a = GameCanvas.ballPos, b = GameCanvas.holePos;
    int pin = (int) (Math.hypot(a[0] - b[0], a[1] - b[1]) / 131072);
    GameHarness.holdUntil(-2, () -> yd() <= pin - yd, 10000);
    GameHarness.press('9');
    assertTrue(GameCanvas.clubIndex >= 13);
    GameHarness.swing(0);
    assertEquals(2, GameCanvas.gamePhase);
  }

  /** On the green in 1: "Birdie putt"; within 3 yd at a turn's start: "Gimme!", then par. */
  @Test
  public void a_puttsAndHolesOut() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.cheat();
    GameHarness.choose(16);
    GameHarness.choose(80);
    GameHarness.press(-7);
    GameHarness.choose(89);
    GameHarness.press(-4);
    for (int i = 0; i < 3; i++)
      GameHarness.press(-2);
    GameHarness.press(-4);
    GameHarness.choose(302);
    GameHarness.teeOff();
    tapFrom(10);
    GameHarness.waitFor(() -> GameCanvas.dialogOpen && GameCanvas.gamePhase == 0, 20000, "next turn");
    assertEquals(GameHarness.text(210), GameCanvas.dialogText);
    tapFrom(2);
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 10, 20000, "gimme");
    assertEquals(GameHarness.text(209), GameCanvas.dialogText);
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 13 && GameCanvas.dialogOpen, 10000, "score");
    assertEquals(3, GameCanvas.strokeCount);
    assertEquals(GameHarness.text(187), GameCanvas.dialogText);
  }

  /** The card after each hole, its back nine and back, the next hole, the result, the menu. */
  @Test
  public void b_scorecardNextHoleAndResult() throws Exception {
    for (int hole = 1; hole <= 3; hole++) {
      GameHarness.waitFor(() -> GameCanvas.screenState == 14 && GameCanvas.gamePhase == 7, 20000, "card");
      assertEquals(0, GameCanvas.holeScoresA[hole - 1]);
      assertEquals(127, GameCanvas.holeScoresA[hole]);
      if (hole == 3)
        break;
      GameHarness.settle();
      for (int item : new int[] {305, 306}) {
        GameHarness.press(-2);
        GameHarness.press('5');
        assertEquals(item, GameHarness.item(1));
      }
      GameHarness.press(-7);
      GameHarness.teeOff();
      GameHarness.aimReady();
      assertEquals(hole + 1, GameCanvas.holeNumber);
      GameHarness.press('7');
      if (hole == 2) {
        GameHarness.waitFor(() -> GameCanvas.gamePhase == 17 && GameCanvas.dialogOpen, 10000, "result");
        assertEquals(GameHarness.text(38), GameCanvas.dialogText);
        assertNotNull(GameCanvas.dialogSubtext);
      }
    }
    GameHarness.settle();
    GameHarness.press(-7);
    GameHarness.waitFor(() -> GameCanvas.screenState == 11 && GameCanvas.menuId == 262149, 3000, "main menu");
  }
}
