import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Quick play starts the first open career event whose unlock is still to win (the match against
 * the first CPU); once a game is saved it asks first. Continue resumes the game left at hole 2
 * with hole 1's scores, also after quitting and starting the MIDlet again (same JVM: the record
 * store is the emulator's memory one, and the statics the record holds are wiped before).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
  static void resume() {
    GameHarness.choose(19);
    assertEquals(3, GameCanvas.screenState);
    assertEquals(4, GameCanvas.gameType);
    assertEquals(2, GameCanvas.holeNumber);
    assertEquals(1, GameCanvas.holeScoresA[0]);
    assertEquals(0, GameCanvas.holeScoresB[0]);
    assertEquals(127, GameCanvas.holeScoresA[1]);
  }

  @Test
  public void a_quickPlay() {
    GameHarness.toMainMenu(false);
    GameHarness.cheat();
    GameHarness.choose(12);
    assertEquals(3, GameCanvas.screenState);
    assertEquals(4, GameCanvas.gameType);
    assertEquals(0, GameCanvas.chapter);
    assertEquals(1, GameCanvas.stage);
    GameHarness.teeOff();
    GameHarness.press('7');
    GameHarness.waitFor(() -> GameCanvas.screenState == 14, 8000, "scorecard");
    GameHarness.settle();
    GameHarness.press(-7);
    GameHarness.waitFor(() -> GameCanvas.screenState == 5, 30000, "hole 2 ready");
    GameHarness.leaveGame();
    GameHarness.choose(12);
    assertEquals(65562, GameCanvas.menuId);
    GameHarness.press('5');
    assertEquals(262149, GameCanvas.menuId);
  }

  @Test
  public void b_continue() {
    resume();
    GameHarness.waitFor(() -> GameCanvas.screenState == 5, 30000, "hole 2 ready");
    GameHarness.leaveGame();
  }

  @Test
  public void c_continueAfterRestart() {
    GameHarness.choose(18);
    GameHarness.press(-1);
    GameHarness.display().keyPressed('5'); // Yes: the MIDlet ends before the key is let go
    GameHarness.waitFor(() -> !(GameHarness.current() instanceof GameCanvas), 5000, "MIDlet ended");
    Arrays.fill(GameCanvas.keyState, 0);
    Arrays.fill(GameCanvas.savedGame, 0);
    Arrays.fill(GameCanvas.holeScoresA, (byte) 5);
    Arrays.fill(GameCanvas.holeScoresB, (byte) 5);
    GameCanvas.hasSavedGame = GameCanvas.loaded = GameCanvas.quitting = false;
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    GameHarness.waitFor(() -> GameCanvas.menuId == 65536, 20000, "sound question");
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.loaded, 30000, "loaded");
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.menuId == 262149, 10000, "main menu");
    resume();
  }
}
