import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that drives the whole game from one thread. Each frame runs paint, which
 * advances state through updateScreen and then draws the current screenState. All state is static,
 * and drawing assumes a 128x128 screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  public static boolean suspended = false;
  public static boolean resumeOnShow;
  public static boolean quitting = false;
  public static Sprite logoSprite;
  public static Sprite titleSprite;
  public static Sprite textRenderer;
  public static Sprite fontSymbol;
  public static Sprite backdropSprite;
  public static String appVersion;
  public static String midletVersionKey = "MIDlet-Version";
  public static int frameTick;
  public static int modeFrame;
  public static int screenState;
  public static boolean cheatMode = false;
  public static int[] cheatSequence = {262144, 524288, 2, 8, 128, 512, 524288};
  public static int cheatProgress;
  public static int[] unlockSequence = {262144, 524288, 2, 8, 2, 8, 524288};
  public static int unlockProgress;
  public static int cheatEntryStep;
  public static Graphics graphics;
  public static boolean alertClosed = true;
  public static long startTime = -1L;
  public static boolean finished;
  public static boolean alertOpened;
  public static Sprite[] sprites;
  public static long splashStart;
  public static boolean soundAnswered;
  public static boolean loaded = false;
  public static int loadingTip;
  /**
   * Key state slots. [0] is a countdown lowered once per frame, [1] the keys held last frame, [2]
   * keys newly pressed this frame, [3] keys released this frame, [4] keys held now, and [5] keys
   * to drop from [4] once the frame ends.
   */
  public static int[] keyState = new int[6];
  public static int lastDirection;
  public static int[] bestScores;
  public static byte[][] frameTable;
  public static byte[] flagBytes;
  public static short[] cellValues;
  public static SoundPlayer soundPlayer;
  public static boolean soundOn = false;
  public static int[] scratchBuf;
  public static Random random = new Random();
  /**
   * Unit vector along z in 16.16: 65536 is 1.0 in the fixed point used for positions.
   */
  public static final int[] fixedUnit = {0, 0, 65536};
  public static short[] cellFlags;
  public static byte[] inputBuffer;
  public static int[] slotSheet = new int[38];
  public static int[] slotCountdown = new int[38];
  public static int[] slotDelay = new int[38];
  public static int[] slotFrame = new int[38];
  public static int[] slotStart = new int[38];
  public static int[] slotLength = new int[38];
  public static int[] slotLoop = new int[38];
  public static int cameraShift;
  public static boolean cameraHold;
  public static byte[] unlockTable;
  public static byte[] holePars;
  public static byte[] chapter2Holes;
  public static int gameDifficulty = 0;
  public static int unlockedEvent = -1;
  public static int lastChapter = -1;
  public static boolean firstRun = true;
  public static int gameType;
  public static int chapter;
  public static int stage;
  public static int scoringMode;
  public static int eventIndex;
  public static int holeNumber;
  public static int lastHole;
  public static int holesPlayed;
  public static byte[] holeScoresA = new byte[18];
  public static byte[] holeScoresB = new byte[18];
  public static int[] restPos = new int[3];
  public static int[] ballPos = new int[3];
  public static int holeMask;
  public static byte[][] fieldPlan = new byte[8][18];
  public static byte[][] fieldScores = new byte[8][18];
  public static byte[] fieldHoles = new byte[8];
  public static int activeIndex;
  public static byte strokeCount;
  public static int clubIndex;
  public static int swingType;
  public static int phaseTimer;
  public static boolean gimmeOffered;
  public static int worldWidth;
  public static int worldHeight;
  public static int[] teePos;
  public static int[] holePos;
  public static int topSpin;
  public static int sideSpin;
  public static boolean spinEnabled;
  public static int[] holeSegments = new int[40];
  public static int segmentCount;
  public static boolean closeView;
  public static int nextHole;
  // map size in tiles when closeView is off
  public static int boundsW;
  public static int boundsH;
  // map size in tiles when closeView is on
  public static int turnBlink;
  public static int overlayCols;
  public static int overlayRows;
  // tile index for each cell
  public static byte[] tileIndex;
  public static Sprite tileSprites;
  public static short[] tileMasks;
  public static byte[] tileFlags;
  public static byte[] overlayMap;
  // packed 2-bit tile transforms, four cells per byte
  public static byte[] tileAttrs;
  public static byte[] overlayAttrs;
  public static byte[] slopeIndex;
  public static int[] slopeNormals;
  public static int gamePhase;
  public static int[] scratchVecA = new int[3];
  public static int[] tmpDir = new int[3];
  public static int[] scratchVecB = new int[3];
  public static int resultsStep;
  public static int[] playerStatus = new int[2];
  public static int[][] ballPositions = new int[2][3];
  public static byte[] playerStrokes = new byte[2];
  public static short[] playerSkills = new short[2];
  public static short[][] clubRanges = new short[2][];
  public static short[][] clubReaches = new short[2][];
  public static short[][] clubReachSets = new short[7][];
  public static short[][] clubRangeSets = new short[7][];
  public static byte birdieHintBits;
  public static boolean completionShown;
  public static short[] cpuSkillPresets;
  public static short[] speedTable;
  public static int[] roughMeterSteps;
  public static int[] bunkerMeterSteps;
  public static int longestDrive;
  public static boolean newLongestDrive;
  public static int skillUpgrades;
  public static int unlockedEvents;
  public static int clearedEvents;
  public static byte[] dataStream;
  public static byte[] heightBytes;
  public static int readPos;
  public static boolean cpuShotsPlanned;
  public static int[] terrainBounce;
  public static int[] terrainFriction;
  public static int[] rollResistance;
  public static int[] clubLofts;
  public static int[] clubBackspin;
  public static int[] clubSpeeds;
  public static byte[] clubInBag;
  public static int shotHeading;
  public static int[] liePercents = {87, 100, 100, 71, 0, 100, 0};
  public static int[] simVelocity = new int[3];
  public static int[] launchDir = new int[3];
  public static int[] simPosition = new int[3];
  public static int[] groundNormal = new int[3];
  public static int[] force = new int[3];
  public static int[] spinVec = new int[3];
  public static int[] windForce = new int[3];
  public static int phase;
  public static int launchAngle;
  public static int captureStep;
  public static boolean groundContact;
  public static int groundHits;
  public static int cupHits;
  public static byte puttOverhit;
  public static int[] spinPush = new int[3];
  public static int spinPushTicks;
  /**
   * Shot path points, at most 1000; pathLength counts the used entries.
   */
  public static int[][] history = new int[1000][];
  public static int pathLength;
  public static int replayIndex;
  public static int replayStep;
  public static int shotResult;
  public static int shotDistance;
  public static int rollStartStep;
  public static int holedStep;
  public static int[] lastTreeCell = new int[3];
  public static boolean treeHit = false;
  public static int windSpeed;
  public static int windDirection;
  public static int meterState;
  public static int accuracySweep;
  public static int powerSpeed;
  public static int meterStep;
  public static int powerTarget;
  public static int meterPower;
  public static int swingAccuracy;
  public static int barEnd;
  public static int barStart;
  public static boolean trimPowerBar;
  public static int barY;
  public static int barX;
  public static boolean panelDirty;
  public static int turnStrokes;
  public static int turnStartDist;
  public static boolean clearScorecard;
  public static byte player1ToPar;
  public static byte player2ToPar;
  public static boolean roundOver;
  public static boolean switchPending;
  public static int turnState;
  public static long waitFrames;
  public static long waitStart;
  public static int resumeState;
  public static boolean resultShowing;
  public static boolean cpuTurnPlanned;
  public static boolean turnStarted;
  public static boolean holeRecorded;
  public static int overlayOriginX;
  public static int overlayOriginY;
  public static int lastViewX;
  public static int lastViewY;
  public static int slopeGridX;
  public static int slopeGridY;
  public static int gridCols;
  public static int gridRows;
  public static int[] normals;
  public static boolean dirtyView;
  public static int[] screenX;
  public static int[] screenY;
  public static int[] slopeColors;
  public static short[] heightMap;
  public static int slopeAnimTick;
  public static int aimAngle;
  public static int angularVelocity;
  public static int aimLengthSpeed;
  public static int aimLength;
  public static int holeCamRun;
  public static int holeCamStart;
  public static int holeCamEnd;
  public static boolean missCued;
  public static int lastCamDistance;
  public static boolean redrawBackground;
  public static boolean fullRepaint;
  public static boolean sceneDrawn;
  public static int[] cursorPos;
  public static int[] cameraPos;
  public static boolean inMenu;
  public static String hudLabel;
  public static int labelStroke;
  public static int labelHole;
  public static int labelPlayer;
  public static int scrollX;
  public static int scrollY;
  public static int trailSteps;
  public static int shownClub;
  public static int clubSlide;
  // status bar redraw flags: 1 left panel, 2 right panel
  public static int dirtyFlags;
  public static int keyHintId;
  // position the view was last centred on
  public static int lastX;
  public static int lastY;
  // first map column and row held in the back buffer
  public static int viewCol;
  public static int viewRow;
  // ring-buffer position of that column and row inside the back buffer
  public static int ringCol;
  public static int ringRow;
  public static boolean redrawScene;
  public static Image background;
  public static Graphics backBuffer;
  public static int[][] holeWaypoints;
  public static int[][] cpuTolerances;
  public static byte[] cpuAimErrors;
  public static int[][] cpuErrorMemory;
  public static int[] cpuPlan;
  public static int[] waypointProgress;
  public static int[] cpuTarget;
  public static boolean landingFound;
  public static boolean skippingCpu;
  public static boolean skipFired;
  public static boolean watchCpu;
  public static int[][] cpuShots;
  public static int cpuStrokes;
  public static int cpuShotIndex;
  public static byte[] menuOffsets;
  public static short[] menuTable;
  public static int menuId;
  public static int menuSelection;
  public static int curExtra;
  public static boolean meterDirty;
  public static int[] menuStackIds;
  public static int[] menuStackSelections;
  public static int[] menuStackExtras;
  public static int[] menuStackPages;
  public static int stackTop;
  public static int[] setupChoices;
  public static int subPage;
  public static boolean endingPending;
  public static int[] savedGame;
  public static boolean hasSavedGame;
  public static boolean frontNine;
  public static byte[] stageTable;
  public static byte[] eventSettings;
  public static int bestCpuBeaten;
  public static int unlockedChapter;
  public static int bestScoring;
  public static byte tutorialState;
  public static int dialogHeight;
  public static boolean dialogOpen;
  public static int dialogTimer;
  public static short[] dialogLineBreaks;
  public static int dialogOffset;
  public static int dialogTop;
  public static String dialogText;
  public static String dialogSubtext;
  public static int subtextHeight;
  public static int dialogFlags;
  public static String resultLine;
  public static String resultTitle;
  public static String[] entrantNames;
  public static byte[] grossScores;
  public static byte[] toParScores;
  public static byte[] rankOrder;
  public static String[] placeLabels;
  public static boolean quickPlay;
  public static byte[] tourSpreadA;
  public static byte[] tourSpreadB;
  private static int[] flyoverX;
  private static int[] flyoverY;
  private static int flyoverLast;
  private static int flyoverStep;
  public static String footerText;
  public static short[] minimapPixels;
  public static int minimapWidth;
  public static int minimapHeight;
  public static int minimapHoleX;
  public static int minimapHoleY;
  public static int minimapScale;
  public static int minimapFixedScale;
  public static int minimapPadding;
  public static boolean minimapShown;
  public static boolean minimapEnabled;
  public static int minimapRight;
  public static short[] terrainColors;

  static {
    trimPowerBar = false;
    barX = 23;
    turnState = 0;
    overlayOriginX = -1;
    overlayOriginY = -1;
    lastCamDistance = -1;
    sceneDrawn = false;
    inMenu = false;
    labelStroke = -1;
    labelHole = -1;
    labelPlayer = -1;
    shownClub = -1;
    keyHintId = -1;
    lastX = 0;
    lastY = 0;
    viewCol = 0;
    viewRow = 0;
    ringCol = 0;
    ringRow = 0;
    cpuTolerances = new int[][]{{30, 7}, {25, 6}, {25, 6}, {25, 6}, {20, 5}, {15, 5}, {15, 5}, {10, 4}};
    cpuErrorMemory = new int[2][3];
    cpuPlan = new int[22];
    waypointProgress = new int[2];
    cpuTarget = new int[3];
    watchCpu = true;
    cpuShots = new int[100][];
    meterDirty = false;
    menuStackIds = new int[8];
    menuStackSelections = new int[8];
    menuStackExtras = new int[8];
    menuStackPages = new int[8];
    stackTop = -1;
    setupChoices = new int[4];
    subPage = 1;
    endingPending = false;
    savedGame = new int[14];
    hasSavedGame = false;
    frontNine = true;
    bestCpuBeaten = 1;
    unlockedChapter = 0;
    bestScoring = 0;
    tutorialState = 1;
    resultLine = "";
    resultTitle = "";
    entrantNames = new String[8];
    grossScores = new byte[8];
    toParScores = new byte[8];
    rankOrder = new byte[8];
    placeLabels = new String[8];
    minimapPixels = null;
    minimapPadding = 1;
    terrainColors = new short[]{-2687, -1597, -2348, -40, -3173, -2687, -314};
  }
  public GameCanvas() {
    appVersion = GloftPG09.instance.getAppProperty(midletVersionKey);
    Alerts.init(GloftPG09.instance, this, 128, 128);
    // The game thread starts as soon as construction ends, and its first action is to enter mode
    // 0.
    new Thread(this).start();
  }
  @Override
  public final void showNotify() {
    Thread.yield();
    resumeGame();
  }
  @Override
  public final void hideNotify() {
    Thread.yield();
    pauseGame();
  }
  public final void showCanvas() {
    // Makes this canvas the current displayable.
    Display.getDisplay(GloftPG09.instance).setCurrent(this);
  }
  /**
   * Repeated hide notifications are ignored until a resume clears suspended.
   */
  public static void pauseGame() {
    if (suspended)
      ;
    else {
      suspended = true;
      // All dirty bits are set and a full repaint is forced, so the whole screen is redrawn after
      // returning.
      dirtyFlags = -1;
      redrawBackground = true;
      fullRepaint = true;
      stopMusic();
      // Decided from the state at the moment of suspension. It is read back in resumeGame to
      // decide whether a sound is queued on return.
      resumeOnShow = (screenState == 11 && menuId == 262149 || screenState == 1 && soundAnswered) && isTitleTunePlaying();
      if (screenState == 4)
        openPauseMenu();
      if (screenState == 11 || screenState == 7) {
        // Only the low byte of the opcode is checked. Codes 1 to 4 are reselected when pausing on
        // screens 7 or 11.
        int code = menuId & 0xFF;
        if (code > 0 && code < 5)
          openMenu(menuId, 2);
      }
    }
  }
  /**
   * Acts only after a pause, and clears suspended so the run loop starts painting again.
   */
  private static void resumeGame() {
    if (suspended) {
      if (resumeOnShow && (screenState != 3 && screenState != 5))
        queueSound(3);
      suspended = false;
    }
  }
  public static void saveOnExit() {
    persistRecord(true);
  }
  /**
   * Resetting to -1 matters because updateScreen pre-increments modeFrame. The first frame of
   * the new mode therefore sees 0, which loadStage treats as its first step.
   */
  private static void setScreenMode(int mode) {
    screenState = mode;
    modeFrame = -1;
  }
  // Tracks two hidden key sequences; completing one unlocks its extras.
  private static void checkKeySequences() {
    // Only newly pressed keys count. Each sequence moves on when the press contains its next
    // expected bit.
    int matched = 0;
    if ((keyState[2] & cheatSequence[cheatProgress]) != 0) {
      matched = 1;
      cheatProgress++;
      // Once completed, the index is reset so the sequence can be entered again.
      if (cheatProgress == cheatSequence.length) {
        cheatMode = true;
        cheatProgress = 0;
        menuTable[(menuOffsets[17] & 0xFF) + 4] = 69;
        pushState();
        openMenu(27, 1);
      }
    }
    if ((keyState[2] & unlockSequence[unlockProgress]) != 0) {
      matched = 1;
      unlockProgress++;
      if (unlockProgress == unlockSequence.length) {
        bestCpuBeaten = 6;
        bestScoring = 2;
        unlockedEvents = 268435455;
        tutorialState = 2;
        unlockedChapter = 1;
        skillUpgrades = 26214;
        unlockProgress = 0;
        pushState();
        openMenu(28, 1);
      }
    }
    // A press that matches neither sequence sends both back to the start. A press that matches one
    // leaves the other's progress alone. Both tables begin with the same two bits, so early
    // presses advance both at once.
    if (keyState[2] != 0 && matched == 0) {
      cheatProgress = 0;
      unlockProgress = 0;
    }
  }
  /**
   * Game loop. While suspended it only yields. Otherwise it paints synchronously, then waits until
   * the frame time has elapsed.
   */
  @Override
  public final void run() {
    setScreenMode(0);
    persistRecord(false);
    while (!quitting) {
      long frameStart = System.currentTimeMillis();
      Thread.yield();
      if (suspended)
        ;
      else {
      repaint();
      serviceRepaints();
      // 83 ms per frame gives about 12 frames per second. When gamePhase is 1 the shift halves it
      // to 41 ms, about 24 per second.
      long frameDelay = 83L;
      if (gamePhase == 1)
        frameDelay >>= 1;
      try {
frameWait:
        for (; true; ) {
          // Sleeping for 0 ms yields the processor while the loop polls the clock, so the wait
          // ends as soon as the frame time has elapsed.
          Thread.sleep(0L);
          if (System.currentTimeMillis() - frameStart >= frameDelay)
            break frameWait;
        }
      } catch (Exception ignored) {
      }
      }
    }
    // Sound is stopped before the MIDlet is destroyed, and only once the quitting flag ends the
    // loop.
    SoundPlayer.running = false;
    stopMusic();
    GloftPG09.instance.destroyApp(true);
  }
  /**
   * Key edges are derived before updateScreen so every handler in this frame sees the same pressed
   * and released sets.
   */
  @Override
  public final void paint(Graphics g) {
    graphics = g;
    if (keyState[0] > 0)
      keyState[0]--;
    int keys = keyState[4];
    // Pressed means held now but not last frame. For example, with previous 0b0110 and now 0b0011,
    // pressed is 0b0001 and released is 0b0100.
    keyState[2] = ~keyState[1] & keys;
    keyState[3] = keyState[1] & ~keys;
    keyState[1] = keys;
    updateScreen();
    drawByMode: {
    switch (screenState) {
      case 0:
      case 1:
        // Nothing is drawn until a splash sprite exists.
        if (logoSprite == null && titleSprite == null)
          break drawByMode;
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);
        if (screenState == 0 && logoSprite != null)
          logoSprite.drawFrame(g, 0, 64, 64);
        if (screenState == 1 && titleSprite != null) {
          titleSprite.drawFrame(g, 0, 0, 64);
          String prompt = new StringBuffer().append(getString(loaded ? 133 : 132)).append(loaded ? "" : "...").toString();
          // After loading, the prompt blinks using bit 2 of the frame count: 4 frames shown, then
          // 4 hidden.
          if (soundAnswered) {
            if (!loaded) {
              g.setColor(-9781310);
              graphics.fillRect(0, 61, 128, 9);
              textRenderer.drawText(graphics, prompt, 64, 69, 33);
            }
            else if ((modeFrame & 4) != 0) {
              graphics.setColor(-9781310);
              if (soundAnswered) {
                graphics.fillRect(0, 61, 128, 9);
                textRenderer.drawText(graphics, prompt, 64, 69, 33);
              }
            }
          }
        }
        // alertClosed stays false while an alert is on screen.
        if (Alerts.isActive()) {
          alertClosed = false;
          break drawByMode;
        }
        alertClosed = true;
        break drawByMode;
      case 3:
        drawLoadingScreen();
        break drawByMode;
      case 4:
        tick();
        break drawByMode;
      case 5:
        if (fullRepaint)
          drawLoadingScreen();
        g.setClip(0, 93, 128, 24);
        drawBackground();
        // With frameTick % 12 < 6 the text shows for 6 frames out of every 12, about half a second
        // on and off at 83 ms per frame.
        if (frameTick % 12 < 6)
          textRenderer.drawText(graphics, getString(133), 64, 113, 3);
        g.setClip(0, 0, 128, 128);
        break drawByMode;
      case 7:
        // After the first frame this screen is redrawn only when a full repaint is requested.
        if (modeFrame != -1 && !fullRepaint)
          break drawByMode;
        if (fullRepaint) {
          g.setClip(0, 0, 128, 128);
          g.setColor(menuId == 14 ? 10068 : 0);
          g.fillRect(0, 0, 128, 128);
        }
        if (menuId != 14) {
          if (fullRepaint) {
            redrawScene = true;
            sceneDrawn = false;
            redrawBackground = true;
            tick();
          }
          g.setColor(1523016);
          g.fillRect(0, 42, 128, 49);
          g.setColor(16777215);
          g.drawLine(0, 42, 128, 42);
          g.drawLine(0, 91, 128, 91);
        }
        renderScreen();
        break drawByMode;
      case 11:
        if (modeFrame != -1 && !fullRepaint)
          break;
        drawBackground();
        break;
      case 14:
        break;
      case 15:
        g.setColor(10068);
        g.fillRect(0, 0, 128, 128);
        GameCanvas.drawGradientBar(graphics, 0, 128, 0);
        // The clock is taken in the paint pass of the frame that entered mode 15, before the next
        // updateScreen compares it against 3200 ms.
        if (startTime == -1L)
          startTime = System.currentTimeMillis();
        String text = getString(298);
        textRenderer.lineSpacing = 4;
        short[] lines = textRenderer.wrapText(text, 118);
        textRenderer.drawWrapped(graphics, text, lines, 64, 64, 0, -1, 3);
        break drawByMode;
      case 16:
        g.setClip(0, 0, 128, 128);
        drawBackground();
        textRenderer.drawText(graphics, getString(310), 64, 36, 17);
        if (frameTick % 12 < 6)
          textRenderer.drawText(graphics, getString(311), 64, 113, 3);
        g.setClip(0, 0, 128, 128);
        if ((keyState[2] & 0x20) != 0)
          doMenuAction(14);
        break drawByMode;
      default:
        break drawByMode;
    }
    // Cases that leave with a plain break (11, 14) end up here. The others exit drawByMode and skip
    // this. So renderScreen runs for those modes only on a full repaint or while modeFrame is
    // -1.
    if (modeFrame == -1 || fullRepaint)
      renderScreen();
    }
    fullRepaint = false;
    // Keys listed in slot 5 act once: they are cleared from the held set so they read as released
    // next frame.
    if (keyState[5] != 0)
      keyState[4] &= ~keyState[5];
    keyState[5] = 0;
    graphics = null;
  }
  /**
   * Turns newly pressed keys into alert key codes, checked in the order listed, so the first
   * matching mask wins when several keys are pressed at once. Several masks cover more than one
   * key.
   */
  private static void handleAlertInput() {
    int keyCode;
    if ((keyState[2] & 0x404) != 0)
      keyCode = 21;
    else if ((keyState[2] & 0x900) != 0)
      keyCode = 32;
    else if ((keyState[2] & 0x1010) != 0)
      keyCode = 23;
    else if ((keyState[2] & 0x2040) != 0)
      keyCode = 24;
    else if ((keyState[2] & 0x14020) != 0)
      keyCode = 25;
    else if ((keyState[2] & 0x8000) != 0)
      keyCode = 26;
    else
      if ((keyState[2] & 0x80000) != 0)
        keyCode = 0;
      else
        keyCode = 0;
    boolean handled;
    // When the alert consumes the key, the item is selected and the screen switches to mode 11.
    if (handled = Alerts.processKey(keyCode)) {
      stackTop = -1;
      openMenu(262149, 1);
      setScreenMode(11);
    }
    Alerts.paint(graphics);
  }
  /**
   * Runs before drawing, once per frame. frameTick and modeFrame both count frames, and
   * modeFrame restarts with each mode change.
   */
  private void updateScreen() {
    ++frameTick;
    ++modeFrame;
    switch (screenState) {
      case 0:
        // Loading is spread out one step per frame, with steps 0 to 5 on successive frames, so the
        // splash can paint between heavy steps.
        loadStage(modeFrame);
        break;
      case 1:
        if (modeFrame >= 1)
          stepTitleScreen(modeFrame);
        break;
      case 3:
        stepHoleLoading(modeFrame);
        break;
      case 4:
        if ((keyState[1] & 0x10000) != 0)
          openPauseMenu();
        else
          updateState();
        break;
      case 5:
        redrawBackground = true;
        redrawScene = true;
        if (keyState[2] != 0) {
          startFlyover();
          setCloseView(false);
          focusOn(teePos);
          dialogOpen = false;
          setScreenMode(4);
          resetInput(3);
        }
        break;
      case 9:
      default:
        break;
      case 11:
      case 7:
      case 14:
        handleMenuKeys();
        break;
      case 8:
        handleAlertInput();
        break;
      case 15:
        // Splash text stays up for 3.2 seconds
        if (System.currentTimeMillis() - startTime >= 3200L) {
          textRenderer.lineSpacing = 3;
          setScreenMode(11);
          openMenu(65536, 1);
          modeFrame = -1;
          fullRepaint = true;
        }
    }
  }
  /**
   * Writes v as four little-endian bytes and returns the offset just past them. For example,
   * 0x12345678 is stored as 78 56 34 12.
   */
  private static int writeIntLE(byte[] b, int off, int v) {
    b[off++] = (byte)(v & 0xFF);
    b[off++] = (byte)(v >>> 8 & 0xFF);
    b[off++] = (byte)(v >>> 16 & 0xFF);
    b[off++] = (byte)(v >>> 24 & 0xFF);
    return off;
  }
  /**
   * Inverse of writeIntLE. The 0xFF masks stop sign extension, so a stored byte 0x80 adds 128.
   */
  private static int readIntLE(byte[] b, int off) {
    return b[off++] & 0xFF | (b[off++] & 0xFF) << 8 | (b[off++] & 0xFF) << 16 | (b[off] & 0xFF) << 24;
  }
  // Blends an ARGB color over an RGB background using its alpha channel.
  private static int blendColor(int color, int bg) {
    int alpha = color >> 24 & 0xFF;
    int red = color & 0xFF0000;
    int green = color & 0xFF00;
    int blue = color & 0xFF;
    // Weights are 256 - alpha for the background and alpha for the color. Each channel is masked
    // one byte above its own position, and the final shift of 8 brings it back into place. For
    // example, alpha 128 with red 0xFF over blue 0xFF gives 0x7F007F. Alpha 255 still leaves a
    // weight of 1 for the background.
    int inverse = 256 - alpha;
    return ((bg & 0xFF0000) * inverse + red * alpha & 0xFF000000 |
    (bg & 0xFF00) * inverse + green * alpha & 0xFF0000 |
    (bg & 0xFF) * inverse + blue * alpha & 0xFF00) >> 8;
  }
  /**
   * Runs one loading step. Steps 3 and 5 fall through to a garbage collection, while the other
   * steps return straight away.
   */
  private static void loadStage(int step) {
    switch (step) {
      case 0:
        soundPlayer = new SoundPlayer();
        createBuffer();
        loadResourceFile("/d1");
        splashStart = System.currentTimeMillis();
        logoSprite = new Sprite();
        logoSprite.load(getResource(0), 0);
        backdropSprite = new Sprite();
        backdropSprite.load(getResource(1), 0);
        fontSymbol = new Sprite();
        fontSymbol.load(getResource(2), 0);
        return;
      case 1:
        titleSprite = new Sprite();
        titleSprite.load(getResource(3), 0);
        titleSprite.createImages(0, 0, -1, -1);
        // The images have been built, so the raw sprite data is released to save heap.
        titleSprite.freeRawData();
        return;
      case 2:
        textRenderer = new Sprite();
        textRenderer.load(getResource(4), 0);
        Sprite.charMap = getResource(5);
        setStrings(getResource(48));
        fullRepaint = true;
        return;
      case 3:
        menuTable = getResourceShorts(6);
        menuOffsets = getResource(7);
        slopeNormals = getResourceInts(21);
        terrainBounce = getResourceInts(18);
        terrainFriction = getResourceInts(20);
        rollResistance = getResourceInts(19);
        clubBackspin = getResourceInts(22);
        clubSpeeds = getResourceInts(23);
        clubLofts = getResourceInts(24);
        clubInBag = getResource(25);
        stageTable = getResource(8);
        eventSettings = getResource(9);
        cpuSkillPresets = getResourceShorts(10);
        speedTable = getResourceShorts(11);
        roughMeterSteps = getResourceInts(12);
        bunkerMeterSteps = getResourceInts(13);
        tourSpreadA = getResource(14);
        tourSpreadB = getResource(15);
        for (int i = 0; i <= 6; i++) {
          clubReachSets[i] = getResourceShorts(34 + i);
          clubRangeSets[i] = getResourceShorts(41 + i);
        }
        byte[] raw;
        // Resource bytes are signed. They are widened to 0..255, so a stored byte 0xF0 becomes
        // 240, not -16.
        scratchBuf = new int[(raw = getResource(26)).length];
        for (int i = raw.length - 1; i >= 0; i--) {
          scratchBuf[i] = raw[i] & 0xFF;
        }
        cpuAimErrors = getResource(27);
        unlockTable = getResource(31);
        holePars = getResource(32);
        chapter2Holes = getResource(33);
        slopeIndex = getResource(30);
        getResourceInts(28);
        getResourceInts(29);
        cellFlags = getResourceShorts(16);
        inputBuffer = getResource(17);
        loadSounds();
        break;
      case 4:
        textRenderer.createImages(0, 0, -1, -1);
        textRenderer.setPalette(0);
        return;
      case 5:
        // Keep the splash up for at least 3 seconds
        if (System.currentTimeMillis() - splashStart < 3000L) {
          // Undoing the increment makes step 5 repeat every frame until the 3 seconds have passed.
          modeFrame--;
          return;
        }
        setScreenMode(15);
        // The splash sprite is dropped so the following collection can reclaim it.
        logoSprite = null;
        break;
      default:
        return;
    }
    System.gc();
  }


    /**
     * Restarts slot index at frame start with length frames, but only if the start frame differs
     * or the current run has finished, so calling it every tick with the same start does not
     * restart it. The frame counter goes back to 0 and the per-frame delay is reloaded from
     * slotDelay.
     */
    private static void startAnim(int index, int start, int length) {
        if (slotStart[index] != start || isAnimDone(index)) {
            slotStart[index] = start;
            slotLength[index] = length;
            slotFrame[index] = 0;
            slotCountdown[index] = slotDelay[index];
        }
    }

    /**
     * Draws frame slotStart + slotFrame while the slot is still running, and advances the frame only
     * while screenState is 4. slotCountdown counts ticks down, and at 0 it is reloaded from slotDelay and the
     * frame moves on. If slotDelay is 0 the slot never advances.
     */
    private static void drawAnim(int index, int x, int y) {
        if (slotFrame[index] < slotLength[index]) {
            sprites[slotSheet[index]].drawFrame(graphics, slotStart[index] + slotFrame[index], x, y);
        }
        if (screenState != 4) {
            return;
        }
        int delay;
        // flag 0x40000 keeps the animation looping
        if ((delay = slotFrame[index] >= slotLength[index] ? 0 : slotDelay[index]) == 0 && (slotLoop[index] & 0x40000) != 0) {
            delay = slotDelay[index];
        }
        if (delay != 0) {
            slotCountdown[index]--;
            if (slotCountdown[index] == 0) {
                slotCountdown[index] = slotDelay[index];
                slotFrame[index]++;
                if (slotFrame[index] >= slotLength[index] && (slotLoop[index] & 0x40000) != 0) {
                    slotFrame[index] = 0;
                }
            }
        }
    }

    /**
     * Tests for equality, so a looping slot (flag 0x40000) never reports finished, because it
     * wraps to 0 as soon as it reaches slotLength.
     */
    private static boolean isAnimDone(int index) {
        if (slotFrame[index] == slotLength[index]) {
            return true;
        }
        return false;
    }

    // Maps an angle (4096 per turn) to the first frame of its facing direction.
    private static int facingFrame(int angle) {
        // Adds whole turns until the angle is non-negative, so that the modulo below never sees a
        // negative value.
        for (; angle < 0; angle += 4096) {}
        int normalized = angle % 4096;
        int frame = 18;
        int sector;
        int result;
        // The sector is normalized / 512, which gives eight 45-degree sectors. Sectors 0 and 7 map
        // to 18, sectors 1-2 to 6, sectors 3-4 to 12 and sectors 5-6 to 0. For example, 1024 falls
        // in sector 2 and gives 6, and -512 becomes 3584, which is sector 7 and gives 18.
        if ((sector = normalized * 4 / 2048) < 1) {
            result = 18;
        } else if (sector < 3) {
            result = 6;
        } else if (sector < 5) {
            result = 12;
        } else {
            if (sector >= 7) {
                return frame;
            }
            result = 0;
        }
        frame = result;
        return frame;
    }

    /**
     * Changes the player's facing only once its current animation has ended, so an animation in
     * progress is never cut short.
     */
    private static void updateDirectionFrame() {
        if (!isAnimDone(0 + activeIndex)) {
            return;
        }
        int frame;
        if ((frame = facingFrame(aimAngle)) != slotStart[0 + activeIndex]) {
            startAnim(0 + activeIndex, frame, 6);
            // Setting the frame counter equal to the length of 6 marks the slot finished at once,
            // so the facing switches without a 6-frame run and the next cursor move can switch it
            // again.
            slotFrame[0 + activeIndex] = 6;
        }
    }

    private static void startSwingAnim() {
        setupFlightCamera();
        int frame = facingFrame(shotHeading);
        // Forces the slot to count as finished, so that startAnim restarts it even when the facing
        // frame has not changed.
        slotFrame[0 + activeIndex] = slotLength[0 + activeIndex];
        startAnim(0 + activeIndex, frame, 6);
        // Overrides the first frame's delay after startAnim has reloaded it from slotDelay.
        slotCountdown[0 + activeIndex] = 7;
    }

    private static void setupFlightCamera() {
        boolean onGreen;
        setCloseView(onGreen = isOnGreen(restPos));
        int offset = 0;
        int[] target;
        copyVector(target = new int[3], restPos);
        if (!onGreen) {
            // Away from the green, the camera target is pushed along y toward the target; 1638400
            // is 25 << 16. cameraShift keeps the opposite shift so that ball tracking can ease it
            // back.
            offset = (restPos[1] > cursorPos[1] ? -1 : 1) * scaleUp(1638400);
            target[1] += offset;
        }
        focusOn(target);
        cameraShift = -offset;
        cameraHold = !closeView;
    }

    /**
     * Callers pass holeNumber - 1, so hole is zero-based. Modes other than 2 use 18 entries per
     * mode, so chapter 1 with hole 4 reads holePars[22]. Mode 2 goes through chapter2Holes instead.
     */
    private static byte getPar(int hole) {
        if (chapter == 2) {
            return holePars[chapter2Holes[hole]];
        }
        return holePars[chapter * 18 + hole];
    }

    private static void savePlayer(int player) {
        copyVector(ballPositions[player], restPos);
        playerStrokes[player] = strokeCount;
    }

    private static void loadPlayer(int player) {
        copyVector(restPos, ballPositions[player]);
        // The height is recomputed from the terrain rather than taken from the saved position.
        restPos[2] = heightAt(restPos);
        copyVector(ballPos, restPos);
        strokeCount = playerStrokes[player];
    }

    private static boolean isBonusShot() {
        return false;
    }

    private static void updateState() {
        // State 16 rebuilds the round, so key input is not read on that tick.
        if (gamePhase != 16) {
            updateTurn();
        }
        // A skip fires only once per skipFired, and once skippingCpu is set it stays active without
        // the key being held. In states 9 and 0 it only sets the flag, and the skip itself happens
        // later.
        if (gamePhase != 16 && isCpuPlayer(activeIndex) && ((keyState[2] & 0x4020) != 0 || skippingCpu) && !skipFired) {
            skippingCpu = true;
            skipFired = true;
            redrawBackground = true;
            if (gamePhase != 9 && gamePhase != 0) {
                skipHole();
            }
        }
        int nextState;
        switch (gamePhase) {
            case 0:
                if (!dialogOpen) {
                    handleInput();
                }
                break;
            case 1:
                updateMeter();
                break;
            case 2:
                // Waits until the swing animation reaches frame 3. An accuracy outside -8..7
                // counts as a miss: state 6 adds the stroke and the ball does not fly.
                if (slotFrame[0 + activeIndex] >= 3) {
                    if (swingAccuracy <= -9 || swingAccuracy >= 8) {
                        resetInput(5);
                        showMessage(getString(207), null, 0, 10);
                        gamePhase = 6;
                        shotResult = -1;
                        tickDelay(20, turnState - 2, true);
                        queueSound(5);
                        return;
                    }
                    queueSound(clubIndex >= 13 ? 7 : 6);
                    gamePhase = 4;
                    redrawBackground = true;
                }
                break;
            case 3:
                phaseTimer--;
                if (!dialogOpen || (keyState[2] & 0x4020) != 0) {
                    phaseTimer = -1;
                }
                if (phaseTimer < 0) {
                    nextState = 8;
                    gamePhase = nextState;
                }
                break;
            case 4:
                // While the ball flies, each tick with a key held moves topSpin one step
                // within -10..10 and sideSpin one step within -8..8.
                if (spinEnabled) {
                    int adjustedPower;
                    if ((keyState[1] & 0x404) != 0) {
                        if (topSpin < 10) {
                            adjustedPower = topSpin + 1;
                            topSpin = adjustedPower;
                        }
                    } else if ((keyState[1] & 0x900) != 0 && topSpin > -10) {
                        adjustedPower = topSpin - 1;
                        topSpin = adjustedPower;
                    }
                    int adjustedCurve;
                    if ((keyState[1] & 0x1010) != 0) {
                        if (sideSpin > -8) {
                            adjustedCurve = sideSpin - 1;
                            sideSpin = adjustedCurve;
                        }
                    } else if ((keyState[1] & 0x2040) != 0 && sideSpin < 8) {
                        adjustedCurve = sideSpin + 1;
                        sideSpin = adjustedCurve;
                    }
                }
                advanceBall();
                break;
            case 5:
                phaseTimer--;
                if (phaseTimer < 0) {
                    phaseTimer = 0;
                    ballPos[2] = heightAt(ballPos);
                    // A shot that did not end with result 1 or 2, or an AI shot while skipping,
                    // goes straight to state 8. Otherwise finishTurn waits on the message.
                    if (shotResult != 2 && shotResult != 1 || !isHuman(activeIndex) && skippingCpu) {
                        nextState = 8;
                        gamePhase = nextState;
                        break;
                    }
                    finishTurn();
                }
                break;
            case 6:
                strokeCount++;
                turnStrokes++;
                nextState = 8;
                gamePhase = nextState;
                break;
            case 7:
                if (holeNumber != lastHole) {
                    for (int player = 0; player < 2; player++) {
                        // Clears the top four "holed" bits set by results 3 and 10, and keeps the
                        // low 28 status bits across holes.
                        playerStatus[player] &= 0xfffffff;
                    }
                    holeNumber = nextHole;
                    if (stage == 2) {
                        holeMask |= 1 << holeNumber;
                    }
                    turnState = 0;
                    setScreenMode(3);
                    return;
                }
                break;
            case 9:
                {
                    if (dialogOpen) {
                        break;
                    }
                    // Each demo shot has 9 ints: swing type, club, power, ball x/y/z and target
                    // x/y/z. They are fed to simulateStroke in the same order that takeShot uses.
                    int[] shot = cpuShots[cpuShotIndex++];
                    cpuPlan[2] = shot[0];
                    cpuPlan[1] = shot[1];
                    cpuPlan[3] = shot[2];
                    ballPos[0] = shot[3];
                    ballPos[1] = shot[4];
                    ballPos[2] = shot[5];
                    cpuTarget[0] = shot[6];
                    cpuTarget[1] = shot[7];
                    cpuTarget[2] = shot[8];
                    shotHeading = angleOf(cpuTarget[0] - ballPos[0], cpuTarget[1] - ballPos[1]);
                    shotResult = simulateStroke(cpuPlan[2], cpuPlan[1], cpuPlan[3], ballPos, shotHeading, false, false, false, false, true, false);
                    strokeCount++;
                    turnStrokes++;
                    // Results 1 and 2 add two strokes to the player's count on top of the shot
                    // itself.
                    if (shotResult == 2 || shotResult == 1) {
                        strokeCount += 2;
                        turnStrokes = 2;
                    }
                    if (skippingCpu) {
                        skipHole();
                        return;
                    }
                    copyVector(cursorPos, cpuTarget);
                    gamePhase = 2;
                    startSwingAnim();
                    sceneDrawn = false;
                    redrawBackground = true;
                    break;
                }
            case 10:
                if ((keyState[2] & 0x4020) == 0 && dialogOpen) {
                    break;
                }
                phaseTimer = -1;
                strokeCount++;
                turnStrokes++;
                // Moves the last trajectory point onto the hole and jumps the index to the end, so
                // advanceBall finishes at once with result 3. This needs pathLength of at
                // least 1.
                copyVector(history[pathLength - 1], holePos);
                shotResult = 3;
                shotDistance = 0;
                replayIndex = pathLength;
                queueSound(-2);
                gamePhase = 4;
                advanceBall();
                playerStatus[activeIndex] |= 0xf0000000;
                tickDelay(0, 2, true);
                savePlayer(activeIndex);
                break;
            case 11:
                {
                    // A phaseTimer of -1 marks the first tick of this state, when the messages are
                    // built. If another message is still showing, the method returns with the
                    // timer still at -1 and the build is retried next tick.
                    if (phaseTimer == -1) {
                        String message = "";
                        int hasMessage = 0;
                        int sound = -2;
                        int parHint = 0;
                        // birdieHintBits keeps one bit per player, so this hint is given to each player
                        // at most once.
                        if ((birdieHintBits & 1 << activeIndex) == 0 && !isOnGreen(restPos) && getTileKind(ballPos) == 2 && strokeCount < getPar(holeNumber - 1) - 1) {
                            parHint = 1;
                            if (shotResult != 3) {
                                hasMessage = 1;
                                message = new StringBuffer().append(message).append(getString(194)).toString();
                                sound = -2;
                            }
                        }
                        int nearHole = 0;
                        if (isHuman(activeIndex) && !isOnGreen(restPos) && isOnGreen(ballPos) && distanceBetween(ballPos, holePos) < 6 && isOnGreen(ballPos) && shotResult != 3) {
                            if (hasMessage != 0) {
                                message = new StringBuffer().append(message).append("\n").toString();
                            }
                            message = new StringBuffer().append(message).append(getString(193)).toString();
                            hasMessage = 1;
                            nearHole = 1;
                            sound = -2;
                        }
                        if (isHuman(activeIndex)) {
                            int chosenSound;
                            if (parHint != 0 && meterPower == powerTarget && swingAccuracy == 0) {
                                message = new StringBuffer().append(getString(205)).append("\n").append(message).toString();
                                chosenSound = 8;
                                sound = chosenSound;
                            } else if (getTileKind(ballPos) == 2 && !isOnGreen(restPos) && nearHole == 0 && shotResult != 3) {
                                message = message.length() == 0 ? getString(195)
                                        : new StringBuffer().append(getString(195)).append("\n").append(message).toString();
                                hasMessage = 1;
                                chosenSound = -2;
                                sound = chosenSound;
                            }
                        }
                        if (hasMessage != 0) {
                            if (dialogOpen) {
                                return;
                            }
                            queueSound(sound);
                            showMessage(message, null, 0, 15);
                            // The message stays up for at most 35 ticks, and key mask 0x4020
                            // dismisses it early.
                            phaseTimer = 35;
                        }
                        if (parHint != 0) {
                            birdieHintBits |= 1 << activeIndex;
                        }
                    }
                    phaseTimer--;
                    if ((keyState[2] & 0x4020) != 0) {
                        dialogOpen = false;
                        phaseTimer = 0;
                    }
                    if (phaseTimer <= 0 && !dialogOpen) {
                        phaseTimer = -1;
                        // When an AI player's hole is being skipped, state 12 and its record
                        // message are passed over.
                        nextState = !isHuman(activeIndex) && skippingCpu ? 8 : 12;
                        gamePhase = nextState;
                    }
                    break;
                }
            case 12:
                // The record message is shown only once, because newLongestDrive is cleared right after.
                if (phaseTimer == -1 && newLongestDrive) {
                    showMessage(new StringBuffer().append(getString(202)).append("\n").append(longestDrive).append(" ").append(getString(1)).toString(),
                            getString(201), 65536, 25);
                    phaseTimer = 25;
                    queueSound(-2);
                    newLongestDrive = false;
                }
                phaseTimer--;
                if ((keyState[2] & 0x4020) != 0) {
                    dialogOpen = false;
                    phaseTimer = -1;
                }
                if (phaseTimer < 0) {
                    // A holed ball goes on to the score summary in state 13 instead of ending the
                    // turn.
                    if (shotResult == 3) {
                        gamePhase = 13;
                        phaseTimer = -1;
                        return;
                    }
                    finishTurn();
                }
                break;
            case 13:
                if (phaseTimer < 0) {
                    int overPar = strokeCount - getPar(holeNumber - 1);
                    String message = "";
                    int textId = 0;
                    int sound = -1;
                    // A hole in one is checked before the score to par. Scores from -3 to +3 use
                    // text ids 184..190. Any other score is printed as a number with suffix 191
                    // for over par or 192 for under par, so 5 over par shows "5" followed by text
                    // 191.
                    if (strokeCount == 1) {
                        textId = 183;
                        queueSound(-2);
                    } else {
                        switch (overPar) {
                            case -3:
                                textId = 184;
                                break;
                            case -2:
                                textId = 185;
                                break;
                            case -1:
                                textId = 186;
                                break;
                            case 0:
                                textId = 187;
                                break;
                            case 1:
                                textId = 188;
                                break;
                            case 2:
                                textId = 189;
                                break;
                            case 3:
                                textId = 190;
                                break;
                            default:
                                {
                                    StringBuffer buffer;
                                    int suffixId;
                                    if (overPar > 0) {
                                        buffer = new StringBuffer().append(overPar);
                                        suffixId = 191;
                                    } else {
                                        buffer = new StringBuffer().append(0 - overPar);
                                        suffixId = 192;
                                    }
                                    message = buffer.append(getString(suffixId)).toString();
                                    break;
                                }
                        }
                        sound = -2;
                    }
                    if (sound >= 0) {
                        queueSound(sound);
                    }
                    if (textId != 0) {
                        message = getString(textId);
                    }
                    showMessage(message, null, 131072, 40);
                    // Holds the summary for 38 ticks before moving to state 8.
                    phaseTimer = 38;
                }
                if (phaseTimer-- <= 0) {
                    nextState = 8;
                    gamePhase = nextState;
                }
                break;
            case 15:
                updateResults();
                break;
            case 16:
                stepFlyover();
                break;
            case 18:
                handleInput();
                break;
            default:
                break;
        }
        updateView();
    }

    private static void updateView() {
        if (gamePhase != 7) {
            updateScroll();
            if (gamePhase != 16) {
                announceTurn();
            }
        }
    }

    private static void takeShot() {
        // An accuracy outside -9..8 zeroes the power. On the green the accuracy is also clamped to
        // the nearer edge.
        if (swingAccuracy < -9 || swingAccuracy > 8) {
            if (isOnGreen(restPos)) {
                swingAccuracy = swingAccuracy > 0 ? 8 : -9;
            }
            meterPower = 0;
        }
        if (clubIndex >= 13) {
            spinEnabled = false;
        }
        // Only human shots are computed here, and the input adjustments are cleared for every
        // player.
        if (isHuman(activeIndex)) {
            int shotPower;
            int percent = powerForDistance(shotPower = meterPower * lieClubRange(swingType, clubIndex) / 100, true);
            // For example, accuracy 3 with club 4 gives 2 * (2 * -3 * 5) / 15 = -4.
            int spread = 2 * (2 * -swingAccuracy * (1 + clubIndex)) / 15;
            int scaled;
            // Putting is eased on difficulty 0 (a quarter) and made harder on difficulty 2 (x1.5).
            // Other shots get x1.5 on difficulty 1 and x2 on difficulty 2.
            if (isOnGreen(restPos) && swingType == 1) {
                if (gameDifficulty == 0) {
                    scaled = spread >> 2;
                    spread = scaled;
                } else if (gameDifficulty == 2) {
                    scaled = spread * 3 / 2;
                    spread = scaled;
                }
            } else if (gameDifficulty == 1) {
                scaled = spread * 3 >> 1;
                spread = scaled;
            } else if (gameDifficulty == 2) {
                scaled = spread << 1;
                spread = scaled;
            }
            int adjusted;
            // The penalty removes penalty/9 of the spread, so 9 removes all of it. The quarter of
            // the result is then turned from degrees into 4096-per-turn units, so -8 becomes -2,
            // which gives -22.
            int angleError = ((adjusted = spread - spread * spinLevel(activeIndex) / 9) >> 2) * 2048 / 180;
            // For clubs 13 and above, the boost is chosen by how far the power level, in whole
            // units (>> 16), goes past the target level: 9 or more gives 1, and 18 or more gives
            // 2. Away from the hole, the target level comes from the ball's distance to the hole
            // instead.
            if (clubIndex >= 13) {
                int targetLevel = powerTarget >> 16;
                int currentLevel = meterPower >> 16;
                if (distanceBetween(cursorPos, holePos) > 2) {
                    int distanceLevel;
                    targetLevel = powerForDistance(distanceLevel = ((int) fullDistance(ballPos, holePos) >> 1) + 65536, true);
                    currentLevel = percent;
                }
                puttOverhit = 0;
                if (currentLevel >= targetLevel + 18) {
                    puttOverhit = 2;
                } else if (currentLevel >= targetLevel + 9) {
                    puttOverhit = 1;
                    if ((percent *= 1) > 100) {
                        percent = 100;
                    }
                }
            }
            shotHeading = aimAngle;
            shotResult = simulateStroke(swingType, clubIndex, percent, ballPos, aimAngle - angleError, true, spinEnabled, false, true, true, false);
        }
        topSpin = 0;
        sideSpin = 0;
    }

    private static void advanceBall() {
        if (resultShowing) {
            return;
        }
        // Plays the bounce sound on the one tick whose step crosses captureStep, which is when the
        // index lands in [captureStep, captureStep + replayStep).
        replayIndex += replayStep;
        if (replayIndex - captureStep < replayStep && replayIndex - captureStep >= 0) {
            queueSound(-2);
        }
        if (replayIndex >= pathLength) {
            int[] lastPoint;
            if (!closeView && isPointInView((lastPoint = history[pathLength - 1])[0], lastPoint[1])) {
                setCloseView(true);
                focusOn(lastPoint);
            }
            // Runs once after the first landing: spinEnabled is cleared and the shot is simulated
            // again with the spin applied. The method returns so that the result is handled when
            // the new path ends.
            if (spinEnabled && shotResult == 0) {
                if (topSpin > 0) {
                    // Scales by about three quarters with a bias of 10 away from zero. So 10 stays
                    // 10, 1 becomes 3 and -10 stays -10.
                    topSpin = 3 * topSpin + 10 >> 2;
                }
                if (topSpin < 0) {
                    topSpin = 3 * topSpin - 10 >> 2;
                }
                int terrain;
                int halved;
                // Terrain 0 halves the spin, and terrain 3 cancels it.
                if ((terrain = getTileKind(simPosition)) == 0) {
                    queueSound(5);
                    sideSpin >>= 1;
                    halved = topSpin >> 1;
                    topSpin = halved;
                } else if (terrain == 3) {
                    queueSound(5);
                    sideSpin = 0;
                    halved = 0;
                    topSpin = halved;
                }
                rotateVector(simVelocity, sideSpin);
                rotateVector(spinVec, sideSpin);
                copyVector(scratchVecB, simVelocity);
                normalizeVector(scratchVecB);
                scaleVector(scratchVecB, topSpin * 65536);
                addVector(simVelocity, scratchVecB);
                shotHeading = angleOf(cursorPos[0] - ballPos[0], cursorPos[1] - ballPos[1]);
                shotResult = simulateStroke(swingType, clubIndex, 0, ballPos, shotHeading, true, false, false, true, true, true);
                spinEnabled = false;
                return;
            }
            // While a message is up, the result is held. Because the index stays at or past the
            // end, it is checked again each tick.
            if (!dialogOpen) {
                switch (shotResult) {
                    case 0:
                        {
                            phaseTimer = -1;
                            gamePhase = 11;
                            redrawBackground = true;
                            gimmeOffered = false;
                            copyVector(ballPos, history[pathLength - 1]);
                            if (swingType == 0 && isHuman(activeIndex) && longestDrive < shotDistance && shotDistance >= 150) {
                                longestDrive = shotDistance;
                                newLongestDrive = true;
                            }
                            int terrain;
                            // Terrain 5 is reported as terrain 0.
                            if ((terrain = getTileKind(ballPos)) == 5) {
                                terrain = 0;
                            }
                            String distanceLine = new StringBuffer().append("").append(shotDistance).append(" ").append(getString(1)).append("\n")
                                    .toString();
                            StringBuffer buffer;
                            String suffix;
                            String message;
                            if (isBonusShot()) {
                                terrain = 162;
                                buffer = new StringBuffer().append(distanceLine).append(getString(162)).append("\n");
                                suffix = getString(163);
                                message = buffer.append(suffix).toString();
                            } else {
                                message = new StringBuffer().append(distanceLine).append(getString(155 + terrain)).toString();
                                if (terrain == 3 || terrain == 0) {
                                    buffer = new StringBuffer().append(message).append("\n").append(getString(227)).append(" ")
                                            .append(100 - liePercents[terrain] * liePercents[terrain] / 100);
                                    suffix = "%";
                                    message = buffer.append(suffix).toString();
                                }
                            }
                            if (treeHit) {
                                message = new StringBuffer().append(message).append("\n").append(getString(223)).toString();
                                treeHit = false;
                            }
                            int messageStyle = 2;
                            int style;
                            if (terrain == 0) {
                                style = 3;
                                messageStyle = style;
                            } else if (terrain == 3) {
                                style = 4;
                                messageStyle = style;
                            }
                            showMessage(message, null, messageStyle | 0x40000, 30);
                            break;
                        }
                    case 1:
                    case 2:
                        phaseTimer = 26;
                        gamePhase = 5;
                        showMessage(getString(215), getString(shotResult == 2 ? 213 : 214), 0, phaseTimer);
                        treeHit = false;
                        // The ball goes back to where the shot started.
                        copyVector(ballPos, history[0]);
                        queueSound(5);
                        break;
                    case 3:
                        {
                            int scoreToPar = strokeCount - getPar(holeNumber - 1);
                            // Stores the score to par only on the player's first holing this hole,
                            // and not when the low status bits equal 7.
                            if (activeIndex == 0 && (playerStatus[0] & 0xf0000000) == 0 && (playerStatus[0] & 0xfffffff) != 7) {
                                player1ToPar = (byte) scoreToPar;
                            }
                            if (activeIndex == 1 && (playerStatus[1] & 0xf0000000) == 0 && (playerStatus[1] & 0xfffffff) != 7) {
                                player2ToPar = (byte) scoreToPar;
                            }
                            playerStatus[activeIndex] |= 0xf0000000;
                            int delay;
                            if (isHuman(activeIndex) && !isOnGreen(restPos)) {
                                showMessage(getString(196), null, 0, 40);
                                queueSound(8);
                                delay = 30;
                            } else {
                                delay = -1;
                            }
                            phaseTimer = delay;
                            phaseTimer = -1;
                            gamePhase = 11;
                            redrawBackground = true;
                            gimmeOffered = false;
                            copyVector(ballPos, history[pathLength - 1]);
                            break;
                        }
                    default:
                        break;
                }
            }
        } else {
            copyVector(ballPos, history[replayIndex]);
        }
        if (replayIndex < pathLength) {
            // On long shots, the trajectory indices after holeCamStart up to holeCamEnd return before
            // scrolling, so the camera holds still for those frames.
            if (holeCamRun > 10 || clubIndex >= 13) {
                if (replayIndex == holeCamStart) {
                    cameraShift = 0;
                } else if (replayIndex > holeCamStart && replayIndex <= holeCamEnd) {
                    return;
                }
            }
            int targetX = history[replayIndex][0];
            // Subtracts the height so that a ball in the air is drawn higher on screen.
            int targetY = history[replayIndex][1] - history[replayIndex][2];
            if (cameraHold) {
                int screenX = toScreenX(ballPos[0]);
                int screenY = toScreenY(ballPos[1]);
                // When the ball leaves the screen box (x 16..112, y 25..77), tracking stops and
                // the offset is set to bring the ball toward screen y 51.
                if (screenX < 16 || screenX > 112 || screenY < 25 || screenY > 77) {
                    cameraShift = scaleUp(-toScreenY(ballPos[1]) + 51) << 16;
                    cameraHold = false;
                }
            }
            if (!cameraHold) {
                if (cameraShift != 0) {
                    if (closeView) {
                        cameraShift = 0;
                    } else {
                        targetY += cameraShift;
                    }
                    // Eases the offset toward zero by 131072 per tick, so 300000 goes to 168928,
                    // then 37856, then 0.
                    cameraShift = Math.abs(cameraShift) <= 131072 ? 0 : cameraShift < 0 ? cameraShift + 131072 : cameraShift - 131072;
                }
                scrollTo(targetX, targetY);
            }
        }
    }

    /**
     * If a message is still up, state 3 waits for up to 30 ticks or a key press; otherwise the
     * turn ends at once in state 8.
     */
    private static void finishTurn() {
        int nextState;
        if (dialogOpen) {
            phaseTimer = 30;
            nextState = 3;
        } else {
            phaseTimer = -1;
            nextState = 8;
        }
        gamePhase = nextState;
    }

    private static void resetPlayers() {
        for (int player = 0; player < 2; player++) {
            copyVector(ballPositions[player], teePos);
            resetPlayer(player);
            waypointProgress[player] = holeWaypoints.length - 1;
            for (int slot = 0; slot < 3; slot++) {
                cpuErrorMemory[player][slot] = 0;
            }
        }
        activeIndex = 0;
        // Loads player 0 after every player has been reset, so that ball and rest positions start
        // at the tee.
        loadPlayer(0);
    }

    private static void startHole(boolean fullStart) {
        roundOver = false;
        cpuShotIndex = 0;
        int[] position = ballPos;
        ballPos[1] = 0;
        position[0] = 0;
        resetPlayers();
        clubIndex = 0;
        swingType = 0;
        cursorPos = new int[3];
        cameraPos = new int[3];
        autoAim();
        focusOn(cursorPos);
        windSpeed = 0;
        int wind;
        // On course mode 0, holes up to 3 get fixed wind: none on hole 1 and speed 1 on the
        // others. Everywhere else the speed is drawn from a range set by the difficulty.
        if (chapter == 0 && holeNumber <= 3) {
            if (holeNumber != 1) {
                wind = 1;
                windSpeed = wind;
            }
        } else {
            int minWind;
            int maxWind;
            switch (gameDifficulty) {
                case 0:
                    minWind = 0;
                    maxWind = 3;
                    break;
                case 1:
                    minWind = 0;
                    maxWind = 6;
                    break;
                default:
                    minWind = 3;
                    maxWind = 9;
                    break;
            }
            wind = randomRange(minWind, maxWind);
            windSpeed = wind;
        }
        windDirection = 45 * randomInt(8);
        resetWind();
        turnState = 0;
        waitFrames = 0L;
        resultShowing = false;
        waitStart = 0L;
        resumeState = 0;
        topSpin = 0;
        sideSpin = 0;
        gimmeOffered = false;
        cheatEntryStep = 0;
        // Without a full start, the state, camera view and sound are left as they are, and only
        // the per-hole values above are reset.
        if (fullStart) {
            gamePhase = 0;
            setCloseView(false);
            dialogOpen = false;
            queueSound(chapter == 0 ? 1 : 2);
            setScreenMode(4);
            resetInput(10);
            redrawBackground = true;
            redrawScene = true;
        }
        switchPending = false;
        cpuShotIndex = 0;
        minimapRight = 2 + minimapWidth;
    }


	/**
	 * Kind at a 16.16 fixed-point position; anything outside the map counts as kind 6, the same
	 * value tileTypeAt gives past the tile map.
	 */
	private static int getTileKind(int[] value) {
		if (!isInsideMap(value)) {
			return 6;
		}
		return tileTypeAt(value[0] >> 16, value[1] >> 16);
	}

	// Terrain kind of the overlay layer at a pixel, or -1 outside the overlay
	private static int overlayTileType(int x, int y) {
		int localX = x - (overlayOriginX >> 16);
		int localY = y - (overlayOriginY >> 16);
		// The overlay is sampled at double resolution, so each 16-pixel overlay tile covers 8
		// screen pixels; e.g. localX 10 becomes px 20, tile column 1, bit column 4.
		if (localX >= 0 && localY >= 0 && localX < (overlayCols >> 1) * 16 && localY < (overlayRows >> 1) * 16) {
			int px = localX << 1;
			int py = localY << 1;
			int cell = (px >> 4) + (py >> 4) * overlayCols;
			int tile = overlayMap[cell] & 0xff;
			// Bit 7 of the tile flags marks a slope tile, which reports kind 1 as a whole without
			// a mask lookup.
			if ((tileFlags[tile] & 0x80) != 0) {
				return 1;
			}
			int bitX = px & 0xf;
			int bitY = py & 0xf;
			// Flip bits are packed four cells per byte, first cell in the top two bits: cell&3 of
			// 0 shifts by 6, of 3 by 0. Bit 0 mirrors X, bit 1 mirrors Y.
			int flip = (overlayAttrs[cell >> 2] >> (6 - ((cell & 3) << 1))) & 3;
			if ((flip & 1) != 0) {
				bitX = 16 - bitX - 1;
			}
			if ((flip & 2) != 0) {
				bitY = 16 - bitY - 1;
			}
			// Bit 15 of a mask row is the leftmost pixel. A clear bit takes the kind from the low
			// nibble of the flags, a set bit from the high nibble.
			if ((tileMasks[(tile << 4) + bitY] & 32768 >> bitX) == 0) {
				return tileFlags[tile] & 0xf;
			}
			return (tileFlags[tile] & 0xf0) >> 4;
		}
		return -1;
	}

	private static int tileTypeAt(int x, int y) {
		int overlay;
		// The overlay is looked up at a point pulled one eighth of the way back toward its origin;
		// with the origin at 0, pixel 80 samples overlay pixel 70. A hit there takes priority over
		// the base map.
		if ((overlay = overlayTileType(x - ((x - (overlayOriginX >> 16)) >> 3), y - ((y - (overlayOriginY >> 16)) >> 3))) >= 0) {
			return overlay;
		}
		int cell;
		// A negative or too-large cell index falls back to kind 6, like getTileKind outside the
		// map.
		if ((cell = (x >> 4) + (y >> 4) * boundsW) >= 0 && cell < tileIndex.length) {
			int tile = tileIndex[cell] & 0xff;
			if ((tileFlags[tile] & 0x80) != 0) {
				return 1;
			}
			int bitX = x & 0xf;
			int bitY = y & 0xf;
			int flip = (tileAttrs[cell >> 2] >> (6 - ((cell & 3) << 1))) & 3;
			if ((flip & 1) != 0) {
				bitX = 16 - bitX - 1;
			}
			if ((flip & 2) != 0) {
				bitY = 16 - bitY - 1;
			}
			if ((tileMasks[(tile << 4) + bitY] & 32768 >> bitX) == 0) {
				return tileFlags[tile] & 0xf;
			}
			return (tileFlags[tile] & 0xf0) >> 4;
		}
		return 6;
	}

	// Writes the surface normal at a fixed-point position into vector
	private static void surfaceNormalAt(int[] vector, int x, int y) {
		int px = x >> 16;
		int py = y >> 16;
		int cellX = px >> 4;
		int cellY = py >> 4;
		int cell = cellX + cellY * boundsW;
		if (px >= 0 && py >= 0 && cellX < boundsW && cellY < boundsH) {
			if (tileTypeAt(px, py) == 2) {
				int normalIndex;
				// Kind 2 takes its normal from an 8-pixel grid anchored at slopeGridX/slopeGridY, three
				// ints per cell; positions outside that grid fall through to the flat normal.
				if ((normalIndex = ((px - slopeGridX) / 8 + (py - slopeGridY) / 8 * gridCols) * 3) >= 0 && normalIndex < normals.length) {
					setVector(vector, fixedMul(normals[normalIndex + 0], 0), fixedMul(normals[normalIndex + 1], 0), normals[normalIndex + 2]);
					normalizeVector(vector);
					return;
				}
			} else {
				int tile = tileIndex[cell] & 0xff;
				if ((tileFlags[tile] & 0x80) != 0) {
					// Slope normals come from slopeIndex at twice the slope number, plus one when
					// the cell has any flip bit set.
					int slope = (tileFlags[tile] & 0x7f) << 1;
					if (((tileAttrs[cell >> 2] >> (6 - ((cell & 3) << 1))) & 3) != 0) {
						slope++;
					}
					int coord = slopeIndex[slope] * 3;
					setVector(vector, slopeNormals[coord], slopeNormals[coord + 1], slopeNormals[coord + 2]);
					normalizeVector(vector);
					return;
				}
			}
			// Default normal is fixedUnit, (0, 0, 1.0) in 16.16, pointing straight up.
			copyVector(vector, fixedUnit);
			return;
		}
		copyVector(vector, fixedUnit);
	}

	private static boolean isOnGreen(int[] value) {
		return tileTypeAt(value[0] >> 16, value[1] >> 16) == 2;
	}

	private static boolean isInsideMap(int[] value) {
		// worldWidth and worldHeight are in 16.16 fixed point (pixels times 65536), so the coordinates
		// are compared unshifted.
		return value[0] >= 0 && value[1] >= 0 && value[0] < worldWidth && value[1] < worldHeight;
	}

	private static int tournamentPlace() {
		computeRanking();
		int slot = 1;
		// The last unranked entry wins, not the first; it stays 1 when every one of the 8 ranks is
		// set.
		for (int i = 0; i < 8; i++) {
			if (rankOrder[i] == 0) {
				slot = i + 1;
			}
		}
		return slot;
	}

	// Shows the end-of-round messages one step at a time
	private static void updateResults() {
		// A negative timer means the current step has not run yet. Each step either arms the timer
		// to show something or leaves it negative so the step passes at once.
		if (phaseTimer < 0) {
			switch (resultsStep) {
				case 1: {
					int row = eventIndex / 6;
					// Each chapter owns one byte of bits with six stages used, so eventIndex 8
					// maps to bit 10.
					int bit = 1 << (eventIndex - row * 6 + (row << 3));
					if ((clearedEvents & bit) != 0) {
						break;
					}
					clearedEvents |= bit;
					byte reward;
					if ((reward = stageTable[stage + 12]) != 0) {
						int shift = 4 * (reward - 1);
						// Upgrades keep one 4-bit field per reward kind; a field already at 6 or
						// more gets nothing.
						if (((skillUpgrades & (15 << shift)) >> shift) < 6) {
							skillUpgrades += 2 << shift;
							showMessage(getString(121 + reward - 1),
									new StringBuffer().append(getString(124)).append(" ").append(getString(197 + reward - 1))
									.append(" +1").toString(), 0, 25);
							phaseTimer = 25;
						}
					}
					break;
				}
				case 2: {
					if (quickPlay || chapter != 0 || stage != 5 || tutorialState == 2) {
						break;
					}
					tutorialState = 2;
					String title = getString(282);
					showMessage(getString(88), title, 65536, 60);
					phaseTimer = 30;
					break;
				}
				case 3:
				case 4: {
					if (quickPlay) {
						break;
					}
					byte badge;
					int tier = (badge = unlockTable[eventIndex]) / 6;
					int index = badge - tier * 6;
					int bit = 1 << (index + (tier << 3));
					if (tier <= 1 && (unlockedEvents & bit) == 0) {
						unlockedEvent = badge;
						phaseTimer = 60;
						if (tier > unlockedChapter) {
							unlockedChapter = tier;
						}
						showBadge(tier, index);
					}
					unlockedEvents |= bit;
					break;
				}
				case 5:
					if (quickPlay || bestScoring >= scoringMode) {
						break;
					}
					bestScoring = scoringMode;
					phaseTimer = 60;
					break;
				case 6: {
					if (quickPlay) {
						break;
					}
					int ballType = playerStatus[1] & 0xfffffff;
					if (bestCpuBeaten < ballType) {
						bestCpuBeaten = ballType;
						phaseTimer = 60;
						String title = getString(282);
						showMessage(new StringBuffer().append(getString(25 + ballType - 1)).append(getString(283)).toString(), title, 65536,
								55);
					}
					break;
				}
				case 7:
					// 16191 is 0x3F3F: all six stages of chapters 0 and 1 cleared.
					if (quickPlay || clearedEvents != 16191 || completionShown) {
						break;
					}
					endingPending = true;
					phaseTimer = 60;
					showMessage(getString(293), getString(294), 65536, 55);
					completionShown = true;
					persistRecord(true);
					break;
				default:
					break;
			}
		}
		// The keys in mask 0x4020 skip the message currently shown.
		if ((keyState[2] & 0x4020) != 0) {
			phaseTimer = -1;
		}
		phaseTimer--;
		if (phaseTimer < 0) {
			// Step order differs by mode. Mode 5 runs 0,1,2,3 then jumps to 7; other modes skip 3
			// and run 4,5,6,7. The resultsStep++ below adds one to each value set here.
			switch (resultsStep) {
				case 2:
					if (gameType != 5) {
						resultsStep = 3;
					}
					break;
				case 3:
				case 6:
					resultsStep = 6;
					break;
				case 7:
					finishHole();
					break;
				default:
					break;
			}
			if (resultsStep == 0) {
				boolean keepResults = false;
				// On the last round the results screen stays when mode 4 has no winner or the
				// winner has no ball, and in mode 5 when tournamentPlace gives 1.
				if (holeNumber == lastHole) {
					if (gameType == 4) {
						int winner;
						keepResults = !((winner = findWinner()) >= 0 && (playerStatus[winner] & 0xfffffff) != 0);
					}
					if (gameType == 5) {
						keepResults = tournamentPlace() == 1;
					}
				}
				if (!keepResults) {
					finishHole();
				}
			}
			resultsStep++;
			phaseTimer = -1;
			resetInput(5);
		}
	}

	private static void finishHole() {
		if (holeNumber != lastHole) {
			nextHole = holeNumber;
			if (stage == 2) {
				// In stage 2, rounds up to 6 jump to a random round from 7 to 12, and later ones
				// jump straight to the last round.
				nextHole = holeNumber <= 6 ? randomRange(7, 12) : lastHole;
			} else if (stage == 4) {
				// jump past the next round of type 3, if there is one
				for (int r1 = holeNumber; r1 < 18; r1++) {
					if (getPar(r1) == 3) {
						nextHole = r1 + 1;
						break;
					}
				}
			} else {
				nextHole = nextHole + 1;
			}
			saveState();
			// Written after saveState so the saved state holds the round that was just set up.
			savedGame[6] = nextHole;
		} else {
			hasSavedGame = false;
		}
		persistRecord(true);
		gamePhase = 7;
		resetFlags();
		turnState = -1;
		showScorecard();
		resetInput(1);
	}

	private static void showBadge(int tier, int index) {
		String title = getString(282);
		String name = null;
		switch (tier) {
			case 0:
				name = getString(237 + index);
				break;
			case 1:
				name = getString(249 + index);
				break;
			case 2:
				name = getString(261 + index);
				break;
			default:
				break;
		}
		showMessage(new StringBuffer().append(name).append(getString(284)).toString(), title, 65536, 55);
	}

	// Returns the winning player, or -1 on a draw; 127 marks an unplayed hole
	private static int findWinner() {
		// Scores are signed bytes; 127 marks an unplayed hole and adds nothing.
		int totalA = 0;
		int totalB = 0;
		for (int i = 0; i < 18; i++) {
			totalA += holeScoresA[i] == 127 ? (byte) 0 : holeScoresA[i];
			totalB += holeScoresB[i] == 127 ? (byte) 0 : holeScoresB[i];
		}
		if (totalA == totalB) {
			return -1;
		}
		// Goal 1 means the lower total wins; every other goal means the higher total wins.
		switch (scoringMode) {
			case 1:
				if (totalA < totalB) {
					return 0;
				}
				return 1;
			default:
				if (totalA > totalB) {
					return 0;
				}
				return 1;
		}
	}

	private static void startEvent(int chapterIndex, int stageIndex) {
		eventIndex = chapterIndex * 6 + stageIndex;
		resetLevel();
		int settings = eventIndex << 1;
		clearScorecard = true;
		unlockedEvent = -1;
		playerStatus[0] = 0;
		chapter = chapterIndex;
		stage = stageIndex;
		quickPlay = false;
		// eventSettings holds two bytes per level, ball type then goal. Ball type 0 selects mode 5
		// with ball type 7 and goal 1.
		setGameMode(eventSettings[settings] == 0 ? 5 : 4);
		if (eventSettings[settings] == 0) {
			playerStatus[1] = 7;
			scoringMode = 1;
		} else {
			playerStatus[1] = eventSettings[settings];
			scoringMode = eventSettings[settings + 1];
		}
		stopMusic();
		queueSound(3);
		holesPlayed = 0;
		setupRound();
		if (gameType == 5)
			updateTournamentScores(true, holeNumber);
	}

	private static int powerLevel(int player) {
		// playerSkills packs three 4-bit levels: power in bits 0-3, spin in 4-7, grip in 8-11. For
		// example, 0x0321 gives power 1, spin 2, grip 3.
		return playerSkills[player] >> 0 & 0xf;
	}

	private static int spinLevel(int player) {
		return playerSkills[player] >> 4 & 0xf;
	}

	private static int gripLevel(int player) {
		return playerSkills[player] >> 8 & 0xf;
	}

	private static void setPowerLevel(int player, int value) {
		// Only the power nibble is replaced; spin and grip are kept.
		playerSkills[player] = (short) (playerSkills[player] & 0xfff0 | value & 0xf);
	}

	private static int meterAccel(boolean flag) {
		int kind;
		if ((kind = tileTypeAt(restPos[0] >> 16, restPos[1] >> 16)) == 0) {
			return roughMeterSteps[gripLevel(activeIndex)];
		}
		if (kind == 3) {
			return bunkerMeterSteps[gripLevel(activeIndex)];
		}
		// Kinds other than 0 and 3 use a fixed friction of 10240 (0.15625 in 16.16), whatever the
		// grip.
		return 10240;
	}

	private static void resetPlayer(int player) {
		// The top four bits of a ball type are flags, cleared here before the type is read.
		playerStatus[player] &= 0xfffffff;
		int type;
		if ((type = playerStatus[player]) == 0) {
			// Type 0 takes the upgrade nibbles as its attributes, truncated to 16 bits. Type 7
			// keeps whatever attributes it already had.
			playerSkills[player] = (short) skillUpgrades;
		} else if (type != 7) {
			playerSkills[player] = cpuSkillPresets[gameDifficulty * 6 + (type - 1)];
		}
		birdieHintBits = 0;
		playerStrokes[player] = 0;
	}

	private static int clubRange(int row, int col) {
		return clubRanges[activeIndex][row * 15 + col];
	}

	private static int clubReach(int row, int col) {
		return clubReaches[activeIndex][row * 15 + col];
	}

	private static int maxLaunchSpeed(int row, int col) {
		short factor = speedTable[row + 2 * powerLevel(activeIndex)];
		// The factor is 8.8 fixed point, so 384 scales the base by 1.5. Two strength entries per
		// power level mean row is 0 or 1.
		return clubSpeeds[row * 15 + col] * factor >> 8;
	}

	private static boolean isHuman(int player) {
		return (playerStatus[player] & 0xfffffff) == 0;
	}

	private static boolean isCpuPlayer(int player) {
		// Only 1 to 6 count, so type 7 and any value with flag bits set are excluded.
		return playerStatus[player] >= 1 && playerStatus[player] <= 6;
	}

	// Builds one 16-bit collision row per tile line from the mask sprite
	private static void loadTileMasks() {
		Sprite data = new Sprite();
		data.load(readEntry(1), 0);
		releaseEntry(1);
		System.gc();
		tileMasks = new short[16 * data.frameCount];
		// A mask sprite stored with an inverted palette is complemented, so a set bit always has
		// the same meaning.
		boolean inverted = data.palette[0][0] == -1;
		for (int tile = 0; tile < data.frameCount; tile++) {
			int src = tile * 32;
			int dst = tile * 16;
			for (int line = 0; line < 16; line++) {
				// 32 bytes per tile, two per line, high byte first.
				byte high = data.maskData[src + line * 2 + 0];
				byte low = data.maskData[src + line * 2 + 1];
				if (inverted) {
					tileMasks[dst + line] = (short) (~low & 0xff | (~high & 0xff) << 8);
				} else {
					tileMasks[dst + line] = (short) (low & 0xff | (high & 0xff) << 8);
				}
			}
		}
		System.gc();
	}

	// Little-endian 16-bit value from the level data stream
	private static short readShort() {
		// Low byte first, which relies on Java's left-to-right evaluation of the two readPos++;
		// bytes 0x34, 0x12 give 0x1234.
		return (short) ((dataStream[readPos++] & 0xff) + ((dataStream[readPos++] & 0xff) << 8));
	}

	private static void loadLevelPart(int level, int part) {
		switch (part) {
			case 0: {
				openArchive(new StringBuffer().append("/h").append(level / 9).toString());
				// Nine levels per archive, each with six entries in the order tile map, level
				// data, height data, overlay map, tile attributes, overlay attributes.
				int base = level % 9 * 6;
				tileIndex = readEntry(0 + base);
				tileAttrs = readEntry(4 + base);
				dataStream = readEntry(1 + base);
				heightBytes = readEntry(2 + base);
				overlayMap = readEntry(3 + base);
				overlayAttrs = readEntry(5 + base);
				closeArchive();
				return;
			}
			case 1:
				// Width and height sit in the third- and second-to-last bytes of each map, so part
				// 0 must have run first.
				boundsW = tileIndex[tileIndex.length - 3] & 0xff;
				boundsH = tileIndex[tileIndex.length - 2] & 0xff;
				overlayCols = overlayMap[overlayMap.length - 3] & 0xff;
				overlayRows = overlayMap[overlayMap.length - 2] & 0xff;
				return;
			case 2: {
				openArchive("/m");
				tileFlags = readEntry(2);
				releaseEntry(2);
				tileSprites = new Sprite();
				tileSprites.load(readEntry(0), 0);
				releaseEntry(0);
				loadTileMasks();
				closeArchive();
				System.gc();
				return;
			}
			case 3:
				return;
			case 4: {
				// Needs boundsW/H from part 1 and the streams from part 0. Part 0's stream and
				// heights are dropped at the end, so this part can run only once per load.
				worldWidth = boundsW * 16 * 65536;
				worldHeight = boundsH * 16 * 65536;
				readPos = 0;
				holePos = new int[3];
				holePos[0] = scaleValue(readShort() << 16);
				holePos[1] = scaleValue(readShort() << 16);
				teePos = new int[3];
				teePos[0] = scaleValue(readShort() << 16);
				teePos[1] = scaleValue(readShort() << 16);
				overlayOriginX = scaleValue(readShort() << 16);
				overlayOriginY = scaleValue(readShort() << 16);
				slopeGridX = scaleValue(readShort());
				slopeGridY = scaleValue(readShort());
				gridCols = dataStream[readPos++];
				gridRows = dataStream[readPos++];
				int waypointCount;
				holeWaypoints = new int[waypointCount = dataStream[readPos++] & 0xff][];
				for (int i = 0; i < waypointCount; i++) {
					holeWaypoints[i] = new int[3];
					holeWaypoints[i][0] = scaleValue(readShort() << 16);
					holeWaypoints[i][1] = scaleValue(readShort() << 16);
					holeWaypoints[i][2] = 0;
				}
				// The first waypoint is always replaced by the target, so the stream must hold at
				// least one.
				copyVector(holeWaypoints[0], holePos);
				segmentCount = dataStream[readPos++] & 0xff;
				// The segments array holds at most 10 entries of four values each.
				for (int i = 0; i < segmentCount; i++) {
					holeSegments[(i << 2) + 0] = scaleValue(readShort() << 16);
					holeSegments[(i << 2) + 1] = scaleValue(readShort() << 16);
					holeSegments[(i << 2) + 2] = scaleValue(readShort() << 16);
					holeSegments[(i << 2) + 3] = scaleValue(readShort() << 16);
				}
				heightMap = new short[gridCols * gridRows];
				for (int i = 0; i < heightMap.length; i++) {
					// Heights are stored inverted; depth is 255 minus the byte.
					heightMap[i] = (short) (255 - (heightBytes[i] & 0xff));
				}
				heightBytes = null;
				dataStream = null;
				System.gc();
				return;
			}
			case 5:
				buildScaledImage();
				break;
			default:
				break;
		}
	}

	// Step 0 releases the level; the other steps load it piece by piece
	private static void loadStep(int step) {
		switch (step) {
			case 0:
				stopMusic();
				gimmeOffered = false;
				tileIndex = null;
				overlayMap = null;
				tileMasks = null;
				tileFlags = null;
				tileSprites = null;
				heightMap = null;
				normals = null;
				slopeColors = null;
				// Needs cpuShots and entrantNames already allocated; step 10 creates cpuShots.
				for (int i = 0; i < cpuShots.length; i++) {
					cpuShots[i] = null;
				}
				dialogLineBreaks = null;
				hudLabel = null;
				resultLine = null;
				resultTitle = null;
				for (int i = 0; i < 8; i++) {
					entrantNames[i] = null;
				}
				placeLabels = null;
				System.gc();
				return;
			case 9:
				buildMesh();
				return;
			case 10:
				// The spin and power tables are chosen from the power level, so resetPlayer must
				// set the attributes first.
				for (int player = 0; player < 2; player++) {
					resetPlayer(player);
					int power = powerLevel(player);
					clubReaches[player] = clubReachSets[power];
					clubRanges[player] = clubRangeSets[power];
				}
				startHole(false);
				activeIndex = 1;
				copyVector(ballPos, teePos);
				cpuShots = new int[100][];
				cpuStrokes = 0;
				cpuShotIndex = 0;
				cpuShotsPlanned = false;
				return;
			case 17:
				holesPlayed++;
				gamePhase = 0;
				queueSound(5);
				footerText = new StringBuffer().append(getString(35 + chapter)).append("\n").append(getString(134)).append(" ").append(holeNumber)
						.toString();
				menuTable[menuOffsets[16] + 4] = (short) ((playerStatus[1] & 0xfffffff) != 0 && gameType != 5 ? 80 : 16383);
				break;
			default:
				if (step >= 11 && step < 17) {
					if (cpuShotsPlanned) {
						return;
					}
					if (stepCpuPlan()) {
						cpuShotsPlanned = true;
						return;
					}
					if (modeFrame == 16) {
						modeFrame--;
						return;
					}
					break;
				}
				if (step >= 1) {
					if (step > 8) {
						return;
					}
					// Steps 1 to 8 run level parts 0 to 7. Normal chapters have 18 rounds each,
					// but chapter 2 maps its rounds through chapter2Holes.
					int level = chapter * 18 + holeNumber - 1;
					if (chapter == 2) {
						level = chapter2Holes[holeNumber - 1];
					}
					loadLevelPart(level, step - 1);
					return;
				}
				break;
		}
	}

	private static boolean isClubMissing(int row, int col) {
		return clubInBag[row * 15 + col] == 0;
	}

	private static void pickClub(int limit) {
		int col = 0;
		// The scan has no upper bound, so the row must contain a blocked column.
		while (true) {
			clubIndex = col;
			if (!isClubMissing(swingType, clubIndex)) {
				break;
			}
			col = clubIndex + 1;
		}
		// After the first blocked column, moves to each later blocked column until one's limit
		// falls below the given limit.
		for (int next = clubIndex + 1; next < 15; next++) {
			if (!isClubMissing(swingType, next)) {
				if (lieClubRange(swingType, next) < limit) {
					return;
				}
				clubIndex = next;
			}
		}
	}


    // Runs the flight and roll simulation of one shot; the outcome code is left in shotResult and returned.
    private static int simulateStroke(final int aRoute, final int aStage, int aPower, final int[] aPath, final int aHeading, final boolean aSteerFlag, final boolean aScoreOnly, final boolean aHintMode, final boolean aRecord, final boolean aCompact, final boolean aResume) {
        // clubBackspin and clubLofts hold 15 entries per route, indexed by aRoute * 15 + aStage;
        // the per-tile tables below use 7 entries per route instead.
        final int offsetFixed = clubBackspin[aRoute * 15 + aStage] << 16;
        final int steerX = clubLofts[aRoute * 15 + aStage] << 16;
        // The cell stays -1 until the first tile-5 bounce stores one, so that bounce is not
        // treated as a repeat.
        lastTreeCell[0] = -1;
        lastTreeCell[1] = -1;
        // With aResume the setup is skipped and the run continues from whatever state the static
        // fields already hold, including pathLength and phase.
        if (!aResume) {
            if (!aHintMode) {
                aPower = scaleByTerrain(aPower);
            }
            final int scaledPower = aPower * (maxLaunchSpeed(aRoute, aStage) << 16) / 100;
            shotResult = 0;
            replayIndex = 0;
            replayStep = 2;
            // 10000 means no capture step has been found yet; resolveCollision lowers it, and the
            // check after the loop turns any lower value into shotResult 3.
            captureStep = 10000;
            pathLength = 0;
            // 1000 equals history.length and means the index is not set yet; only the aCompact
            // branch and the tail fill these in.
            rollStartStep = 1000;
            holedStep = 1000;
            holeCamRun = 0;
            holeCamStart = 0;
            // -1 means no record inside the map yet; recordHistory updates it.
            holeCamEnd = -1;
            missCued = false;
            // The start point becomes history[0], which shotDistance measures from at the end.
            recordHistory(aPath);
            ballPos[2] = heightAt(ballPos);
            scratchVecA[0] = cosLookup(aHeading) << 4;
            scratchVecA[1] = -sinLookup(aHeading) << 4;
            launchAngle = steerX;
            final int launchSpeed = fixedMul(scaledPower, fixedDiv(3932160, 5767168));
            final int spinRatio = fixedDiv(3932160, offsetFixed);
            final int spin = fixedMul(fixedMul(205887, 9175), spinRatio);
            setVector(windForce, 0, 0, 0);
            if (aSteerFlag) {
                setVector(windForce, 65536 * windSpeed, 0, 0);
                rotateVector(windForce, windDirection);
                windForce[1] = -windForce[1];
            }
            setVector(spinVec, 0, 0, 65536);
            // Spin axis is the vertical crossed with the horizontal aim direction, so it lies flat
            // and at a right angle to the shot.
            crossVector(spinVec, spinVec, scratchVecA);
            scaleVector(spinVec, -spin);
            copyVector(simPosition, aPath);
            copyVector(simVelocity, scratchVecA);
            // launchAngle becomes a whole number; when it is 0 the shot skips flight and starts rolling
            // at once.
            launchAngle = fixedDiv(655360, launchAngle) >> 16;
            simVelocity[2] = sinDegrees(launchAngle);
            simVelocity[0] = fixedMul(cosDegrees(launchAngle), simVelocity[0]);
            simVelocity[1] = fixedMul(cosDegrees(launchAngle), simVelocity[1]);
            scaleVector(simVelocity, launchSpeed);
            setVector(launchDir, scratchVecA[0], scratchVecA[1], 0);
            // phase 0 is flight, 1 is rolling, and 2 is set once resolveCollision reaches the
            // target.
            if (launchAngle == 0) {
                startRolling();
                simPosition[2] = heightAt(simPosition);
                rollStartStep = 0;
            }
            else {
                phase = 0;
            }
            groundContact = false;
            groundHits = 0;
            cupHits = 0;
        }
        final int[] prevPos = new int[3];
        copyVector(prevPos, simPosition);
        int steps = 0;
        boolean stopped = false;
        int horizSpeed;
        do {
            switch (phase) {
                case 0: {
                    final int speedLen = vectorLength(simVelocity);
                    final int spinLen = fixedDiv(speedLen, vectorLength(spinVec));
                    final int dragBase = fixedMul(fixedMul(fixedMul(1018, 2407), speedLen), speedLen);
                    final int dragScale = fixedDiv(6635, fixedMul(dragBase, 1008));
                    final int liftCoeff = 4547 + fixedMul(spinLen, 64744);
                    final int dragCoeff = fixedMul(spinLen, 12384) + fixedMul(96012, fixedMul(spinLen, spinLen));
                    final int drag = fixedMul(dragCoeff, dragScale);
                    final int lift = fixedMul(liftCoeff, dragScale);
                    setVector(force, 0, 0, -2108555);
                    final int dragForce = -fixedMul(2108555, drag);
                    copyVector(scratchVecB, simVelocity);
                    normalizeVector(scratchVecB);
                    scaleVector(scratchVecB, dragForce);
                    addVector(force, scratchVecB);
                    windForce[2] = fixedMul(2108555, lift);
                    addVector(force, windForce);
                    // scratchVecB ends up as old plus new velocity, so the position step uses both
                    // ends of the interval, as applyRolling does with its explicit average.
                    copyVector(scratchVecB, simVelocity);
                    scaleVector(force, 6553);
                    addVector(simVelocity, force);
                    addVector(scratchVecB, simVelocity);
                    scaleVector(scratchVecB, 32768);
                    scaleVector(scratchVecB, 6553);
                    addVector(simPosition, scratchVecB);
                    // groundContact is set on a ground contact; rolling only begins on a later flight
                    // step once more than two contacts are counted.
                    if (groundContact) {
                        if (groundHits > 2) {
                            startRolling();
                        }
                        groundContact = false;
                    }
                    break;
                }
                case 1:
                case 2: {
                    int tileKind;
                    // Hint mode never reads the map: tile kind is 1 for a shot that flew and 2 for
                    // one that started rolling.
                    if (aHintMode) {
                        if (launchAngle != 0) {
                            tileKind = 1;
                        }
                        else {
                            tileKind = 2;
                        }
                    }
                    else {
                        // Kinds 4 and 6 end the run with shotResult 1 or 2, but only after this step
                        // completes, because stopped is checked in the loop condition.
                        if ((tileKind = getTileKind(simPosition)) == 4) {
                            stopped = true;
                            shotResult = 1;
                        }
                        if (tileKind == 6) {
                            stopped = true;
                            shotResult = 2;
                        }
                    }
                    if (aHintMode) {
                        copyVector(groundNormal, fixedUnit);
                    }
                    else {
                        surfaceNormalAt(groundNormal, simPosition[0], simPosition[1]);
                        // Doubling z before normalizing weights the vertical part more; a purely
                        // vertical result is left untouched.
                        if (groundNormal[0] != 0 || groundNormal[1] != 0) {
                            groundNormal[2] <<= 1;
                            normalizeVector(groundNormal);
                        }
                    }
                    applyRolling(aRoute, tileKind);
                    break;
                }
                default:
                    break;
            }
            // Leaving the map ends the run with shotResult 2; hint mode ignores map bounds.
            if (!isInsideMap(simPosition) && !aHintMode) {
                shotResult = 2;
                break;
            }
            if (aRecord && phase == 0) {
                // Needs pathLength >= 1, which the recordHistory(aPath) call in setup provides;
                // once history is full pathLength stays at 1000, so index 999 is still valid.
                final int[] previous = history[pathLength - 1];
                final int tileKind = getTileKind(simPosition);
                final int[] aPos = new int[3];
                aPos[0] = simPosition[0] >> 16 >> 4;
                aPos[1] = simPosition[1] >> 16 >> 4;
                // Bounces off kind 5 only while descending, at height 1048576 or below, after
                // moving horizontally, and in a cell (position >> 20) other than the last one
                // bounced in.
                if (previous[2] > simPosition[2] && tileKind == 5 && (aPos[0] != lastTreeCell[0] || aPos[1] != lastTreeCell[1]) && simPosition[2] <= 1048576
                        && (previous[0] != simPosition[0] || previous[1] != simPosition[1])) {
                    treeHit = true;
                    copyVector(lastTreeCell, aPos);
                    copyVector(aPos, simPosition);
                    subVector(aPos, previous);
                    // The bounce direction is turned by randomInt(60) - 30 degrees, so repeated
                    // runs of the same shot can differ.
                    rotateVector(aPos, randomInt(60) - 30);
                    normalizeVector(aPos);
                    setVector(spinVec, 0, 0, 0);
                    // This is the reflection v - 2(v.n)n about the turned direction; spin is
                    // cleared first and the result is scaled down after.
                    scaleVector(aPos, dotVector(simVelocity, aPos) << 1);
                    subVector(simVelocity, aPos);
                    scaleVector(simVelocity, 16384);
                }
            }
            // Ground impact in flight: velocity is split into a normal part (normalSpeed) and a
            // tangential part, each damped by the tile's entries in terrainBounce and terrainFriction.
            if (simPosition[2] < 0 && phase == 0) {
                if (aHintMode) {
                    copyVector(groundNormal, fixedUnit);
                }
                else {
                    surfaceNormalAt(groundNormal, simPosition[0], simPosition[1]);
                }
                final int tileKind = aHintMode ? 1 : getTileKind(simPosition);
                if (tileKind == 4) {
                    shotResult = 1;
                    break;
                }
                if (tileKind == 6) {
                    shotResult = 2;
                    break;
                }
                final int normalSpeed = dotVector(simVelocity, groundNormal);
                copyVector(scratchVecA, groundNormal);
                scaleVector(scratchVecA, normalSpeed);
                subVector(simVelocity, scratchVecA);
                crossVector(scratchVecA, groundNormal, simVelocity);
                crossVector(scratchVecB, groundNormal, spinVec);
                final int friction = terrainFriction[aRoute * 7 + tileKind];
                final int keepFactor = fixedMul(32768, fixedMul(458752, friction) - 327680);
                scaleVector(scratchVecB, 65536 - friction);
                scaleVector(simVelocity, keepFactor);
                addVector(simVelocity, scratchVecB);
                final int spinLoss = fixedMul(165536, friction - 65536);
                scaleVector(scratchVecA, spinLoss);
                addVector(spinVec, scratchVecA);
                final int bounce = fixedMul(normalSpeed, terrainBounce[aRoute * 7 + tileKind]);
                copyVector(scratchVecA, groundNormal);
                scaleVector(scratchVecA, bounce);
                subVector(simVelocity, scratchVecA);
                setVector(windForce, 0, 0, 0);
                // A rebound whose upward speed is between 0 and 2000 switches to rolling;
                // score-only runs never do.
                if (simVelocity[2] >= 0 && simVelocity[2] <= 2000 && !aScoreOnly) {
                    startRolling();
                }
                simPosition[2] = 0;
                groundContact = true;
                // Spin is cleared only on the first contact.
                if (groundHits++ == 0) {
                    setVector(spinVec, 0, 0, 0);
                }
                // Score-only runs stop at the first landing, so shotDistance is the carry distance.
                if (aScoreOnly) {
                    break;
                }
            }
            // Target contact is checked only after a ground contact or while rolling, never during
            // clean flight.
            if (!aHintMode && (groundContact || phase != 0)) {
                resolveCollision(simVelocity, simPosition, prevPos);
                if (shotResult == 3) {
                    break;
                }
            }
            // rollStartStep records the first rolling step and holedStep the capture step, both as
            // history indexes.
            if (aCompact) {
                if (rollStartStep == 1000 && phase == 1) {
                    rollStartStep = pathLength;
                }
                if (holedStep == 1000 && shotResult == 3) {
                    holedStep = pathLength;
                }
                recordHistory(simPosition);
            }
            copyVector(prevPos, simPosition);
            setVector(scratchVecB, simVelocity[0], simVelocity[1], 0);
        } while (((horizSpeed = vectorLength(scratchVecB)) >= 16348 || launchAngle == 0 && (horizSpeed >= 8194 || phase == 1 && isNearTarget(simPosition, simVelocity))) && ++steps < 300 && !stopped);
        puttOverhit = 0;
        if (captureStep < 10000) {
            shotResult = 3;
            if (holedStep == 1000) {
                holedStep = pathLength;
            }
        }
        recordHistory(simPosition);
        if (aCompact && !aScoreOnly) {
            // Trailing copies of the final position make the replay linger: 20 records, or 2 when
            // the shot ended on kind 4 or 6. recordHistory drops any beyond 1000.
            int extra = 20;
            if (shotResult == 1 || shotResult == 2) {
                extra = 2;
            }
            for (int j = 0; j < extra; ++j) {
                recordHistory(simPosition);
            }
        }
        // Straight-line distance from start to final record; carryForPower returns this.
        shotDistance = distanceBetween(history[0], history[pathLength - 1]);
        return shotResult;
    }
    
    /**
     * spinPush is the direction of travel multiplied as a complex number by (topSpin, sideSpin),
     * which rotates and scales it. It is pushed on each rolling step while spinPushTicks counts down
     * from 20.
     */
    private static void startRolling() {
        phase = 1;
        spinPushTicks = 20;
        copyVector(scratchVecA, simVelocity);
        normalizeVector(scratchVecA);
        spinPush[0] = topSpin * scratchVecA[0] - sideSpin * scratchVecA[1];
        spinPush[1] = topSpin * scratchVecA[1] + sideSpin * scratchVecA[0];
        spinPush[2] = 0;
    }
    
    private static boolean isNearTarget(final int[] aPos, final int[] aVel) {
        // Offsets are shifted right by 8 before squaring so the squares fit in a long.
        final long holeDx = holePos[0] - aPos[0] >> 8;
        final long holeDy = holePos[1] - aPos[1] >> 8;
        final long holeDistSq = holeDx * holeDx + holeDy * holeDy;
        // puttOverhit > 0 disables both the proximity test and the snap.
        if (puttOverhit > 0) {
            return false;
        }
        // Inside 200024 the ball counts as near; inside 19078 its velocity is also redirected at
        // the target.
        if (holeDistSq < 200024L) {
            if (holeDistSq < 19078L) {
                steerToHole(aPos, aVel);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Points the horizontal velocity at holePos while keeping its horizontal speed. If the
     * result is below 65536 it is raised by fixedMul(v, 170393).
     */
    private static void steerToHole(final int[] aPos, final int[] aVel) {
        final long holeDx = holePos[0] - aPos[0] >> 8;
        final long holeDy = holePos[1] - aPos[1] >> 8;
        final long holeDist = sqrtEstimate(holeDx * holeDx + holeDy * holeDy);
        final long velX = aVel[0] >> 8;
        final long velY = aVel[1] >> 8;
        final long groundSpeed = sqrtEstimate(velX * velX + velY * velY);
        aVel[0] = (int)(holeDx * groundSpeed / holeDist) << 8;
        aVel[1] = (int)(holeDy * groundSpeed / holeDist) << 8;
        setVector(scratchVecB, aVel[0], aVel[1], 0);
        if (vectorLength(scratchVecB) < 65536) {
            aVel[0] += fixedMul(aVel[0], 170393);
            aVel[1] += fixedMul(aVel[1], 170393);
        }
    }
    
    /**
     * Extends the step from aPrev to aCur by a 20480 lead along the direction of travel. It then
     * solves |P0 + t(P1 - P0)|^2 = r^2 around holePos, with r^2 = 13953 for capture and 25003
     * for the rim.
     */
    private static void resolveCollision(final int[] aVel, final int[] aCur, final int[] aPrev) {
        final int travelAngle = angleOf(aCur[0] - aPrev[0], aCur[1] - aPrev[1]);
        final long leadX = 20480 * cosLookup(travelAngle) >> 12;
        final long leadY = -20480 * sinLookup(travelAngle) >> 12;
        final long fromDx = aPrev[0] + leadX - holePos[0];
        final long fromDy = aPrev[1] + leadY - holePos[1];
        final long curDx = aCur[0] - holePos[0];
        final long curDy = aCur[1] - holePos[1];
        final long toDx = curDx + leadX;
        final long toDy = curDy + leadY;
        // Cheap rejection: if either axis stays more than 40480 away at both ends of the step, no
        // intersection is computed.
        if (Math.min(Math.abs((int)fromDy), Math.abs((int)toDy)) > 40480) {
            return;
        }
        if (Math.min(Math.abs((int)fromDx), Math.abs((int)toDx)) > 40480) {
            return;
        }
        final long p0x = fromDx >> 8;
        final long p0y = fromDy >> 8;
        final long p1x = toDx >> 8;
        final long p1y = toDy >> 8;
        // Quadratic terms: quadA = |d|^2, quadB = 2 P0.d, p0LenSq = |P0|^2.
        final long quadA = (p1x - p0x) * (p1x - p0x) + (p1y - p0y) * (p1y - p0y);
        final long quadB = (p1x - p0x) * p0x + (p1y - p0y) * p0y << 1;
        final long p0LenSq = p0x * p0x + p0y * p0y;
        boolean snapped = false;
        if (quadA != 0L) {
            boolean inside = phase == 2;
            boolean deep = false;
            if (!inside) {
                final long curScaledX = curDx >> 8;
                final long curScaledY = curDy >> 8;
                // An endpoint already inside the capture radius counts as captured without solving
                // the quadratic (deep).
                if (curScaledX * curScaledX + curScaledY * curScaledY < 13953L) {
                    inside = true;
                    deep = true;
                }
                else {
                    // closestT is the parameter of the closest approach, scaled so 256 is the step's
                    // end; the test only counts if it falls inside 0..256.
                    final long closestT = -(quadB << 7) / quadA;
                    final long p0Weight = 256L - closestT;
                    final long closestX = p0Weight * p0x + closestT * p1x >> 8;
                    final long closestY = p0Weight * p0y + closestT * p1y >> 8;
                    inside = closestX * closestX + closestY * closestY < 13953L && closestT >= 0L && closestT <= 256L;
                }
                if (puttOverhit > 0) {
                    inside = false;
                    deep = false;
                }
            }
            long quadC;
            int reboundScale;
            if (inside) {
                quadC = p0LenSq - 13953L;
                reboundScale = 128;
                phase = 2;
                // captureStep keeps the earliest capture step, and the velocity is snapped toward the
                // target only on that first capture.
                if (captureStep > pathLength) {
                    captureStep = pathLength;
                    steerToHole(aCur, aVel);
                    snapped = true;
                }
                if (deep) {
                    return;
                }
            }
            else {
                quadC = p0LenSq - 25003L;
                reboundScale = 100;
            }
            long quadDisc;
            // A negative discriminant means no crossing; in phase 2 it is clamped to 0 so the ball
            // is still placed.
            if ((quadDisc = quadB * quadB - (quadA * quadC << 2)) < 0L) {
                if (phase != 2) {
                    return;
                }
                quadDisc = 0L;
            }
            final long discRoot = sqrtEstimate(quadDisc);
            final long negB = -quadB;
            // Roots are scaled by << 9 then divided by a, giving t times 1024; t = 1024 is the end
            // of the extended step.
            int entryT = (int)((negB + discRoot << 9) / quadA);
            int exitT = (int)((negB - discRoot << 9) / quadA);
            if (entryT > exitT) {
                final int swap = entryT;
                entryT = exitT;
                exitT = swap;
            }
            if (entryT > 1024) {
                if (phase != 2) {
                    return;
                }
                exitT = 1024;
            }
            if (exitT < 0) {
                if (phase != 2) {
                    return;
                }
                exitT = 0;
            }
            if (exitT > 1024) {
                return;
            }
            // The ball is moved to the far crossing point only in phase 2 with puttOverhit 0, or on
            // the first hit.
            if (puttOverhit == 0 && phase == 2 || cupHits < 1) {
                aCur[0] = (int)(aPrev[0] + ((p1x - p0x) * exitT / 1024L << 8));
                aCur[1] = (int)(aPrev[1] + ((p1y - p0y) * exitT / 1024L << 8));
            }
            if (snapped) {
                return;
            }
            ++cupHits;
            if (puttOverhit == 0 || cupHits <= 1) {
                long toHoleX = holePos[0] - aCur[0];
                long toHoleY = holePos[1] - aCur[1];
                if (puttOverhit != 0) {
                    long holeDist;
                    if ((holeDist = sqrt(toHoleX * toHoleX + toHoleY * toHoleY)) == 0L) {
                        holeDist = 1L;
                    }
                    toHoleX = (toHoleX << 16) / holeDist;
                    toHoleY = (toHoleY << 16) / holeDist;
                    copyVector(tmpDir, aVel);
                    tmpDir[2] = 0;
                    normalizeVector(tmpDir);
                    if ((tmpDir[0] * toHoleX + tmpDir[1] * toHoleY >> 16) < -65000L) {
                        final int deflectAngle = (randomRange(0, 1) == 0 ? 1 : -1) * (randomRange(341, 682) * 360 / 4096);
                        rotateVector(tmpDir, deflectAngle);
                        toHoleX = -tmpDir[0];
                        toHoleY = -tmpDir[1];
                    }
                }
                long dirLen;
                if ((dirLen = sqrt(toHoleX * toHoleX + toHoleY * toHoleY)) == 0L) {
                    dirLen = 1L;
                }
                final long unitX = (toHoleX << 16) / dirLen;
                final long unitY = (toHoleY << 16) / dirLen;
                // radialSpeed is the velocity component along the unit direction to the target.
                final long radialSpeed = aVel[0] * unitX + aVel[1] * unitY >> 16;
                if (puttOverhit != 0) {
                    reboundScale = 256;
                }
                // The normal component is removed with restitution reboundScale / 256: 128 when captured,
                // 100 at the rim, 256 when puttOverhit is set. For example, reboundScale = 128 removes 1.5
                // times the component.
                if (puttOverhit == 1 || phase == 2) {
                    final long impulseX = (radialSpeed * unitX >> 16) * (256 + reboundScale) / 256L;
                    final long impulseY = (radialSpeed * unitY >> 16) * (256 + reboundScale) / 256L;
                    aVel[0] -= (int)impulseX;
                    aVel[1] -= (int)impulseY;
                }
            }
            return;
        }
        // A zero-length step can only capture if already in phase 2 or within 10 of the capture
        // radius squared.
        if (phase != 2 && p0LenSq - 13953L > 10L) {
            return;
        }
        phase = 2;
        shotResult = 3;
        if (captureStep > pathLength) {
            captureStep = pathLength;
        }
    }
    
    private static void applyRolling(final int aRoute, final int aStage) {
        // On tile kind 3 gravity keeps its full direction and the boost is not applied.
        final boolean inBunker = getTileKind(simPosition) == 3;
        final int velNormal = dotVector(simVelocity, groundNormal);
        copyVector(scratchVecB, simVelocity);
        copyVector(scratchVecA, groundNormal);
        scaleVector(scratchVecA, velNormal);
        addVector(scratchVecB, scratchVecA);
        setVector(force, 0, 0, -2108555);
        if (!inBunker) {
            final int gravityNormal = dotVector(force, groundNormal);
            copyVector(scratchVecA, groundNormal);
            scaleVector(scratchVecA, gravityNormal);
            subVector(force, scratchVecA);
        }
        if (spinPushTicks-- > 0 && !isInCupArea(simPosition) && !inBunker) {
            addVector(force, spinPush);
        }
        // Rolling resistance comes from rollResistance per route and tile kind, and is eight times
        // stronger after a hit when puttOverhit is 1.
        int rollResist = rollResistance[aRoute * 7 + aStage];
        if (puttOverhit == 1 && cupHits >= 1) {
            rollResist <<= 3;
        }
        scaleVector(scratchVecB, rollResist);
        subVector(force, scratchVecB);
        final long oldVelX = simVelocity[0];
        final long oldVelY = simVelocity[1];
        scaleVector(force, 6553);
        addVector(simVelocity, force);
        // For shots that started rolling, a negative dot product with the launch direction means
        // the ball has reversed, so it is stopped dead.
        if (puttOverhit == 0 && phase != 2 && !isNearTarget(simPosition, simVelocity) && launchAngle == 0
                && (fixedDiv(fixedMul(vectorLength(simVelocity), vectorLength(launchDir)), dotVector(simVelocity, launchDir)) >> 4) < 0) {
            setVector(simVelocity, 0, 0, 0);
            return;
        }
        // Position advances by the mean of the old and new horizontal velocity.
        final int avgX = (int)((simVelocity[0] + oldVelX) / 2L);
        final int avgY = (int)((simVelocity[1] + oldVelY) / 2L);
        simPosition[0] += fixedMul(avgX, 6553);
        simPosition[1] += fixedMul(avgY, 6553);
    }
    
    /**
     * Writes are dropped once 1000 records exist, but pathLength then stays at 1000, so
     * history[pathLength - 1] stays valid.
     */
    private static void recordHistory(final int[] aState) {
        if (pathLength >= history.length) {
            return;
        }
        history[pathLength] = new int[3];
        copyVector(history[pathLength], aState);
        if (isInCupArea(aState)) {
            // holeCamStart, holeCamEnd and holeCamRun describe the latest unbroken run of records
            // inside the map: its first index, last index and length. Index 0 alone is reported as
            // -1.
            if (pathLength > 0 && !isInCupArea(history[pathLength - 1])) {
                holeCamRun = 0;
            }
            if (holeCamRun == 0) {
                holeCamStart = pathLength;
            }
            ++holeCamRun;
            holeCamEnd = pathLength;
            if (holeCamEnd == 0) {
                holeCamEnd = -1;
            }
        }
        ++pathLength;
    }
    
    /**
     * Moves cursorPos along the line from restPos so its distance equals the full-power value
     * for the level; a zero distance is treated as 1.
     */
    private static void aimAtFullRange() {
        long targetDist;
        if ((targetDist = distanceBetween(restPos, cursorPos)) == 0L) {
            targetDist = 1L;
        }
        final long clubMaxRange = rangeAtPower(swingType, clubIndex, scaleByTerrain(100));
        final long aimDx = cursorPos[0] - restPos[0];
        final long aimDy = cursorPos[1] - restPos[1];
        final int[] targetForX = cursorPos;
        targetForX[0] = restPos[0] + (int)(aimDx * clubMaxRange / targetDist);
        final int[] targetForY = cursorPos;
        targetForY[1] = restPos[1] + (int)(aimDy * clubMaxRange / targetDist);
        aimLengthSpeed = (angularVelocity = 0);
    }
    
    // Binary search over the shot power (0..100) for the given distance.
    private static int powerForDistance(final int aDist, final boolean aBool) {
        // lowDist and highDist bracket the value range still searched. A target outside that bracket
        // returns -1. The search assumes the value grows with the percentage.
        int lowDist = 0;
        int highDist;
        if (aBool) {
            highDist = clubRange(swingType, clubIndex) << 16;
        } else {
            highDist = clubReach(swingType, clubIndex);
        }
        int lowPct = 0;
        int highPct = 100;
        while (lowPct < highPct) {
            if (aDist < lowDist || aDist > highDist) {
                return -1;
            }
            final int midPct = lowPct + highPct >> 1;
            final int midDist = aBool ? distanceAtSpeed(swingType, clubIndex, midPct) : reachAtPower(swingType, clubIndex, midPct);
            // Returns the upper bound once the interval can no longer shrink.
            if (lowPct == midPct || highPct == midPct) {
                return highPct;
            }
            if (midDist == aDist) {
                return midPct;
            }
            if (midDist < aDist) {
                lowDist = midDist;
                lowPct = midPct;
            }
            else {
                highDist = midDist;
                highPct = midPct;
            }
        }
        return highPct;
    }
    
    private static int carryForPower(final int aPower) {
        // Aims 2097152 along -y from ballPos and runs a score-only hint simulation, so the result
        // is the carry distance for aPower.
        setVector(scratchVecA, ballPos[0], ballPos[1] - 2097152, 0);
        shotHeading = angleOf(scratchVecA[0] - ballPos[0], scratchVecA[1] - ballPos[1]);
        simulateStroke(swingType, clubIndex, aPower, ballPos, shotHeading, false, true, true, false, false, false);
        return shotDistance;
    }
    
    private static int rangeAtPower(final int aType, int aCenterY, final int aScale) {
        // Stages above 12 scale linearly with aScale, others with its square. For example, 200 at
        // aScale 50 gives 100 linearly but 50 squared.
        if (((aCenterY > 12) ? 1 : 0) == 1) {
            aCenterY = clubRange(1, aCenterY);
            return aCenterY * aScale / 100;
        }
        aCenterY = clubRange(0, aCenterY);
        return aCenterY * aScale * aScale / 10000;
    }

    private static int distanceAtSpeed(final int aType, final int aLevel, final int aPct) {
        if (aType == 1) {
            return (clubRange(aType, aLevel) << 16) * aPct / 100;
        }
        // Example: 200 at 50 percent gives 200 * 2500 / 10000 = 50, returned as 50 << 16.
        return (clubRange(aType, aLevel) * aPct * aPct / 10000) << 16;
    }
    
    private static int reachAtPower(final int aType, final int aLevel, final int aPct) {
        if (aType == 1) {
            return clubReach(aType, aLevel) * aPct / 100;
        }
        return clubReach(aType, aLevel) * aPct * aPct / 10000;
    }
    
    // Picks the target point for the current shot, turning it away from blocked tiles.
    private static void autoAim() {
        dirtyView = true;
        int powerPct = 100;
        int distanceBetween = distanceBetween(restPos, holeWaypoints[0]);
        copyVector(cursorPos, holeWaypoints[0]);
        int index = 0;
        final int holeDist = distanceBetween;
        boolean done;
        do {
            done = true;
            // index is not reset between passes, so a retry resumes at the candidate after the one
            // that failed.
            for (; index < holeWaypoints.length; ++index) {
                final int[] routePoint = holeWaypoints[index];
                final int routePointDist;
                if (findClubReaching(routePointDist = distanceBetween(restPos, routePoint))) {
                    copyVector(cursorPos, routePoint);
                    powerPct = powerForDistance(routePointDist, false);
                    distanceBetween = routePointDist;
                    break;
                }
            }
            // Terrain scaling is skipped while isBonusShot() is true; the final power is kept in
            // cpuPlan[3].
            if (!isBonusShot()) {
                powerPct = scaleByTerrain(powerPct);
            }
            cpuPlan[3] = powerPct;
            final long speedForLevel = rangeAtPower(swingType, clubIndex, powerPct);
            if (distanceBetween == 0) {
                distanceBetween = 1;
            }
            final long invDist = 65536 / distanceBetween;
            final long aimDirX = (cursorPos[0] - restPos[0]) * invDist >> 17;
            final long aimDirY = (cursorPos[1] - restPos[1]) * invDist >> 17;
            if (isOnGreen(restPos) && distanceBetween < clubRange(swingType, clubIndex)) {
                cursorPos[0] = holePos[0];
                cursorPos[1] = holePos[1];
            }
            else {
                cursorPos[0] = (int) (restPos[0] + (speedForLevel * aimDirX << 1));
                cursorPos[1] = (int) (restPos[1] + (speedForLevel * aimDirY << 1));
            }
            int tileKind;
            // A target landing on kind 4 or 6 is first pulled in to min(lieClubRange, distance). If it
            // is still blocked, the next candidate is tried, but only while it lies closer to the
            // first candidate than the first one's original distance.
            if (isHuman(activeIndex) && ((tileKind = getTileKind(cursorPos)) == 4 || tileKind == 6)) {
                final int pulledDist = Math.min(lieClubRange(swingType, 0), distanceBetween);
                cursorPos[0] = (int) (restPos[0] + (pulledDist * aimDirX << 1));
                cursorPos[1] = (int) (restPos[1] + (pulledDist * aimDirY << 1));
                final int tileKind2;
                if ((tileKind2 = getTileKind(cursorPos)) == 4 || tileKind2 == 6) {
                    if (index < holeWaypoints.length - 1 && distanceBetween(holeWaypoints[index + 1], holeWaypoints[0]) < holeDist) {
                        ++index;
                        done = false;
                        continue;
                    }
                    boolean safeFound = false;
                    // Failing that, the target is rotated about restPos in amounts tied to step
                    // (5 up to 30) and stops at the first tile not of kind 4 or 6; otherwise it
                    // stays wherever the last rotation leaves it.
                    for (int step = 5; step <= 30 && !safeFound; step += 5) {
                        int sign = 1;
                        while (sign >= 0) {
                            subVector(cursorPos, restPos);
                            rotateVector(cursorPos, step);
                            addVector(cursorPos, restPos);
                            final int tileKind3;
                            if ((tileKind3 = getTileKind(cursorPos)) != 4 && tileKind3 != 6) {
                                safeFound = true;
                                break;
                            }
                            --sign;
                            step = -step;
                        }
                        if (!safeFound) {
                            subVector(cursorPos, restPos);
                            rotateVector(cursorPos, -step);
                            addVector(cursorPos, restPos);
                        }
                    }
                }
                pickClub(pulledDist);
            }
        } while (!done);
        angularVelocity = 0;
        aimLengthSpeed = 0;
    }

    
    private static void updateMeter() {
        boolean held = (keyState[2] & 16416) != 0;
        switch (meterState) {
            case 0:
                meterState = 1;
                return;
            case 1:
               
                if (held) {
                    swingAccuracy = 0;
                    
                    accuracySweep = swingAccuracy >> 16;

                    if (isOnGreen(restPos)) {
                        meterState = 6;
                        trimPowerBar = true;
                        panelDirty = true;
                        return;
                    } else {
                        meterState = 4;
                        trimPowerBar = true;
                        panelDirty = true;
                        return;
                    }
                } else {
                    meterStep = meterAccel(true);
                    // meterPower sweeps the meter between 0 and 100 in 16.16 fixed point (6553600
                    // = 100 << 16). powerSpeed grows by the speed each tick, so the sweep
                    // accelerates.
                    if (meterPower != 6553600 || powerSpeed <= 0) {
                        powerSpeed += meterStep;
                        meterPower += powerSpeed;
                        if (powerSpeed > 0) {
                            if (meterPower >= 6553600) {
                                meterPower = 6553600;
                            }
                        } else if (meterPower <= 0) {
                            // At the bottom it restarts upward from rest.
                            powerSpeed = 1;
                            meterPower = 0;
                        }
                    } else {
                        // At the top the sweep turns back with the accumulated speed plus one more
                        // step.
                        powerSpeed = -powerSpeed - meterStep;
                    }
                    if ((keyState[2] & 114004) != 0) {
                        gamePhase = 0;
                        sceneDrawn = false;
                        redrawBackground = true;
                        return;
                    }
                    return;
                }
            case 4:
                // The pixel offset is taken before this tick's move, so the marker drawn in
                // drawMeter trails accuracySweep by one tick.
                swingAccuracy = accuracySweep >> 16;
                if (held) {
                    meterState = 6;
                    return;
                }
                accuracySweep += meterStep * 4;
                // accuracySweep bounces between -15 and 13.75 in 16.16 fixed point. It reuses the last
                // meterStep from state 1 at four times its rate.
                if (accuracySweep >= 901120) {
                    accuracySweep = 901120;
                    meterStep = -meterStep;
                }
                if (accuracySweep <= -983040) {
                    accuracySweep = -983040;
                    meterStep = -meterStep;
                    return;
                }
                return;
            case 6:
                spinEnabled = clubIndex < 13;
                
                gamePhase = 2;
                takeShot();
                
                if (clubIndex >= 13) {
                    for (int idx = 1; idx < pathLength; idx++) {
                        // Picks the first recorded point at least scaleDown(65536) from the start.
                        // If none qualifies, replayIndex keeps its previous value.
                        if (fullDistance(history[0], history[idx]) >= scaleDown(65536)) {
                            replayIndex = idx;
                            break;
                        }
                    }
                   
                }
                startSwingAnim();
                sceneDrawn = false;
                redrawBackground = true;
                return;
            default:
                return;
        }
    }
    
    private static void drawGradientBar(Graphics g, int x1, int x2, int y) {
        // 70 pixels split into 10 segments of 7 pixels each.
        int barWidth = (x2 - x1) / 10;
        for (int i = 0; i <= 9; i++) {
            // The red channel rises and the green channel falls by 23 per segment, starting from
            // 0x11EE11. At i = 9 this gives red 224 and green 31, and green never borrows into
            // red.
            g.setColor((i * -23 << 8) + (i * 23 << 16) + 1175057);
            g.fillRect(x1 + i * barWidth, y, barWidth, 8);
        }
    }

    private static void drawTickMarks(Graphics g, int x1, int x2) {
        // This gives the same 7 pixel spacing as the gradient. Ticks fall at 52..115, and every
        // fifth one is taller.
        int spacing = ((x2 - x1) * 10) / 100;
        g.setColor(10526880);
        for (int ti = 1; ti <= 10; ti++) {
            if (ti % 5 == 0) {
                g.fillRect(x1 + ti * spacing, barY - 1, 1, 5);
            } else {
                g.fillRect(x1 + ti * spacing, barY - 1, 1, 3);
            }
        }
    }

    private static void drawPanel(int y) {
        backBuffer.setClip(0, y, 128, 26);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, y + 1, 128, 26);
        backBuffer.setColor(10526880);
        backBuffer.drawLine(44, barY - 1, 115, barY - 1);
        backBuffer.drawLine(44, barY + 8, 115, barY + 8);
        backBuffer.drawLine(44, barY, 44, barY + 8);
        backBuffer.drawLine(115, barY, 115, barY + 8);
        drawGradientBar(backBuffer, 45, 115, barY);
        drawTickMarks(backBuffer, 45, 115);

        if (!isOnGreen(restPos)) {
            backBuffer.setColor(10526880);
            backBuffer.drawRect(9, barY - 1, 31, 9);
            backBuffer.setColor(2457340);
            backBuffer.fillRect(10, barY, 30, 8);
            
            backBuffer.setColor(16777215);
            backBuffer.fillRect(24, barY, 2, 8);
        }
        if (trimPowerBar) {
        	trimPowerBar = !trimPowerBar;
            backBuffer.setColor(0);
            // Maps the meter value 0..100 onto pixels 45..115. For example, 50 << 16 lands at x
            // 80.
            int end = (meterPower >> 16) * 70 / 100 + 45;
            // The clip limits the full-width fill to the part of the bar right of the current
            // value.
            backBuffer.setClip(end, barY, 115 - end, 8);
            backBuffer.fillRect(45, barY, 115, 8);
            drawTickMarks(backBuffer, 45, 115);
        }
    }

    private static void drawMeter() {
        int start;
        switch (meterState) {
            case 1:
                graphics.setColor(0);
                start = (meterPower >> 16) * 70 / 100 + 45;
                graphics.setClip(start, barY, 115 - start, 8);
                graphics.fillRect(45, barY, 115, 8);
                // The clip must be reset before the marker is drawn, or it would be cut to the
                // blanked region.
                graphics.setClip(0, 0, 128, 128);
                int markX = (powerTarget >> 16) * 70 / 100 + 45;
                graphics.setColor(16777215);
                graphics.fillRect(markX - 2, barY, barEnd - barStart, 8);
                drawTickMarks(graphics, 45, 115);
                return;
            case 4:
                // swingAccuracy runs from -15 to 13, which puts the marker at x 10..38, inside the
                // 10..40 box drawn by drawPanel.
                int cx = swingAccuracy + 15 + 10;
                graphics.setColor(16711680);
                graphics.fillRect(cx, barY, 2, 8);
                return;
            default:
                return;
        }
    }



    private static void setGameMode(int l){
    	gameType = l;
    	turnState = 0;
    	resetFlags();
    	if(clearScorecard){
    		for(int a = 0; a < 18; a++){
    			// Fills every cell with 127, the unplayed marker that checkEarlyFinish skips.
    			holeScoresA[a] = (byte)127;
    			holeScoresB[a] = (byte)127;
    		}
    		clearScorecard = false;
    	}
    }
    
    private static void checkEarlyFinish(){
    	int sum1 = 0;
    	int sum2 = 0;
    	int x = 0;
    	for(int a = 0; a < holeScoresA.length; a++){
    		// 127 marks an unplayed cell (see setGameMode), so it is skipped in both sums and not
    		// counted in x.
    		if(holeScoresA[a] != 127) {
    			sum1 += holeScoresA[a];
    			x++;
    		}
    		sum2 += holeScoresB[a] == 127 ? 0 : holeScoresB[a];
    	}
    	int i = 0;
    	if(stage != 4)
    		i = (stage != 2 ? lastHole : 3) - (stage == 2 ? x : holeNumber);
    	else{
    		for(int a = holeNumber; a < 18; a++)
    			if(getPar(a) == 3) i++;
    	}
    	// A scoringMode 2 cell can hold up to 8 (see updateCell), so each remaining cell can swing
    	// the gap by 8; cells in the other modes swing it by 1.
    	int j = scoringMode == 2 ? 8 : 1;
    	// Ends the match early when the gap exceeds what the remaining cells could still close.
    	// For example, lastHole 18, holeNumber 15 and scoringMode 0 give i = 3 and j = 1, so a
    	// gap of 4 sets lastHole to holeNumber.
    	if(Math.abs(sum1 - sum2) > i * j) lastHole = holeNumber;
    }
    
    private static void updateCell(){
    	// holeNumber is 1-based here: it writes index holeNumber - 1, so it must be at least 1
    	// and at most 18.
    	int x = holeNumber;
    	byte s;
		switch(scoringMode){
    		case 0:
			{
    			// scoringMode 0 scores each cell as a single point to the side with the lower
    			// delta; a tie writes 0 to both.
    			int c = player1ToPar - player2ToPar;
    			if(c == 0){
    				holeScoresA[x - 1] = 0;
    				holeScoresB[x - 1] = 0;
    			}
    			if(c > 0){
    				holeScoresA[x - 1] = 0;
    				holeScoresB[x - 1] = 1;
    			}
    			if(c < 0){
    				holeScoresA[x - 1] = 1;
    				holeScoresB[x - 1] = 0;
    			}
    			checkEarlyFinish();
			}
    		break;
			case 1:
				// scoringMode 1 stores raw deltas and never checks for an early finish.
				holeScoresA[x - 1] = player1ToPar;
				holeScoresB[x - 1] = player2ToPar;
				break;
			case 2:
			{
				// a equals the raw count that was entered, since the delta was taken relative to
				// getPar. A count of 1 or a delta below -2 scores 8, -2 scores 5 and -1 scores
				// 2. For example, getPar 4 with a count of 2 gives delta -2 and a cell of 5.
				int a = getPar(holeNumber - 1) + player1ToPar;
				if(a == 1 || player1ToPar < -2) s = (byte)8;
				else if(player1ToPar == -2) s = (byte)5;
				else if(player1ToPar == -1) s = (byte)2;
				else s = (byte)0;
				holeScoresA[x - 1] = s;
				a = getPar(holeNumber - 1) + player2ToPar;
				if(a == 1 || player2ToPar < -2) s = (byte)8;
				else if(player2ToPar == -2) s = (byte)5;
				else if(player2ToPar == -1) s = (byte)2;
				else s = (byte)0;
				holeScoresB[x - 1] = s;
				checkEarlyFinish();
			}
			break;
    	}
    }
    
    private static void updateTurn() {
        if(dialogOpen && (keyState[2] & 16416) != 0){
        	if(gamePhase == 8 || gamePhase == 15 || gamePhase == 13)
        		phaseTimer = 2;
        	else
        		if(!roundOver)
        			dialogOpen = false;
        }
        if (cheatMode && turnState != 4) {
            if ((keyState[2] & 0) != 0) {
                int slot = powerLevel(activeIndex);
                int frame = slot == 0 ? 6 : 0;
                setPowerLevel(activeIndex, frame);
                clubReaches[activeIndex] = clubReachSets[frame];
                clubRanges[activeIndex] = clubRangeSets[frame];
                redrawBackground = true;
            } else if((keyState[2] & 0) == 0 || cheatEntryStep != 0){
            	if(cheatEntryStep > 0 && (keyState[2] & 1022) != 0){
            		int k;
            		// highest pressed digit key
            		for(k = 9; k > 0 && (keyState[2] & 1 << k) == 0; k--);
            		if(cheatEntryStep == 1) player1ToPar = (byte)(k - getPar(holeNumber - 1));
            		else if(cheatEntryStep == 2){
            			player2ToPar = (byte)(k - getPar(holeNumber - 1));
            			turnState = 4;
            			// Setting the high nibble marks a slot finished; the low 28 bits keep its
            			// state.
            			for(k = 0; k < 2; k++) playerStatus[k] |= 0xf0000000;
            			pathLength = 0;
            			// -1 becomes 0 after the increment below, so digit entry restarts from the
            			// first value.
            			cheatEntryStep = -1;
            		}
            		cheatEntryStep++;
            		resetInput(0);
            		
            	}
            } else{
            	cheatEntryStep++;
            	resetInput(0);
            }
            // This finishes both slots at once. A slot whose low state is 0 gets delta 0,
            // otherwise 1.
            if ((keyState[2] & 128) != 0) {
                turnState = 4;
                pathLength = 0;
                for(int k = 0; k < 2; k++) playerStatus[k] |= 0xf0000000;
                player1ToPar = 1;
                if((playerStatus[0] & 0x0fffffff) == 0) player1ToPar = 0;
                player2ToPar = 1;
                if((playerStatus[1] & 0x0fffffff) == 0) player2ToPar = 0;
            }
            
        }
        switch (turnState) {
            case 0:
            	copyVector(restPos, teePos);
            	copyVector(ballPos, restPos);
            	strokeCount = 0;
            	
            	turnStrokes = 0;
            	turnStartDist = distanceBetween(restPos, holePos);
            	for(int a = 0; a < 2; a++) savePlayer(a);
            	turnState = 1;
            	resetInput(1);
            	return;
            case 1:
            	
            	if(!turnStarted){
            		turnStarted = true;
            		copyVector(restPos, ballPos);
            		savePlayer(activeIndex);
            		if(switchPending){
	            		checkGimme();
	            		// By Java precedence this reads turnStrokes != 1 || (closer than or equal to
	            		// turnStartDist && !gimmeOffered); turns switch unless a single shot ended farther
	            		// away or failed.
	            		if(turnStrokes != 1 || distanceBetween(ballPos, holePos) <= turnStartDist && !gimmeOffered){
	            			turnStrokes = 0;
	            			turnStartDist = distanceBetween(ballPos, holePos);
	            			// switch to the next ball that has not finished
	            			do {
	            				int next;
	            				// The do-while only ends once the active slot lacks the 0xf0000000
	            				// flag, so at least one slot must be unfinished before this runs;
	            				// case 4 only sets switchPending after finding one.
	            				for(int a = activeIndex; (next = (a + 1) % 2) != activeIndex && (playerStatus[next] & 0x0fffffff) == 7; a = next);
	            				savePlayer(activeIndex);
	            				activeIndex = next;
	            				loadPlayer(next);
	            			} while((playerStatus[activeIndex] & 0xf0000000) != 0);
			            	redrawBackground = true;
			            	checkGimme();
			            	skippingCpu = !watchCpu;
	            		}
	            		switchPending = false;
            		}
            		trailSteps = 10;
    				if(isHuman(activeIndex)) resetInput(0);
    				autoAim();
    				
    				dirtyView = true;
    				gamePhase = 0;
    				swingAccuracy = 0;
    				topSpin = sideSpin = 0;
    				setCloseView(isOnGreen(restPos));
    				
            		int msg = -1;
            		if(gimmeOffered){
            			showMessage(getString(209), null, 0, 15);
            			queueSound(7);
            			return;
            		} else if(isOnGreen(restPos)){
            			int a = (strokeCount + 1) - getPar(holeNumber - 1);
                		if(a == -1) msg = 210;
                		if(a == -2) msg = 211;
                		if(a == -3) msg = 212;	
            		}
            		if(msg != -1){
            			showMessage(getString(msg), null, 0, 15);
            			return;
            		}
	        		break;
            	}
            	if(gimmeOffered) gamePhase = 10;
            	else if(isCpuPlayer(activeIndex) && !cpuTurnPlanned){
            		cpuTurnPlanned = true;
            		resetPath();
            		gamePhase = 9;
            	}
            	if (gamePhase == 4){
            		turnState++;
            		
            		if(isHuman(activeIndex)){
            			turnStrokes++;
            			strokeCount++;
            		}
            		resetFlags();
            		return;
            	}
            	break;
            case 2:
            	if(gamePhase == 8){
            		turnState = 3;
            		resetInput(0);
            		return;
            	}
            	break;
            case 3:
            	
            	phaseTimer = 1;
            	// By precedence this reads (slot empty && shotResult == 2) || shotResult == 1.
            	if(isHuman(activeIndex) && shotResult == 2 || shotResult == 1){
            		strokeCount += 2;
            		turnStrokes = 2;
            	}
            	resetFlags();
            	if(turnState != 254) turnState = 4;
            	
            	resetInput(1);
            	return;
            case 4:
            	// When only the other slot is still open, it is closed with the cpuStrokes count and
            	// its delta is derived from it.
            	if(isHuman(activeIndex) && isCpuPlayer(1 - activeIndex) && (playerStatus[activeIndex] & 0xf0000000) != 0 && (playerStatus[1 - activeIndex] & 0xf0000000) == 0){
            		strokeCount = (byte)cpuStrokes;
            		playerStatus[1 - activeIndex] |= 0xf0000000;
            		player2ToPar = (byte)(strokeCount - getPar(holeNumber - 1));
            	}
            	boolean x = false;
            	for(int a = 0; a < 2; a++){
            		if((playerStatus[a] & 0x0fffffff) != 7 && (playerStatus[a] & 0xf0000000) == 0) x = true;
	            }
            	if(x){
            		savePlayer(activeIndex);
            		int a = -1;
            		if((playerStatus[0] & 0xf0000000) != 0) a = 0;
            		if((playerStatus[1] & 0xf0000000) != 0) a = 1;
            		// In scoringMode 0, once one slot has finished and has not merged more often
            		// than the other, both are closed and their deltas come from playerStrokes.
            		if(scoringMode == 0 && a >= 0 && playerStrokes[a] <= playerStrokes[1 - a]){
            			playerStatus[0] |= 0xf0000000;
            			playerStatus[1] |= 0xf0000000;
            			playerStrokes[1 - a]++;
            			player1ToPar = (byte)(playerStrokes[0] - getPar(holeNumber - 1));
            			player2ToPar = (byte)(playerStrokes[1] - getPar(holeNumber - 1));
            			x = false;
            		}
            	}
            	if(x){
            		switchPending = true;
                	
                	resetFlags();
                	turnState = 1;
            		if(isHuman(activeIndex)) resetInput(0);
	            	return;
            	}
            	cheatEntryStep = 0;
            	// holeRecorded makes the cell update and record happen once per hole, even though case 4
            	// is re-entered every tick.
            	if(!holeRecorded){
            		updateCell();
            		if(gameType == 5) updateTournamentScores(false, holeNumber);
            		persistRecord(true);
            		holeRecorded = true;
    			}
	            if(!roundOver && holeNumber == lastHole){
	            	int a = findWinner();
	            	int msg = 65536;
	            	String name = "";
	            	if(gameType == 1){
	            		name = getString(38 + stage);
	            		if(isHuman(0) && isHuman(1)){
	            			if(a < 0) resultLine = getString(4);
	            			else resultLine = getString(218) + " " + (a == 0 ? "1" : "") + " " + getString(290);
	            		} else {
	            			if(a >= 0 && !isHuman(a)) {
	            				resultLine = getString((playerStatus[1] & 0x0fffffff) + 24) + " " + getString(290);
	            				msg = 0;
	            			}
	            			else {
	            				resultLine = getString(a < 0 ? 4 : 289);
	            			}
	            		}
	            	}
	            	if(gameType == 4){
	            		// Picks one of 6 strings from a block of 12 per group of 6 results. For
	            		// example, eventIndex 7 gives index 237 + 12 + 1 = 250.
	            		name = getString(237 + (eventIndex / 6 * 12 + eventIndex % 6));
	            		if(a >= 0 && !isHuman(a)) {
	            			resultLine = getString((playerStatus[1] & 0x0fffffff) + 24) + " " + getString(290);
	            			msg = 0;
	            		}
	            		else {
	            			resultLine = getString(a < 0 ? 4 : 289);
	            		}
	            	}
	            	if(gameType == 5){
	            		if(quickPlay) name = " ";
	            		int b = tournamentPlace();
	            		if(b == 1) resultLine = getString(289);
	            		else {
	            			resultLine = getString(292) + " " + b;
	            			msg = 0;
	            		}
	            	}
	            	queueSound(-2);
	            	if(!quickPlay) showMessage(name, resultLine, msg, 40);
	            	waitStart = frameTick;
	            	waitFrames = 40;
	            	// The result screen saves 4 in resumeState; case 254 restores it when the wait
	            	// ends.
	            	resumeState = turnState;
	            	turnState = 254;
	            	resultShowing = true;
	            	resetInput(5);
	            	resultTitle = name;
	            	roundOver = true;
	            	gamePhase = 17;
	            	return;
	            }
	            if(gamePhase == 15) return;
	            int newGamePhase = 15;
	            phaseTimer = -1;
	            resultsStep = 0;
	            gamePhase = newGamePhase;
	            resetInput(1);
 	            return;
            case 5:
                turnState = 1;
                resetInput(1);
                return;
            case 254:
                // A key press zeroes the wait, so the next tick in which frameTick has advanced
                // ends it.
                if ((keyState[2] & 16416) !=  0) {
                	waitFrames = 0;
                	resetInput(2);
                }
                if(frameTick - waitStart > waitFrames){
                	turnState = resumeState;
                	waitFrames = 0;
                	resultShowing = false;
                }
                return;
            case 255:
                // This only checks for expiry; any key cuts the wait short.
                tickDelay(0, -1, false);
                if(keyState[2] != 0)
                	waitFrames = 0;
                return;
            default:
                return;
        }
        
    }

    private static boolean findClubReaching(int lim){
    	swingType = 0;
    	int curCell = 0;
    	if(isOnGreen(restPos)) {
    		curCell = 13;
    		swingType = 1;
    	}
    	// This scans the page from cell 14 down. On a hit, clubIndex is left at the matching cell;
    	// otherwise it is reset to 13 on a special tile or to 0.
    	for(clubIndex = 14; clubIndex >= 0; clubIndex--){
    		if(!isClubMissing(swingType, clubIndex) && clubReach(swingType, clubIndex) >= lim) return true;
    	}
    	clubIndex = curCell;
    	return false;
    }
    
    private static void checkGimme() {
        gimmeOffered = false;
        // This acts only on an unfinished slot within 3 units of holePos. It either closes
        // the slot or flags a failure.
        if ((playerStatus[activeIndex] & 0xf0000000) == 0 && distanceBetween(ballPos, holePos) <= 3) {
            if(isCpuPlayer(activeIndex) && !watchCpu) {
            	copyVector(ballPos, holePos);
            	playerStatus[activeIndex] |= 0xf0000000;
            	strokeCount++;
            	return;
            }
            
            gimmeOffered = true;
            redrawBackground = true;
            clubSlide = 0;
            shownClub = clubIndex;
            sceneDrawn = false;
            setCloseView(true);
            focusOn(ballPos);	
        }
        
    }

    private static void tickDelay(int d, int m, boolean u){
    	// Starts a wait only if none is already running. m = -1 means the state after the current
    	// one is resumed.
    	if(u && waitFrames == 0){
    		waitFrames = d;
    		waitStart = frameTick;
    		resumeState = m != -1 ? m : turnState + 1;
    		turnState = 255;
    		return;
    	}
    	// The comparison is strict, so the wait outlasts d by one frameTick step.
    	if(frameTick - waitStart > waitFrames){
    		if(isHuman(activeIndex)) resetInput(0);
    		resetFlags();
    		turnState = resumeState;
    		waitFrames = 0;
    	}
    }
    
    private static void resetFlags(){
    	holeRecorded = turnStarted = cpuTurnPlanned = false;
    }

    // Bresenham line drawn as a band w pixels thick
    private static void drawThickLine(int x, int y, int x2, int y2, int w) {
        int dx = x2 - x;
        int dy = y2 - y;
        // A zero-length line draws nothing.
        if (dx != 0 || dy != 0) {
            int incX = 1;
            int incY = 1;
            if (dx < 0) {
                incX = -1;
                dx = -dx;
            }
            if (dy < 0) {
                incY = -1;
                dy = -dy;
            }
            if (dy < dx) {
                int cx = x;
                // The band is centred on the line. Each column spans w + 1 pixels because drawLine
                // includes both ends.
                int cy = y - (w >> 1);
                int d = 0;
                int incr1 = dx << 1;
                int incr2 = dy << 1;
                // The loop stops on reaching x2, so the end pixel itself is not drawn.
                while (cx != x2) {
                    graphics.drawLine(cx, cy, cx, cy + w);
                    cx += incX;
                    d += incr2;
                    // The error grows by 2·dy per column and steps one row when it passes dx,
                    // keeping the major axis walk exact in integers.
                    if (d > dx) {
                        cy += incY;
                        d -= incr1;
                    }
                }
                return;
            }
            int cx2 = x - (w >> 1);
            int cy2 = y;
            int d2 = 0;
            int incr12 = dy << 1;
            int incr22 = dx << 1;
            while (cy2 != y2) {
                graphics.drawLine(cx2, cy2, cx2 + w, cy2);
                cy2 += incY;
                d2 += incr22;
                if (d2 > dy) {
                    cx2 += incX;
                    d2 -= incr12;
                }
            }
        }
    }

    private static int halfDistance(int[] pos1, int[] pos2) {
    	// Long arithmetic keeps the squared terms from overflowing int.
    	long dx = pos1[0] - pos2[0];
    	long dy = pos1[1] - pos2[1];
    	// This returns half the Euclidean distance.
    	return (int)(GameCanvas.sqrt(dx * dx + dy * dy) >> 1);
    }
    
    private static long fullDistance(int[] pos1, int[] pos2){
    	long dx = pos1[0] - pos2[0];
    	long dy = pos1[1] - pos2[1];
    	// Returns the full Euclidean distance (a square root), twice what
    	// halfDistance() gives.
    	return GameCanvas.sqrt(dx * dx + dy * dy);
    }


	private static final int kFloatShiftSmall = 11;

	private static final int kFixedOne = 65536;

	private static final int kFixedPoint = 16;

	private static final int kGameHeight = 102;

	private static final int kGameWidth = 128;

	private static final int kScreenHeight = 128;

	private static final int kScreenWidth = 128;

	private static final int kCellSize = 8;

	private static final int kCellSize2 = 11;

	private static final int kLineAlpha = 200;

	private static final int kOverlayX = 2;
	private static final int kOverlayY = 61;
	private static final int kModePlaying = 0;
	private static final int kModeBalls = 1;
	private static final int kModeWin = 4;
	private static final int kModeHelpScreen = 16;
	private static final int kModeMenu = 18;
	private static final int kDragVelX = 20;
	private static final int kDragVelY = 10;

	private static void buildGrid(boolean isCameraMove) {
		int x = 0;
		int y = 0;
		if (!isCameraMove) {
			// Offsets the grid by the camera position.
			x -= toPixel(cameraPos[0]);
			y -= toPixel(cameraPos[1]);
		}
		// Shifting by 15 rather than kFixedPoint doubles the offset: a difference of 3 << 16 gives
		// 6 pixels.
		screenX[0] = x + ((slopeGridX << kFixedPoint) - overlayOriginX >> 15);
		screenY[0] = y + ((slopeGridY << kFixedPoint) - overlayOriginY >> 15);
		int index = 0;
		int screenY_i = screenY[0];
		// Fills the lookup table with the screen position of every grid point.
		for (int i = 0; i < gridRows; ++i) {
			// Every row restarts at the first column's x. Index 0 is rewritten with the value it
			// was seeded with.
			int screenX_i = screenX[0];
			for (int j = 0; j < gridCols; ++j, ++index) {
				screenX[index] = screenX_i;
				screenY[index] = screenY_i;
				screenX_i += kCellSize2;
			}
			screenY_i += kCellSize2;
		}
	}

	private static int scaleByTerrain(int num) {
		int scaledNumber = num;
		if (isBonusShot()) {
			scaledNumber += 10;
		}
		int terrain = getTileKind(ballPos);
		if (terrain == 5) {
			terrain = 0;
		}
		int terrainFactor = 100;
		// Kind 5 is scored like kind 0, and only kinds 0 and 3 change the value, to 87% and 71%. A
		// locked shot with num 100 on kind 3 gives 110 * 71 / 100 = 78.
		if (terrain == 0 || terrain == 3) {
			terrainFactor = liePercents[terrain];
		}
		scaledNumber *= terrainFactor;
		scaledNumber /= 100;
		if (scaledNumber < 0) {
			scaledNumber = 0;
		}
		return scaledNumber;
	}

	private static void computeSlopeColors() {
		int[] start = holePos;
		// Uses the aim position when it lies on special terrain.
		if (isOnGreen(restPos)) {
			start = restPos;
		}
		// Shifting by kFloatShiftSmall returns to heightMap units so the value can be compared
		// with each grid height.
		int dec = heightAt(start) >> kFloatShiftSmall;
		// This loops through all tiles on the game's map.
		for (int y = 0, index = 0; y < gridRows; ++y) {
			for (int x = 0; x < gridCols; ++x, ++index) {
				// Only tiles of kind 2 get a slope color.
				if (tileTypeAt(slopeGridX + x * kCellSize, slopeGridY + y * kCellSize) != 2) {
					// Zero means "draw no line" in both draw passes. colorForSlope never returns
					// zero, because every color it builds has 0x80 in the top byte.
					slopeColors[index] = 0;
					continue;
				}
				slopeColors[index] = colorForSlope((dec - (heightMap[index] & 0xFF)) >> 1);
			}
		}
	}

	private static void drawSlopeDashes() {
		// Only rebuild the grid when the camera has moved.
		if (lastViewX != cameraPos[0] || lastViewY != cameraPos[1]) {
			buildGrid(false);
			lastViewX = cameraPos[0];
			lastViewY = cameraPos[1];
		}
		int index = 0;
		// Draws horizontal segments.
		graphics.setColor(0xFFFFFFFF);
		for (int y = 0; y < gridRows; ++y) {
			for (int x = 0; x < gridCols - 1; ++x, ++index) {
				int blend;
				int index2 = index + 1;
				if (slopeColors[index] == 0 || slopeColors[index2] == 0) {
					continue;
				}
				// The dash slides from the point with the larger heightMap value toward the
				// smaller one. Its speed is the difference times kLineAlpha times slopeAnimTick, and
				// it wraps every kFixedOne. blend plus factor is always kFixedOne, so lineX stays
				// between the two grid points.
				int factor = heightMap[index2] - heightMap[index];
				if (factor < 0) {
					factor = kLineAlpha * -factor;
					factor = (factor * slopeAnimTick) % kFixedOne;
					blend = kFixedOne - factor;
				} else {
					factor *= kLineAlpha;
					factor = (factor * slopeAnimTick) % kFixedOne;
					blend = factor;
					factor = kFixedOne - factor;
				}
				int lineX = (blend * screenX[index] + factor * screenX[index2]) >> kFixedPoint;
				int lineY = screenY[index];
				graphics.drawLine(lineX - 1, lineY, lineX, lineY);
			}
			// Skips the last column, which has no right-hand neighbour.
			++index;
		}
		// Draws vertical segments.
		for (int x = 0; x < gridCols; ++x) {
			for (int y = 0; y < gridRows - 1; ++y) {
				int blend;
				index = x + y * gridCols;
				int index2 = index + gridCols;
				if (slopeColors[index] == 0 ||
					slopeColors[index2] == 0) {
					continue;
				}
				int factor = heightMap[index2] - heightMap[index];
				if (factor < 0) {
					factor *= kLineAlpha;
					factor = (-factor * slopeAnimTick) % kFixedOne;
					blend = kFixedOne - factor;
				} else {
					factor *= kLineAlpha;
					factor = (factor * slopeAnimTick) % kFixedOne;
					blend = factor;
					factor = kFixedOne - factor;
				}
				int lineY = (blend * screenY[index] + factor * screenY[index2]) >> kFixedPoint;
				int lineX = screenX[index];
				graphics.drawLine(lineX, lineY - 1, lineX, lineY);
			}
		}
		// Restores the clip rectangle to the game area.
		graphics.setClip(0, 0, kGameWidth, kGameHeight);
	}

	private static boolean isPointInView(int px, int py) {
		// Computes the left, top, right, and bottom of the course area.
		int left =   overlayOriginX + (16 << kFixedPoint);
		// The shift applies last. With overlayCols 20, right is overlayOriginX plus 143 pixels in 16.16,
		// so 16 pixels are excluded on the left and top and 17 on the right and bottom.
		int right =  overlayOriginX + (((overlayCols >> 1) - 1) * 16 - 1 << kFixedPoint);
		int top =    overlayOriginY + (16 << kFixedPoint);
		int bottom = overlayOriginY + (((overlayRows >> 1) - 1) * 16 - 1 << kFixedPoint);
		return px >= left && px <= right && py >= top && py <= bottom;
	}

	private static void drawSlopeLines(int limitx, int limity, int lastx, int lasty) {
		// The table is built here without the camera offset. offsetX and offsetY place it on the
		// back buffer instead.
		buildGrid(true);
		// Won't match the camera position, so the wireframe grid is rebuilt.
		lastViewX = cameraPos[0] + 1;
		int offsetX = limitx - scaleDown(lastx);
		int offsetY = limity - scaleDown(lasty);
		// First column and row that lie on screen.
		int left = offsetX < 0 ? -offsetX / kCellSize2 : 0;
		int top = offsetY < 0 ? -offsetY / kCellSize2 : 0;

		for (int y = top; y < gridRows; ++y) {
			for (int x = left; x < gridCols - 1; ++x) {
				int idx = y * gridCols + x;
				int light1 = slopeColors[idx];
				int light2 = slopeColors[idx + 1];
				if (light1 == 0 || light2 == 0) {
					continue;
				}
				// Clearing the low bit of every byte before halving keeps one channel from
				// spilling into the next. Each half is at most 0x7F, so their sum still fits in a
				// byte.
				int l = ((light1 & 0xFEFEFEFE)>>1) + ((light2 & 0xFEFEFEFE)>>1);
				l = blendColor(l, 14606046);
				backBuffer.setColor(l);
				backBuffer.drawLine(offsetX + screenX[idx], offsetY + screenY[idx], offsetX + screenX[idx + 1], offsetY + screenY[idx + 1]);
			}
		}

		for (int x = left; x < gridCols; ++x) {
			for (int y = top; y < gridRows - 1; ++y) {
				int idx = y * gridCols + x;
				int light1 = slopeColors[idx];
				int light2 = slopeColors[idx + gridCols];
				if (light1 == 0 || light2 == 0) {
					continue;
				}
				int l = ((light1 & 0xFEFEFEFE)>>1) + ((light2 & 0xFEFEFEFE)>>1);
				l = blendColor(l, 11394609);
				backBuffer.setColor(l);
				backBuffer.drawLine(offsetX + screenX[idx], offsetY + screenY[idx], offsetX + screenX[idx + gridCols], offsetY + screenY[idx + gridCols]);
			}
		}
	}

	private static void buildMesh() {
		int sizeXY = gridRows * gridCols;
		normals = new int[sizeXY * 3];
		int[] vTmp1 = scratchVecA;
		int[] vTmp2 = tmpDir;
		int[] vForce = scratchVecB;
		for (int y = 1; y < gridRows; ++y) {
			for (int x = 1; x < gridCols; ++x) {
				int index = x + y * gridCols;
				int indexLeft = index - 1;
				int indexUp = index - gridCols;
				int indexLowerLeft = indexUp - 1;
				int heightLowerLeft = (heightMap[indexLowerLeft] >> 2) << kFloatShiftSmall;
				int heightUp = (heightMap[indexUp] >> 2) << kFloatShiftSmall;
				int heightLeft = (heightMap[indexLeft] >> 2) << kFloatShiftSmall;
				// The edge vectors span one cell from its lower-left point along x and y, with
				// heights of heightMap / 4 in 2^11 steps.
				setVector(vTmp2, kCellSize << kFixedPoint, 0, heightUp - heightLowerLeft);
				setVector(vForce, 0, kCellSize << kFixedPoint, heightLeft - heightLowerLeft);
				crossVector(vTmp1, vTmp2, vForce);
				normalizeVector(vTmp1);
				// Each normal is stored at the cell's lower-left point, so the last row and column
				// of normals stay zero.
				indexLowerLeft *= 3;
				for (int i = 0; i < 3; ++i, ++indexLowerLeft) {
					normals[indexLowerLeft] = vTmp1[i];
				}
			}
		}
		// The screen and color tables get their size here, so buildMesh must run before buildGrid
		// or computeSlopeColors. Resetting slopeAnimTick restarts the slope animation.
		slopeColors = new int[sizeXY];
		screenX = new int[sizeXY];
		screenY = new int[sizeXY];
		slopeAnimTick = 0;
	}

	private static int colorForSlope(int num) {
		int color = 0;
		int absNum = Math.abs(num);
		if (absNum < 5) {
			color = 0x80FFFFFF;
		} else if (num > 0) {
			if (num > 40) {
				color = 0x800000FF;
			} else {
				// num 20 gives val 127 and color 0x807F7FFF. As num nears 40 the color turns pure
				// blue.
				int val = (40 - num) * 255 / 40;
				val = 0x80000000 | val << 16 | val << 8 | 0xFF;
				color = val;
			}
		} else if (num < -40) {
			color = 0x80FF0000;
		} else {
			// The mirror case shades toward red: num -20 gives 0x80FF7F7F.
			int val = (40 + num) * 255 / 40;
			val = 0x80FF0000 | val << 8 | val;
			color = val;
		}
		return color;
	}

	private static int heightAt(int[] point) {
		int cellX = ((point[0]>>kFixedPoint) - slopeGridX) / kCellSize;
		int cellY = ((point[1]>>kFixedPoint) - slopeGridY) / kCellSize;
		boolean inBounds = true;
		if (cellX < 0) {
			cellX = 0;
			inBounds = false;
		}
		// The >= test clamps at gridCols - 1, so interpolated cells stop at gridCols - 2 and index
		// + 1 and index + gridCols stay inside the table.
		if (cellX >= gridCols - 1) {
			cellX = gridCols - 1;
			inBounds = false;
		}
		if (cellY < 0) {
			cellY = 0;
			inBounds = false;
		}
		if (cellY >= gridRows - 1) {
			cellY = gridRows - 1;
			inBounds = false;
		}
		int index = cellX + cellY * gridCols;
		if (inBounds == false) {
			return heightMap[index] << kFloatShiftSmall;
		}
		int heightX0Y0 = heightMap[index];
		int heightX1Y0 = heightMap[index + 1];
		int heightX0Y1 = heightMap[index + gridCols];
		int heightX1Y1 = heightMap[index + gridCols + 1];
		long x = point[0] - ((cellX) * kCellSize + slopeGridX << kFixedPoint);
		// Offsets inside the cell are 16.16 values up to 8 << 16 = 524288, so x * y needs a long.
		// 274877906944 is 524288 squared (2^38); dividing by 64 and shifting by 21 removes 2^27 of
		// that, leaving the height << 11, the same scale as the clamped branch above.
		long y = point[1] - ((cellY) * kCellSize + slopeGridY << kFixedPoint);
		// Bilinear interpolation between the four surrounding heights.
		return (int) ((y * x * (heightX0Y0 - heightX1Y0 - heightX0Y1 + heightX1Y1)
				+ y * 524288L * (heightX0Y1 - heightX0Y0)
				+ x * 524288L * (heightX1Y0 - heightX0Y0)
				+ 274877906944L * heightX0Y0) / 64L >> 21);
	}

	private static boolean isInCupArea(int[] point) {
		// 405504 is twice 202752, so the box is centred on holePos. Shifted by 12 it is 99
		// pixels, the minimap's size.
		int left = holePos[0] - 202752;
		int top = holePos[1] - 202752;
		int right = left + 405504;
		int bottom = top + 405504;
		int px = point[0];
		int py = point[1];
		return px >= left && px <= right && py >= top && py <= bottom;
	}

	private static boolean drawHoleCam() {
		if (gimmeOffered) {
			return false;
		}
		if (holeCamRun < 10 && clubIndex < 13) {
			return false;
		}
		// Clearing the history here means the alarm cannot fire on the first frame back inside the
		// range.
		if (replayIndex < holeCamStart || replayIndex > holeCamEnd) {
			lastCamDistance = -1;
			return false;
		}
		// Top left corner of the area shown on the minimap.
		int left    = holePos[0] - 202752;
		int top     = holePos[1] - 202752;
		int mapBallX = ballPos[0];
		int mapBallY = ballPos[1];
		graphics.setClip(15, 7, 99, 99);
		graphics.clipRect(0, 0, kGameWidth, kGameHeight);
		sprites[4].drawFrame(graphics, 0, 64, 56);
		graphics.setColor(0xFF476913);
		graphics.drawRect(15, 7, 98, 98);
		sprites[4].drawFrame(graphics, 1, 64, 56);
		graphics.setClip(16, 8, 97, 97);
		graphics.clipRect(0, 0, kGameWidth, kGameHeight);
		mapBallX -= left;
		mapBallY -= top;
		// Transforms the ball position to minimap pixels.
		mapBallX >>= 12;
		mapBallY >>= 12;
		int kSpriteDotFrame = 3;
		if (replayIndex >= captureStep) {
			kSpriteDotFrame = 4;
		}
		sprites[4].drawFrame(graphics, kSpriteDotFrame, mapBallX + 15, mapBallY + 7);
		if (kSpriteDotFrame == 4) {
			sprites[4].drawFrame(graphics, 2, 64, 56);
		}
		graphics.setClip(0, 0, kGameWidth, kScreenHeight);
		if ((isHuman(activeIndex) || !skippingCpu) && !missCued && shotResult != 3) {
			// Squared distance from the centre of the minimap.
			mapBallX -= 49;
			mapBallY -= 49;
			mapBallX *= mapBallX;
			mapBallY *= mapBallY;
			int distance = mapBallX + mapBallY;
			// -1 means there is no previous sample, so the first sample only records the distance.
			if (lastCamDistance != -1) {
				// Raises the alarm once the distance grows or replayIndex
				// passes 90% of pathLength.
				if (lastCamDistance < distance || replayIndex > pathLength * 90 / 100) {
					queueSound(5);
					missCued = true;
				}
			}
			lastCamDistance = distance;
		}
		return true;
	}

	private static void setCloseView(boolean dragging) {
		// closeView is set before focusOn so scrollTo uses the doubled drag scale. The parameter
		// is forced true so the assignment below keeps it.
		if (gamePhase == kModePlaying &&
			isPointInView(cursorPos[0], cursorPos[1])) {
			closeView = true;
			focusOn(cursorPos);
			dragging = true;
		}
		closeView = dragging;
		if (closeView) {
			computeSlopeColors();
		}
		redrawBackground = true;
		// We reset shot parameters.
		aimAngle = angleOf(cursorPos[0] - ballPos[0],
			cursorPos[1] - ballPos[1]);
		angularVelocity = 0;
		aimLengthSpeed = 0;
		int length = halfDistance(ballPos, cursorPos);
		length >>= kFixedPoint;
		pickClub(length);
		redrawScene = true;
		slopeAnimTick = 0;
		if (gamePhase != kModeWin) {
			updateDirectionFrame();
		}
		// Runs last because the overlay state depends on the closeView and gamePhase values set
		// above.
		updateMinimapShown();
	}

	private static void focusOn(int[] point) {
		scrollTo(point[0], point[1]);
	}

	private static void scrollTo(int px, int py) {
		int gridwidth, gridheight;
		if (closeView) {
			// The map is viewed at double the normal scale while dragging.
			cameraPos[0] = ((px - overlayOriginX) << 1) - (93 << kFixedPoint);
			cameraPos[1] = ((py - overlayOriginY) << 1) - (74 << kFixedPoint);
			gridwidth = overlayCols;
			gridheight = overlayRows;
		} else {
			cameraPos[0] = px - (93 << kFixedPoint);
			cameraPos[1] = py - (74 << kFixedPoint);
			gridwidth = boundsW;
			gridheight = boundsH;
		}
		// Keeps the view inside the map.
		if (cameraPos[0] < 0) {
			cameraPos[0] = 0;
		}
		// The map has 16 pixels per cell, so 20 columns allow an origin up to 320 - 186 = 134
		// pixels. On a map narrower than the view this bound is negative, and because it is
		// checked after the zero clamp, it wins.
		int pos = 16 * gridwidth - 186 << kFixedPoint;
		if (cameraPos[0] > pos) {
			cameraPos[0] = pos;
		}
		if (cameraPos[1] < 0) {
			cameraPos[1] = 0;
		}
		pos = 16 * gridheight - 148 << kFixedPoint;
		if (cameraPos[1] > pos) {
			cameraPos[1] = pos;
		}
		// Aligns the view to an even scaled position.
		int scaledX = scaleDown(cameraPos[0] >> kFixedPoint);
		int scaledY = scaleDown(cameraPos[1] >> kFixedPoint);
		// Clearing bit 0 rounds the scaled position down to an even value.
		int amongX = scaleUp(scaledX & ~1);
		int amongY = scaleUp(scaledY & ~1);
		cameraPos[0] = amongX << kFixedPoint;
		cameraPos[1] = amongY << kFixedPoint;
		scrollX = scaleDown(cameraPos[0] >> kFixedPoint);
		scrollY = scaleDown(cameraPos[1] >> kFixedPoint);
		updateMinimapShown();
	}

	private static boolean overlapsRect(int ax, int ay, int aw, int ah,
			int bx, int by, int bw, int bh) {
		// The first rectangle's right and bottom edges count as touching. A at x 0 with width 10
		// overlaps b starting at x 10, but not the reverse.
		if (ax + aw >= bx && ax < bx + bw &&
			ay + ah >= by && ay < by + bh) {
			return true;
		}
		return false;
	}

	private static void updateMinimapShown() {
		minimapShown = minimapEnabled &&
				 !closeView &&
				 gamePhase != kModeWin &&
				 gamePhase != kModeHelpScreen;
		// Hides the overlay when a ball lies inside it.
		if (!minimapShown) {
			return;
		}
		if (gamePhase == kModePlaying) {
			// Runs before the ball test so the test uses the side the panel moves to.
			adjustPanelPosition();
		}
		for (int i = 0; i < 2; ++i) {
			// Skips balls whose high state bits are set.
			if ((playerStatus[i] & 0xF0000000) != 0) {
				continue;
			}
			int ballX = toScreenX(ballPositions[i][0]);
			int ballY = toScreenY(ballPositions[i][1]);
			int ballWidth = 6;
			int ballHeight = 12;
			// The box runs from minimapRight - minimapWidth - 2 to minimapRight + 2 and is centred
			// vertically on kOverlayY. minimapRight therefore sits 2 pixels inside the panel's right
			// edge.
			int ox = minimapRight - minimapWidth - 2;
			int oy = kOverlayY - (minimapHeight >> 1) - 2;
			int ow = minimapWidth + 2 * kOverlayX;
			int oh = minimapHeight + 2 * kOverlayX;
			if (overlapsRect(ballX - (ballWidth >> 1),
				ballY - (ballHeight >> 1), ballWidth, ballHeight, ox, oy, ow, oh)) {
				minimapShown = false;
				return;
			}
		}
	}

	private static void adjustPanelPosition() {
		if (!minimapShown) {
			return;
		}
		int screenX = toScreenX(cursorPos[0]);
		int kThresh = kScreenWidth >> 1;
		// The panel moves left once the cursor x passes 69, moves right below 59, and stays put in
		// between. With kOverlayX + minimapWidth the box starts at x 0; with 126 it ends at 128, the
		// screen edge.
		if (screenX > kThresh + 5) {
			minimapRight = kOverlayX + minimapWidth;
		} else if (screenX < kThresh - 5) {
			minimapRight = 126;
		} else {
			return;
		}
	}

	private static void handleInput() {
		if (cheatMode && (keyState[2] & 0x200) != 0) {
			setVector(ballPos, cursorPos[0], cursorPos[1], 0);
			copyVector(restPos, ballPos);
			if (closeView) {
				computeSlopeColors();
			}
			autoAim();
			aimAngle = angleOf(cursorPos[0] - ballPos[0],
				cursorPos[1] - ballPos[1]);
			angularVelocity = 0;
			aimLengthSpeed = 0;
			dirtyView = true;
			redrawBackground = true;
			redrawScene = true;
			copyVector(ballPositions[activeIndex], restPos);
		}
		if ((keyState[2] & 0xC0000) != 0) {
			do {
				clubIndex = (keyState[2] & 0x40000) != 0 ?
						clubIndex + 1 : clubIndex - 1;
				if (clubIndex > 14) {
					clubIndex = 0;
				}
				if (clubIndex < 0) {
					clubIndex = 14;
				}
			} while (isClubMissing(swingType, clubIndex));
			aimAtFullRange();
			focusOn(cursorPos);
			dirtyView = true;
			return;
		}
		if ((keyState[2] & 0x4020) != 0) {
			angularVelocity = 0;
			aimLengthSpeed = 0;
			gamePhase = kModeBalls;
			int limit = lieClubRange(swingType, clubIndex);
			// Above the limit the shot is cancelled and play resumes.
			if (aimLength >> kFixedPoint > limit) {
				aimAtFullRange();
				dirtyView = true;
				gamePhase = kModePlaying;
				return;
			}
			stopMusic();
			resetMeterSpeed();
			trailSteps = 0;
			meterPower = 0;
			meterState = 0;
			barY = 114;
			barX = 23;
			// Updates the force gauge range.
			long force = (fullDistance(restPos, cursorPos) >> 1) + 65536L;
			long gaugeLimit = lieClubRange(swingType, clubIndex);
			if (force >= gaugeLimit << kFixedPoint) {
				powerTarget = 100 << kFixedPoint;
			} else {
				// Percentage of the limit.
				powerTarget = (int)((force * 100L) / gaugeLimit);
			}
			barEnd = ((powerTarget >> kFixedPoint) * 84) / 100 + 1;
			barStart = barEnd - 2;
			// Caps the bar at 84 pixels and takes the excess off barStart. The next step keeps
			// barStart from going below zero.
			if ((barEnd > 84)) {
				barStart -= barEnd - 84;
				barEnd = 84;
			}
			if (barStart < 0) {
				barEnd += -barStart;
				barStart = 0;
			}
			sceneDrawn = false;
			redrawBackground = true;
			dialogOpen = false;
			return;
		}
		int kDegSpeed, kDegCap;
		// Acceleration per tick and its cap: 1 up to kDragVelX while dragging, 4 up to 64
		// otherwise.
		if (closeView) {
			kDegSpeed = 1;
			kDegCap = kDragVelX;
		} else {
			kDegSpeed = 4;
			kDegCap = 64;
		}
		if ((keyState[1] & 0x1010) != 0) {
			// Reversing direction drops the built-up speed first, so the turn starts at once.
			if (angularVelocity < 0) {
				angularVelocity = 0;
			}
			angularVelocity += kDegSpeed;
			if (angularVelocity > kDegCap) {
				angularVelocity = kDegCap;
			}
		} else if ((keyState[1] & 0x2040) != 0) {
			if (angularVelocity > 0) {
				angularVelocity = 0;
			}
			angularVelocity -= kDegSpeed;
			if (angularVelocity < -kDegCap) {
				angularVelocity = -kDegCap;
			}
		} else {
			angularVelocity = 0;
		}
		if ((keyState[1] & 0x404) != 0) {
			aimLengthSpeed += 1;
			if (aimLengthSpeed > kDragVelY) {
				aimLengthSpeed = kDragVelY;
			}
		} else if ((keyState[1] & 0x900) != 0) {
			aimLengthSpeed -= 1;
			if (aimLengthSpeed < -kDragVelY) {
				aimLengthSpeed = -kDragVelY;
			}
		} else {
			aimLengthSpeed = 0;
		}
		// Toggles the overlay; not available while dragging.
		if (!closeView && (keyState[2] & 2) != 0) {
			minimapEnabled = !minimapEnabled;
			updateMinimapShown();
		}
		if ((keyState[2] & 1) != 0) {
			inMenu = !inMenu;
			gamePhase = inMenu ? kModeMenu : kModePlaying;
		}
	}

	private static int distanceBetween(int[] a, int[] b) {
		int distance = halfDistance(a, b);
		final int kShift = kFixedPoint;
		// Truncates to whole pixels.
		distance >>= kShift;
		return distance;
	}

	private static int lieClubRange(int swingRow, int index) {
		// Scale the limit depending on terrain effect.
		int limit = scaleByTerrain(100);
		limit = rangeAtPower(swingRow, index, limit);
		return limit;
	}


    private static void updateScroll() {
        if (dirtyView) {
            // Resync aimLength to the real ball-to-aim distance and drop any pending length
            // change.
            aimLength = halfDistance(ballPos, cursorPos);
            aimLengthSpeed = 0;
        }

        if (closeView) {
            aimLength += aimLengthSpeed << 15;
        } else {
            aimAngle += angularVelocity;
            aimLength += aimLengthSpeed << 16;
        }
        // The aim point is never closer than one unit to the ball.
        if (aimLength < 65536) aimLength = 65536;

        boolean active = angularVelocity != 0 || aimLengthSpeed != 0;
        // While the aim moves, or on a resync, the length is pushed up by 32767 (half a unit)
        // before the cos/sin projection.
        int effectL   = active || dirtyView ? aimLength + (65536 - 1) / 2 : aimLength;

        // Zoomed in: step the aim angle until the aim point moves by at least one pixel
        if (closeView && angularVelocity != 0) {
            int inner    = effectL >> 15;
            // Zoomed in, the aim angle does not turn by angularVelocity directly. It advances in
            // steps of at least 1 until the aim point lands on a different screen pixel, for at
            // most 50 steps. inner is the distance in half units, at least 2 because of the clamp
            // above, so 4*inner*inner-1 is never below 15.
            int stepLimit = angleOf((int) sqrtEstimate((long) (4 * inner * inner - 1)), -Math.abs(angularVelocity / 4));
            // At least 1, so every pass of the loop turns the angle.
            if (stepLimit < 1) stepLimit = 1;
            int step = stepLimit * (angularVelocity > 0 ? 1 : -1);

            int curBallPx = cursorPos[0] >> 15;
            int curBallPy = cursorPos[1] >> 15;
            for (int i = 0; i < 50; i++) {
                aimAngle += step;
                long dx = (long) cosLookup(aimAngle) * effectL >> 11;
                long dy = (long) sinLookup(aimAngle) * effectL >> 11;
                int px = ballPos[0] + (int) dx >> 15;
                int py = ballPos[1] - (int) dy >> 15;
                // Compared in the 11/16 screen scale, so the loop stops as soon as the move is
                // visible.
                if (Math.abs(scaleDown(px - curBallPx)) != 0 || Math.abs(scaleDown(py - curBallPy)) != 0) {
                    break;
                }
            }
        }

        if (angularVelocity != 0) {
            updateDirectionFrame();
        }

        if (active || dirtyView) {
            cursorPos[0] = ballPos[0] + ((int)((long)cosLookup(aimAngle)*effectL >> 11));
            cursorPos[1] = ballPos[1] - ((int)((long)sinLookup(aimAngle)*effectL >> 11));

            boolean changed = false;
            if (cursorPos[0] < 0)       { cursorPos[0] = 0;              changed = true; }
            if (cursorPos[1] < 0)       { cursorPos[1] = 0;              changed = true; }
            // Clamps to one unit inside the far edge. Any clamp stops the aim and re-measures
            // aimLength so it matches the clamped point.
            if (cursorPos[0] >= worldWidth)   { cursorPos[0] = worldWidth - 65536;   changed = true; }
            if (cursorPos[1] >= worldHeight) { cursorPos[1] = worldHeight - 65536; changed = true; }
            if (changed) {
                // Clamped to the field: stop moving
                angularVelocity = 0;
                aimLengthSpeed = 0;
                aimLength = halfDistance(ballPos, cursorPos);
            }

            // Changing the cue index forces the status strip to redraw.
            int newAimIdx = clubIndex >= 13 ? 182 : 179;
            if (keyHintId != newAimIdx) {
                redrawBackground = true;
            }
            keyHintId = newAimIdx;

            adjustPanelPosition();
        }

        if (active) {
            pickClub(aimLength >> 16);
        }

        dirtyView = false;

        if (closeView) {
            // Zoomed view spans (cols/2)*16 - 1 units across from overlayOriginX. Example: 8 columns
            // gives 63 units.
            int maxX = overlayOriginX + (((overlayCols >> 1) << 4) - 1 << 16);
            int maxY = overlayOriginY + (((overlayRows >> 1) << 4) - 1 << 16);

            if ((gamePhase == 0 || gamePhase == 18)
                    && (cursorPos[0] < overlayOriginX
                    ||  cursorPos[0] > maxX
                    || cursorPos[1] < overlayOriginY
                    || cursorPos[1] > maxY)) {
                // Aim point left the zoomed view
                closeView = false;
                focusOn(cursorPos);
                updateMinimapShown();
                redrawScene = true;
            } else {
                if (gamePhase == 0 || gamePhase == 18) {
                    focusOn(cursorPos);
                }
                slopeAnimTick++;
            }
        } else if (gamePhase == 0 || gamePhase == 18) {
            if (isPointInView(cursorPos[0], cursorPos[1])) {
                setCloseView(true);
            } else {
                focusOn(cursorPos);
            }
        }
    }

    // ---- small helpers --------------------------------------------------------
    private static int scaleDown(int v) { return v * 11 / 16; }
    private static int scaleUp  (int v) { return v * 16 / 11; }
    /**
     * Positions are 16.16 fixed point, and the unzoomed view draws 11 px for every 16 units, so 16
     * units become 11 px. scaleDown multiplies before it divides, so a raw value above about
     * 2^31/11 (roughly 2978 units) overflows.
     */
    private static int toPixel  (int coord) { return scaleDown(coord) >> 16; }
    private static int toScreenX(int cx) {
        if (closeView) {
            // Zoomed view is 1.25 px per unit measured from overlayOriginX. Example: 16 units is 32 half
            // units, scaleDown gives 22, 16 units >> 19 gives 2, so the point sits 20 px from the
            // edge before scrollX is subtracted.
            return scaleDown((cx - overlayOriginX) >> 15) - scrollX - ((cx - overlayOriginX) >> 19);
        }
        return toPixel(cx) - scrollX;
    }
    private static int toScreenY(int cy) {
        if (closeView) {
            return scaleDown((cy - overlayOriginY) >> 15) - scrollY - ((cy - overlayOriginY) >> 19);
        }
        return toPixel(cy) - scrollY;
    }

    private static void renderMap() {
        scrollX = cameraPos[0] >> 16;
        scrollY = cameraPos[1] >> 16;

        // In phase 1, once sceneDrawn is set, the map, flag, other balls and overlays are not
        // redrawn. Only the bottom panel is refreshed.
        if (gamePhase != 1 || !sceneDrawn) {
            centerView(scrollX, scrollY);
            drawView();
            graphics.setClip(0, 0, 128, 101 + 1);
        }

        if (closeView && (gamePhase == 0 || gamePhase == 2)
                && isAnimDone(0 + activeIndex)
                && angularVelocity == 0 && aimLengthSpeed == 0
                && isOnGreen(restPos)) {
            drawSlopeDashes();
        }

        // Up to here scrollX and scrollY are whole units for centerView, drawView and
        // drawSlopeDashes. From here on toScreenX and toScreenY expect them in screen scale, so this
        // rescale must stay after those calls.
        scrollX = scaleDown(scrollX);
        scrollY = scaleDown(scrollY);

        if (gamePhase != 1 || !sceneDrawn) {
            sprites[0].drawFrame(graphics, 0, toScreenX(holePos[0]), toScreenY(holePos[1]));
        }

        int ox  = toScreenX(ballPos[0]);
        int oy  = toScreenY(ballPos[1]);
        int cx2 = toScreenX(cursorPos[0]);
        int cy2 = toScreenY(cursorPos[1]);

        int cursorDist = aimLength >> 16;
        int effectL   = lieClubRange(swingType, clubIndex);
        int inAim     = getTileKind(cursorPos);

        // On tile kinds 4, 5 or 6, or past the hole's limit on holes 0 and 13 and up, a straight
        // red line replaces the arc, and text 154 is shown.
        boolean wasIt = inAim == 4
                ||  inAim == 6
                || inAim == 5
                || (cursorDist > effectL && (clubIndex == 0 || clubIndex >= 13));

        if (gamePhase != 1 || !sceneDrawn) {
            if (isHuman(activeIndex)) {
                drawMinimapPanel(wasIt);
            }
        }

        // Other balls
        if (gamePhase != 1 || !sceneDrawn) {
            for (int si = 0; si < 2; si++) {
                // The low 28 bits hold the ball's state and the top 4 bits are flags. State 7 or
                // any flag bit hides the ball.
                if ((playerStatus[si] & 0xfffffff) == 7) continue;
                if ((playerStatus[si] & 0xf0000000) != 0) continue;
                if (strokeCount != 0 || activeIndex != 0 || si == 0
                        || (playerStatus[0] & 0xfffffff) != 0
                        || (playerStatus[si] & 0xfffffff) == 0) {
                    // A ball within 3 of the flag is not drawn, so it does not overlap the flag.
                    if (distanceBetween(ballPositions[si], holePos) > 3) {
                        int bx = toScreenX(ballPositions[si][0]);
                        int by = toScreenY(ballPositions[si][1]);
                        if (activeIndex != si || (playerStatus[si] & 0xfffffff) != 0
                                && isAnimDone(0 + si)) {graphics.setColor(0xFF0000);
                            graphics.fillArc(bx - 2, by - 2, 4, 4, 0, 360);}

                        if (gamePhase == 0 || gamePhase == 8) {
                            if (!isOnGreen(ballPositions[si]) && !dialogOpen) {
                                String boneStr = (playerStatus[si] & 0xfffffff) == 0
                                        ? getString(218) + (si == 1 ? " " : " " + (si + 1))
                                        : getString((playerStatus[si] & 0xfffffff) + 24);
                                textRenderer.drawText(graphics, boneStr, bx, by + 4, 17);
                            }
                        }
                    }
                }
            }
        }

        // Path aiming line
        if (gamePhase == 0 || gamePhase == 2
                || gamePhase == 1 && !sceneDrawn) {
            if (wasIt) {
                graphics.setColor(0xFF0000);
                graphics.drawLine(ox, oy, cx2, cy2);
            } else {
                drawAimLine();
            }
        }

        // Bottom panel
        if (gamePhase == 1 && screenState != 7) {
            // The first phase-1 frame (sceneDrawn still false) always rebuilds the panel.
            panelDirty = panelDirty || !sceneDrawn;
            if (panelDirty) {
                barY = 12;
                drawPanel(0);

                if (meterState == 4 && meterDirty) {
                    // Clear the part of the meter past the current value and redraw its tick marks
                    backBuffer.setColor(0);
                    int originOfMeter = 45; 
                    int maxLimit = 70; 
                    // meterPower >> 16 is taken as a percent of the 70-px meter starting at x 45.
                    // Example: 50 gives 45+35 = 80, so columns 80..114 are cleared.
                    int currentPosX = originOfMeter + (maxLimit * (meterPower >> 16) / 100);
                    int w = 115 - currentPosX;
                    backBuffer.setClip(currentPosX, barY, w, 8);
                    backBuffer.fillRect(45, barY, 115, 8);
                    drawTickMarks(backBuffer, 45, 115); 

                    meterDirty = false;
                }

                backBuffer.setClip(0, 0, 128, 26);
                backBuffer.setColor(65535);
                backBuffer.fillRect(0, 0, 128, 1); 
                
                barY = 114; 
                redrawScene        = true;
                panelDirty = false;
            }

            graphics.setClip(0, 101 + 1, 128, 26);
            graphics.drawImage(background, 0, 101 + 1, 0);
            drawMeter();
            drawBottomBar();
            graphics.setClip(0, 0, 128, 101 + 1);
        }

        // Player ball
        if ((playerStatus[activeIndex] & 0xf0000000) == 0) {
            if (gamePhase == 0 || gamePhase == 2 || gamePhase == 11|| gamePhase == 8 || gamePhase == 1 && !sceneDrawn || gamePhase == 12) {
                if (gamePhase == 2) drawPathSegments();
                sprites[1].drawFrame(graphics, 0, ox, oy);
            }
        }

        // Replay of the shot
        boolean specialLevel = false;
        if (gamePhase == 4 && replayIndex < pathLength) {
            int[] ghost = history[replayIndex];
            int px = toScreenX(ghost[0] + ghost[2]);
            int py = toScreenY(ghost[1] + (ghost[2] << 1));
            // When zoomed and the ball leaves the visible area during the replay, the view unzooms
            // and recentres. The rest of this frame is skipped and a redraw is flagged.
            if (closeView && replayIndex != 0
                    && (ox < 0 || oy < 0 || ox >= 127 || oy >= 101)) {
                closeView = false;
                scrollTo(ghost[0], ghost[1] - ghost[2]);
                redrawScene = true;
                return;
            } else {
                specialLevel = drawHoleCam();
                if (!specialLevel) {
                    // One twelfth of the third component, in whole units, clamped to 0..3.
                    // Example: 24 units gives 6/3 = 2.
                    int spricie = (ghost[2] >> 16 >> 2) / 3;
                    if (spricie > 3) spricie = 3;
                    if (spricie < 0) spricie = 0;
                    int pang = 4 + spricie;
                    if (pang > 4) pang = 4;
                    if (replayIndex < rollStartStep && replayIndex < holedStep) {
                        sprites[1].drawFrame(graphics, pang, px, py);
                    }
                    drawPathSegments();
                    if (replayIndex < holedStep) {
                        sprites[1].drawFrame(graphics, spricie, ox, oy);
                    }
                }
            }
        }

        // Main ball
        int bx0 = toScreenX(ballPositions[activeIndex][0]);
        int by0 = toScreenY(ballPositions[activeIndex][1]);
        int slotState = playerStatus[activeIndex];
        if (!specialLevel && (slotState & 0xfffffff) != 7 && (slotState & 0xf0000000) == 0) {
            if (!isAnimDone(0 + activeIndex)) {
                drawAnim(0 + activeIndex, bx0, by0);

                // Holes 13 and up skip stage 2 of this ball's slot animation.
                if (clubIndex >= 13 && slotFrame[0 + activeIndex] == 2) {
                    slotFrame[0 + activeIndex]++;
                }
            } else if ((playerStatus[activeIndex] & 0xfffffff) == 0) {
                sprites[9].drawFrame(graphics, slotStart[0 + activeIndex], bx0, by0);

                // Redraw the flag when it stands in front of the ball
                if ((gamePhase != 1 || !sceneDrawn)
                        && toScreenY(holePos[1]) > by0 + 2) {
                    int clipX      = graphics.getClipX();
                    int clipY      = graphics.getClipY();
                    int clipWidth  = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    graphics.setClip(toScreenX(holePos[0]) - 1,
                            toScreenY(holePos[1]) - 17,
                            4, 17);
                    sprites[0].drawFrame(graphics, 0, toScreenX(holePos[0]), toScreenY(holePos[1]));
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }

        // Aim point labels
        if (gamePhase == 0 || gamePhase == 1 && !sceneDrawn || gamePhase == 2) {
            String echo       = getString(155 + inAim);
            String hUDString = null;

            if (angularVelocity == 0 && aimLengthSpeed == 0) {
                // The distance label is shown only while the aim is still. Text 2 is used for a
                // distance of 1 or less, and text 1 otherwise.
                hUDString = cursorDist + " " + getString(cursorDist <= 1 ? 2 : 1);
            }

            int shotY   = 0;
            int endY     = 0;

            if (hUDString != null || wasIt) {
                // Label offset is three quarters of the distance, capped at 40, along the aim
                // direction, with the lookups scaled by 4096.
                int space = 3 * cursorDist >> 2;
                if (space > 40) space = 40;
                int paX = cosLookup(aimAngle);
                int paY = sinLookup(aimAngle);
                shotY = -(space * paX) >> 12;
                endY     = space * paY >> 12;
            }

            if (wasIt) {
                drawAnim(3, cx2, cy2);
                if (cursorDist > effectL && (clubIndex == 0 || clubIndex >= 13)) {
                    if (closeView) {
                        hUDString = getString(154);
                        endY >>= 1;
                    } else {
                        echo = getString(154);
                    }
                }
            } else {
                if (!closeView) {
                    sprites[3].drawFrame(graphics, 5, cx2, cy2);
                }
                drawAnim(2, cx2, cy2);
            }

            if (!closeView && hUDString != null) {
                shotY        = 13;
                endY        = 15;
            }

            // Only the zoomed view keeps the computed offset, raised by 8 px. Unzoomed, fixed
            // offsets are used.
            if (closeView) {
                endY -= 8;
            } else {
                shotY = 13;
                endY = 7;
            }

            if (hUDString != null) {
                if (closeView && isPointInView(restPos[0], restPos[1])) {
                    textRenderer.drawText(graphics, hUDString, bx0 - 4, by0 - 14, 33);
                } else {
                    textRenderer.measureText(hUDString);
                    int shift = 0;
                    // Text that would pass x 128 is moved to the left of the aim point.
                    if (cx2 + 13 + Sprite.textWidth > 128) {
                        shift = 7 + (Sprite.textWidth / 2) + 2 * shotY;
                    }
                    textRenderer.drawText(graphics, hUDString,
                            cx2 + shotY - shift,
                            cy2 + endY,
                            closeView ? 17 : 0);
                }
            }

            if (!closeView) {
                textRenderer.measureText(echo);
                textRenderer.drawText(graphics, echo,
                        cx2 + 13 + Sprite.textWidth <= 128 ? cx2 + 13 : cx2 - 6,
                        cy2 - 1,
                        cx2 + 13 + Sprite.textWidth > 128 ? 8 : 0);
            }
        }

        if (closeView && gamePhase == 10) {
            specialLevel = drawHoleCam();
        }

        // HUD overlay text
        if (gamePhase != 1 || !sceneDrawn) {
            // Set after the first full draw, which makes later phase-1 frames skip the scene.
            sceneDrawn = true;
            graphics.setClip(0, 0, 128, 128);

            if (gamePhase == 4) {
                String hudLine = getString(0) + " " + distanceBetween(restPos, ballPos) + " " + getString(1);
                textRenderer.drawText(graphics, hudLine, 64, 1, 17);
            }

            if (gamePhase == 16) {
                textRenderer.drawText(graphics, getString(307), 64, 1, 17);
                textRenderer.drawText(graphics, footerText, 2, 84, 20);
            }

            if (!isHuman(activeIndex) && (playerStatus[activeIndex] & 0xf0000000) == 0) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 26);
                graphics.setColor(65535);
                graphics.fillRect(0, 25, 128, 1);
                int boneMsg = 24 + (playerStatus[activeIndex] & 0xfffffff);
                String msg = !skippingCpu ? getString(boneMsg) + " " + getString(228) : getString(229);
                textRenderer.drawText(graphics, msg, 64, 13, 3);
            }

            // Distance from the ball to the flag
            if (gamePhase == 0 && (screenState) != 7) {
                String panelStr = distanceBetween(ballPos, holePos) + " " + getString(3);
                textRenderer.drawText(graphics, panelStr, 1, 101, 36);
            }

            if ((!closeView || clubIndex < 13)
                    && isHuman(activeIndex) && gamePhase == 0) {
                // Rounds windDirection to the nearest multiple of 45, wrapping in 8 steps. Example: 90
                // gives (900+225)/450 = 2, which is frame 8 after the +6. 360 wraps to frame 6.
                int cCount    = (windDirection * 10 + 225) / 450 & 7;
                int numX = 124, numY = 9;
                String closing  = "";
                // With windSpeed 0, no icon is drawn and text 226 moves to the top corner.
                if (windSpeed == 0) {
                    cCount = -1;
                    closing  = getString(226);
                    numX = 126;
                    numY = -8;
                    textRenderer.shadow = 1;
                } else {
                    cCount += 6;
                    closing  = windSpeed + " " + getString(225);
                }
                if (cCount >= 0) sprites[2].drawFrame(graphics, cCount, 114, numY);
                numY += 10;
                textRenderer.drawText(graphics, closing, numX, numY, 24);
            }

            // Spin indicator
            if (gamePhase == 4 && spinEnabled && !closeView) {
                sprites[2].drawFrame(graphics, 21, 108, 82);
                if (topSpin == 0 && sideSpin == 0) {
                    sprites[2].drawFrame(graphics, 22, 108, 82);
                } else {
                    int spinFrame = -1;
                    if (sideSpin > 0) spinFrame = 29;
                    if (sideSpin < 0) spinFrame = 23;
                    // Top spin uses slot 4 and side spin uses slot 5, both drawn over frame 21 at
                    // the same spot.
                    if (spinFrame != -1) {startAnim(4, spinFrame, 6);
                        drawAnim(4, 108, 82);}
                    spinFrame = -1;
                    if (topSpin > 0) spinFrame = 35;
                    if (topSpin < 0) spinFrame = 41;
                    if (spinFrame != -1) {startAnim(5, spinFrame, 6);
                        drawAnim(5, 108, 82);}
                }
            }

            if (!(specialLevel) && gamePhase == 0
                    && isHuman(activeIndex) && (playerStatus[activeIndex] & 0xf0000000) == 0
                    && !dialogOpen) {
                // The label is rebuilt only when the shot counter, level or ball changes, so no
                // strings are joined on unchanged frames.
                if (hudLabel == null || labelStroke != strokeCount
                        || labelHole != holeNumber || labelPlayer  != activeIndex) {
                    hudLabel = getString(216) + " " + (strokeCount + 1);
                    hudLabel = hudLabel + "\n" + getString(217) + " " + getPar(holeNumber - 1);
                    if (isHuman(0) && isHuman(1)) {
                        hudLabel = (activeIndex == 1)
                                ? hudLabel + "\n" + getString(218)
                                : hudLabel + "\n" + getString(218) + " " + (activeIndex + 1);
                    }
                    labelStroke = strokeCount;
                    labelHole = holeNumber;
                    labelPlayer  = activeIndex;
                }
                textRenderer.shadow = 1;
                textRenderer.drawText(graphics, hudLabel, 2, 2, 0);
            }

            // Status bar message strip (bottom text area)
            if (redrawBackground) {
                redrawBackground = false;
                dirtyFlags = -1;
                clearStatusBar();
                drawBottomBar();
                int msgIndex = -1;

                if (turnBlink > 0) {
                    // Text 287 shows steadily while the timer is 12 or more, then 2 frames on and
                    // 2 off. redrawBackground stays set until the timer runs out.
                    if (turnBlink >= 12 || turnBlink % 4 < 2) msgIndex = 287;
                    turnBlink--;
                    redrawBackground = true;
                } else if (isCpuPlayer(activeIndex) || gimmeOffered) {
                    msgIndex = 231;
                }

                // skippingCpu takes the top strip over, so the strip message is suppressed.
                if (skippingCpu && isCpuPlayer(activeIndex)) msgIndex = -1;

                if (msgIndex != -1) textRenderer.drawHighlightedText(graphics, getString(msgIndex), 64, 115, 3);
            }

            // Status bar
            if ((screenState) != 7 && !isCpuPlayer(activeIndex)
                    && gamePhase != 16 && gamePhase != 1) {
                drawHud();
            }
        }
    }

    // ---- status bar -----------------------------------------------------------
    private static void clearStatusBar() {
        graphics.setColor(0);
        // Clears the 26-row strip under the 102-row play view and draws a one-pixel separator at
        // row 102.
        graphics.fillRect(0, 103, 128, 26);
        graphics.setColor(65535);
        graphics.fillRect(0, 102, 128, 1);
    }

    // ---- dashed trajectory line -----------------------------------------------
    private static void drawAimLine() {
        int dashIdx   = 3 - (frameTick & 3);      // rotating colour cycle

        int px = toScreenX(ballPos[0]);
        int py = toScreenY(ballPos[1]);

        int dxTot = cursorPos[0] - ballPos[0];
        int dyTot = cursorPos[1] - ballPos[1];

        // Rescales the table value from a 0..3600 range to the 0..4096 range the lookups take, so
        // 900 becomes 1024.
        int angleIdx = clubLofts[swingType * 15 + clubIndex] * 4096 / 3600;
        // The long casts keep the 16.16 squares from overflowing. The shift by 16 leaves the
        // square root at length*256, and the last >>8 turns the result back into whole units. The
        // arc height is half the shot length times sin/cos of the angle, so 40 units at 900 gives
        // a 20-unit bulge.
        int sag =
                ((int) sqrtEstimate(((long) dxTot * dxTot + (long) dyTot * dyTot) >> 16)
                * sinLookup(angleIdx))
                / (2 * cosLookup(angleIdx)) >> 8;

        // Draws 33 points, which is 32 segments, and step 0 draws a zero-length line. The colour
        // changes every two segments, and frameTick shifts the starting colour so the dashes march
        // from frame to frame.
        for (int step = 0; step < 33; step++) {
            int nx  = toScreenX(ballPos[0] + ((dxTot * step) >> 5));
            int ny  = toScreenY(ballPos[1] + ((dyTot * step) >> 5))
                    - ((sag * sinLookup(step * 2048 >> 5)) >> 12);

            graphics.setColor((dashIdx & 2) != 0 ? 0xFFFF22 : 0x77AA00);
            dashIdx++;
            graphics.drawLine(px, py, nx, ny);
            px = nx;
            py = ny;
        }
    }

    private static void drawPathSegments() {
        int pathStart = 0;
        int poleCount = 0;

        int segEnd = replayIndex;
        if (segEnd >= pathLength) segEnd = pathLength - 1;

        int segLen = 10;
        if (trailSteps > 10) {
            segLen  = trailSteps;
            trailSteps--;
        }

        // Shows at most 2*segLen history points, walking back from segEnd in steps of 2. A
        // negative trailSteps shows the whole path from point 1. A trailSteps above 10 shrinks
        // it by one per call until the default of 10 is reached.
        int segBegin = segEnd - (segLen << 1) + 1;
        if (segBegin < 1) segBegin = 1;
        if (trailSteps < 0) segBegin = 1;

        int spanBack = replayIndex - segBegin + 1;
        if (spanBack < 10) spanBack = 10;

        int totalSegs = spanBack << 1;
        // Colours are 8.16 fixed point, so 0xFF0000 is 255. Before landing, each channel fades
        // from 255 down to 0x6A, 0xB4 and 0x23 after totalSegs points of age. totalSegs is at
        // least 20 because spanBack is at least 10, so the divisor is never 0.
        int driveR = 0xFF0000, stepR = (0xFF0000 - 0x6A0000) / totalSegs;
        int driveG = 0xFF0000, stepG = (0xFF0000 - 0xB40000) / totalSegs;
        int driveB = 0xFF0000, stepB = (0xFF0000 - 0x230000) / totalSegs;

        int dStartR = 0, dStartG = 0, dStartB = 0;
        int dStepR = 0, dStepG = 0, dStepB = 0;
        if (segEnd >= rollStartStep) {
            int fadeSegs;
			if (sideSpin != 0) {
				fadeSegs = 0xB6B105;
			} else if (topSpin > 0) {
				fadeSegs = 0x04B4FC;
			} else if (topSpin < 0) {
				fadeSegs = 0xDA1224;
			} else {
				fadeSegs = 0xFFFFFF;
			}
            dStartR = ((fadeSegs >> 16) & 0xFF) << 16;
            dStartG = ((fadeSegs >>  8) & 0xFF) << 16;
            dStartB = (fadeSegs & 0xFF) << 16;
            // After landing, the trail starts at the spin colour and fades back toward 255 after
            // fc points of age. fc is at least 2 because segEnd is not below rollStartStep here.
            int fc = segEnd - rollStartStep + 1 << 1;
            dStepR = (dStartR - (0xFF << 16)) / fc;
            dStepG = (dStartG - (0xFF << 16)) / fc;
            dStepB = (dStartB - (0xFF << 16)) / fc;
        }

        // The first point visited (segEnd) only seeds the previous-point pair, so no line is drawn
        // from the initial 0,0.
        for (int seg = segEnd; seg >= segBegin; seg -= 2) {
            int[] pt = history[seg];
            int age = replayIndex - seg;

            int dx = toScreenX(pt[0]);
            int dy = toScreenY(pt[1]);

            int red, green, blue;
            if (seg < rollStartStep) {
                red   = driveR - age * stepR >> 16 & 0xFF;
                green = driveG - age * stepG >> 16 & 0xFF;
                blue  = driveB - age * stepB >> 16 & 0xFF;
            } else {
                red   = dStartR - age * dStepR >> 16 & 0xFF;
                green = dStartG - age * dStepG >> 16 & 0xFF;
                blue  = dStartB - age * dStepB >> 16 & 0xFF;
            }

            if (seg < segEnd) {
                graphics.setColor(red << 16 | green << 8 | blue);

                // Line width is the third history component divided by 8 units, at least 1, and at
                // most 2 unless zoomed.
                int msgW = pt[2] >> 16 >> 3;
                if (msgW < 1) msgW = 1;
                if (!(closeView) && msgW > 2) msgW = 2;

                drawThickLine(pathStart, poleCount, dx, dy, msgW);
            }

            pathStart = dx;
            poleCount = dy;
        }
    }

    private static void drawBottomBar() {
    	// Screen state 7 hides the bottom bar, matching the other state-7 checks.
    	if ((screenState) == 7) return;
        sprites[2].drawFrame(graphics, 0, 6, 128);
    }


	// status bar: left panel redrawn on dirty bit 1, right panel on bit 2
	private static void drawHud() {
		if (shownClub != clubIndex) {
			shownClub = clubIndex;
			// The icon slides in from the left over four frames, drawn at -20, -15, -10 and -5 px
			// and then 0. A gimmeOffered state shows it in place at once.
			clubSlide = gimmeOffered ? 0 : 4;
			dirtyFlags |= 1;
		}
		if (clubSlide > 0) {
			clubSlide--;
			dirtyFlags |= 1;
		}
		int iconIndex = clubIndex <= 2 ? 16 : clubIndex <= 10 ? 15 : clubIndex <= 12 ? 17 : 18;
		int tile;
		// Kind 5 is shown with kind 0's icon and label.
		if ((tile = getTileKind(restPos)) == 5) {
			tile = 0;
		}
		int barIcon = tile == 3 ? 4 : tile == 0 ? 3 : 2;
		if ((dirtyFlags & 1) != 0) {
			graphics.setColor(65535);
			graphics.fillRect(0, 102, 74, 1);
			graphics.setColor(0);
			graphics.fillRect(0, 103, 74, 25);
			sprites[2].drawFrame(graphics, iconIndex, -clubSlide * 5, 132);
			String label = new StringBuffer().append(getString(164 + clubIndex)).append("-").append(clubRange(swingType, clubIndex)).append(" ").append(getString(1))
					.toString();
			textRenderer.drawText(graphics, label, 12, 127, 36);
			if (keyHintId >= 0) {
				textRenderer.drawText(graphics, getString(keyHintId), 46, 117, 33);
			}
			drawBottomBar();
		}
		if ((dirtyFlags & 2) != 0) {
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.fillRect(74, 103, 54, 25);
			graphics.setColor(65535);
			graphics.fillRect(74, 102, 54, 1);
			sprites[2].drawFrame(graphics, barIcon, 126, 111);
			textRenderer.drawText(graphics, getString(155 + tile), 127, 127, 40);
		}
		graphics.setClip(0, 0, 128, 128);
		// Both flags are cleared every call, so bit 2 must be set again before each call that
		// should redraw the right panel.
		dirtyFlags = 0;
	}

	private static void createBuffer() {
		// 13 by 11 tiles of 11 px each.
		background = Image.createImage(143, 121);
		backBuffer = background.getGraphics();
	}

	private static void drawTile(int index, int x, int y) {
		Graphics g = backBuffer;
		int tile;
		byte[] attrs;
		if (!closeView) {
			if (index < 0 || index >= tileIndex.length - 3) {
				return;
			}
			tile = tileIndex[index] & 255;
			attrs = tileAttrs;
		} else {
			if (index < 0 || index >= overlayCols * overlayRows) {
				return;
			}
			tile = overlayMap[index] & 255;
			attrs = overlayAttrs;
		}
		// two bits per cell, four cells per byte, highest bits first
		int rot = attrs[index >> 2] >> 6 - ((index & 3) << 1) & 3;
		tileSprites.drawTransformed(g, tile, x, y, rot);
	}

	private static void centerView(int px, int py) {
		int cols = closeView ? overlayCols : boundsW;
		int rows = closeView ? overlayRows : boundsH;
		boolean done;
		if (!(done = redrawScene)) {
			int dx;
			int steps;
			int from;
			if ((dx = px - (viewCol << 4)) < 0) {
				// steps is the ceiling of -dx / 16. At 13 or more columns nothing in the buffer
				// can be reused, so the whole view is redrawn instead.
				if ((steps = -dx + 15 >> 4) >= 13) {
					done = true;
				} else {
					viewCol -= steps;
					ringCol -= steps;
					if (ringCol < 0) {
						ringCol += 13;
					}
					from = viewCol;
					redrawRegion(from, viewRow, steps, 11);
				}
			} else if (dx > 22) {
				// For dx 40, steps is 39 >> 4 = 2. The clamp below can bring steps to 0, and
				// redrawRegion then returns without drawing.
				if ((steps = dx - 1 >> 4) >= 13) {
					done = true;
				} else {
					if (viewCol + 13 + steps > cols) {
						steps = cols - 13 - viewCol;
					}
					viewCol += steps;
					ringCol += steps;
					if (ringCol >= 13) {
						ringCol -= 13;
					}
					from = viewCol + 13 - steps;
					redrawRegion(from, viewRow, steps, 11);
				}
			}
		}
		// A horizontal jump that forces a full redraw skips the vertical scroll, since the full
		// redraw below covers both axes.
		if (!done) {
			int dy;
			int steps;
			int from;
			int fromRow;
			if ((dy = py - (viewRow << 4)) < 0) {
				if ((steps = -dy + 15 >> 4) >= 11) {
					done = true;
				} else {
					viewRow -= steps;
					ringRow -= steps;
					if (ringRow < 0) {
						ringRow += 11;
					}
					from = viewCol;
					fromRow = viewRow;
					redrawRegion(from, fromRow, 13, steps);
				}
			} else if (dy > 28) {
				if ((steps = dy - 1 >> 4) >= 11) {
					done = true;
				} else {
					if (viewRow + 11 + steps > rows) {
						steps = rows - 11 - viewRow;
					}
					viewRow += steps;
					ringRow += steps;
					if (ringRow >= 11) {
						ringRow -= 11;
					}
					from = viewCol;
					fromRow = viewRow + 11 - steps;
					redrawRegion(from, fromRow, 13, steps);
				}
			}
		}
		// Full redraw: the ring offsets restart at 0 unless the view is clamped at the map's right
		// or bottom edge. A negative origin shrinks the span instead of drawing off-map cells.
		if (done) {
			viewCol = px >> 4;
			viewRow = py >> 4;
			ringCol = 0;
			ringRow = 0;
			if (viewCol > cols - 13) {
				ringCol = viewCol - (cols - 13);
				if (ringCol > 14) {
					ringCol = 14;
				}
				viewCol = cols - 13;
			}
			if (viewRow > rows - 11) {
				ringRow = viewRow - (rows - 11);
				viewRow = rows - 11;
			}
			int spanW = 13;
			int spanH = 11;
			if (viewRow < 0) {
				spanH = 11 + viewRow;
				viewRow = 0;
			}
			if (viewCol < 0) {
				spanW = 13 + viewCol;
				viewCol = 0;
			}
			redrawRegion(viewCol, viewRow, spanW, spanH);
		}
		redrawScene = false;
		lastX = px;
		lastY = py;
	}

	private static void redrawRegion(int x, int y, int width, int height) {
		int cols = closeView ? overlayCols : boundsW;
		int right = x + width;
		int bottom = y + height;
		if (x < viewCol) {
			x = viewCol;
		}
		if (right > viewCol + 13) {
			right = viewCol + 13;
		}
		if (y < viewRow) {
			y = viewRow;
		}
		if (bottom > viewRow + 11) {
			bottom = viewRow + 11;
		}
		// The request is first cut to the 13x11 window, so an empty or fully off-view region draws
		// nothing.
		if (x >= right || y >= bottom) {
			return;
		}
		backBuffer.setClip(0, 0, 143, 121);
		int rowOff = y * cols;
		// Ring position of a map column, in back-buffer pixels. For viewCol 20, ringCol 5 and x
		// 30: (30 + 5 - 20) % 13 = 2, which gives 22 px.
		int srcX = (x + (ringCol - viewCol)) % 13 * 11;
		int srcY = (y + (ringRow - viewRow)) % 11 * 11;
		if (width == 1) {
			int attrY = srcY;
			for (int row = y; row < bottom; row++) {
				if (attrY >= 121) { attrY -= 121; }
				drawTile(x + rowOff, srcX, attrY);
				rowOff += cols;
				attrY += 11;
			}
		} else if (height == 1) {
			int attrX = srcX;
			for (int col = x; col < right; col++) {
				if (attrX >= 143) { attrX -= 143; }
				drawTile(col + rowOff, attrX, srcY);
				attrX += 11;
			}
		} else {
			int attrX = srcX;
			for (int col = x; col < right; col++) {
				if (attrX >= 143) { attrX -= 143; }
				int off = rowOff;
				int attrY = srcY;
				for (int row = y; row < bottom; row++) {
					if (attrY >= 121) { attrY -= 121; }
					drawTile(col + off, attrX, attrY);
					off += cols;
					attrY += 11;
				}
				attrX += 11;
			}
		}
		// the redrawn cells may wrap around the ring buffer edges
		int sx0 = (x + ringCol - viewCol) % 13;
		// sx1 is one past the last ring cell. A span that wraps gives sx0 >= sx1. A full 13-column
		// span starting at ring cell k gives sx0 == sx1 == k, so it is also blitted in two pieces.
		int sx1 = (right - 1 + ringCol - viewCol) % 13 + 1;
		int sy0 = (y + ringRow - viewRow) % 11;
		int sy1 = (bottom - 1 + ringRow - viewRow) % 11 + 1;
		int rx;
		int ry;
		int rw;
		int rh;
		if (sx0 < sx1) {
			if (sy0 < sy1) {
				rx = sx0;
				ry = sy0;
				rw = sx1 - sx0;
				rh = sy1 - sy0;
			} else {
				drawRegionSlopes(sx0, sy0, sx1 - sx0, 11 - sy0);
				rx = sx0;
				ry = 0;
				rw = sx1 - sx0;
				rh = sy1;
			}
		} else {
			if (sy0 < sy1) {
				drawRegionSlopes(sx0, sy0, 13 - sx0, sy1 - sy0);
				rx = 0;
				ry = sy0;
				rw = sx1;
				rh = sy1 - sy0;
			} else {
				drawRegionSlopes(sx0, sy0, 13 - sx0, 11 - sy0);
				drawRegionSlopes(sx0, 0, 13 - sx0, sy1);
				drawRegionSlopes(0, sy0, sx1, 11 - sy0);
				rx = 0;
				ry = 0;
				rw = sx1;
				rh = sy1;
			}
		}
		drawRegionSlopes(rx, ry, rw, rh);
	}

	private static void drawRegionSlopes(int x, int y, int width, int height) {
		int pixelW = width * 11;
		int pixelH = height * 11;
		int pixelX = x * 11;
		int pixelY = y * 11;
		backBuffer.setClip(pixelX, pixelY, pixelW, pixelH);
		int dx;
		// Turns a ring cell back into a map cell, then into 16-units-per-tile map coordinates.
		if ((dx = x - ringCol) < 0) { dx += 13; }
		int cx;
		int sx = (cx = dx + viewCol) << 4;
		int dy;
		if ((dy = y - ringRow) < 0) { dy += 11; }
		int cy;
		int sy = (cy = dy + viewRow) << 4;
		if (closeView) {
			drawSlopeLines(pixelX, pixelY, sx, sy);
		}
	}

	// the back buffer is a wrapping ring of tiles, so it is drawn in up to four pieces
	private static void drawView() {
		int minX = ringCol * 11;
		int minY = ringRow * 11;
		// px and py are the buffer pixels that land at the screen's top-left. Map units are 16 per
		// tile but buffer tiles are 11 px, hence the 11/16 scaling.
		int px = ringCol * 11 + (lastX - viewCol * 16) * 11 / 16;
		int py = ringRow * 11 + (lastY - viewRow * 16) * 11 / 16;
		if (px > 143) { px -= 143; }
		if (py > 121) { py -= 121; }
		// A zero wrapX means a split is needed. The 128-wide view fits inside the 143-wide buffer
		// only while px <= 15 (143 - 128). Past that it is cut at 143 - px and the rest comes from
		// the buffer's left edge.
		int wrapX = px >= minX && px > 15 ? 0 : 1;
		// Same rule vertically: the 102-high view fits in the 121-high buffer only while py <= 19.
		int wrapY = py >= minY && py > 19 ? 0 : 1;
		int x1;
		int y1;
		int w1;
		int h1;
		int dx1;
		int dy1;
		int offA;
		int offB;
		if (wrapX != 0) {
			if (wrapY != 0) {
				x1 = 0;
				y1 = 0;
				w1 = 128;
				h1 = 102;
				dx1 = 0 - px;
				dy1 = 0 - py;
			} else {
				int splitY = 121 - py;
				drawClipped(0, 0, 128, splitY, 0 - px, 0 - py);
				x1 = 0;
				y1 = 0 + splitY;
				w1 = 128;
				h1 = 102 - splitY;
				dx1 = 0 - px;
				offA = 0;
				offB = splitY;
				dy1 = offA + offB;
			}
		} else {
			if (wrapY != 0) {
				int splitX = 143 - px;
				drawClipped(0, 0, splitX, 102, 0 - px, 0 - py);
				x1 = 0 + splitX;
				y1 = 0;
				w1 = 128 - splitX;
				h1 = 102;
				dx1 = 0 + splitX;
				dy1 = 0 - py;
			} else {
				int splitX = 143 - px;
				int splitY = 121 - py;
				drawClipped(0, 0, splitX, splitY, 0 - px, 0 - py);
				drawClipped(0 + splitX, 0, 128 - splitX, splitY, 0 + splitX, 0 - py);
				drawClipped(0, 0 + splitY, splitX, 102 - splitY, 0 - px, 0 + splitY);
				x1 = 0 + splitX;
				y1 = 0 + splitY;
				w1 = 128 - splitX;
				h1 = 102 - splitY;
				dx1 = 0 + splitX;
				offA = 0;
				offB = splitY;
				dy1 = offA + offB;
			}
		}
		drawClipped(x1, y1, w1, h1, dx1, dy1);
	}

	private static void drawClipped(int clipX, int clipY, int clipW, int clipH, int dstX, int dstY) {
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.drawImage(background, dstX, dstY, 0);
	}

	private static void resetPath() {
		// waypointProgress packs a candidate index in bits 8..15 and the advance limit in the low byte.
		cpuPlan[21] = waypointProgress[activeIndex] & 255;
		cpuPlan[4] = (waypointProgress[activeIndex] >> 8) & 255;
		cpuPlan[6] = playerStatus[activeIndex] - 1;
		cpuPlan[7] = 0;
		findReachableWaypoint(0);
		copyVector(cpuTarget, holeWaypoints[cpuPlan[4]]);
		waypointProgress[activeIndex] = (cpuPlan[4] << 8) + (waypointProgress[activeIndex] & 255);
		spinEnabled = false;
		// cpuPlan[7] is the search phase: 0 after reset, 1 after initSearch, 2 after startPuttSearch,
		// 3 when done.
		skippingCpu = !watchCpu;
		skipFired = false;
	}

	private static void findReachableWaypoint(int start) {
		// Takes the first candidate from start on that is nearer than the limit. If none is,
		// cpuPlan[4] keeps its value.
		int limit = reachAtPower(0, 0, scaleByTerrain(100));
		for (int i = start; i < holeWaypoints.length; i++) {
			int cost;
			if ((cost = distanceBetween(holeWaypoints[i], ballPos)) < limit) {
				cpuPlan[4] = i;
				return;
			}
		}
	}

	private static void initSearch() {
		// 10000 marks no landing found yet. cpuPlan[9] is the tolerance in 16.16, except for
		// candidate 0, which uses cpuTolerances[...][1] unshifted.
		cpuPlan[5] = 10000;
		cpuPlan[19] = 0;
		cpuPlan[8] = distanceBetween(ballPos, holeWaypoints[cpuPlan[4]]);
		cpuPlan[9] = cpuTolerances[cpuPlan[6]][0] << 16;
		if (cpuPlan[4] == 0) { cpuPlan[9] = cpuTolerances[cpuPlan[6]][1]; }
		cpuPlan[10] = 0;
		cpuPlan[11] = 12;
		cpuPlan[7] = 1;
		landingFound = false;
	}

	private static void stepSearch() {
		int startCount = cpuPlan[19];
		boolean stop = false;
		while (cpuPlan[10] <= cpuPlan[11] && !stop) {
			int step = cpuPlan[10];
			stop = tryMove(cpuPlan[8], cpuPlan[9], cpuPlan[4], 0, step);
			cpuPlan[10]++;
			// Stops after more than one simulation in one call. All state lives in cpuPlan, so
			// the next call resumes at cpuPlan[10].
			if (cpuPlan[19] - startCount > 1) {
				break;
			}
		}
		if (cpuPlan[10] > cpuPlan[11] || stop) {
			if (!landingFound) {
				// cpuPlan[21], the low byte of waypointProgress, bounds how far the candidate index
				// may advance. Once it is passed, the shot falls back to the current candidate
				// with step 12.
				if (cpuPlan[4] < cpuPlan[21]) {
					cpuPlan[4]++;
					findReachableWaypoint(cpuPlan[4]);
					initSearch();
					cpuPlan[11] = 12;
					return;
				}
				copyVector(cpuTarget, holeWaypoints[cpuPlan[4]]);
				cpuPlan[1] = 12;
			}
			cpuPlan[7] = 3;
		}
	}

	private static void startPuttSearch() {
		cpuPlan[2] = 1;
		cpuPlan[4] = 0;
		int cost = distanceBetween(ballPos, holeWaypoints[0]);
		cpuPlan[1] = 14;
		if (cost > clubReach(1, 14)) {
			cpuPlan[1] = 13;
		}
		cpuPlan[3] = fixedMul(100 << 16, cost << 16);
		cpuPlan[3] = fixedDiv(clubReach(1, cpuPlan[1]) << 16, cpuPlan[3]);
		cpuPlan[3] += 10;
		cpuPlan[3] = Math.min(100, cpuPlan[3] >> 16);
		// Shot strength is kept within 20..100.
		cpuPlan[3] = Math.max(20, cpuPlan[3]);
		shotHeading = angleOf(holeWaypoints[0][0] - ballPos[0], holeWaypoints[0][1] - ballPos[1]);
		shotResult = simulateStroke(cpuPlan[2], cpuPlan[1], cpuPlan[3], ballPos, shotHeading, false, false, false, false, false, false);
		if (shotResult == 3) {
			cpuPlan[7] = 3;
			return;
		}
		copyVector(scratchVecA, history[pathLength - 1]);
		subVector(scratchVecA, ballPos);
		copyVector(scratchVecB, holeWaypoints[0]);
		subVector(scratchVecB, ballPos);
		// Scaling by 360 >> 12 turns 4096 units into degrees, so 1024 becomes 90.
		cpuPlan[15] = angleOf(scratchVecB[0], scratchVecB[1]) * 360 >> 12;
		cpuPlan[16] = angleOf(scratchVecA[0], scratchVecA[1]) * 360 >> 12;
		int delta;
		// Wraps the bearing difference into -180..180. The sweep then runs from min(0, delta) up
		// to max(0, delta).
		if ((delta = cpuPlan[16] - cpuPlan[15]) > 180) { delta -= 360; }
		if (delta < -180) { delta += 360; }
		cpuPlan[12] = Math.min(0, delta);
		cpuPlan[13] = Math.max(0, delta);
		cpuPlan[14] = cpuPlan[12];
		cpuPlan[18] = cpuPlan[12];
		copyVector(cpuTarget, holeWaypoints[0]);
		cpuPlan[17] = 10000;
		cpuPlan[7] = 2;
	}

	private static void refineAngle() {
		// At most five one-degree trials per call. The angle whose landing bearing is nearest
		// candidate 0's bearing is kept in cpuPlan[14].
		for (int iter = 0; iter < 5 && cpuPlan[18] <= cpuPlan[13]; iter++) {
			copyVector(scratchVecA, cpuTarget);
			subVector(scratchVecA, ballPos);
			rotateVector(scratchVecA, cpuPlan[18]);
			addVector(scratchVecA, ballPos);
			shotHeading = angleOf(scratchVecA[0] - ballPos[0], scratchVecA[1] - ballPos[1]);
			shotResult = simulateStroke(cpuPlan[2], cpuPlan[1], cpuPlan[3], ballPos, shotHeading, false, false, false, false, false, false);
			if (shotResult == 3) {
				cpuPlan[14] = cpuPlan[18];
				break;
			}
			copyVector(scratchVecA, history[pathLength - 1]);
			subVector(scratchVecA, ballPos);
			copyVector(scratchVecB, holeWaypoints[0]);
			subVector(scratchVecB, ballPos);
			cpuPlan[15] = angleOf(scratchVecB[0], scratchVecB[1]) * 360 >> 12;
			cpuPlan[16] = angleOf(scratchVecA[0], scratchVecA[1]) * 360 >> 12;
			int absDiff;
			if ((absDiff = Math.abs(cpuPlan[16] - cpuPlan[15])) < cpuPlan[17]) {
				cpuPlan[14] = cpuPlan[18];
				cpuPlan[17] = absDiff;
			}
			cpuPlan[18]++;
		}
		// The sweep ends on result 3 or once the range is covered. The target is then rotated by
		// the best angle found, and the phase moves to 3.
		if (shotResult == 3 || cpuPlan[18] > cpuPlan[13]) {
			subVector(cpuTarget, ballPos);
			rotateVector(cpuTarget, cpuPlan[14]);
			addVector(cpuTarget, ballPos);
			cpuPlan[7] = 3;
		}
	}

	private static void applyMove() {
		clubIndex = cpuPlan[1];
		swingType = cpuPlan[2];
		int tile = tileTypeAt(ballPos[0] >> 16, ballPos[1] >> 16);
		int off = 0;
		int mask = 1;
		int kind;
		if (tile == 2) {
			kind = (playerSkills[activeIndex] >> 12) & 15;
			off = 4;
			mask = 3;
		} else if (tile == 0 || tile == 3) {
			kind = gripLevel(activeIndex);
			off = 2;
			mask = 2;
			carryForPower(cpuPlan[3]);
		} else {
			kind = spinLevel(activeIndex);
		}
		if (tile == 2 && cpuErrorMemory[activeIndex][0] == 2 || cpuErrorMemory[activeIndex][2] > 0) {
			kind = 6;
		}
		// Six bytes per kind, with a pair at offset 0, 2 or 4 chosen by the start tile. Both
		// values are halved.
		byte lo = cpuAimErrors[kind * 6 + off];
		byte hi = cpuAimErrors[kind * 6 + off + 1];
		int dx = lo / 2;
		int dy = hi / 2;
		// If this tile's bit is already set in cpuErrorMemory[...][1], the lower bound drops to 0.
		if ((cpuErrorMemory[activeIndex][1] & mask) != 0) {
			dx = 0;
		}
		int delta = randomRange(dx, dy);
		if (randomInt(2) != 0) {
			delta = -delta;
		}
		subVector(cpuTarget, ballPos);
		rotateVector(cpuTarget, delta);
		addVector(cpuTarget, ballPos);
		shotHeading = angleOf(cpuTarget[0] - ballPos[0], cpuTarget[1] - ballPos[1]);
		shotResult = simulateStroke(cpuPlan[2], cpuPlan[1], cpuPlan[3], ballPos, shotHeading, false, false, false, false, false, false);
		cpuErrorMemory[activeIndex][0] = getTileKind(ballPos);
		cpuErrorMemory[activeIndex][1] |= mask;
		int[] target;
		int slot;
		int countVal;
		int addVal;
		// Results other than 1 and 2 clear the counter and put cpuPlan[4] into the low byte of
		// waypointProgress, keeping bits 8..15. Results 1 and 2 increment cpuErrorMemory[...][2], which
		// forces kind 6 on the next move.
		if (shotResult != 2 && shotResult != 1) {
			cpuErrorMemory[activeIndex][2] = 0;
			target = waypointProgress;
			slot = activeIndex;
			countVal = cpuPlan[4];
			addVal = waypointProgress[activeIndex] & 65280;
		} else {
			target = cpuErrorMemory[activeIndex];
			slot = 2;
			countVal = target[slot];
			addVal = 1;
		}
		target[slot] = countVal + addVal;
	}

	private static boolean tryMove(int target, int tolerance, int index, int lane, int step) {
		int dist = searchPower(ballPos, holeWaypoints[index], target << 16, lane, step, tolerance);
		cpuPlan[20]++;
		copyVector(scratchVecA, history[pathLength - 1]);
		if (shotResult == 2 || shotResult == 1) { return false; }
		int kind;
		if ((kind = getTileKind(scratchVecA)) == 3) {
			return false;
		}
		int cost = distanceBetween(holePos, scratchVecA);
		// Keeps the landing closest to holePos. A landing on kind 1 or 2 ends the search at
		// once.
		if (cpuPlan[5] > cost) {
			cpuPlan[5] = cost;
			cpuPlan[1] = step;
			cpuPlan[2] = lane;
			cpuPlan[3] = dist;
			landingFound = true;
			copyVector(cpuTarget, holeWaypoints[index]);
			if (kind == 1 || kind == 2) {
				return true;
			}
		}
		return false;
	}

	// bisects the shot strength until the simulated result lands within tolerance of target
	private static int searchPower(int[] from, int[] to, int target, int lane, int step, int tolerance) {
		int lo = 4;
		int hi = 100;
		int count = 0;
		int stepSize = 10;
		int dir = 0;
		int cur = cpuPlan[3];
		int result;
		do {
			result = cur;
			shotHeading = angleOf(to[0] - from[0], to[1] - from[1]);
			simulateStroke(lane, step, cur, from, shotHeading, false, false, false, false, false, false);
			cpuPlan[19]++;
			int next;
			// shotDistance is shifted into 16.16 to compare with target. A long result that still
			// lands on kind 1 or 2 no nearer than holePos is accepted as is.
			if (shotDistance << 16 > target) {
				int kind;
				if (((kind = getTileKind(history[pathLength - 1])) == 1 || kind == 2) && shotDistance <= distanceBetween(ballPos, holePos)) {
					return result;
				}
				hi = cur;
				// The step halves on each reversal. From 50 with step 10: an overshoot gives 40,
				// and a following undershoot gives 45.
				if (dir == 1) {
					stepSize >>= 1;
				}
				dir = -1;
				next = cur - stepSize;
			} else {
				lo = cur;
				if (dir == -1) {
					stepSize >>= 1;
				}
				dir = 1;
				next = cur + stepSize;
			}
			cur = next;
			// Leaving the lo..hi bracket returns the last strength actually simulated, not the
			// rejected next one.
			if (next < lo || cur > hi) {
				return result;
			}
			count++;
		} while (Math.abs((shotDistance << 16) - target) > tolerance && count < 5);
		return result;
	}

    private static final int CWIDTH = 128;
    private static final int CHEIGHT = 128;

    private static void doMenuAction(int raw)
    {
        // Only the low 16 bits carry the key code; 16383 is the code for "no action" and is
        // dropped at once.
        final int k = raw & 0xFFFF;
        if (k == 16383)
        {
            return;
        }
        if (k == 300)
        {
            // Key 300 is indirect: it looks up the real key in menuTable, using menuSelection plus
            // the menu offset stored in menuOffsets for the low byte of menuId, and handles that key
            // instead.
            doMenuAction(menuTable[menuSelection + (menuOffsets[menuId & 0xFF] & 0xFF)]);
        }
        if (k == 299)
        {
            if (endingPending && alertClosed)
            {
                endingPending = false;
                persistRecord(true);
                setScreenMode(16);
            }
            else if (menuId != 23 && menuId != 24)
            {
                if (menuId == 65553)
                {
                    doMenuAction(68);
                }
                else
                {
                    if (menuId == 14 && screenState == 7 && dialogOpen)
                    {
                        dialogLineBreaks = textRenderer.wrapText(dialogText, 124);
                    }
                    popState();
                }
            }
            else if (gamePhase == 7 && holeNumber == lastHole)
            {
                stackTop = -1;
                openMenu(262149, 1);
                setScreenMode(11);
                if (!quickPlay && gameType != 1)
                {
                    // When unlockedEvent is set it overrides lastChapter. For example, cell 8
                    // gives row 1 and column 2.
                    int row = lastChapter;
                    int col = 0;
                    if (unlockedEvent != -1)
                    {
                        row = unlockedEvent / 6;
                        col = unlockedEvent % 6;
                    }
                    pushState();
                    // These items are one-based, so the chosen row and column are each offset by
                    // one.
                    openMenu(262162, row + 1);
                    pushState();
                    openMenu(262163 + row, col + 1);
                    unlockedEvent = -1;
                }
                else
                {
                    queueSound(3);
                }
            }
            else if (gamePhase == 7)
            {
                doMenuAction(68);
            }
            else
            {
                popState();
                // Mid-hole the card was opened from the pause menu: back to it, over the game.
                setScreenMode(7);
            }
        }
        if (k == 9 || k == 10)
        {
            soundOn = k == 9;
            queueSound(3);
            soundAnswered = true;
            setScreenMode(1);
            resetInput(0);
        }
        if (k == 12)
        {
            // With a saved game present, the player is first asked to confirm. Confirming comes
            // back here through key 75 with hasSavedGame cleared.
            if (hasSavedGame)
            {
                pushState();
                openMenu(65562, 2);
            }
            else
            {
                clearScorecard = true;
                setScreenMode(3);
                // pick the first open cell whose linked cell is still closed
                for (int cell = 0; cell < 12; cell++)
                {
                    final int row = cell / 6;
                    final int col = cell - row * 6;
                    if ((unlockedEvents & 1 << (row << 3) + col) != 0)
                    {
                        final byte target = unlockTable[cell];
                        final int targetRow = target / 6;
                        if ((unlockedEvents & 1 << (targetRow << 3) + (target - targetRow * 6)) == 0)
                        {
                            startEvent(row, col);
                            quickPlay = true;
                            // This path returns before saveState; only the random fallback below
                            // calls it.
                            return;
                        }
                    }
                }
                startEvent(randomRange(0, 1), randomRange(0, 5));
                quickPlay = true;
                saveState();
            }
        }
        if (k == 15)
        {
            pushState();
            openMenu(6, 1);
        }
        if (k == 302)
        {
            clearScorecard = true;
            setGameMode(1);
            playerStatus[0] = 0;
            playerStatus[1] = setupChoices[0];
            chapter = setupChoices[1];
            stage = setupChoices[2];
            scoringMode = setupChoices[3];
            computeHoleRange();
            saveState();
            setScreenMode(3);
        }
        if (k == 13)
        {
            pushState();
            openMenu(hasSavedGame ? 65561 : 262162, hasSavedGame ? 2 : 1);
        }
        if (k == 14)
        {
            stopMusic();
            Alerts.showText(getString(132), 0);
            alertOpened = true;
            persistRecord(true);
            setScreenMode(8);
        }
        if (k == 35)
        {
            pushState();
            openMenu(262163, 1);
        }
        if (k == 36)
        {
            pushState();
            openMenu(262164, 1);
        }
        if (k == 37)
        {
            pushState();
            openMenu(262165, 1);
        }
        if (k == 89)
        {
            pushState();
            openMenu(262166, -1);
        }
        if (k == 71)
        {
            pushState();
            openMenu(65552, 1);
        }
        if (k == 16)
        {
            pushState();
            openMenu(262155, 1);
        }
        if (k == 79)
        {
            soundOn = !soundOn;
            if (soundOn)
            {
                queueSound(4);
            }
            if (!soundOn)
            {
                stopMusic();
            }
        }
        if (k == 80)
        {
            watchCpu = !watchCpu;
        }
        if (k == 81)
        {
            minimapEnabled = !minimapEnabled;
            // Only in play: before the first hole the ball and cursor do not exist yet.
            if (screenState == 7)
                updateMinimapShown();
            sceneDrawn = false;
        }
        if (k == 83)
        {
            pushState();
            openMenu(14, 1);
        }
        if (k == 84)
        {
            pushState();
            openMenu(65539, 2);
        }
        if (k == 18 || k == 73)
        {
            pushState();
            openMenu(65537, 2);
        }
        if (k == 301 && (menuId == 14 || menuId == 15))
        {
            if (menuId == 15)
            {
            }
            // subPage runs 1, 2, 3, 1... and menuSelection wraps the same way, staying in 1..3.
            subPage = subPage % 3 + 1;
            if ((++menuSelection) > 3)
            {
                menuSelection = 1;
            }
        }
        if (k == 305 || k == 306)
        {
            frontNine = !frontNine;
            // The toggle item stores the opposite key, so it always offers the other half. This
            // uses the same slot formula as showScorecard.
            menuTable[(menuOffsets[24] & 0xFF) + 1] = (short)(frontNine ? 306 : 305);
            openMenu(24, 0);
        }
        if (k == 17)
        {
            pushState();
            openMenu(15, 1);
        }
        if (k == 75)
        {
            // Key 75 confirms whichever dialog menuId currently points to; each dialog id has its own
            // action.
            if (menuId == 65540)
            {
                stackTop = -1;
                startHole(true);
                startFlyover();
                return;
            }
            else if (menuId == 65537)
            {
                quitting = true;
                return;
            }
            else if (menuId == 65538)
            {
                stackTop = -1;
                openMenu(262149, 1);
                setScreenMode(11);
                queueSound(3);
                return;
            }
            else if (menuId == 65539)
            {
                popState();
                resetGame();
                persistRecord(true);
                resetInput(0);
            }
            if (menuId == 65561)
            {
                openMenu(262162, 1);
                hasSavedGame = false;
            }
            if (menuId == 65562)
            {
                hasSavedGame = false;
                doMenuAction(12);
            }
        }
        if (k == 76)
        {
            popState();
        }
        if (k == 68)
        {
            meterDirty = true;
            if (gamePhase == 16)
            {
                flyoverStep = 0;
                queueSound(chapter == 0 ? 1 : 2);
            }
            setScreenMode(4);
            resetInput(0);
            redrawBackground = true;
            sceneDrawn = false;
            redrawScene = true;
        }
        if (k == 70)
        {
            pushState();
            openMenu(65538, 2);
        }
        if (k == 69)
        {
            pushState();
            openMenu(65540, 2);
        }
        if (k == 72)
        {
            pushState();
            showScorecard();
        }
        if (k == 19)
        {
            // This restores the game from savedGame, using the same slot layout that saveState
            // writes. Slots 8..10 are neither read nor written here.
            setGameMode(savedGame[0]);
            playerStatus[0] = savedGame[1];
            playerStatus[1] = savedGame[2];
            chapter = savedGame[3];
            stage = savedGame[4];
            scoringMode = savedGame[5];
            holeNumber = savedGame[6];
            lastHole = savedGame[7];
            eventIndex = savedGame[11];
            holesPlayed = savedGame[12];
            computeHoleMask();
            setScreenMode(3);
            loadingTip = randomRange(135, 144);
        }
        // Keys 237..242 map to kind 0 with index 0..5. Higher keys subtract 249 for kind 1 or 261
        // for kind 2; for example, 250 gives kind 1, index 1.
        if (k >= 237 && k <= 266)
        {
            int kind = 0;
            int idx = 0;
            if (k <= 242)
            {
                idx = k - 237;
            }
            else if (k <= 254)
            {
                kind = 1;
                idx = k - 249;
            }
            else
            {
                kind = 2;
                idx = k - 261;
            }
            // A cell whose flag is already set is ignored.
            if (!isEventLocked(kind, idx))
            {
                startEvent(kind, idx);
                lastChapter = kind;
                setScreenMode(3);
            }
        }
    }

    private static void showScorecard()
    {
        int targetIp;
        if (gameType == 5)
        {
            computeRanking();
            targetIp = 23;
        }
        else
        {
            // frontNine selects the front nine (levels 1..9) when the current level is in it.
            frontNine = holeNumber <= 9;
            menuTable[(menuOffsets[24] & 0xFF) + 1] = (short)(frontNine ? 306 : 305);
            targetIp = 24;
        }
        openMenu(targetIp, 0);
        setScreenMode(14);
    }

    private static void saveState()
    {
        savedGame[0] = gameType;
        savedGame[1] = playerStatus[0];
        savedGame[2] = playerStatus[1];
        savedGame[3] = chapter;
        savedGame[4] = stage;
        savedGame[5] = scoringMode;
        savedGame[6] = holeNumber;
        savedGame[7] = lastHole;
        savedGame[11] = eventIndex;
        savedGame[12] = holesPlayed;
        // Setting hasSavedGame makes the next key 12 ask before replacing this saved game.
        hasSavedGame = true;
        loadingTip = randomRange(135, 144);
    }

    private static void computeHoleRange()
    {
        int min = holeNumber;
        int max = lastHole;
        if (gameType == 0)
        {
            min = stage + 1;
            // Inside this branch gameType is 0 (no game sets it), so max always equals min: a
            // single level, stage + 1.
            max = (gameType == 0 ? min : stageTable[stage + 6]);
        }
        else
        {
            if (stage == 2)
            {
                min = randomRange(1, 6);
                max = randomRange(13, 18);
            }
            else if (stage == 4)
            {
                // The first gate whose value is 3 sets min, and each later one moves max. With
                // fewer than two such gates, max keeps lastHole.
                int hits = 0;
                for (int gate = 0; gate < 18; gate++)
                {
                    if (getPar(gate) == 3)
                    {
                        if ((hits++) == 0)
                        {
                            min = gate + 1;
                        }
                        else
                        {
                            max = gate + 1;
                        }
                    }
                }
            }
            else if (stage >= 6)
            {
                if (stage == 6)
                {
                    min = 1;
                    max = 9;
                }
                else if (stage == 7)
                {
                    min = 10;
                    max = 18;
                }
                else
                {
                    // Stages above 7 select one level: stage 8 gives 1, stage 9 gives 2, and so
                    // on.
                    min = max = stage - 6 - 1;
                }
            }
            else
            {
                min = stageTable[stage];
                max = (gameType == 0 ? min : stageTable[stage + 6]);
            }
        }
        holeNumber = min;
        lastHole = max;
        computeHoleMask();
    }

    private static void computeHoleMask()
    {
        // Game type 5 leaves holeMask as it was.
        if (gameType == 5)
        {
            return;
        }
        // Bit n stands for level n, counted from 1; bit 0 is not used.
        holeMask = 0;
        if (stage == 4)
        {
            for (int gate = 0; gate < 18; gate++)
            {
                if (getPar(gate) == 3)
                {
                    holeMask |= 1 << (gate + 1);
                }
            }
        }
        else if (stage != 2)
        {
            // bits holeNumber..lastHole
            holeMask = ((1 << (lastHole + 1)) - 1) & ~((1 << holeNumber) - 1);
        }
        // The current level is always enabled. So is every level that already has a score in
        // holeScoresA, since 127 marks an empty entry.
        holeMask |= 1 << holeNumber;
        for (int rail = 0; rail < 18; rail++)
        {
            if (holeScoresA[rail] != 127)
            {
                holeMask |= 1 << (rail + 1);
            }
        }
    }

    private static void resetGame()
    {
        final int n = setupChoices.length;
        for (int i = 0; i < n; i++)
        {
            setupChoices[i] = 0;
        }
        longestDrive = 0;
        skillUpgrades = 0;
        // 3 sets bits 0 and 1: cells (0,0) and (0,1) start open.
        unlockedEvents = 3;
        bestCpuBeaten = 1;
        bestScoring = 0;
        tutorialState = 1;
        gameDifficulty = 0;
        unlockedChapter = 0;
        watchCpu = true;
        clearedEvents = 0;
        completionShown = false;
        endingPending = false;
        hasSavedGame = false;
    }

    private static void drawBackground()
    {
        // Most screens keep the top 11 pixels as a header strip, which clearScreen also leaves
        // alone. The listed states draw the backdrop from the very top.
        graphics.setColor(0x2754);
        graphics.fillRect(0, 0, CWIDTH, CHEIGHT);
        int yOff = 11;
        if (menuId == 65536 || menuId == 65539 || screenState == 3 || screenState == 16 || screenState == 5
                || menuId == 65561 || menuId == 65562)
        {
            yOff = 0;
        }
        backdropSprite.drawFrame(graphics, 0, CHEIGHT, yOff);
    }

    private static void showMessage(String text, String subtext, int flags, int delay)
    {
        dialogText = text;
        dialogSubtext = subtext;
        dialogFlags = flags;
        dialogOpen = true;
        dialogTimer = delay;
        dialogOffset = 0;
        dialogHeight = 10;
        if (dialogSubtext != null)
        {
            // The subtext strip is 17 pixels when it holds a line break after its first character,
            // otherwise 9.
            subtextHeight = (dialogSubtext.indexOf('\n') > 0) ? 16 : 8;
            subtextHeight++;
            dialogHeight += subtextHeight + 8;
        }
        dialogLineBreaks = textRenderer.wrapText(dialogText, 124);
        // dialogLineBreaks[0] is taken as the line count, at 8 pixels per line. For example, two lines
        // with no subtext give 10 + 17 = 27.
        dialogHeight += dialogLineBreaks[0] * 8 + 1;
        if (dialogHeight < 20)
        {
            dialogHeight = 20;
        }
        if ((dialogFlags & 0x20000) != 0)
        {
            // 0x20000 starts the text 80 pixels right of centre so it slides in. This dialog is at
            // least 32 pixels tall.
            dialogOffset = 80;
            if (dialogHeight < 32)
            {
                dialogHeight = 32;
            }
        }
        if ((dialogFlags & 0x40000) != 0)
        {
            // 0x40000 shifts the text 12 pixels left to make room for the icon. Its frame is the
            // low 16 bits of dialogFlags.
            dialogOffset = -12;
        }
        dialogTop = (CHEIGHT - dialogHeight) >> 1;
    }

    private static void drawMessage()
    {
        if (screenState == 4)
        {
            // During play the dialog stays while its timer lasts and none of the keys in 0x4022
            // are down. Menus 8, 13 and 15 keep it regardless.
            dialogOpen = dialogOpen && ((dialogTimer--) > 0 && (keyState[2] & 0x4022) == 0 || gamePhase == 8
                    || gamePhase == 15 || gamePhase == 13);
        }
        if (!dialogOpen)
        {
            return;
        }
        // slide the text in
        if (dialogOffset > 8)
        {
            // Moves 8 pixels per frame and stops once at or below 8. From 80 it settles at 8, and
            // a negative offset is never changed.
            dialogOffset -= 8;
        }
        graphics.setColor(0x1A6F04);
        graphics.fillRect(0, dialogTop, CWIDTH, dialogHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, dialogTop, CWIDTH, dialogTop);
        graphics.drawLine(0, dialogTop + dialogHeight, CWIDTH, dialogTop + dialogHeight);
        if ((dialogFlags & 0x10000) != 0)
        {
            sprites[7].drawFrame(graphics, 0, CWIDTH >> 1, dialogTop + 2);
        }
        if ((dialogFlags & 0x40000) != 0)
        {
            sprites[2].drawFrame(graphics, dialogFlags & 0xFFFF, CWIDTH - 4, CHEIGHT >> 1);
        }
        graphics.setColor(0xF48100);
        textRenderer.shadow = 1;
        int y1 = CHEIGHT >> 1;
        int anchor = 3;
        if (dialogSubtext != null)
        {
            y1 = dialogTop + 5;
            graphics.fillRect(0, y1, 128, subtextHeight);
            textRenderer.drawText(graphics, dialogSubtext, CWIDTH >> 1, y1 + 1, 17);
            y1 = y1 + 8 + 1 + (subtextHeight);
            anchor = 17;
        }
        textRenderer.drawWrapped(graphics, dialogText, dialogLineBreaks, (CWIDTH >> 1) + (gamePhase != 13 && gamePhase != 8 ? dialogOffset : 0),
                            y1, 0, -1, anchor);
    }

    private static void drawScorecard()
    {
        clearScreen();
        int top = drawHeader(16);
        int y = top + 20;
        drawRows(y, true, frontNine);
        drawRows(y + 35, false, frontNine);
    }

    private static void clearScreen()
    {
        graphics.setClip(0, 0, CWIDTH, CHEIGHT);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 11, CWIDTH, CHEIGHT - 11);
    }

    private static int drawHeader(int top)
    {
        graphics.setColor(0x1A6F04);
        final boolean compact = holeNumber == lastHole && gamePhase == 7;
        String msg = (compact ? resultLine : getString(35 + chapter));
        textRenderer.drawText(graphics, msg, CWIDTH >> 1, top, 17);
        top += 1 + textRenderer.getLineHeight() - 3;
        String txt = (compact ? resultTitle : new String(getString(218) + " 1 " + getString(286) + " " +
                             (isHuman(1) ? getString(218) : getString((playerStatus[1] & 0xFFFFFFF) + 24))));
        textRenderer.drawText(graphics, txt, CWIDTH >> 1, top + 3, 17);
        top += 1 + textRenderer.getLineHeight();
        if (!compact)
        {
            top += 3;
            txt = getString(134) + " " + holeNumber + "  " + getString(217) + " " + getPar(holeNumber - 1);
            textRenderer.drawText(graphics, txt, 2, top, 20);
        }
        return top;
    }

    private static int drawBar(int x, int y, int width, int h, int valueW, int count, int fillColor,
                               int tickColor, int first, boolean isBest)
    {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, valueW, h);
        graphics.setColor(0);
        graphics.drawLine(valueW - 1, y, valueW - 1, y + 10);
        // Segments share what is left after the value cell, with one-pixel gaps. For example, (128
        // - 39 - 3) / 5 = 17.
        int segW = (width - valueW - 3) / (count - 1);
        x = valueW;
        for (int i = 0; i < count - 1; i++)
        {
            graphics.setColor(tickColor);
            // Highlighting applies only on scorecard screen 24. Elsewhere every segment uses
            // tickColor.
            if ((menuId & 0xFF) == 24)
            {
                if (i == count - 2 && (first == 6 || first == 15))
                {
                    // The last segment of the second block (first 6 or 15) is the total column. It
                    // is greyed when no level of that nine is enabled: bits 1..9 or 10..18.
                    if ((holeMask & ((1 << (first + 3 + 1)) - 1 & (~((1 << (first - 5)) - 1)))) == 0)
                    {
                        graphics.setColor(0x5C5C5C);
                    }
                }
                else if (first + i == holeNumber)
                {
                    graphics.setColor(isBest ? 0xC45602 : 0xF48100);
                }
                else if ((holeMask & 1 << (first + i)) == 0)
                {
                    graphics.setColor(0x5C5C5C);
                }
            }
            graphics.fillRect(x, y, segW, h);
            x = x + segW + 1;
        }
        return segW;
    }

    private static void drawRows(int top, boolean best, boolean a)
    {
        // first picks the nine, start the block within it. The first block shows holes 1..5 or
        // 10..14, the second 6..9 or 15..18 plus a total.
        int first = a ? 0 : 9;
        int start = best ? 0 : 5;
        int count = best ? 5 : 4;
        int valueW = 0;
        for (int row = 0; row < 3; row++)
        {
            valueW = drawBar(0, top + row * 10, 128, 9, 39, 6, 0x15500, 0x1A6F04, first + start + 1,
                             row == 0);
        }
        for (int row = 0; row < 3; row++)
        {
            textRenderer.drawText(graphics, getString((row != 2 ? 145 + row + (row == 2 && !isHuman(1) ? 1 : 0)
                                   : (playerStatus[1] & 0xFFFFFFF) + 24)), 19, top + row * 10 + 4,
                               3);
        }
        int xText, yText;
        String s = null;
        int x;
        for (int i = 0; i < count; i++)
        {
            // valueW now holds the segment width from drawBar. This centres text in segment i,
            // counting one pixel per gap.
            xText = 39 + i * valueW + valueW / 2 + i;
            yText = top + 4;
            s = new String("" + (i + 1 + first + start));
            textRenderer.drawText(graphics, s, xText, yText, 3);
        }
        for (int i = 0; i < 2; i++)
        {
            byte[] scores = (i == 0 ? holeScoresA : holeScoresB);
            yText = (top + (i + 1) * 10 + 4);
            for (int k = 0, index = first + start; k < count; k++, index++)
            {
                // Score arrays are indexed from 0, so index is the hole number minus one.
                final byte value = scores[index];
                if (value != 127)
                {
                    s = new String("" + value);
                    // With scoringMode 0 a zero shows as "-". Otherwise positive values get a
                    // leading "+".
                    if (scoringMode == 0)
                    {
                        if (value == 0)
                        {
                            s = "-";
                        }
                    }
                    else if (value > 0)
                    {
                        s = ('+') + s;
                    }
                    x = 39 + k * valueW + valueW / 2 + k;
                    textRenderer.drawText(graphics, s, x, yText, 3);
                }
                else
                {
                    // An unscored entry shows "..." only for the current level, and nothing
                    // otherwise.
                    if (index == holeNumber - 1)
                    {
                        s = "...";
                        textRenderer.drawText(graphics, s, (39 + k * valueW + valueW / 2 + k), yText, 3);
                    }
                }
            }
            if (!best)
            {
                int total = 0;
                // The total covers all 18 entries, not only the shown nine, and skips empty (127)
                // ones.
                for (int k = 0; k < 18; k++)
                {
                    if (scores[k] != 127)
                    {
                        total += scores[k];
                    }
                }
                x = 39 + 4 * valueW + valueW / 2 + count;
                s = new String("" + total);
                textRenderer.drawText(graphics, s, x, yText, 3);
            }
        }
        if (!best)
        {
            x = 39 + 4 * valueW + valueW / 2 + count;
            textRenderer.drawText(graphics, getString(153).substring(0, 3), x, top + 4, 3);
        }
    }

    private static void computeRanking()
    {
        for (int i = 0; i < 8; i++)
        {
            entrantNames[i] = (i < 3 ? getString(33 + i - 1) : getString(25 + i - 1));
            toParScores[i] = 0;
            grossScores[i] = 0;
        }
        entrantNames[0] = new String(getString(218) + " 1");
        String temp = entrantNames[7];
        // Swaps the entrantNames in slots 2 and 7.
        entrantNames[7] = entrantNames[2];
        entrantNames[2] = temp;
        for (int i = 0; i < 8; i++)
        {
            for (int k = 0; k < 18; k++)
            {
                if (fieldScores[i][k] != 127)
                {
                    // toParScores holds each player's score relative to getPar; grossScores
                    // holds the raw sum.
                    toParScores[i] += (fieldScores[i][k] - getPar(k));
                    grossScores[i] += fieldScores[i][k];
                }
            }
        }
        for (int i = 0; i < 8; i++)
        {
            rankOrder[i] = (byte)i;
        }
        // bubble sort by ascending sum
        for (int i = 0; i < 8; i++)
        {
            for (int k = 0; k < 7; k++)
            {
                if (toParScores[rankOrder[k]] > toParScores[rankOrder[k + 1]])
                {
                    byte t = rankOrder[k];
                    rankOrder[k] = rankOrder[k + 1];
                    rankOrder[k + 1] = t;
                }
            }
        }
        // equal sums share a place, and the following place skips ahead
        placeLabels = new String[8];
        placeLabels[0] = "1";
        int place = 1;
        int tied = 0;
        for (int i = 1; i < 8; i++)
        {
            if (toParScores[rankOrder[i]] == toParScores[rankOrder[i - 1]])
            {
                placeLabels[i - 1] = getString(5) + place;
                placeLabels[i] = getString(5) + place;
                tied++;
            }
            else
            {
                place++;
                if (tied != 0)
                {
                    place += tied;
                    tied = 0;
                }
                placeLabels[i] = "" + place;
            }
        }
    }

    //</editor-fold>

	private final static void drawLeaderboard() {
        clearScreen();

        int y = 0;

        int lastMask;
        int y10 = 15;

        if (holeNumber == lastHole && gamePhase == 7) {
            y10 = drawHeader(15);
        } else {
            textRenderer.drawText(graphics, getString(35 + chapter), 2, 17, 20);
            y10 += 10;
        }

        y10 += y;

        int barWid = 0;
        int type2 = 11;

        for (int id = 0; id < 9; id++) {
            // Row 0 is the header. Row id is coloured by rankOrder[id - 1], with a state of 0
            // drawn in the alternate colours.
            if (id > 0 && rankOrder[(id - 1)] == 0) {
                barWid = drawBar(0, y10 + 10 * id, 128, type2, 53, 5, 12867074, 16023808, 0, false);
            } else {
                barWid = drawBar(0, y10 + 10 * id, 128, type2, 53, 5, 87296, 1732356, 0, false);
            }

            // Only the header bar keeps height 11. Later bars are 9 high and start 2 pixels lower.
            if (id == 0) {
                y10 += 2;
                type2 -= 2;
            }
        }

        y10 += 4;

        textRenderer.drawText(graphics, getString(149), 26, y10, 3);
        // Strings 150 to 153 need at least three characters, or substring throws.
        textRenderer.drawText(graphics, getString(150).substring(0, 3), 53 + (barWid / 2), y10, 3);
        textRenderer.drawText(graphics, getString(151).substring(0, 3), 53 + barWid + (barWid / 2) + 1, y10, 3);
        textRenderer.drawText(graphics, getString(152).substring(0, 3), 53 + (barWid * 2) + (barWid / 2) + 2, y10, 3);
        textRenderer.drawText(graphics, getString(153).substring(0, 3), 53 + (barWid * 3) + (barWid / 2) + 3, y10, 3);

        for (lastMask = 0; lastMask < 8; lastMask++) {
            String abba;
            // yx indexes entrantNames, toParScores, fieldHoles and grossScores, so it must be 0 to 7.
            byte yx = rankOrder[y + lastMask];
            // A state of 0 hides the value as "..." except in phase 7.
            if (yx == 0 && gamePhase != 7) {
                abba = "...";
            } else {
                abba = String.valueOf(toParScores[yx]);
            }

            y10 += 10;

            textRenderer.drawText(graphics, entrantNames[yx], 26, y10, 3);
            textRenderer.drawText(graphics, placeLabels[y + lastMask], 53 + (barWid / 2), y10, 3);
            textRenderer.drawText(graphics, abba, 53 + barWid + (barWid / 2) + 1, y10, 3);
            textRenderer.drawText(graphics, String.valueOf(fieldHoles[yx]), 53 + (barWid * 2) + (barWid / 2) + 2, y10, 3);
            textRenderer.drawText(graphics, String.valueOf(grossScores[yx]), 53 + (barWid * 3) + (barWid / 2) + 3, y10, 3);
        }
    }

    /**
     * With doGen, every fieldScores slot is reset to 127, the empty marker, and fresh per-row offsets
     * are rolled. Otherwise only row 0 slot r2 - 1 receives strokeCount, so r2 must be 1 to 18.
     */
    private final static void updateTournamentScores(boolean doGen, int r2) {
        if (doGen) {
            //reset:
            byte[] source;
            for (int hole = 0; hole < 18; hole++) {
                for (int entrant = 0; entrant < 8; entrant++) {
                    fieldScores[entrant][hole] = 127;
                }
            }
            int range, needed;
            int delta, amount;
            int mode;

            if (stage == 0 || stage == 2) {
                source = tourSpreadA;
            } else {
                source = tourSpreadB;
            }
            for (int a = 1; a < 8; a++) {
                // Each source row a uses two entries, 2(a-1) as needed and 2(a-1)+1 as range, both
                // less gameDifficulty, so source needs at least 14 entries.
                range = source[(a - 1) * 2 + 1] - gameDifficulty;
                needed = source[(a - 1) * 2] - gameDifficulty;

                mode = stage == 0 ? 3 : 18;

                if (stage == 0 && chapter == 0) {
                    range = 2;
                    needed = 6;
                }

                delta = randomRange(range, needed);
                for (int b = 0; b < mode; b++) {
                    fieldPlan[a][b] = getPar(b);
                }

                // spread the random offset over the slots, starting at a random one
                if (delta != 0) {
                    // Spread delta one unit per slot from a random start, wrapping modulo mode.
                    // For example, delta -4, mode 3, start 2 adjusts slots 2, 0, 1, 2, so slot 2
                    // ends up 2 lower.
                    amount = randomInt(mode);
                    do {
                        fieldPlan[a][(amount % mode)] += signum(delta);
                        amount++;
                        delta -= signum(delta);
                    } while (delta != 0);
                }
            }
            for (int c = 0; c < 8; c++) {
                fieldHoles[c] = (byte) (r2 - 1);
            }
        } else {
            fieldScores[0][r2 - 1] = strokeCount;
            fieldHoles[0] = (byte) (holeNumber);
        }
        // Stage 2 fills only the slot for holeNumber. Other stages fill every still-empty slot
        // up to holeNumber, and filled slots keep their value. holeNumber must be 1 to 18.
        for (int q = 1; q < 8; q++) {
            if (stage == 2) {
                fieldHoles[q] = (byte) (holeNumber);
                fieldScores[q][(holeNumber - 1)] = fieldPlan[q][(holeNumber - 1)];
            } else {
                for (int d = 1; d <= holeNumber; d++) {
                    if (fieldScores[q][(d - 1)] == 127) {
                        fieldHoles[q] = (byte) (d);
                        fieldScores[q][(d - 1)] = fieldPlan[q][(d - 1)];
                    }
                }
            }
        }

        // fieldHoles is recounted here as the number of non-127 slots per row, replacing
        // anything written above.
        for (int t = 0; t < 8; t++) {
            fieldHoles[t] = 0;
            for (int f = 0; f < 18; f++) {
                if (fieldScores[t][f] != 127) {
                    fieldHoles[t]++;
                }
            }
        }
    }

    private final static void stepFlyover() {
        scrollTo(flyoverX[flyoverStep], flyoverY[flyoverStep]);

        // One point per call. Keys 0x4020 in keyState[2] jump straight to the last point.
        if (flyoverStep < flyoverLast) {
            flyoverStep++;
            if ((keyState[2] & 0x4020) != 0) {
                flyoverStep = flyoverLast;
            }
        } else {
            if (keyState[2] == 0 && flyoverStep != flyoverLast) {
                return;
            }

            setCloseView(isPointInView(cursorPos[0], cursorPos[1]));

            focusOn(cursorPos);
            gamePhase = 0;
            redrawBackground = true;

            // Path arrays are released once the walk ends. startFlyover must run again before
            // stepFlyover is called.
            flyoverX = null;
            flyoverY = null;
            System.gc();
        }
    }

    private final static void startFlyover() {
        // Waypoint 0 is teePos, followed by holeWaypoints in reverse order.
        int[][] waypoints = new int[holeWaypoints.length + 1][3];

        waypoints[0] = teePos;

        for (int a = 1; a <= holeWaypoints.length; a++) {
            waypoints[a] = holeWaypoints[holeWaypoints.length - a];
        }
        // one path step per 8 units of distance between waypoints
        flyoverLast = 0;
        int segmentSteps;
        for (int i = 0; i < waypoints.length - 1; i++) {
            // Each segment contributes (distance >> 15) / 8 steps. For example, 40 gives 5 steps.
            // Segments under 8 contribute none and are skipped below, which also avoids dividing
            // by zero.
            segmentSteps = halfDistance(waypoints[i], waypoints[i + 1]) >> 15;
            flyoverLast += segmentSteps / 8;
        }

        // Old arrays are dropped and collected before allocating, so both copies never sit in the
        // heap at once.
        flyoverX = null;
        flyoverY = null;
        System.gc();

        flyoverX = new int[flyoverLast + 1];
        flyoverY = new int[flyoverLast + 1];
        flyoverX[0] = waypoints[0][0];
        flyoverY[0] = waypoints[0][1];

        int g = 0;

        int stepCount, stepX, stepY;
        for (int h = 0; h < waypoints.length - 1; h++) {
            stepCount = halfDistance(waypoints[h], waypoints[h + 1]) >> 15;
            stepCount /= 8;
            if (stepCount == 0) {
                continue;
            }

            // Integer division drops the remainder, so the final point is written explicitly after
            // the loop.
            stepX = (waypoints[h + 1][0] - waypoints[h][0]) / stepCount;
            stepY = (waypoints[h + 1][1] - waypoints[h][1]) / stepCount;
            flyoverX[0 + g] = waypoints[h][0];
            flyoverY[0 + g] = waypoints[h][1];
            // This fills slots g+1 to g+stepCount-1. Slot g+stepCount comes from the next segment's start
            // or the final point.
            for (int l = 0 + g + 1; l < stepCount + g; l++) {
                flyoverX[l] = flyoverX[(l - 1)] + stepX;
                flyoverY[l] = flyoverY[(l - 1)] + stepY;
            }
            g += stepCount;
        }
        flyoverX[flyoverLast] = waypoints[waypoints.length - 1][0];
        flyoverY[flyoverLast] = waypoints[waypoints.length - 1][1];

        flyoverStep = 0;
        // Phase 16 also makes drawMinimapPanel hide the overlay.
        gamePhase = 16;

        setCloseView(false);
        focusOn(teePos);
        resetInput(0);
        redrawBackground = true;
        queueSound(chapter == 0 ? 1 : 2);
    }

    private final static void drawMinimapPanel(boolean mark) {
        if (!minimapShown) {
            return;
        }

        if (gamePhase == 16 || gamePhase == 4) {
            minimapShown = false;
            return;
        }

        int x = minimapRight;
        int y = 61;
        int sx = minimapWidth;
        int sy = minimapHeight >> 1;

        // Drawn as ARGB 4444 with its right edge at minimapRight and centred vertically on y = 61. The
        // scanline length is the padded width set in buildScaledImage.
        DirectUtils.getDirectGraphics(graphics).drawPixels(minimapPixels, false, 0, minimapWidth, x - sx, y - sy, minimapWidth, minimapHeight, 0, 4444);
        x += minimapPadding;
        y += minimapPadding;
        int cX = (minimapHoleX + x) - sx;
        int cY = (minimapHoleY + y) - sy;
        sprites[2].drawFrame(graphics, 48, cX, cY);

        // World coordinates are halved, divided by minimapFixedScale, scaled down and shifted by 16 into
        // minimap pixels, the same mapping used for minimapHoleX.
        int tenX = (scaleDown(fixedDiv(minimapFixedScale, restPos[0] >> 1)) >> 16) + x - sx;
        int tenY = (scaleDown(fixedDiv(minimapFixedScale, restPos[1] >> 1)) >> 16) + y - sy;
        int breakX = (scaleDown(fixedDiv(minimapFixedScale, cursorPos[0] >> 1)) >> 16) + x - sx;
        int breakY = (scaleDown(fixedDiv(minimapFixedScale, cursorPos[1] >> 1)) >> 16) + y - sy;
        graphics.setColor(0xff0000);

        // Unmarked shows a white box and a green line. Marked shows a red cross and a red line.
        if (!mark) {
            graphics.setColor(0xffffff);
            graphics.drawRect(breakX - 2, breakY - 2, 4, 4);
            graphics.setColor(0x00ff00);
        } else {
            graphics.drawLine(breakX - 2, breakY - 2, breakX + 2, breakY + 2);
            graphics.drawLine(breakX - 2, breakY + 2, breakX + 2, breakY - 2);
        }

        graphics.drawLine(tenX, tenY, breakX, breakY);
    }

    private final static void buildScaledImage() {
        // smallest scale that makes the minimap large enough
        for (minimapScale = 2; true; minimapScale++) {
            minimapHeight = scaleDown(minimapScale * (boundsH >> 1));
            minimapWidth = scaleDown(minimapScale * (boundsW >> 1));

            if (minimapHeight >= 50 || (minimapHeight >= 35 && minimapWidth >= 35)) {
                break;
            }
        }

        minimapFixedScale = fixedDiv(minimapScale << 16, 0x100000);

        int xDont;
        int yDont;

        int tile;

        int cW = minimapWidth + minimapPadding * 2;
        int cH = minimapHeight + minimapPadding * 2;

        int max;
        minimapPixels = new short[max = cW * cH];

        for (int i = 0; i < max; i++) {
            // Fill everything first so the padding border keeps this value.
            minimapPixels[i] = -2185;
        }

        for (int dy = 0; dy < minimapHeight; dy++) {
            for (int dx = 0; dx < minimapWidth; dx++) {
                // Minimap pixel to map sample, for example with minimapScale 4, dx 3 gives (48 / 4)
                // << 1 = 24 before scaleUp.
                xDont = (((dx * 16) / minimapScale) << 1);
                yDont = (((dy * 16) / minimapScale) << 1);

                xDont = scaleUp(xDont);
                yDont = scaleUp(yDont);

                tile = tileTypeAt(xDont, yDont);
                // Pixels are written one pixel in from the padded buffer's edge.
                minimapPixels[(dx + 1) + (dy + 1) * cW] = terrainColors[tile];
            }
        }

        // From here on the cache sizes include padding.
        minimapWidth = cW;
        minimapHeight = cH;

        minimapHoleX = fixedDiv(minimapFixedScale, holePos[0] >> 1);
        minimapHoleX = scaleDown(minimapHoleX >> 16);

        minimapHoleY = fixedDiv(minimapFixedScale, holePos[1] >> 1);
        minimapHoleY = scaleDown(minimapHoleY >> 16);

        minimapShown = false;
        // Only the first build opens the minimap expanded.
        if (firstRun) {
            minimapEnabled = true;
            firstRun = false;
        }
    }

  // ---- Math. Vectors are int[3] in 16.16; bearings use 4096 per turn, screen y down.

  /** Quarter sine wave in Q12, built on first use. */
  private static short[] sinTable;

  private static int fixedMul(int a, int b) {
    return (int)((long)a * b >> 16);
  }
  /** Divisor first: returns n / d in 16.16, or 0 when d is 0. */
  private static int fixedDiv(int d, int n) {
    return d == 0 ? 0 : (int)(((long)n << 16) / d);
  }
  private static void setVector(int[] v, int x, int y, int z) {
    v[0] = x;
    v[1] = y;
    v[2] = z;
  }
  /** Destination first; copies in place. */
  private static void copyVector(int[] dst, int[] src) {
    dst[0] = src[0];
    dst[1] = src[1];
    dst[2] = src[2];
  }
  private static void addVector(int[] a, int[] b) {
    a[0] += b[0];
    a[1] += b[1];
    a[2] += b[2];
  }
  private static void subVector(int[] a, int[] b) {
    a[0] -= b[0];
    a[1] -= b[1];
    a[2] -= b[2];
  }
  private static void scaleVector(int[] v, int s) {
    v[0] = fixedMul(v[0], s);
    v[1] = fixedMul(v[1], s);
    v[2] = fixedMul(v[2], s);
  }
  private static int dotVector(int[] a, int[] b) {
    return (int)((long)a[0] * b[0] + (long)a[1] * b[1] + (long)a[2] * b[2] >> 16);
  }
  /** out = a x b; out may be a or b. */
  private static void crossVector(int[] out, int[] a, int[] b) {
    int x = (int)((long)a[1] * b[2] - (long)a[2] * b[1] >> 16);
    int y = (int)((long)a[2] * b[0] - (long)a[0] * b[2] >> 16);
    int z = (int)((long)a[0] * b[1] - (long)a[1] * b[0] >> 16);
    setVector(out, x, y, z);
  }
  /** Scales v to length 1.0; a zero vector stays zero. */
  private static void normalizeVector(int[] v) {
    int len = vectorLength(v);
    if (len == 0)
      return;
    for (int i = 0; i < 3; i++)
      v[i] = (int)(((long)v[i] << 16) / len);
  }
  private static int vectorLength(int[] v) {
    return (int)sqrt((long)v[0] * v[0] + (long)v[1] * v[1] + (long)v[2] * v[2]);
  }
  /** Turns x, y by whole degrees; positive lowers angleOf's bearing (screen y is down). */
  private static void rotateVector(int[] v, int deg) {
    int c = cosDegrees(deg);
    int s = sinDegrees(deg);
    int x = v[0];
    v[0] = fixedMul(x, c) - fixedMul(v[1], s);
    v[1] = fixedMul(x, s) + fixedMul(v[1], c);
  }
  /**
   * Bearing 0..4095 of (dx, dy), so that (cosLookup(a), -sinLookup(a)) points along it. The first
   * octant is found by bisection on the sine table, then mirrored into place.
   */
  private static int angleOf(int dx, int dy) {
    long x = Math.abs((long)dx);
    long y = Math.abs((long)dy);
    boolean steep = y > x;
    if (steep) {
      long t = x;
      x = y;
      y = t;
    }
    if (x == 0)
      return 0;
    int lo = 0;
    int hi = 512;
    while (lo < hi) {
      int mid = lo + hi + 1 >> 1;
      if (x * sinLookup(mid) <= y * cosLookup(mid))
        lo = mid;
      else
        hi = mid - 1;
    }
    // Round to the nearer of lo and lo + 1.
    if (lo < 512 && x * sinLookup(lo + 1) - y * cosLookup(lo + 1) < y * cosLookup(lo) - x * sinLookup(lo))
      lo++;
    int a = steep ? 1024 - lo : lo;
    if (dx < 0)
      a = 2048 - a;
    return dy > 0 ? 4096 - a & 4095 : a;
  }
  /** Sine in Q12 of a, 4096 per turn; any int is accepted. */
  private static int sinLookup(int a) {
    if (sinTable == null) {
      // Taylor series summed in Q30 longs: no floating point is needed.
      short[] t = new short[1025];
      for (int i = 0; i <= 1024; i++) {
        long x = i * 1686629713L >> 10; // i * (pi/2) / 1024 in Q30
        long x2 = x * x >> 30;
        long term = x;
        long sum = x;
        for (int k = 2; k <= 16; k += 2) {
          term = -(term * x2 >> 30) / (k * (k + 1));
          sum += term;
        }
        t[i] = (short)(sum + (1 << 17) >> 18);
      }
      sinTable = t;
    }
    a &= 4095;
    int s = sinTable[a <= 1024 ? a : a <= 2048 ? 2048 - a : a <= 3072 ? a - 2048 : 4096 - a];
    return a > 2048 ? -s : s;
  }
  private static int cosLookup(int a) {
    return sinLookup(a + 1024);
  }
  /** Sine of whole degrees, in 16.16. */
  private static int sinDegrees(int deg) {
    deg %= 360;
    if (deg < 0)
      deg += 360;
    return sinLookup((deg * 4096 + 180) / 360) << 4;
  }
  private static int cosDegrees(int deg) {
    return sinDegrees(deg + 90);
  }
  /** Floor square root; 0 for v <= 0. */
  private static long sqrt(long v) {
    if (v <= 0)
      return 0;
    long root = 0;
    long bit = 1L << 62;
    while (bit > v)
      bit >>= 2;
    while (bit != 0) {
      if (v >= root + bit) {
        v -= root + bit;
        root = (root >> 1) + bit;
      } else
        root >>= 1;
      bit >>= 2;
    }
    return root;
  }
  /** sqrt that never returns 0, for callers that divide by it. */
  private static long sqrtEstimate(long v) {
    long root = sqrt(v);
    return root == 0 ? 1 : root;
  }
  /** Uniform 0..n-1 (0 when n <= 0). */
  private static int randomInt(int n) {
    return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
  }
  /** Uniform lo..hi, both ends included; the ends may come in either order. */
  private static int randomRange(int lo, int hi) {
    if (hi < lo) {
      int t = lo;
      lo = hi;
      hi = t;
    }
    return lo + randomInt(hi - lo + 1);
  }
  private static int signum(int v) {
    return v > 0 ? 1 : v < 0 ? -1 : 0;
  }
  /** Level-stream units are world units. */
  private static int scaleValue(int v) {
    return v;
  }

  // ---- Resources. A pack is: u16 count; (count + 1) x u32 offsets from the file start; data
  // (little-endian). Entry i is bytes [off[i], off[i + 1]).

  /** The main pack (/d1) and the open archive. */
  private static byte[] resourceData;
  private static byte[] archiveData;

  /** Whole resource file as bytes, or null when it is missing. */
  private static byte[] readPack(String name) {
    try {
      InputStream in = GameCanvas.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      while ((n = in.read(buf)) > 0)
        out.write(buf, 0, n);
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }
  /** Copy of entry i of a pack; zero-length when the pack or the entry is missing. */
  private static byte[] packEntry(byte[] pack, int i) {
    if (pack == null || i < 0 || i >= (pack[0] & 0xFF | (pack[1] & 0xFF) << 8))
      return new byte[0];
    int from = readIntLE(pack, 2 + 4 * i);
    byte[] entry = new byte[readIntLE(pack, 6 + 4 * i) - from];
    System.arraycopy(pack, from, entry, 0, entry.length);
    return entry;
  }
  private static void loadResourceFile(String name) {
    resourceData = readPack(name);
  }
  private static byte[] getResource(int id) {
    return packEntry(resourceData, id);
  }
  private static short[] getResourceShorts(int id) {
    byte[] b = getResource(id);
    short[] v = new short[b.length >> 1];
    for (int i = 0; i < v.length; i++)
      v[i] = (short)(b[2 * i] & 0xFF | b[2 * i + 1] << 8);
    return v;
  }
  private static int[] getResourceInts(int id) {
    byte[] b = getResource(id);
    int[] v = new int[b.length >> 2];
    for (int i = 0; i < v.length; i++)
      v[i] = readIntLE(b, 4 * i);
    return v;
  }
  private static void openArchive(String name) {
    archiveData = readPack(name);
  }
  /** A fresh copy, so it stays valid after releaseEntry and closeArchive. */
  private static byte[] readEntry(int i) {
    return packEntry(archiveData, i);
  }
  private static void releaseEntry(int i) {
    // readEntry hands out copies and caches nothing per entry; closeArchive frees the pack.
  }
  private static void closeArchive() {
    archiveData = null;
  }

  // ---- Strings: u16 count (little-endian), then count readUTF strings.

  private static String[] strings;

  private static void setStrings(byte[] data) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      strings = new String[in.read() | in.read() << 8];
      for (int i = 0; i < strings.length; i++)
        strings[i] = in.readUTF();
    } catch (Exception e) {
    }
  }
  /** Never null: a missing id gives "". */
  private static String getString(int id) {
    return strings != null && id >= 0 && id < strings.length && strings[id] != null ? strings[id] : "";
  }

  // ---- Keys: codes become keyState bits (see keyState).

  /** keyState bit of a key code: digits 0..9, 0x400 up .. 0x4000 fire, soft keys, '*', '#'. */
  private int keyBit(int keyCode) {
    if (keyCode >= 48 && keyCode <= 57)
      return 1 << keyCode - 48;
    switch (keyCode) {
      case 42: return 0x40000;
      case 35: return 0x80000;
      case -1: return 0x400;
      case -2: return 0x800;
      case -3: return 0x1000;
      case -4: return 0x2000;
      case -5: return 0x4000;
      case -6: return 0x10000;
      case -7: return 0x8000;
    }
    try {
      switch (getGameAction(keyCode)) {
        case UP: return 0x400;
        case DOWN: return 0x800;
        case LEFT: return 0x1000;
        case RIGHT: return 0x2000;
        case FIRE: return 0x4000;
      }
    } catch (Exception e) {
    }
    return 0;
  }
  @Override
  protected void keyPressed(int keyCode) {
    // Ignored while the input lock counts down.
    if (keyState[0] > 0)
      return;
    int bit = keyBit(keyCode);
    keyState[4] |= bit;
    keyState[5] &= ~bit;
  }
  @Override
  protected void keyReleased(int keyCode) {
    int bit = keyBit(keyCode);
    // A press no frame has seen yet stays held until the next frame ends, so it counts once.
    if ((keyState[1] & bit) == 0)
      keyState[5] |= bit;
    else
      keyState[4] &= ~bit;
  }
  /** Ends the current press and locks input for the given number of frames. */
  private static void resetInput(int frames) {
    keyState[0] = frames;
    for (int i = 1; i < 6; i++)
      keyState[i] = 0;
  }

  // ---- Sound: requests for SoundPlayer's thread.

  private static void queueSound(int id) {
    if (soundOn && id > 0) {
      SoundPlayer.pendingPlayIndex = id;
      SoundPlayer.playPending = true;
    }
  }
  private static void stopMusic() {
    SoundPlayer.stopPending = true;
  }
  /** Tones 1..8 are /d1 entries 59..66. */
  private static void loadSounds() {
    SoundPlayer.tones = new Sound[9];
    for (int i = 1; i <= 8; i++) {
      try {
        SoundPlayer.tones[i] = new Sound(getResource(58 + i), Sound.FORMAT_TONE);
      } catch (Exception e) {
      }
    }
    SoundPlayer.soundReady = true;
    SoundPlayer.enabled = true;
  }
  /** True while the title tune (tone 3, the only timed one) may still be playing. */
  private static boolean isTitleTunePlaying() {
    // 10 s: at least the length of tone 3.
    return SoundPlayer.playStartTime != -1L && System.currentTimeMillis() - SoundPlayer.playStartTime < 10000L;
  }

  // ---- Saving: one record. 33 little-endian ints (progress, options, savedGame), then the bytes
  // of holeScoresA, holeScoresB, fieldScores[0..7] and fieldPlan[0..7]: 456 bytes.

  /** false loads (resetGame when there is no record), true saves. */
  private static void persistRecord(boolean save) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("save", save);
      byte[] b;
      int o = 0;
      if (save) {
        int[] v = {setupChoices[0], setupChoices[1], setupChoices[2], setupChoices[3], longestDrive, skillUpgrades,
            unlockedEvents, clearedEvents, bestCpuBeaten, bestScoring, unlockedChapter, tutorialState, gameDifficulty,
            watchCpu ? 1 : 0, completionShown ? 1 : 0, endingPending ? 1 : 0, hasSavedGame ? 1 : 0,
            minimapEnabled ? 1 : 0, firstRun ? 1 : 0};
        b = new byte[4 * (v.length + 14) + 36 + 288];
        for (int i = 0; i < v.length; i++)
          o = writeIntLE(b, o, v[i]);
        for (int i = 0; i < 14; i++)
          o = writeIntLE(b, o, savedGame[i]);
      } else {
        b = store.getRecord(1);
        int[] v = new int[19];
        for (int i = 0; i < 19; i++, o += 4)
          v[i] = readIntLE(b, o);
        for (int i = 0; i < 4; i++)
          setupChoices[i] = v[i];
        longestDrive = v[4];
        skillUpgrades = v[5];
        unlockedEvents = v[6];
        clearedEvents = v[7];
        bestCpuBeaten = v[8];
        bestScoring = v[9];
        unlockedChapter = v[10];
        tutorialState = (byte)v[11];
        gameDifficulty = v[12];
        watchCpu = v[13] != 0;
        completionShown = v[14] != 0;
        endingPending = v[15] != 0;
        hasSavedGame = v[16] != 0;
        minimapEnabled = v[17] != 0;
        firstRun = v[18] != 0;
        for (int i = 0; i < 14; i++, o += 4)
          savedGame[i] = readIntLE(b, o);
      }
      // The byte rows: copied out on save, back in on load.
      byte[][] rows = {holeScoresA, holeScoresB, fieldScores[0], fieldScores[1], fieldScores[2], fieldScores[3], fieldScores[4], fieldScores[5],
          fieldScores[6], fieldScores[7], fieldPlan[0], fieldPlan[1], fieldPlan[2], fieldPlan[3],
          fieldPlan[4], fieldPlan[5], fieldPlan[6], fieldPlan[7]};
      for (int i = 0; i < rows.length; i++, o += 18)
        if (save)
          System.arraycopy(rows[i], 0, b, o, 18);
        else
          System.arraycopy(b, o, rows[i], 0, 18);
      if (save) {
        if (store.getNumRecords() == 0)
          store.addRecord(b, 0, b.length);
        else
          store.setRecord(1, b, 0, b.length);
      }
    } catch (Exception e) {
      // No record (or a broken one): start with fresh progress.
      if (!save)
        resetGame();
    }
    try {
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // Player whose turn announceTurn last saw; a change to a human player blinks "Your turn".
  private static int hudPlayer = -1;

  /**
   * Opens menu id (kind id >> 16: 0 page, 1 dialog, 4 list) with item sel selected (1-based; 0 =
   * none, -1 on the setup menu 22). Pages 14 and 15 start at their first sub-page.
   */
  private static void openMenu(int id, int sel) {
    menuId = id;
    menuSelection = sel;
    if (id == 14 || id == 15)
      subPage = 1;
    fullRepaint = true;
  }
  private static void pushState() {
    if (stackTop < 7)
      stackTop++;
    menuStackIds[stackTop] = menuId;
    menuStackSelections[stackTop] = menuSelection;
    menuStackExtras[stackTop] = curExtra;
    menuStackPages[stackTop] = subPage;
  }
  private static void popState() {
    if (stackTop >= 0) {
      menuId = menuStackIds[stackTop];
      menuSelection = menuStackSelections[stackTop];
      curExtra = menuStackExtras[stackTop];
      subPage = menuStackPages[stackTop];
      stackTop--;
    }
    fullRepaint = true;
  }
  /**
   * Draws the current menu. Menu m = menuId & 0xFF sits at off = menuOffsets[m] in
   * menuTable: item count n, n item codes (16383 = hidden), the title id, then for pages one
   * body id per sub-page. Menus over the game, except page 14, use the band y 42..91; dialogs on
   * the menu screens get a band sized to fit. The rest keep the 11-px header strip for the title.
   */
  private static void renderScreen() {
    Graphics g = graphics;
    int m = menuId & 0xFF;
    int off = menuOffsets[m] & 0xFF;
    int n = menuTable[off];
    int title = menuTable[off + n + 1];
    int pitch = textRenderer.getLineHeight();
    int sel = m == 22 && menuSelection <= 0 ? 1 : menuSelection;
    boolean band = menuId >> 16 == 1 || screenState == 7 && m != 14;
    int top = band ? 43 : 13;
    int bottom = band ? 91 : 126;
    g.setClip(0, 0, 128, 128);
    // Main menu: Continue only with a saved game (a fixed slot, like menus 16, 17 and 24).
    if (m == 5)
      menuTable[off + 2] = (short) (hasSavedGame ? 19 : 16383);
    int vis = 0;
    int cur = 1;
    for (int k = 1; k <= n; k++) {
      if (menuTable[off + k] == 16383)
        continue;
      vis++;
      if (k == sel)
        cur = vis;
    }
    String text = band && title != 0 ? getString(title) : null;
    short[] lines = text == null ? null : textRenderer.wrapText(text, 124);
    if (band && screenState != 7) {
      int h = Math.min(124, Math.max(48, ((lines == null ? 0 : lines[0]) + vis) * pitch + 4));
      top = 64 - (h >> 1);
      bottom = top + h;
      g.setColor(1523016);
      g.fillRect(0, top, 128, h);
      g.setColor(16777215);
      g.drawLine(0, top, 128, top);
      g.drawLine(0, bottom, 128, bottom);
      top += 2;
      bottom -= 1;
    }
    if (screenState == 14) {
      g.setColor(10068);
      g.fillRect(0, 0, 128, 11);
      if (m == 23)
        drawLeaderboard();
      else
        drawScorecard();
    }
    if (menuId >> 16 == 0) {
      // Pages: title left and the selected item right in the header strip, body below.
      if (!band) {
        if (title != 0)
          textRenderer.drawText(g, getString(title), 2, 0, 20);
        if (n > 0) {
          String s = getString(menuTable[off + Math.min(Math.max(sel, 1), n)]);
          if (sel > 0)
            textRenderer.drawHighlightedText(g, s, 126, 0, 24);
          else
            textRenderer.drawText(g, s, 126, 0, 24);
        }
      }
      if (m == 23 || m == 24)
        return;
      String body = getString(menuTable[off + n + 1 + (m == 14 || m == 15 ? subPage : 1)]);
      text = text == null ? body : text + "\n" + body;
      g.setClip(0, top, 128, bottom - top);
      textRenderer.drawWrapped(g, text, textRenderer.wrapText(text, 124), 64, (top + bottom) >> 1, 0, -1, 3);
      g.setClip(0, 0, 128, 128);
      return;
    }
    if (!band && title != 0)
      textRenderer.drawText(g, getString(title), 64, 0, 17);
    if (lines != null) {
      // A dialog's question goes first; it leaves room for at least two items.
      int t = Math.min(lines[0], (bottom - top) / pitch - Math.min(vis, 2));
      if (t > 0) {
        textRenderer.drawWrapped(g, text, lines, 64, top, 0, t - 1, 17);
        top += t * pitch;
      }
    }
    int shown = Math.max(1, Math.min(vis, (bottom - top) / pitch));
    // The shown window scrolls to keep the selected item in view.
    int first = Math.max(1, Math.min(cur - (shown - 1) / 2, vis - shown + 1));
    int y = top + (bottom - top - shown * pitch) / 2;
    for (int k = 1, v = 0; k <= n; k++) {
      int code = menuTable[off + k];
      if (code == 16383 || ++v < first || v >= first + shown)
        continue;
      String s = getString(code);
      if (code >= 79 && code <= 81)
        s = s + " " + getString((code == 79 ? soundOn : code == 80 ? watchCpu : minimapEnabled) ? 6 : 7);
      if (m == 22 && k <= 4)
        s = s + ": " + getString((k == 1 ? 24 : k == 2 ? 35 : k == 3 ? 38 : 64) + setupChoices[k - 1]);
      if (k == sel) {
        g.setColor(0x1A6F04);
        g.fillRect(0, y, 128, pitch - 1);
        textRenderer.drawHighlightedText(g, s, 64, y + (pitch >> 1), 3);
      } else
        textRenderer.drawText(g, s, 64, y + (pitch >> 1), 3);
      y += pitch;
    }
    g.setColor(16777215);
    if (first > 1)
      g.fillTriangle(122, top, 118, top + 4, 126, top + 4);
    if (first + shown <= vis)
      g.fillTriangle(122, bottom - 1, 118, bottom - 5, 126, bottom - 5);
  }
  /**
   * Menu keys on screens 7, 11 and 14: UP/DOWN move over the shown items, SELECT runs the
   * selected item, BACK goes back, and on the setup menu 22 LEFT/RIGHT change the row's value.
   */
  private static void handleMenuKeys() {
    checkKeySequences();
    int keys = keyState[2];
    if (keys == 0)
      return;
    int off = menuOffsets[menuId & 0xFF] & 0xFF;
    int n = menuTable[off];
    if (menuId == 262166 && menuSelection <= 0)
      menuSelection = 1;
    if ((keys & 0xD04) != 0) {
      int d = (keys & 0x404) != 0 ? -1 : 1;
      int a = menuSelection > 0 ? menuSelection : d > 0 ? 0 : n + 1;
      for (int i = 0; i < n; i++) {
        a += d;
        if (a > n)
          a = 1;
        else if (a < 1)
          a = n;
        if (menuTable[off + a] != 16383)
          break;
      }
      if (n > 0)
        menuSelection = a;
    } else if (menuId == 262166 && menuSelection <= 4 && (keys & 0x3050) != 0) {
      // Rows: opponent 0..6, course 0..2, format 0..25, scoring 0..2; values wrap.
      int row = menuSelection - 1;
      int range = row == 0 ? 7 : row == 2 ? 26 : 3;
      setupChoices[row] = (setupChoices[row] + ((keys & 0x1010) != 0 ? range - 1 : 1)) % range;
    } else if ((keys & 0x14020) != 0) {
      if (menuSelection > 0)
        doMenuAction(300);
    } else if ((keys & 0x8000) != 0)
      doMenuAction(299);
    else
      return;
    fullRepaint = true;
  }
  // In-game pause menu over the frozen game (screen 7).
  private static void openPauseMenu() {
    stopMusic();
    stackTop = -1;
    openMenu(65553, 1);
    setScreenMode(7);
    fullRepaint = true;
    resetInput(0);
  }
  /**
   * Screen 1 after the sound question: steps 1..10 load sprites[0..9] (/d1 49..58), one per
   * frame, then the animation slots are set up and loaded is set. A key then opens the main menu.
   */
  private static void stepTitleScreen(int step) {
    if (!loaded) {
      if (step <= 10) {
        if (sprites == null)
          sprites = new Sprite[10];
        Sprite s = new Sprite();
        s.load(getResource(48 + step), 0);
        sprites[step - 1] = s;
        return;
      }
      // Slots 0/1: golfers on sheet 9, a frame every 2 ticks (the swing reaches its impact frame
      // 3). Slots 4/5: looping spin icons on sheet 2. Slots 2/3 stay without a run.
      for (int i = 0; i < 2; i++) {
        slotSheet[i] = 9;
        slotDelay[i] = 2;
        slotSheet[4 + i] = 2;
        slotDelay[4 + i] = 2;
        slotLoop[4 + i] = 0x40000;
      }
      loaded = true;
      System.gc();
      return;
    }
    if (keyState[2] != 0) {
      stackTop = -1;
      openMenu(262149, 1);
      setScreenMode(11);
      fullRepaint = true;
    }
  }
  // Hole loading (screen 3): one loadStep per frame; step 17 leads to the "press a key" screen.
  private static void stepHoleLoading(int step) {
    if (step == 0)
      loadingTip = randomRange(135, 144);
    loadStep(step);
    if (step == 17) {
      // The CPU plan ran as player 1 (loadStep 10); the hole starts with player 0.
      activeIndex = 0;
      setScreenMode(5);
      fullRepaint = true;
    }
  }
  /**
   * Backdrop, course and hole, and a loading tip. Screen 3 adds "Loading..." and a progress bar;
   * screen 5 draws its own prompt in the strip y 93..117.
   */
  private static void drawLoadingScreen() {
    Graphics g = graphics;
    g.setClip(0, 0, 128, 128);
    drawBackground();
    textRenderer.drawText(g, getString(35 + chapter) + "\n" + getString(134) + " " + holeNumber, 64, 14, 17);
    String tip = getString(loadingTip);
    g.setClip(0, 46, 128, 46);
    textRenderer.drawWrapped(g, tip, textRenderer.wrapText(tip, 124), 64, 69, 0, -1, 3);
    g.setClip(0, 0, 128, 128);
    if (screenState == 3) {
      textRenderer.drawText(g, getString(132) + "...", 64, 105, 3);
      g.setColor(0xF48100);
      g.fillRect(14, 121, Math.min(modeFrame, 17) * 100 / 17, 3);
    }
  }
  // One game frame: the scene, then the message box.
  private static void tick() {
    renderMap();
    drawMessage();
  }
  // True when career event (tier, index) is still locked.
  private static boolean isEventLocked(int tier, int index) {
    return (unlockedEvents & 1 << (tier << 3) + index) == 0;
  }
  /**
   * CPU pre-plan for player 1 during hole loading, in planner steps for up to 40 ms a call. Each
   * planned shot is stored as {route, club, power, start xyz, target xyz} in cpuShots for the
   * replay in gamePhase 9; cpuStrokes counts the planned strokes. Returns true when the plan is done.
   */
  private static boolean stepCpuPlan() {
    if (!isCpuPlayer(1))
      return true;
    for (long end = System.currentTimeMillis() + 40; System.currentTimeMillis() < end; ) {
      // cpuPlan[7] is the planner phase: 0 no shot yet, 1 search, 2 green sweep, 3 planned.
      int phase = cpuPlan[7];
      if (phase == 0) {
        resetPath();
        if (isOnGreen(ballPos))
          startPuttSearch();
        else
          initSearch();
        continue;
      }
      if (phase == 1) {
        stepSearch();
        continue;
      }
      if (phase == 2) {
        refineAngle();
        continue;
      }
      int[] shot = new int[9];
      shot[0] = cpuPlan[2];
      shot[1] = cpuPlan[1];
      shot[2] = cpuPlan[3];
      System.arraycopy(ballPos, 0, shot, 3, 3);
      applyMove();
      System.arraycopy(cpuTarget, 0, shot, 6, 3);
      cpuShots[cpuShotIndex++] = shot;
      cpuPlan[7] = 0;
      // Water or out of bounds: two penalty strokes, and the next shot starts from the same spot.
      if (shotResult == 1 || shotResult == 2)
        cpuStrokes += 3;
      else {
        cpuStrokes++;
        if (shotResult != 3)
          copyVector(ballPos, history[pathLength - 1]);
      }
      // Within 3 units the turn manager gives the putt (a gimme), so the plan stops there too.
      if (shotResult != 3 && distanceBetween(ballPos, holePos) > 3 && cpuShotIndex < 99 && cpuStrokes < 15)
        continue;
      // Every later slot holds a short tap-in, in case the replay ends away from the planned spot.
      shot = new int[9];
      shot[0] = 1;
      shot[1] = 14;
      shot[2] = 4;
      int[] spot = new int[3];
      copyVector(spot, holePos);
      spot[0] += 65536;
      spot[2] = heightAt(spot);
      System.arraycopy(spot, 0, shot, 3, 3);
      System.arraycopy(holePos, 0, shot, 6, 3);
      while (cpuShotIndex < 100)
        cpuShots[cpuShotIndex++] = shot;
      cpuShotIndex = 0;
      return true;
    }
    return false;
  }
  // Ends the CPU's hole at once with its planned total (skip key, or "watch CPU" off).
  private static void skipHole() {
    strokeCount = (byte) cpuStrokes;
    copyVector(restPos, holePos);
    copyVector(ballPos, holePos);
    playerStatus[activeIndex] |= 0xF0000000;
    savePlayer(activeIndex);
    // The planned total already holds any penalty strokes.
    shotResult = 3;
    dialogOpen = false;
    gamePhase = 8;
    // Turn step 2 waits for phase 8; step 1 (phases 9 and 2) would wait for a flight.
    turnState = 2;
  }
  // Start of a career level: hole range, then the saved-game slots.
  private static void setupRound() {
    computeHoleRange();
    saveState();
  }
  // Swing start: the meter sweep starts again from rest.
  private static void resetMeterSpeed() {
    powerSpeed = 0;
  }
  // Blinks "Your turn" (text 287) when the turn passes to a human player in a two-player hole.
  private static void announceTurn() {
    if (activeIndex == hudPlayer || gamePhase != 0)
      return;
    hudPlayer = activeIndex;
    if (isHuman(activeIndex) && (playerStatus[1 - activeIndex] & 0xFFFFFFF) != 7) {
      turnBlink = 20;
      redrawBackground = true;
    }
  }
  // New wind for the hole: the wind indicator is redrawn.
  private static void resetWind() {
    redrawBackground = true;
  }
  // Results-step state, before startEvent sets up the new level.
  private static void resetLevel() {
    resultsStep = 0;
    phaseTimer = -1;
    dialogOpen = false;
  }
}
