import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that drives the whole game from one thread. Each frame runs paint, which
 * advances state through updateScreen and then draws the current screenState. All state is static,
 * and drawing assumes a 128x128 screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  public static boolean suspended = false;
  public static boolean resumeOnShow;
  public static boolean quitting = false;
  public static Sprite fontMain;
  public static Sprite fontBig;
  public static Sprite textRenderer;
  public static Sprite fontSymbol;
  public static Sprite audio;
  public static String playerName;
  public static String midletVersionKey = "MIDlet-Version";
  public static int dashPhase;
  public static int cachedIndex;
  public static int screenState;
  public static boolean paused = false;
  public static int[] flagBits = {262144, 524288, 2, 8, 128, 512, 524288};
  public static int lastLevelCode;
  public static int[] scoreSteps = {262144, 524288, 2, 8, 2, 8, 524288};
  public static int sceneIndex;
  public static int frameCounter;
  public static Graphics graphics;
  public static boolean idle = true;
  public static long startTime = -1L;
  public static boolean finished;
  public static boolean sceneReady;
  public static Sprite[] sprites;
  public static long randomSeed;
  public static boolean paused2;
  public static boolean loaded = false;
  public static int selectionStart;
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
  public static SoundPlayer board;
  public static boolean ready = false;
  public static int[] scratchBuf;
  public static Random random = new Random();
  public static final int[] fixedUnit = {0, 0, 65536};
  public static short[] cellFlags;
  public static byte[] inputBuffer;
  public static int[] lineX = new int[38];
  public static int[] commandQueue = new int[38];
  public static int[] entityX = new int[38];
  public static int[] entityY = new int[38];
  public static int[] entityState = new int[38];
  public static int[] entityTimer = new int[38];
  public static int[] segmentAngles = new int[38];
  public static int pendingCount;
  public static boolean dirty;
  public static byte[] groundData;
  public static byte[] objectData;
  public static byte[] triggerData;
  public static int baseValue = 0;
  public static int pendingCell = -1;
  public static int lastCheckpoint = -1;
  public static boolean firstRun = true;
  public static int gameType;
  public static int chapter;
  public static int stage;
  public static int difficulty;
  public static int lastResult;
  public static int currentLevel;
  public static int maxLevel;
  public static int rangeB;
  public static byte[] cellA = new byte[18];
  public static byte[] altRow = new byte[18];
  public static int[] aimVector = new int[3];
  public static int[] startPos = new int[3];
  public static int bonusCount;
  public static byte[][] candidateMasks = new byte[8][18];
  public static byte[][] glyphs = new byte[8][18];
  public static byte[] filledCounts = new byte[8];
  public static int activeIndex;
  public static byte counter;
  public static int cursor;
  public static int courseIndex;
  public static int hint;
  public static boolean failed;
  public static int timer;
  public static int sceneTicks;
  public static int[] candidates;
  public static int[] candidate;
  public static int bonusTimer;
  public static int prevBonus;
  public static boolean bonusVisible;
  public static int[] pathBuffer = new int[40];
  public static int count;
  public static boolean isDragging;
  public static int blinkTimer;
  public static int boundsW;
  public static int boundsH;
  public static int courseCols;
  public static int courseRows;
  public static int courseDepth;
  public static byte[] tileIndex;
  public static Sprite levelData;
  public static short[] pathData;
  public static byte[] tileFlags;
  public static byte[] maskData;
  public static byte[] tileAttrs;
  public static byte[] maskFlags;
  public static byte[] zoneData;
  public static int[] zoneCoords;
  public static int gamePhase;
  public static int[] curPos = new int[3];
  public static int[] tmpDir = new int[3];
  public static int[] nextPos = new int[3];
  public static int hitCount;
  public static int[] ballStates = new int[2];
  public static int[][] ballPositions = new int[2][3];
  public static byte[] mergeCount = new byte[2];
  public static short[] stepCounts = new short[2];
  public static short[][] outlineShapes = new short[2][];
  public static short[][] frameData = new short[2][];
  public static short[][] glyphData = new short[7][];
  public static short[][] shapeSet2 = new short[7][];
  public static byte flagByte;
  public static boolean bonusActive;
  public static short[] presets;
  public static short[] speedTable;
  public static int[] armorTable;
  public static int[] weaponTable;
  public static int bestScore;
  public static boolean scoreChanged;
  public static int coins;
  public static int bonusPoints;
  public static int achievementMask;
  public static byte[] dataStream;
  public static byte[] colorData;
  public static int readPos;
  public static boolean exitRequested;
  public static int[] steerTable;
  public static int[] throttleTable;
  public static int[] angleTable;
  public static int[] weightTable;
  public static int[] offsetTable;
  public static int[] rowTable;
  public static byte[] blockedFlags;
  public static int rowCount;
  public static int[] defaults = {87, 100, 100, 71, 0, 100, 0};
  public static int[] accumulatorA = new int[3];
  public static int[] lastPos = new int[3];
  public static int[] accumulatorB = new int[3];
  public static int[] heading = new int[3];
  public static int[] force = new int[3];
  public static int[] accelVec = new int[3];
  public static int[] steerVec = new int[3];
  public static int phase;
  public static int speed;
  public static int bestTime;
  public static boolean crashed;
  public static int maxDistance;
  public static int hitCount2;
  public static byte aimHint;
  public static int[] trailPos = new int[3];
  public static int boostTimer;
  public static int[][] history = new int[1000][];
  public static int pathLength;
  public static int bestIndex;
  public static int pathLen;
  public static int lastAction;
  public static int actionCount;
  public static int scoreDelta;
  public static int comboCount;
  public static int[] lastGoodPos = new int[3];
  public static boolean bonusFlag = false;
  public static int bounceCount;
  public static int landingTicks;
  public static int flightTicks;
  public static int offsetX;
  public static int moveCount;
  public static int boundsMin;
  public static int boundsMax;
  public static int cameraZoom;
  public static int heightOffset;
  public static int barEnd;
  public static int barStart;
  public static boolean barVisible;
  public static int barY;
  public static int barX;
  public static boolean barActive;
  public static int airTime;
  public static int atLimit;
  public static boolean limitReached;
  public static byte deltaA;
  public static byte deltaB;
  public static boolean keepAlive;
  public static boolean pendingMove;
  public static int hoverIndex;
  public static long tickStamp;
  public static long elapsed;
  public static int animTick;
  public static boolean previewShown;
  public static boolean hintShown;
  public static boolean tutorialDone;
  public static boolean cameraLocked;
  public static int clipMinX;
  public static int clipMinY;
  public static int lastViewX;
  public static int lastViewY;
  public static int centerX;
  public static int centerY;
  public static int gridCols;
  public static int gridHeight;
  public static int[] normals;
  public static boolean dirtyView;
  public static int[] screenX;
  public static int[] screenY;
  public static int[] pathCoords;
  public static short[] gravityTable;
  public static int idleTicks;
  public static int aimAngle;
  public static int angularVelocity;
  public static int fineVelocity;
  public static int pointerTime;
  public static int lowHeight;
  public static int minTouchZ;
  public static int maxTouchZ;
  public static boolean touchActive;
  public static int bestDistance;
  public static boolean redrawBackground;
  public static boolean fullRepaint;
  public static boolean canvasDirty;
  public static int[] cursorPos;
  public static int[] endPoint;
  public static boolean inMenu;
  public static String statusText;
  public static int lastShotType;
  public static int lastLevel;
  public static int lastBall;
  public static int cursorX;
  public static int cursorY;
  public static int selectedIndex;
  public static int bestMark;
  public static int cooldown;
  public static int dirtyFlags;
  public static int cueIndex;
  public static int lastX;
  public static int lastY;
  public static int viewCol;
  public static int viewRow;
  public static int offsetX2;
  public static int offsetY;
  public static boolean redrawScene;
  public static Image background;
  public static Graphics backBuffer;
  public static int[][] directions;
  public static int[][] weights;
  public static byte[] pathBytes;
  public static int[][] pathCounters;
  public static int[] labelIndex;
  public static int[] pairCounts;
  public static int[] triple;
  public static boolean pathFound;
  public static boolean pathBlocked;
  public static boolean pathDone;
  public static boolean pathEnabled;
  public static int[][] bigPaths;
  public static int pending;
  public static int pathPointer;
  public static byte[] animFrames;
  public static short[] frameOffsets;
  public static int curOpcode;
  public static int curArg;
  public static int curExtra;
  public static boolean scriptRunning;
  public static int[] stackCol;
  public static int[] stackRow;
  public static int[] stackArg;
  public static int[] stackExtra;
  public static int stackTop;
  public static int[] choiceIndex;
  public static int bonusTier;
  public static boolean choiceMade;
  public static int[] levelLinks;
  public static boolean linksLoaded;
  public static boolean linksEnabled;
  public static byte[] rowFlags;
  public static byte[] colFlags;
  public static int livesCount;
  public static int bestDepth;
  public static int bonusLevel;
  public static byte multiplier;
  public static int dialogHeight;
  public static boolean dialogOpen;
  public static int dialogTimer;
  public static short[] dialogSizes;
  public static int dialogOffset;
  public static int dialogTop;
  public static String dialogText;
  public static String dialogSubtext;
  public static int subtextHeight;
  public static int dialogFlags;
  public static String message;
  public static String hintText;
  public static String[] labels;
  public static byte[] slotFlags;
  public static byte[] slotCounts;
  public static byte[] slotValues;
  public static String[] menuItems;
  public static boolean statesLoaded;
  public static byte[] startStates;
  public static byte[] endStates;
  private static int[] probeX;
  private static int[] probeY;
  private static int lastCode;
  private static int lastMask;
  public static String footerText;
  public static short[] palette;
  public static int cacheWidth;
  public static int cacheHeight;
  public static int cacheOffsetX;
  public static int cacheOffsetY;
  public static int scaleFactor;
  public static int fixedScale;
  public static int cachePadding;
  public static boolean cacheValid;
  public static boolean cacheLocked;
  public static int cacheDirty;
  public static short[] colorOffsets;

  static {
    int[] stepPattern = {1, 1, 0, -1, -1, -1, 0, 1};
    barVisible = false;
    barX = 23;
    hoverIndex = 0;
    clipMinX = -1;
    clipMinY = -1;
    bestDistance = -1;
    canvasDirty = false;
    inMenu = false;
    lastShotType = -1;
    lastLevel = -1;
    lastBall = -1;
    bestMark = -1;
    cueIndex = -1;
    lastX = 0;
    lastY = 0;
    viewCol = 0;
    viewRow = 0;
    offsetX2 = 0;
    offsetY = 0;
    weights = new int[][]{{30, 7}, {25, 6}, {25, 6}, {25, 6}, {20, 5}, {15, 5}, {15, 5}, {10, 4}};
    pathCounters = new int[2][3];
    labelIndex = new int[22];
    pairCounts = new int[2];
    triple = new int[3];
    pathEnabled = true;
    bigPaths = new int[100][];
    scriptRunning = false;
    stackCol = new int[8];
    stackRow = new int[8];
    stackArg = new int[8];
    stackExtra = new int[8];
    choiceIndex = new int[4];
    bonusTier = 1;
    choiceMade = false;
    levelLinks = new int[14];
    linksLoaded = false;
    linksEnabled = true;
    livesCount = 1;
    bestDepth = 0;
    bonusLevel = 0;
    multiplier = 1;
    message = "";
    hintText = "";
    labels = new String[8];
    slotFlags = new byte[8];
    slotCounts = new byte[8];
    slotValues = new byte[8];
    menuItems = new String[8];
    palette = null;
    cachePadding = 1;
    colorOffsets = new short[]{-2687, -1597, -2348, -40, -3173, -2687, -314};
  }
  public GameCanvas() {
    playerName = ((MIDlet)GloftPG09.instance).getAppProperty(midletVersionKey);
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
      resumeOnShow = (screenState == 11 && curOpcode == 262149 || screenState == 1 && paused2) && isRecentlyPlayed();
      if (screenState == 4)
        openMainMenu();
      if (screenState == 11 || screenState == 7) {
        // Only the low byte of the opcode is checked. Codes 1 to 4 are reselected when pausing on
        // screens 7 or 11.
        int code = curOpcode & 0xFF;
        if (code > 0 && code < 5)
          selectItem(curOpcode, 2);
      }
    }
  }
  /**
   * Acts only after a pause, and clears suspended so the run loop starts painting again.
   */
  private static void resumeGame() {
    if (suspended) {
      if (resumeOnShow && (screenState != 3 || screenState != 5))
        queueSound(3);
      suspended = false;
    }
  }
  public static void resetMode() {
    persistRecord(true);
  }
  /**
   * Resetting to -1 matters because updateScreen pre-increments cachedIndex. The first frame of
   * the new mode therefore sees 0, which loadStage treats as its first step.
   */
  private static void setScreenMode(int mode) {
    screenState = mode;
    cachedIndex = -1;
  }
  // Tracks two hidden key sequences; completing one unlocks its extras.
  private static void checkKeySequences() {
    // Only newly pressed keys count. Each sequence moves on when the press contains its next
    // expected bit.
    int matched = 0;
    if ((keyState[2] & flagBits[lastLevelCode]) != 0) {
      matched = 1;
      lastLevelCode++;
      // Once completed, the index is reset so the sequence can be entered again.
      if (lastLevelCode == flagBits.length) {
        paused = true;
        lastLevelCode = 0;
        frameOffsets[(animFrames[17] & 0xFF) + 4] = 69;
        pushState();
        selectItem(27, 1);
      }
    }
    if ((keyState[2] & scoreSteps[sceneIndex]) != 0) {
      matched = 1;
      sceneIndex++;
      if (sceneIndex == scoreSteps.length) {
        livesCount = 6;
        bonusLevel = 2;
        bonusPoints = 268435455;
        multiplier = 2;
        bestDepth = 1;
        coins = 26214;
        sceneIndex = 0;
        pushState();
        selectItem(28, 1);
      }
    }
    // A press that matches neither sequence sends both back to the start. A press that matches one
    // leaves the other's progress alone. Both tables begin with the same two bits, so early
    // presses advance both at once.
    if (keyState[2] != 0 && matched == 0) {
      lastLevelCode = 0;
      sceneIndex = 0;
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
label_25:
        for (; true; ) {
          // Sleeping for 0 ms yields the processor while the loop polls the clock, so the wait
          // ends as soon as the frame time has elapsed.
          Thread.sleep(0L);
          if (System.currentTimeMillis() - frameStart >= frameDelay)
            break label_25;
        }
      } catch (Exception ignored) {
      }
      }
    }
    // Sound is stopped before the MIDlet is destroyed, and only once the quitting flag ends the
    // loop.
    SoundPlayer.active = false;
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
    block6: {
    switch (screenState) {
      case 0:
      case 1:
        // Nothing is drawn until a splash sprite exists.
        if (fontMain == null && fontBig == null)
          break block6;
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);
        if (screenState == 0 && fontMain != null)
          fontMain.paintFrame(g, 0, 64, 64);
        if (screenState == 1 && fontBig != null) {
          fontBig.paintFrame(g, 0, 0, 64);
          String prompt = new StringBuffer().append(getString(loaded ? 133 : 132)).append(loaded ? "" : "...").toString();
          // After loading, the prompt blinks using bit 2 of the frame count: 4 frames shown, then
          // 4 hidden.
          if (paused2) {
            if (!loaded) {
              g.setColor(-9781310);
              graphics.fillRect(0, 61, 128, 9);
              textRenderer.drawString(graphics, prompt, 64, 69, 33);
            }
            else if ((cachedIndex & 4) != 0) {
              graphics.setColor(-9781310);
              if (paused2) {
                graphics.fillRect(0, 61, 128, 9);
                textRenderer.drawString(graphics, prompt, 64, 69, 33);
              }
            }
          }
        }
        // idle stays false while an alert is on screen.
        if (Alerts.isActive()) {
          idle = false;
          break block6;
        }
        idle = true;
        break block6;
      case 3:
        drawLoadingScreen();
        break block6;
      case 4:
        tick();
        break block6;
      case 5:
        if (fullRepaint)
          drawLoadingScreen();
        g.setClip(0, 93, 128, 24);
        drawBackground();
        // With dashPhase % 12 < 6 the text shows for 6 frames out of every 12, about half a second
        // on and off at 83 ms per frame.
        if (dashPhase % 12 < 6)
          textRenderer.drawString(graphics, getString(133), 64, 113, 3);
        g.setClip(0, 0, 128, 128);
        break block6;
      case 7:
        // After the first frame this screen is redrawn only when a full repaint is requested.
        if (cachedIndex != -1 && !fullRepaint)
          break block6;
        if (fullRepaint) {
          g.setClip(0, 0, 128, 128);
          g.setColor(curOpcode == 14 ? 10068 : 0);
          g.fillRect(0, 0, 128, 128);
        }
        if (curOpcode != 14) {
          if (fullRepaint) {
            redrawScene = true;
            canvasDirty = false;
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
        break block6;
      case 11:
        if (cachedIndex != -1 && !fullRepaint)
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
        break block6;
      case 16:
        g.setClip(0, 0, 128, 128);
        drawBackground();
        textRenderer.drawText(graphics, getString(310), 64, 36, 17);
        if (dashPhase % 12 < 6)
          textRenderer.drawString(graphics, getString(311), 64, 113, 3);
        g.setClip(0, 0, 128, 128);
        if ((keyState[2] & 0x20) != 0)
          handleKey(14);
        break block6;
      default:
        break block6;
    }
    // Cases that leave with a plain break (11, 14) end up here. The others exit block6 and skip
    // this. So renderScreen runs for those modes only on a full repaint or while cachedIndex is
    // -1.
    if (cachedIndex == -1 || fullRepaint)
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
  private static void handleMenuInput() {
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
      selectItem(262149, 1);
      setScreenMode(11);
    }
    Alerts.paint(graphics);
  }
  /**
   * Runs before drawing, once per frame. dashPhase and cachedIndex both count frames, and
   * cachedIndex restarts with each mode change.
   */
  private void updateScreen() {
    ++dashPhase;
    ++cachedIndex;
    switch (screenState) {
      case 0:
        // Loading is spread out one step per frame, with steps 0 to 5 on successive frames, so the
        // splash can paint between heavy steps.
        loadStage(cachedIndex);
        break;
      case 1:
        if (cachedIndex >= 1)
          changeState(cachedIndex);
        break;
      case 3:
        handleEvent(cachedIndex);
        break;
      case 4:
        if ((keyState[1] & 0x10000) != 0)
          openMainMenu();
        else
          updateState();
        break;
      case 5:
        redrawBackground = true;
        redrawScene = true;
        if (keyState[2] != 0) {
          buildPath();
          handlePointerDown(false);
          focusOn(candidates);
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
        handleInput2();
        break;
      case 8:
        handleMenuInput();
        break;
      case 15:
        // Splash text stays up for 3.2 seconds
        if (System.currentTimeMillis() - startTime >= 3200L) {
          textRenderer.lineSpacing = 3;
          setScreenMode(11);
          selectItem(65536, 1);
          cachedIndex = -1;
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
        board = new SoundPlayer();
        createBuffer();
        loadResourceFile("/d1");
        randomSeed = System.currentTimeMillis();
        fontMain = new Sprite();
        fontMain.load(getResource(0), 0);
        audio = new Sprite();
        audio.load(getResource(1), 0);
        fontSymbol = new Sprite();
        fontSymbol.load(getResource(2), 0);
        return;
      case 1:
        fontBig = new Sprite();
        fontBig.load(getResource(3), 0);
        fontBig.createImages(0, 0, -1, -1);
        // The images have been built, so the raw sprite data is released to save heap.
        fontBig.freeRawData();
        return;
      case 2:
        textRenderer = new Sprite();
        textRenderer.load(getResource(4), 0);
        Sprite.charMap = getResource(5);
        setStrings(getResource(48));
        fullRepaint = true;
        return;
      case 3:
        frameOffsets = getResourceShorts(6);
        animFrames = getResource(7);
        zoneCoords = getResourceInts(21);
        steerTable = getResourceInts(18);
        throttleTable = getResourceInts(20);
        angleTable = getResourceInts(19);
        offsetTable = getResourceInts(22);
        rowTable = getResourceInts(23);
        weightTable = getResourceInts(24);
        blockedFlags = getResource(25);
        rowFlags = getResource(8);
        colFlags = getResource(9);
        presets = getResourceShorts(10);
        speedTable = getResourceShorts(11);
        armorTable = getResourceInts(12);
        weaponTable = getResourceInts(13);
        startStates = getResource(14);
        endStates = getResource(15);
        for (int i = 0; i <= 6; i++) {
          glyphData[i] = getResourceShorts(34 + i);
          shapeSet2[i] = getResourceShorts(41 + i);
        }
        byte[] raw;
        // Resource bytes are signed. They are widened to 0..255, so a stored byte 0xF0 becomes
        // 240, not -16.
        scratchBuf = new int[(raw = getResource(26)).length];
        for (int i = raw.length - 1; i >= 0; i--) {
          scratchBuf[i] = raw[i] & 0xFF;
        }
        pathBytes = getResource(27);
        groundData = getResource(31);
        objectData = getResource(32);
        triggerData = getResource(33);
        zoneData = getResource(30);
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
        if (System.currentTimeMillis() - randomSeed < 3000L) {
          // Undoing the increment makes step 5 repeat every frame until the 3 seconds have passed.
          cachedIndex--;
          return;
        }
        setScreenMode(15);
        // The splash sprite is dropped so the following collection can reclaim it.
        fontMain = null;
        break;
      default:
        return;
    }
    System.gc();
  }
}
