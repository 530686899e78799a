import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Aiming at the first tee of quick play; the methods continue one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AimTest {
  static int yd() {
    return GameCanvas.aimLength >> 16;
  }

  static int reach(int club) {
    return GameCanvas.clubRanges[0][club];
  }

  /**
   * The aim at the pin lies on the green: the zoomed view, its grid in slope colours. Aimed off the
   * green the course panel shows; '1' hides and shows it, and aiming right moves it to the left.
   */
  @Test
  public void a_greenViewAndCoursePanel() {
    GameHarness.toMainMenu(false);
    GameHarness.choose(12);
    GameHarness.teeOff();
    GameHarness.aimReady();
    assertTrue(GameCanvas.closeView);
    assertTrue(Arrays.stream(GameCanvas.slopeColors).filter(c -> c != 0).distinct().count() > 1);
    GameHarness.holdUntil(-2, () -> !GameCanvas.closeView, 8000);
    assertTrue(GameCanvas.minimapShown);
    GameHarness.press('1');
    assertFalse(GameCanvas.minimapEnabled || GameCanvas.minimapShown);
    GameHarness.press('1');
    assertTrue(GameCanvas.minimapShown);
    int side = GameCanvas.minimapRight;
    GameHarness.holdUntil(side > 64 ? -4 : -3, () -> GameCanvas.minimapRight != side, 8000);
  }

  /**
   * '#' takes the next longer club and the aim jumps to its reach; past the driver's reach 5 is
   * refused and the aim comes back; shortened, the aim takes the shortest club that reaches; the
   * turn speeds up while the key is held.
   */
  @Test
  public void b_clubsReachAndTurning() {
    // Right of the green, where the aim stays in the unzoomed view.
    GameHarness.holdUntil(-4, () -> GameCanvas.aimAngle <= 880, 8000);
    while (GameCanvas.clubIndex != 0) {
      int club = GameCanvas.clubIndex;
      GameHarness.press('#');
      assertEquals(club - 1, GameCanvas.clubIndex);
      assertEquals(reach(club - 1), yd(), 2);
    }
    GameHarness.holdUntil(-1, () -> yd() > reach(0) + 2, 5000);
    GameHarness.press('5');
    assertEquals(0, GameCanvas.gamePhase);
    assertTrue(yd() <= reach(0) + 1);
    GameHarness.holdUntil(-2, () -> yd() <= 60, 15000);
    int club = GameCanvas.clubIndex;
    assertTrue(reach(club) >= yd() && (club == 12 || reach(club + 1) < yd()));
    int angle = GameCanvas.aimAngle;
    GameHarness.hold(-3, 300);
    int shortTurn = GameCanvas.aimAngle - angle;
    angle = GameCanvas.aimAngle;
    GameHarness.hold(-3, 1200);
    assertTrue(shortTurn > 0 && GameCanvas.aimAngle - angle > 5 * shortTurn);
  }
}
