import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Quick play to the first hole: the loading screen with a tip (ids 135..144), "press a key", then
 * the flyover (gamePhase 16) with the player up, not the CPU (whose black name strip would cover
 * the preview's title), and '5' cuts it short to the first aim without ending the CPU's hole.
 */
public class HoleTest {
  @Test
  public void loadsPreviewsAndSkipsTheFlyover() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.choose(12);
    GameHarness.waitFor(() -> GameCanvas.screenState == 3, 5000, "loading");
    assertTrue(GameCanvas.loadingTip >= 135 && GameCanvas.loadingTip <= 144);
    GameHarness.waitFor(() -> GameCanvas.screenState == 5, 30000, "press a key");
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 16, 5000, "flyover");
    int start = GameCanvas.frameTick;
    assertEquals(0, GameCanvas.activeIndex);
    assertNotEquals(0, GameHarness.pixel(1, 20));
    GameHarness.settle();
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 0 && GameCanvas.turnState == 1, 5000, "aim");
    // The walk takes one frame per 8 units from tee to hole: over 40 frames on this hole.
    assertTrue(GameCanvas.frameTick - start < 30);
    assertEquals(0, GameCanvas.activeIndex);
    assertEquals(0, GameCanvas.strokeCount);
    assertEquals(0, GameCanvas.playerStatus[1] & 0xF0000000);
  }
}
