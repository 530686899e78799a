import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A full driver from the first tee straight across the course lands off the map, out of bounds:
 * the penalty message, the stroke plus two penalty strokes, and the ball back on the tee.
 */
public class HazardTest {
  @Test
  public void outOfBoundsCostsTwoStrokesAndReplaysFromTheTee() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.choose(12);
    GameHarness.teeOff();
    GameHarness.aimReady();
    // Short first, so that the turn east stays inside the map.
    GameHarness.holdUntil(-2, () -> GameCanvas.aimLength >> 16 <= 60, 15000);
    GameHarness.holdUntil(-4, () -> GameCanvas.aimAngle <= 16, 15000);
    while (GameCanvas.clubIndex != 0)
      GameHarness.press('*');
    GameHarness.swing(6400000);
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 5, 20000, "penalty");
    assertEquals(2, GameCanvas.shotResult);
    assertEquals(GameHarness.text(213), GameCanvas.dialogSubtext);
    assertEquals(GameHarness.text(215), GameCanvas.dialogText);
    GameHarness.waitFor(() -> GameCanvas.activeIndex == 1, 20000, "CPU's turn");
    assertEquals(3, GameCanvas.playerStrokes[0]);
    assertEquals(GameCanvas.teePos[0], GameCanvas.ballPositions[0][0]);
    assertEquals(GameCanvas.teePos[1], GameCanvas.ballPositions[0][1]);
  }
}
