/*
 * Plays one quick-play hole with sound on and checks which SoundPlayer tones the silent Sound stub
 * reports as playing through the title, course music, pause, swing meter and sound option. It then
 * suspends the game both ways a host can; test b needs the hole a leaves in play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One quick play with sound on: the tones asked of SoundPlayer (the silent Sound keeps its
 * state, 0 = playing), then the host hiding and pausing the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
  /**
   * The stub reports 0 from play() until stop(), so this shows only what the game asked for.
   */
  static boolean playing(int tone) {
    return SoundPlayer.tones[tone].getState() == 0;
  }

  static void swingSeen(int player) {
    GameHarness.waitFor(() -> GameCanvas.activeIndex == player && GameCanvas.gamePhase == 4, 30000,
        "swing", player);
  }

  @Test
  public void a_tonesPlayWithSoundOnAndNoneWithItOff() {
    GameHarness.toMainMenu(true);
    GameHarness.waitFor(() -> playing(3), 2000, "title music");
    GameHarness.choose(12);
    GameHarness.waitFor(() -> GameCanvas.screenState == 5, 30000, "hole ready");
    GameHarness.press('5');
    // The course tune depends on the chapter: tone 1 in chapter 0, tone 2 otherwise.
    int music = GameCanvas.chapter == 0 ? 1 : 2;
    GameHarness.waitFor(() -> playing(music), 2000, "course music");
    GameHarness.press(-6);
    GameHarness.waitFor(() -> !playing(music), 2000, "music stops on pause");
    GameHarness.press('5');
    GameHarness.waitFor(() -> playing(music), 2000, "music back on resume");
    GameHarness.press('5');
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 0 && !GameCanvas.dialogOpen, 5000, "aim");
    // Each 5 advances the meter; meterState reads 1, 4 and 6 after the three presses.
    for (int ticks : new int[] {1, 4, 6}) {
      GameHarness.press('5');
      GameHarness.waitFor(() -> GameCanvas.meterState == ticks, 2000, "meter", ticks);
    }
    GameHarness.waitFor(() -> playing(6), 3000, "swing");
    GameHarness.press(-6);
    GameHarness.choose(71);
    GameHarness.choose(79);
    assertFalse(GameCanvas.soundOn);
    GameHarness.press(-7);
    GameHarness.press(-7);
    swingSeen(1);
    GameHarness.sleep(300);
    // With sound off, the CPU's swing starts no tone, so none is current.
    assertNull(SoundPlayer.tone);
  }

  @Test
  public void b_hidingOrPausingTheGameOpensThePauseMenuAndItResumes() {
    Display display = GameHarness.display().getDisplay();
    Displayable canvas = display.getCurrent();
    for (int way = 0; way < 2; way++) {
      GameHarness.waitFor(() -> GameCanvas.screenState == 4, 30000, "in play");
      if (way == 0)
        MIDletBridge.getMIDletAccess().pauseApp();
      else
        display.setCurrent(new Form(""));
      GameHarness.waitFor(() -> GameCanvas.suspended, 2000, "paused", way);
      assertEquals(7, GameCanvas.screenState);
      assertEquals(65553, GameCanvas.menuId);
      // startApp declares a checked exception, so a failure there becomes a test failure.
      try {
        if (way == 0)
          MIDletBridge.getMIDletAccess().startApp();
        else
          display.setCurrent(canvas);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      // Frames must advance again before 5 picks Resume, which shows the game loop restarted and
      // not only the menu.
      int frame = GameCanvas.frameTick;
      GameHarness.waitFor(() -> GameCanvas.frameTick > frame + 5, 3000, "frames again", way);
      GameHarness.press('5');
      assertEquals(4, GameCanvas.screenState);
    }
  }
}
