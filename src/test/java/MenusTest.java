/*
 * Drives one emulator session through the menus; each test starts where the previous one left the
 * game, so the methods run in name order. Keys go in through GameHarness, and the checks read
 * GameCanvas statics or a screen hash.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One session, sound answered "No": the main menu's moves, select, back and a confirmation; the
 * options and reset data; more games; the help, about and how-to-play pages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
  /**
   * Checks the menu and its selection together, so a cursor that moves inside the wrong menu still
   * fails.
   */
  static void is(int menu, int sel) {
    assertEquals(menu, GameCanvas.menuId);
    assertEquals(sel, GameCanvas.menuSelection);
  }

  /**
   * Folds every pixel of the 128 x 128 screen into one order-sensitive hash, which is only
   * compared for change.
   */
  static int screen() throws Exception {
    int h = 0;
    for (int y = 0; y < 128; y++)
      for (int x = 0; x < 128; x++)
        h = h * 31 + GameHarness.pixel(x, y);
    return h;
  }

  @Test
  public void a_movesSelectsGoesBackAndConfirms() {
    GameHarness.toMainMenu(false);
    assertFalse(GameCanvas.soundOn);
    assertEquals(-2, SoundPlayer.playIndex);
    // Continue (item 2) is hidden without a saved game; up from the top wraps to Quit.
    GameHarness.press(-2);
    is(262149, 3);
    GameHarness.press(-1);
    GameHarness.press(-1);
    is(262149, 9);
    // Quit asks first, with its second item (No) selected, so 5 returns to the main menu still on
    // Quit.
    GameHarness.press('5');
    is(65537, 2);
    GameHarness.press('5');
    is(262149, 9);
    GameHarness.press(-2);
    GameHarness.choose(13);
    is(262162, 1);
    // The right soft key backs out of the career list to the main menu, with Career (3) still
    // selected.
    GameHarness.press(-7);
    is(262149, 3);
  }

  @Test
  public void b_optionsToggleAndResetDataAsksFirst() throws Exception {
    // Typed on the main menu, the hidden sequence raises skillUpgrades to 0x6666, which gives the
    // reset below something to undo.
    for (int k : new int[] {'*', '#', '1', '3', '1', '3', '#'})
      GameHarness.press(k);
    GameHarness.press(-7);
    GameHarness.choose(16);
    GameHarness.choose(79);
    assertTrue(GameCanvas.soundOn);
    GameHarness.press('5');
    assertFalse(GameCanvas.soundOn);
    GameHarness.choose(80);
    assertFalse(GameCanvas.watchCpu);
    boolean minimap = GameCanvas.minimapEnabled;
    GameHarness.press(-2);
    int shown = screen();
    GameHarness.press('5');
    assertNotEquals(minimap, GameCanvas.minimapEnabled);
    assertNotEquals("the row shows the new value", shown, screen());
    GameHarness.choose(84);
    is(65539, 2);
    // The first 5 lands on No and changes nothing; the second pass moves up to Yes, and only then
    // is progress back at its start values.
    GameHarness.press('5');
    is(262155, 4);
    assertEquals(26214, GameCanvas.skillUpgrades);
    GameHarness.press('5');
    GameHarness.press(-1);
    GameHarness.press('5');
    is(262155, 4);
    assertEquals(3, GameCanvas.unlockedEvents);
    assertEquals(0, GameCanvas.skillUpgrades);
    assertEquals(1, GameCanvas.bestCpuBeaten);
    assertTrue(GameCanvas.watchCpu);
    GameHarness.press(-7);
  }

  @Test
  public void c_moreGamesOpensAndClosesItsAlert() throws Exception {
    GameHarness.choose(14);
    assertEquals(8, GameCanvas.screenState);
    assertEquals(0x102030, GameHarness.pixel(64, 120));
    GameHarness.press('5');
    assertEquals(11, GameCanvas.screenState);
    is(262149, 1);
  }

  @Test
  public void d_pagesTurnAndGoBack() {
    GameHarness.choose(15);
    is(6, 1);
    GameHarness.press('5');
    is(262149, 6);
    GameHarness.choose(17);
    for (int page : new int[] {1, 2, 3}) {
      assertEquals(15, GameCanvas.menuId);
      assertEquals(page, GameCanvas.subPage);
      GameHarness.press('5');
    }
    assertEquals(1, GameCanvas.subPage);
    GameHarness.press(-7);
    is(262149, 7);
    // How to play is in the in-game options.
    GameHarness.choose(12);
    GameHarness.teeOff();
    GameHarness.press(-6);
    GameHarness.choose(71);
    GameHarness.choose(83);
    for (int page : new int[] {1, 2, 3}) {
      is(14, page);
      assertEquals(page, GameCanvas.subPage);
      GameHarness.press('5');
    }
    GameHarness.press(-7);
    is(65552, 3);
  }
}
