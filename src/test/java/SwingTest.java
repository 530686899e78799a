import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick play against a CPU whose turns are not watched; the methods continue one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwingTest {
  static long dist(int[] a, int[] b) {
    return (long) Math.hypot(a[0] - b[0], a[1] - b[1]);
  }

  /**
   * 5 starts the power sweep, a direction key cancels it; 5, 5, 5 set power and accuracy. Paused
   * and resumed at the accuracy step, the panel keeps its top line.
   */
  @Test
  public void a_meter() throws Exception {
    GameHarness.toMainMenu(false);
    GameHarness.cheat();
    GameHarness.choose(16);
    GameHarness.choose(80);
    GameHarness.press(-7);
    GameHarness.choose(12);
    GameHarness.teeOff();
    GameHarness.aimReady();
    GameHarness.hold('5', 60);
    int zoom = GameCanvas.meterPower;
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 1 && GameCanvas.meterPower > zoom, 3000, "power sweep");
    GameHarness.hold(-3, 60);
    assertEquals(0, GameCanvas.gamePhase);
    GameHarness.hold('5', 60);
    GameHarness.waitFor(() -> GameCanvas.meterPower >= 6200000, 8000, "power");
    GameHarness.hold('5', 60);
    int power = GameCanvas.meterPower;
    assertEquals(4, GameCanvas.meterState);
    GameHarness.press(-6);
    GameHarness.choose(68);
    assertEquals(0x00FFFF, GameHarness.pixel(120, 102));
    GameHarness.waitFor(() -> GameCanvas.swingAccuracy == 0, 5000, "accuracy");
    GameHarness.hold('5', 60);
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 4, 5000, "flight");
    assertEquals(power, GameCanvas.meterPower);
  }

  /**
   * Held back spin stops the drive within 3 yd of where it lands (unspun it rolls about 10); the long drive is a new
   * record. Then, on the green, a putt has no accuracy step and the hole camera shows it by the cup.
   */
  @Test
  public void b_flightSpinAndHoleCamera() throws Exception {
    int[] landing = GameCanvas.history[GameCanvas.pathLength - 1].clone();
    GameHarness.holdUntil(-2, () -> !GameCanvas.spinEnabled, 15000);
    assertEquals(-10, GameCanvas.topSpin);
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 11, 15000, "rest");
    assertTrue(dist(GameCanvas.ballPos, GameCanvas.teePos) <= dist(landing, GameCanvas.teePos) + 6 * 65536);
    GameHarness.waitFor(() -> GameCanvas.gamePhase == 12 && GameCanvas.dialogOpen, 8000, "record");
    assertEquals(GameHarness.text(201), GameCanvas.dialogSubtext);
    assertTrue(GameCanvas.longestDrive >= 150);
    GameHarness.aimReady();
    assertEquals(1, GameCanvas.strokeCount);
    if (GameCanvas.clubIndex < 13)
      GameHarness.press('9');
    assertTrue(GameCanvas.clubIndex >= 13);
    GameHarness.swing(GameCanvas.powerTarget);
    assertEquals(6, GameCanvas.meterState);
    GameHarness.waitFor(() -> pixel() == 0x476913, 10000, "hole camera");
  }

  static int pixel() {
    try {
      return GameHarness.pixel(15, 50);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
