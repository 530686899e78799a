import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * One session: the two hidden key sequences, quitting from the game's way back to the main menu,
 * and the progress read back when the MIDlet starts again in the same emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
  static boolean gameThreadRuns() {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      for (StackTraceElement e : stack)
        if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
          return true;
    return false;
  }

  @Test
  public void a_hiddenSequencesUnlockRestartHoleAndTheCareer() {
    GameHarness.toMainMenu(false);
    assertEquals(3, GameCanvas.unlockedEvents);
    GameHarness.cheat();
    for (int k : new int[] {'*', '#', '1', '3', '1', '3', '#'})
      GameHarness.press(k);
    assertEquals(28, GameCanvas.menuId);
    GameHarness.press(-7);
    assertEquals(0x6666, GameCanvas.skillUpgrades);
    // A chapter 1 event, locked before.
    GameHarness.choose(13);
    GameHarness.choose(36);
    GameHarness.choose(249);
    GameHarness.teeOff();
    GameHarness.press(-6);
    GameHarness.choose(69);
    GameHarness.press(-1);
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.screenState == 4 && GameCanvas.gamePhase == 16, 3000,
        "hole restarted: flyover again");
  }

  @Test
  public void b_quitEndsTheMidlet() {
    GameHarness.leaveGame();
    // Watch CPU off, an option for c to find.
    GameHarness.choose(16);
    GameHarness.choose(80);
    GameHarness.press(-7);
    GameHarness.choose(18);
    GameHarness.press(-1);
    // Not let go: the MIDlet is gone before the key is.
    GameHarness.display().keyPressed('5');
    GameHarness.waitFor(() -> !gameThreadRuns(), 3000, "game thread ends");
    // notifyDestroyed hands the emulator back to its launcher.
    assertFalse(MIDletBridge.getMIDletAccess().midlet instanceof GloftPG09);
  }

  /**
   * Statics outlive the MIDlet in this JVM, so what the record holds (and the key b held) is wiped
   * first; the MIDlet then starts again the way the emulator starts it, with its memory record
   * store.
   */
  @Test
  public void c_progressIsReadBackAtTheNextStart() {
    GameCanvas.unlockedEvents = 0;
    GameCanvas.skillUpgrades = 0;
    GameCanvas.watchCpu = true;
    GameCanvas.hasSavedGame = false;
    GameCanvas.savedGame = new int[14];
    GameCanvas.quitting = false;
    java.util.Arrays.fill(GameCanvas.keyState, 0);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    GameHarness.waitFor(() -> GameCanvas.menuId == 65536, 20000, "sound question");
    assertEquals(268435455, GameCanvas.unlockedEvents);
    assertEquals(0x6666, GameCanvas.skillUpgrades);
    assertFalse(GameCanvas.watchCpu);
    // The saved game of a, for Continue: a career tournament (type 5), chapter 1, stage 0.
    assertTrue(GameCanvas.hasSavedGame);
    int[] saved = GameCanvas.savedGame;
    assertArrayEquals(new int[] {5, 1, 0}, new int[] {saved[0], saved[3], saved[4]});
  }
}
