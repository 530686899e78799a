import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A match against the first CPU, its shots planned while the hole loads. With "watch CPU" off its
 * turn ends at once with the planned total; the player, whiffing until they can no longer win
 * the hole, concedes it. With the option on, the next hole's CPU turn replays a planned shot.
 */
public class CpuTest {
  static void whiff() {
    for (int i = 0; i < 3; i++)
      GameHarness.hold('5', 60);
  }

  @Test
  public void cpuPlansPlaysSkipsAndConcession() {
    GameHarness.toMainMenu(false);
    GameHarness.choose(16);
    GameHarness.choose(80);
    assertFalse(GameCanvas.watchCpu);
    GameHarness.press(-7);
    GameHarness.choose(89);
    GameHarness.press(-4);
    GameHarness.choose(302);
    GameHarness.teeOff();
    int planned = GameCanvas.cpuStrokes;
    assertTrue(planned > 0 && GameCanvas.cpuShots[planned - 1] != null);
    whiff();
    GameHarness.waitFor(() -> GameCanvas.playerStatus[1] < 0 && GameCanvas.activeIndex == 0 && GameCanvas.gamePhase == 0,
        20000, "CPU's hole closed, the player's turn");
    assertEquals(planned, GameCanvas.playerStrokes[1]);
    assertEquals(1, GameCanvas.cpuShotIndex);
    for (int n = 0; GameCanvas.screenState != 14; n++) {
      assertTrue("hole never conceded", n < 9);
      GameHarness.settle();
      whiff();
      GameHarness.waitFor(() -> GameCanvas.gamePhase == 0 || GameCanvas.screenState == 14, 20000, "next whiff");
    }
    assertEquals(planned + 1, GameCanvas.playerStrokes[0]);
    assertEquals(0, GameCanvas.holeScoresA[0]);
    assertEquals(1, GameCanvas.holeScoresB[0]);

    GameHarness.settle();
    GameHarness.press(-7);
    GameHarness.teeOff();
    GameHarness.press(-6);
    GameHarness.choose(71);
    GameHarness.choose(80);
    GameHarness.press(-7);
    GameHarness.press(-7);
    whiff();
    GameHarness.waitFor(() -> GameCanvas.activeIndex == 1 && GameCanvas.gamePhase == 4, 20000, "CPU shot in flight");
    assertEquals(1, GameCanvas.cpuShotIndex);
  }
}
