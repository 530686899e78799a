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
import javax.microedition.midlet.MIDlet;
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
  /**
   * Unit vector along z in 16.16: 65536 is 1.0 in the fixed point used for positions.
   */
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
  // map size in tiles when isDragging is off
  public static int boundsW;
  public static int boundsH;
  // map size in tiles when isDragging is on
  public static int courseCols;
  public static int courseRows;
  public static int courseDepth;
  // tile index for each cell
  public static byte[] tileIndex;
  public static Sprite levelData;
  public static short[] pathData;
  public static byte[] tileFlags;
  public static byte[] maskData;
  // packed 2-bit tile transforms, four cells per byte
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
  /**
   * Shot path points, at most 1000; pathLength counts the used entries.
   */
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
  // status bar redraw flags: 1 left panel, 2 right panel
  public static int dirtyFlags;
  public static int cueIndex;
  // position the view was last centred on
  public static int lastX;
  public static int lastY;
  // first map column and row held in the back buffer
  public static int viewCol;
  public static int viewRow;
  // ring-buffer position of that column and row inside the back buffer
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
    stackTop = -1;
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
      if (resumeOnShow && (screenState != 3 && screenState != 5))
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
          fontMain.drawFrame(g, 0, 64, 64);
        if (screenState == 1 && fontBig != null) {
          fontBig.drawFrame(g, 0, 0, 64);
          String prompt = new StringBuffer().append(getString(loaded ? 133 : 132)).append(loaded ? "" : "...").toString();
          // After loading, the prompt blinks using bit 2 of the frame count: 4 frames shown, then
          // 4 hidden.
          if (paused2) {
            if (!loaded) {
              g.setColor(-9781310);
              graphics.fillRect(0, 61, 128, 9);
              textRenderer.drawText(graphics, prompt, 64, 69, 33);
            }
            else if ((cachedIndex & 4) != 0) {
              graphics.setColor(-9781310);
              if (paused2) {
                graphics.fillRect(0, 61, 128, 9);
                textRenderer.drawText(graphics, prompt, 64, 69, 33);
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
          textRenderer.drawText(graphics, getString(133), 64, 113, 3);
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
          textRenderer.drawText(graphics, getString(311), 64, 113, 3);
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
      stackTop = -1;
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


    /**
     * Restarts slot index at frame start with length frames, but only if the start frame differs
     * or the current run has finished, so calling it every tick with the same start does not
     * restart it. The frame counter goes back to 0 and the per-frame delay is reloaded from
     * timer3.
     */
    private static void roll(int index, int start, int length) {
        if (entityState[index] != start || isSquashDone(index)) {
            entityState[index] = start;
            entityTimer[index] = length;
            entityY[index] = 0;
            commandQueue[index] = entityX[index];
        }
    }

    /**
     * Draws frame state + animState while the slot is still running, and advances the frame only
     * while appState is 4. timer2 counts ticks down, and at 0 it is reloaded from timer3 and the
     * frame moves on. If timer3 is 0 the slot never advances.
     */
    private static void squash(int index, int x, int y) {
        if (entityY[index] < entityTimer[index]) {
            sprites[lineX[index]].drawFrame(graphics, entityState[index] + entityY[index], x, y);
        }
        if (screenState != 4) {
            return;
        }
        int delay;
        // flag 0x40000 keeps the animation looping
        if ((delay = entityY[index] >= entityTimer[index] ? 0 : entityX[index]) == 0 && (segmentAngles[index] & 0x40000) != 0) {
            delay = entityX[index];
        }
        if (delay != 0) {
            commandQueue[index]--;
            if (commandQueue[index] == 0) {
                commandQueue[index] = entityX[index];
                entityY[index]++;
                if (entityY[index] >= entityTimer[index] && (segmentAngles[index] & 0x40000) != 0) {
                    entityY[index] = 0;
                }
            }
        }
    }

    /**
     * Tests for equality, so a looping slot (flag 0x40000) never reports finished, because it
     * wraps to 0 as soon as it reaches timer.
     */
    private static boolean isSquashDone(int index) {
        if (entityY[index] == entityTimer[index]) {
            return true;
        }
        return false;
    }

    // Maps an angle (4096 per turn) to the first frame of its facing direction.
    private static int angleOffset(int angle) {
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
        if (!isSquashDone(0 + activeIndex)) {
            return;
        }
        int frame;
        if ((frame = angleOffset(aimAngle)) != entityState[0 + activeIndex]) {
            roll(0 + activeIndex, frame, 6);
            // Setting the frame counter equal to the length of 6 marks the slot finished at once,
            // so the facing switches without a 6-frame run and the next cursor move can switch it
            // again.
            entityY[0 + activeIndex] = 6;
        }
    }

    private static void startAimAnimation() {
        initAim();
        int frame = angleOffset(rowCount);
        // Forces the slot to count as finished, so that roll restarts it even when the facing
        // frame has not changed.
        entityY[0 + activeIndex] = entityTimer[0 + activeIndex];
        roll(0 + activeIndex, frame, 6);
        // Overrides the first frame's delay after roll has reloaded it from timer3.
        commandQueue[0 + activeIndex] = 7;
    }

    private static void initAim() {
        boolean onGreen;
        handlePointerDown(onGreen = isSpecial(aimVector));
        int offset = 0;
        int[] target;
        copyVector(target = new int[3], aimVector);
        if (!onGreen) {
            // Away from the green, the camera target is pushed along y toward the target; 1638400
            // is 25 << 16. cameraOffset keeps the opposite shift so that ball tracking can ease it
            // back.
            offset = (aimVector[1] > cursorPos[1] ? -1 : 1) * scaleUp(1638400);
            target[1] += offset;
        }
        focusOn(target);
        pendingCount = -offset;
        dirty = !isDragging;
    }

    /**
     * Callers pass currentHole - 1, so hole is zero-based. Modes other than 2 use 18 entries per
     * mode, so courseMode 1 with hole 4 reads parTable[22]. Mode 2 goes through holeOrder instead.
     */
    private static byte getPar(int hole) {
        if (chapter == 2) {
            return objectData[triggerData[hole]];
        }
        return objectData[chapter * 18 + hole];
    }

    private static void savePlayer(int player) {
        copyVector(ballPositions[player], aimVector);
        mergeCount[player] = counter;
    }

    private static void loadPlayer(int player) {
        copyVector(aimVector, ballPositions[player]);
        // The height is recomputed from the terrain rather than taken from the saved position.
        aimVector[2] = heightAt(aimVector);
        copyVector(startPos, aimVector);
        counter = mergeCount[player];
    }

    private static boolean isBonusShot() {
        return false;
    }

    private static void updateState() {
        // State 16 rebuilds the round, so key input is not read on that tick.
        if (gamePhase != 16) {
            updateInput();
        }
        // A skip fires only once per skipHandled, and once skipping is set it stays active without
        // the key being held. In states 9 and 0 it only sets the flag, and the skip itself happens
        // later.
        if (gamePhase != 16 && hasBall(activeIndex) && ((keyState[2] & 0x4020) != 0 || pathBlocked) && !pathDone) {
            pathBlocked = true;
            pathDone = true;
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
                stepState();
                break;
            case 2:
                // Waits until the swing animation reaches frame 3. An accuracy outside -8..7
                // counts as a miss: state 6 adds the stroke and the ball does not fly.
                if (entityY[0 + activeIndex] >= 3) {
                    if (heightOffset <= -9 || heightOffset >= 8) {
                        resetInput(5);
                        showMessage(getString(207), null, 0, 10);
                        gamePhase = 6;
                        lastAction = -1;
                        tickDelay(20, hoverIndex - 2, true);
                        queueSound(5);
                        return;
                    }
                    queueSound(cursor >= 13 ? 7 : 6);
                    gamePhase = 4;
                    redrawBackground = true;
                }
                break;
            case 3:
                hint--;
                if (!dialogOpen || (keyState[2] & 0x4020) != 0) {
                    hint = -1;
                }
                if (hint < 0) {
                    nextState = 8;
                    gamePhase = nextState;
                }
                break;
            case 4:
                // While the ball flies, each tick with a key held moves powerAdjust one step
                // within -10..10 and curveAdjust one step within -8..8.
                if (bonusVisible) {
                    int adjustedPower;
                    if ((keyState[1] & 0x404) != 0) {
                        if (bonusTimer < 10) {
                            adjustedPower = bonusTimer + 1;
                            bonusTimer = adjustedPower;
                        }
                    } else if ((keyState[1] & 0x900) != 0 && bonusTimer > -10) {
                        adjustedPower = bonusTimer - 1;
                        bonusTimer = adjustedPower;
                    }
                    int adjustedCurve;
                    if ((keyState[1] & 0x1010) != 0) {
                        if (prevBonus > -8) {
                            adjustedCurve = prevBonus - 1;
                            prevBonus = adjustedCurve;
                        }
                    } else if ((keyState[1] & 0x2040) != 0 && prevBonus < 8) {
                        adjustedCurve = prevBonus + 1;
                        prevBonus = adjustedCurve;
                    }
                }
                advanceBall();
                break;
            case 5:
                hint--;
                if (hint < 0) {
                    hint = 0;
                    startPos[2] = heightAt(startPos);
                    // A shot that did not end with result 1 or 2, or an AI shot while skipping,
                    // goes straight to state 8. Otherwise finishTurn waits on the message.
                    if (lastAction != 2 && lastAction != 1 || !hasNoBall(activeIndex) && pathBlocked) {
                        nextState = 8;
                        gamePhase = nextState;
                        break;
                    }
                    finishTurn();
                }
                break;
            case 6:
                counter++;
                airTime++;
                nextState = 8;
                gamePhase = nextState;
                break;
            case 7:
                if (currentLevel != maxLevel) {
                    for (int player = 0; player < 2; player++) {
                        // Clears the top four "holed" bits set by results 3 and 10, and keeps the
                        // low 28 status bits across holes.
                        ballStates[player] &= 0xfffffff;
                    }
                    currentLevel = blinkTimer;
                    if (stage == 2) {
                        bonusCount |= 1 << currentLevel;
                    }
                    hoverIndex = 0;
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
                    // x/y/z. They are fed to simulateShot in the same order that takeShot uses.
                    int[] shot = bigPaths[pathPointer++];
                    labelIndex[2] = shot[0];
                    labelIndex[1] = shot[1];
                    labelIndex[3] = shot[2];
                    startPos[0] = shot[3];
                    startPos[1] = shot[4];
                    startPos[2] = shot[5];
                    triple[0] = shot[6];
                    triple[1] = shot[7];
                    triple[2] = shot[8];
                    rowCount = angleOf(triple[0] - startPos[0], triple[1] - startPos[1]);
                    lastAction = simulateStep(labelIndex[2], labelIndex[1], labelIndex[3], startPos, rowCount, false, false, false, false, true, false);
                    counter++;
                    airTime++;
                    // Results 1 and 2 add two strokes to the player's count on top of the shot
                    // itself.
                    if (lastAction == 2 || lastAction == 1) {
                        counter += 2;
                        airTime = 2;
                    }
                    if (pathBlocked) {
                        skipHole();
                        return;
                    }
                    copyVector(cursorPos, triple);
                    gamePhase = 2;
                    startAimAnimation();
                    canvasDirty = false;
                    redrawBackground = true;
                    break;
                }
            case 10:
                if ((keyState[2] & 0x4020) == 0 && dialogOpen) {
                    break;
                }
                hint = -1;
                counter++;
                airTime++;
                // Moves the last trajectory point onto the hole and jumps the index to the end, so
                // advanceBall finishes at once with result 3. This needs trajectoryLength of at
                // least 1.
                copyVector(history[pathLength - 1], candidate);
                lastAction = 3;
                actionCount = 0;
                bestIndex = pathLength;
                queueSound(-2);
                gamePhase = 4;
                advanceBall();
                ballStates[activeIndex] |= 0xf0000000;
                tickDelay(0, 2, true);
                savePlayer(activeIndex);
                break;
            case 11:
                {
                    // A stateTimer of -1 marks the first tick of this state, when the messages are
                    // built. If another message is still showing, the method returns with the
                    // timer still at -1 and the build is retried next tick.
                    if (hint == -1) {
                        String message = "";
                        int hasMessage = 0;
                        int sound = -2;
                        int parHint = 0;
                        // hintFlags keeps one bit per player, so this hint is given to each player
                        // at most once.
                        if ((flagByte & 1 << activeIndex) == 0 && !isSpecial(aimVector) && getTileKind(startPos) == 2 && counter < getPar(currentLevel - 1) - 1) {
                            parHint = 1;
                            if (lastAction != 3) {
                                hasMessage = 1;
                                message = new StringBuffer().append(message).append(getString(194)).toString();
                                sound = -2;
                            }
                        }
                        int nearHole = 0;
                        if (hasNoBall(activeIndex) && !isSpecial(aimVector) && isSpecial(startPos) && distanceBetween(startPos, candidate) < 6 && isSpecial(startPos) && lastAction != 3) {
                            if (hasMessage != 0) {
                                message = new StringBuffer().append(message).append("\n").toString();
                            }
                            message = new StringBuffer().append(message).append(getString(193)).toString();
                            hasMessage = 1;
                            nearHole = 1;
                            sound = -2;
                        }
                        if (hasNoBall(activeIndex)) {
                            int chosenSound;
                            if (parHint != 0 && cameraZoom == boundsMax && heightOffset == 0) {
                                message = new StringBuffer().append(getString(205)).append("\n").append(message).toString();
                                chosenSound = 8;
                                sound = chosenSound;
                            } else if (getTileKind(startPos) == 2 && !isSpecial(aimVector) && nearHole == 0 && lastAction != 3) {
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
                            hint = 35;
                        }
                        if (parHint != 0) {
                            flagByte |= 1 << activeIndex;
                        }
                    }
                    hint--;
                    if ((keyState[2] & 0x4020) != 0) {
                        dialogOpen = false;
                        hint = 0;
                    }
                    if (hint <= 0 && !dialogOpen) {
                        hint = -1;
                        // When an AI player's hole is being skipped, state 12 and its record
                        // message are passed over.
                        nextState = !hasNoBall(activeIndex) && pathBlocked ? 8 : 12;
                        gamePhase = nextState;
                    }
                    break;
                }
            case 12:
                // The record message is shown only once, because newRecord is cleared right after.
                if (hint == -1 && scoreChanged) {
                    showMessage(new StringBuffer().append(getString(202)).append("\n").append(bestScore).append(" ").append(getString(1)).toString(),
                            getString(201), 65536, 25);
                    hint = 25;
                    queueSound(-2);
                    scoreChanged = false;
                }
                hint--;
                if ((keyState[2] & 0x4020) != 0) {
                    dialogOpen = false;
                    hint = -1;
                }
                if (hint < 0) {
                    // A holed ball goes on to the score summary in state 13 instead of ending the
                    // turn.
                    if (lastAction == 3) {
                        gamePhase = 13;
                        hint = -1;
                        return;
                    }
                    finishTurn();
                }
                break;
            case 13:
                if (hint < 0) {
                    int overPar = counter - getPar(currentLevel - 1);
                    String message = "";
                    int textId = 0;
                    int sound = -1;
                    // A hole in one is checked before the score to par. Scores from -3 to +3 use
                    // text ids 184..190. Any other score is printed as a number with suffix 191
                    // for over par or 192 for under par, so 5 over par shows "5" followed by text
                    // 191.
                    if (counter == 1) {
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
                    hint = 38;
                    recordResult(true);
                }
                if (hint-- <= 0) {
                    nextState = 8;
                    gamePhase = nextState;
                }
                break;
            case 15:
                updateResults();
                break;
            case 16:
                stepPath();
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
                updateHud();
            }
        }
    }

    private static void takeShot() {
        // An accuracy outside -9..8 zeroes the power. On the green the accuracy is also clamped to
        // the nearer edge.
        if (heightOffset < -9 || heightOffset > 8) {
            if (isSpecial(aimVector)) {
                heightOffset = heightOffset > 0 ? 8 : -9;
            }
            cameraZoom = 0;
        }
        if (cursor >= 13) {
            bonusVisible = false;
        }
        // Only human shots are computed here, and the input adjustments are cleared for every
        // player.
        if (hasNoBall(activeIndex)) {
            int shotPower;
            int percent = findDistance(shotPower = cameraZoom * getLimit(courseIndex, cursor) / 100, true);
            // For example, accuracy 3 with club 4 gives 2 * (2 * -3 * 5) / 15 = -4.
            int spread = 2 * (2 * -heightOffset * (1 + cursor)) / 15;
            int scaled;
            // Putting is eased on difficulty 0 (a quarter) and made harder on difficulty 2 (x1.5).
            // Other shots get x1.5 on difficulty 1 and x2 on difficulty 2.
            if (isSpecial(aimVector) && courseIndex == 1) {
                if (baseValue == 0) {
                    scaled = spread >> 2;
                    spread = scaled;
                } else if (baseValue == 2) {
                    scaled = spread * 3 / 2;
                    spread = scaled;
                }
            } else if (baseValue == 1) {
                scaled = spread * 3 >> 1;
                spread = scaled;
            } else if (baseValue == 2) {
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
            if (cursor >= 13) {
                int targetLevel = boundsMax >> 16;
                int currentLevel = cameraZoom >> 16;
                if (distanceBetween(cursorPos, candidate) > 2) {
                    int distanceLevel;
                    targetLevel = findDistance(distanceLevel = ((int) squaredDistance(startPos, candidate) >> 1) + 65536, true);
                    currentLevel = percent;
                }
                aimHint = 0;
                if (currentLevel >= targetLevel + 18) {
                    aimHint = 2;
                } else if (currentLevel >= targetLevel + 9) {
                    aimHint = 1;
                    if ((percent *= 1) > 100) {
                        percent = 100;
                    }
                }
            }
            rowCount = aimAngle;
            lastAction = simulateStep(courseIndex, cursor, percent, startPos, aimAngle - angleError, true, bonusVisible, false, true, true, false);
        }
        bonusTimer = 0;
        prevBonus = 0;
    }

    private static void advanceBall() {
        if (previewShown) {
            return;
        }
        // Plays the bounce sound on the one tick whose step crosses bounceStep, which is when the
        // index lands in [bounceStep, bounceStep + trajectoryStep).
        bestIndex += pathLen;
        if (bestIndex - bestTime < pathLen && bestIndex - bestTime >= 0) {
            queueSound(-2);
        }
        if (bestIndex >= pathLength) {
            int[] lastPoint;
            if (!isDragging && isPointInView((lastPoint = history[pathLength - 1])[0], lastPoint[1])) {
                handlePointerDown(true);
                focusOn(lastPoint);
            }
            // Runs once after the first landing: spinAllowed is cleared and the shot is simulated
            // again with the spin applied. The method returns so that the result is handled when
            // the new path ends.
            if (bonusVisible && lastAction == 0) {
                if (bonusTimer > 0) {
                    // Scales by about three quarters with a bias of 10 away from zero. So 10 stays
                    // 10, 1 becomes 3 and -10 stays -10.
                    bonusTimer = 3 * bonusTimer + 10 >> 2;
                }
                if (bonusTimer < 0) {
                    bonusTimer = 3 * bonusTimer - 10 >> 2;
                }
                int terrain;
                int halved;
                // Terrain 0 halves the spin, and terrain 3 cancels it.
                if ((terrain = getTileKind(accumulatorB)) == 0) {
                    queueSound(5);
                    prevBonus >>= 1;
                    halved = bonusTimer >> 1;
                    bonusTimer = halved;
                } else if (terrain == 3) {
                    queueSound(5);
                    prevBonus = 0;
                    halved = 0;
                    bonusTimer = halved;
                }
                rotateVector(accumulatorA, prevBonus);
                rotateVector(accelVec, prevBonus);
                copyVector(nextPos, accumulatorA);
                normalizeVector(nextPos);
                scaleVector(nextPos, bonusTimer * 65536);
                addVector(accumulatorA, nextPos);
                rowCount = angleOf(cursorPos[0] - startPos[0], cursorPos[1] - startPos[1]);
                lastAction = simulateStep(courseIndex, cursor, 0, startPos, rowCount, true, false, false, true, true, true);
                bonusVisible = false;
                return;
            }
            // While a message is up, the result is held. Because the index stays at or past the
            // end, it is checked again each tick.
            if (!dialogOpen) {
                switch (lastAction) {
                    case 0:
                        {
                            hint = -1;
                            gamePhase = 11;
                            redrawBackground = true;
                            failed = false;
                            copyVector(startPos, history[pathLength - 1]);
                            if (courseIndex == 0 && hasNoBall(activeIndex) && bestScore < actionCount && actionCount >= 150) {
                                bestScore = actionCount;
                                scoreChanged = true;
                            }
                            int terrain;
                            // Terrain 5 is reported as terrain 0.
                            if ((terrain = getTileKind(startPos)) == 5) {
                                terrain = 0;
                            }
                            String distanceLine = new StringBuffer().append("").append(actionCount).append(" ").append(getString(1)).append("\n")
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
                                            .append(100 - defaults[terrain] * defaults[terrain] / 100);
                                    suffix = "%";
                                    message = buffer.append(suffix).toString();
                                }
                            }
                            if (bonusFlag) {
                                message = new StringBuffer().append(message).append("\n").append(getString(223)).toString();
                                bonusFlag = false;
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
                        hint = 26;
                        gamePhase = 5;
                        showMessage(getString(215), getString(lastAction == 2 ? 213 : 214), 0, hint);
                        bonusFlag = false;
                        // The ball goes back to where the shot started.
                        copyVector(startPos, history[0]);
                        queueSound(5);
                        break;
                    case 3:
                        {
                            int scoreToPar = counter - getPar(currentLevel - 1);
                            // Stores the score to par only on the player's first holing this hole,
                            // and not when the low status bits equal 7.
                            if (activeIndex == 0 && (ballStates[0] & 0xf0000000) == 0 && (ballStates[0] & 0xfffffff) != 7) {
                                deltaA = (byte) scoreToPar;
                            }
                            if (activeIndex == 1 && (ballStates[1] & 0xf0000000) == 0 && (ballStates[1] & 0xfffffff) != 7) {
                                deltaB = (byte) scoreToPar;
                            }
                            ballStates[activeIndex] |= 0xf0000000;
                            int delay;
                            if (hasNoBall(activeIndex) && !isSpecial(aimVector)) {
                                showMessage(getString(196), null, 0, 40);
                                queueSound(8);
                                delay = 30;
                            } else {
                                delay = -1;
                            }
                            hint = delay;
                            hint = -1;
                            gamePhase = 11;
                            redrawBackground = true;
                            failed = false;
                            copyVector(startPos, history[pathLength - 1]);
                            break;
                        }
                    default:
                        break;
                }
            }
        } else {
            copyVector(startPos, history[bestIndex]);
        }
        if (bestIndex < pathLength) {
            // On long shots, the trajectory indices after hideStart up to hideEnd return before
            // scrolling, so the camera holds still for those frames.
            if (lowHeight > 10 || cursor >= 13) {
                if (bestIndex == minTouchZ) {
                    pendingCount = 0;
                } else if (bestIndex > minTouchZ && bestIndex <= maxTouchZ) {
                    return;
                }
            }
            int targetX = history[bestIndex][0];
            // Subtracts the height so that a ball in the air is drawn higher on screen.
            int targetY = history[bestIndex][1] - history[bestIndex][2];
            if (dirty) {
                int screenX = toScreenX(startPos[0]);
                int screenY = toScreenY(startPos[1]);
                // When the ball leaves the screen box (x 16..112, y 25..77), tracking stops and
                // the offset is set to bring the ball toward screen y 51.
                if (screenX < 16 || screenX > 112 || screenY < 25 || screenY > 77) {
                    pendingCount = scaleUp(-toScreenY(startPos[1]) + 51) << 16;
                    dirty = false;
                }
            }
            if (!dirty) {
                if (pendingCount != 0) {
                    if (isDragging) {
                        pendingCount = 0;
                    } else {
                        targetY += pendingCount;
                    }
                    // Eases the offset toward zero by 131072 per tick, so 300000 goes to 168928,
                    // then 37856, then 0.
                    pendingCount = Math.abs(pendingCount) <= 131072 ? 0 : pendingCount < 0 ? pendingCount + 131072 : pendingCount - 131072;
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
            hint = 30;
            nextState = 3;
        } else {
            hint = -1;
            nextState = 8;
        }
        gamePhase = nextState;
    }

    private static void resetPlayers() {
        for (int player = 0; player < 2; player++) {
            copyVector(ballPositions[player], candidates);
            resetPlayer(player);
            pairCounts[player] = directions.length - 1;
            for (int slot = 0; slot < 3; slot++) {
                pathCounters[player][slot] = 0;
            }
        }
        activeIndex = 0;
        // Loads player 0 after every player has been reset, so that ball and rest positions start
        // at the tee.
        loadPlayer(0);
    }

    private static void startHole(boolean fullStart) {
        keepAlive = false;
        pathPointer = 0;
        int[] position = startPos;
        startPos[1] = 0;
        position[0] = 0;
        resetPlayers();
        cursor = 0;
        courseIndex = 0;
        cursorPos = new int[3];
        endPoint = new int[3];
        placeOnTrack();
        focusOn(cursorPos);
        bounceCount = 0;
        int wind;
        // On course mode 0, holes up to 3 get fixed wind: none on hole 1 and speed 1 on the
        // others. Everywhere else the speed is drawn from a range set by the difficulty.
        if (chapter == 0 && currentLevel <= 3) {
            if (currentLevel != 1) {
                wind = 1;
                bounceCount = wind;
            }
        } else {
            int minWind;
            int maxWind;
            switch (baseValue) {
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
            bounceCount = wind;
        }
        landingTicks = 45 * randomInt(8);
        resetWind();
        hoverIndex = 0;
        tickStamp = 0L;
        previewShown = false;
        elapsed = 0L;
        animTick = 0;
        bonusTimer = 0;
        prevBonus = 0;
        failed = false;
        frameCounter = 0;
        // Without a full start, the state, camera view and sound are left as they are, and only
        // the per-hole values above are reset.
        if (fullStart) {
            gamePhase = 0;
            handlePointerDown(false);
            dialogOpen = false;
            queueSound(chapter == 0 ? 1 : 2);
            setScreenMode(4);
            resetInput(10);
            redrawBackground = true;
            redrawScene = true;
        }
        pendingMove = false;
        pathPointer = 0;
        cacheDirty = 2 + cacheWidth;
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
		int localX = x - (clipMinX >> 16);
		int localY = y - (clipMinY >> 16);
		// The overlay is sampled at double resolution, so each 16-pixel overlay tile covers 8
		// screen pixels; e.g. localX 10 becomes px 20, tile column 1, bit column 4.
		if (localX >= 0 && localY >= 0 && localX < (courseRows >> 1) * 16 && localY < (courseDepth >> 1) * 16) {
			int px = localX << 1;
			int py = localY << 1;
			int cell = (px >> 4) + (py >> 4) * courseRows;
			int tile = maskData[cell] & 0xff;
			// Bit 7 of the tile flags marks a slope tile, which reports kind 1 as a whole without
			// a mask lookup.
			if ((tileFlags[tile] & 0x80) != 0) {
				return 1;
			}
			int bitX = px & 0xf;
			int bitY = py & 0xf;
			// Flip bits are packed four cells per byte, first cell in the top two bits: cell&3 of
			// 0 shifts by 6, of 3 by 0. Bit 0 mirrors X, bit 1 mirrors Y.
			int flip = (maskFlags[cell >> 2] >> (6 - ((cell & 3) << 1))) & 3;
			if ((flip & 1) != 0) {
				bitX = 16 - bitX - 1;
			}
			if ((flip & 2) != 0) {
				bitY = 16 - bitY - 1;
			}
			// Bit 15 of a mask row is the leftmost pixel. A clear bit takes the kind from the low
			// nibble of the flags, a set bit from the high nibble.
			if ((pathData[(tile << 4) + bitY] & 32768 >> bitX) == 0) {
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
		if ((overlay = overlayTileType(x - ((x - (clipMinX >> 16)) >> 3), y - ((y - (clipMinY >> 16)) >> 3))) >= 0) {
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
			if ((pathData[(tile << 4) + bitY] & 32768 >> bitX) == 0) {
				return tileFlags[tile] & 0xf;
			}
			return (tileFlags[tile] & 0xf0) >> 4;
		}
		return 6;
	}

	// Writes the surface normal at a fixed-point position into vector
	private static void setTargetPoint(int[] vector, int x, int y) {
		int px = x >> 16;
		int py = y >> 16;
		int cellX = px >> 4;
		int cellY = py >> 4;
		int cell = cellX + cellY * boundsW;
		if (px >= 0 && py >= 0 && cellX < boundsW && cellY < boundsH) {
			if (tileTypeAt(px, py) == 2) {
				int normalIndex;
				// Kind 2 takes its normal from an 8-pixel grid anchored at centerX/centerY, three
				// ints per cell; positions outside that grid fall through to the flat normal.
				if ((normalIndex = ((px - centerX) / 8 + (py - centerY) / 8 * gridCols) * 3) >= 0 && normalIndex < normals.length) {
					setVector(vector, fixedMul(normals[normalIndex + 0], 0), fixedMul(normals[normalIndex + 1], 0), normals[normalIndex + 2]);
					normalizeVector(vector);
					return;
				}
			} else {
				int tile = tileIndex[cell] & 0xff;
				if ((tileFlags[tile] & 0x80) != 0) {
					// Slope normals come from zoneIndex at twice the slope number, plus one when
					// the cell has any flip bit set.
					int slope = (tileFlags[tile] & 0x7f) << 1;
					if (((tileAttrs[cell >> 2] >> (6 - ((cell & 3) << 1))) & 3) != 0) {
						slope++;
					}
					int coord = zoneData[slope] * 3;
					setVector(vector, zoneCoords[coord], zoneCoords[coord + 1], zoneCoords[coord + 2]);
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

	private static boolean isSpecial(int[] value) {
		return tileTypeAt(value[0] >> 16, value[1] >> 16) == 2;
	}

	private static boolean isInsideMap(int[] value) {
		// mapWidth and mapHeight are in 16.16 fixed point (pixels times 65536), so the coordinates
		// are compared unshifted.
		return value[0] >= 0 && value[1] >= 0 && value[0] < timer && value[1] < sceneTicks;
	}

	private static int findFreeSlot() {
		computeRanking();
		int slot = 1;
		// The last unranked entry wins, not the first; it stays 1 when every one of the 8 ranks is
		// set.
		for (int i = 0; i < 8; i++) {
			if (slotValues[i] == 0) {
				slot = i + 1;
			}
		}
		return slot;
	}

	// Shows the end-of-round messages one step at a time
	private static void updateResults() {
		// A negative timer means the current step has not run yet. Each step either arms the timer
		// to show something or leaves it negative so the step passes at once.
		if (hint < 0) {
			switch (hitCount) {
				case 1: {
					int row = lastResult / 6;
					// Each chapter owns one byte of bits with six stages used, so levelIndex 8
					// maps to bit 10.
					int bit = 1 << (lastResult - row * 6 + (row << 3));
					if ((achievementMask & bit) != 0) {
						break;
					}
					achievementMask |= bit;
					byte reward;
					if ((reward = rowFlags[stage + 12]) != 0) {
						int shift = 4 * (reward - 1);
						// Upgrades keep one 4-bit field per reward kind; a field already at 6 or
						// more gets nothing.
						if (((coins & (15 << shift)) >> shift) < 6) {
							coins += 2 << shift;
							showMessage(getString(121 + reward - 1),
									new StringBuffer().append(getString(124)).append(" ").append(getString(197 + reward - 1))
									.append(" +1").toString(), 0, 25);
							hint = 25;
						}
					}
					break;
				}
				case 2: {
					if (statesLoaded || chapter != 0 || stage != 5 || multiplier == 2) {
						break;
					}
					multiplier = 2;
					String title = getString(282);
					showMessage(getString(88), title, 65536, 60);
					hint = 30;
					break;
				}
				case 3:
				case 4: {
					if (statesLoaded) {
						break;
					}
					byte badge;
					int tier = (badge = groundData[lastResult]) / 6;
					int index = badge - tier * 6;
					int bit = 1 << (index + (tier << 3));
					if (tier <= 1 && (bonusPoints & bit) == 0) {
						pendingCell = badge;
						hint = 60;
						if (tier > bestDepth) {
							bestDepth = tier;
						}
						showBadge(tier, index);
					}
					bonusPoints |= bit;
					break;
				}
				case 5:
					if (statesLoaded || bonusLevel >= difficulty) {
						break;
					}
					bonusLevel = difficulty;
					hint = 60;
					break;
				case 6: {
					if (statesLoaded) {
						break;
					}
					int ballType = ballStates[1] & 0xfffffff;
					if (livesCount < ballType) {
						livesCount = ballType;
						hint = 60;
						String title = getString(282);
						showMessage(new StringBuffer().append(getString(25 + ballType - 1)).append(getString(283)).toString(), title, 65536,
								55);
					}
					break;
				}
				case 7:
					// 16191 is 0x3F3F: all six stages of chapters 0 and 1 cleared.
					if (statesLoaded || achievementMask != 16191 || bonusActive) {
						break;
					}
					choiceMade = true;
					hint = 60;
					showMessage(getString(293), getString(294), 65536, 55);
					bonusActive = true;
					persistRecord(true);
					break;
				default:
					break;
			}
		}
		// The keys in mask 0x4020 skip the message currently shown.
		if ((keyState[2] & 0x4020) != 0) {
			hint = -1;
		}
		hint--;
		if (hint < 0) {
			// Step order differs by mode. Mode 5 runs 0,1,2,3 then jumps to 7; other modes skip 3
			// and run 4,5,6,7. The resultStep++ below adds one to each value set here.
			switch (hitCount) {
				case 2:
					if (gameType != 5) {
						hitCount = 3;
					}
					break;
				case 3:
				case 6:
					hitCount = 6;
					break;
				case 7:
					finishRound();
					break;
				default:
					break;
			}
			if (hitCount == 0) {
				boolean keepResults = false;
				// On the last round the results screen stays when mode 4 has no winner or the
				// winner has no ball, and in mode 5 when findFreeSlot gives 1.
				if (currentLevel == maxLevel) {
					if (gameType == 4) {
						int winner;
						keepResults = !((winner = findWinner()) >= 0 && (ballStates[winner] & 0xfffffff) != 0);
					}
					if (gameType == 5) {
						keepResults = findFreeSlot() == 1;
					}
				}
				if (!keepResults) {
					finishRound();
				}
			}
			hitCount++;
			hint = -1;
			resetInput(5);
		}
	}

	private static void finishRound() {
		if (currentLevel != maxLevel) {
			blinkTimer = currentLevel;
			if (stage == 2) {
				// In stage 2, rounds up to 6 jump to a random round from 7 to 12, and later ones
				// jump straight to the last round.
				blinkTimer = currentLevel <= 6 ? randomRange(7, 12) : maxLevel;
			} else if (stage == 4) {
				// jump past the next round of type 3, if there is one
				for (int r1 = currentLevel; r1 < 18; r1++) {
					if (getPar(r1) == 3) {
						blinkTimer = r1 + 1;
						break;
					}
				}
			} else {
				blinkTimer = blinkTimer + 1;
			}
			saveState();
			// Written after saveState so the saved state holds the round that was just set up.
			levelLinks[6] = blinkTimer;
		} else {
			linksLoaded = false;
		}
		persistRecord(true);
		gamePhase = 7;
		resetTurn();
		hoverIndex = -1;
		showHelp();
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
			totalA += cellA[i] == 127 ? (byte) 0 : cellA[i];
			totalB += altRow[i] == 127 ? (byte) 0 : altRow[i];
		}
		if (totalA == totalB) {
			return -1;
		}
		// Goal 1 means the lower total wins; every other goal means the higher total wins.
		switch (difficulty) {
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

	private static void startLevel(int chapterIndex, int stageIndex) {
		lastResult = chapterIndex * 6 + stageIndex;
		resetLevel();
		int settings = lastResult << 1;
		limitReached = true;
		pendingCell = -1;
		ballStates[0] = 0;
		chapter = chapterIndex;
		stage = stageIndex;
		statesLoaded = false;
		// levelSettings holds two bytes per level, ball type then goal. Ball type 0 selects mode 5
		// with ball type 7 and goal 1.
		setLevel(colFlags[settings] == 0 ? 5 : 4);
		if (colFlags[settings] == 0) {
			ballStates[1] = 7;
			difficulty = 1;
		} else {
			ballStates[1] = colFlags[settings];
			difficulty = colFlags[settings + 1];
		}
		stopMusic();
		queueSound(3);
		rangeB = 0;
		setupRound();
		if (gameType == 5)
			computeCandidates(true, currentLevel);
	}

	private static int powerLevel(int player) {
		// playerAttrs packs three 4-bit levels: power in bits 0-3, spin in 4-7, grip in 8-11. For
		// example, 0x0321 gives power 1, spin 2, grip 3.
		return stepCounts[player] >> 0 & 0xf;
	}

	private static int spinLevel(int player) {
		return stepCounts[player] >> 4 & 0xf;
	}

	private static int gripLevel(int player) {
		return stepCounts[player] >> 8 & 0xf;
	}

	private static void setPowerLevel(int player, int value) {
		// Only the power nibble is replaced; spin and grip are kept.
		stepCounts[player] = (short) (stepCounts[player] & 0xfff0 | value & 0xf);
	}

	private static int groundFriction(boolean flag) {
		int kind;
		if ((kind = tileTypeAt(aimVector[0] >> 16, aimVector[1] >> 16)) == 0) {
			return armorTable[gripLevel(activeIndex)];
		}
		if (kind == 3) {
			return weaponTable[gripLevel(activeIndex)];
		}
		// Kinds other than 0 and 3 use a fixed friction of 10240 (0.15625 in 16.16), whatever the
		// grip.
		return 10240;
	}

	private static void resetPlayer(int player) {
		// The top four bits of a ball type are flags, cleared here before the type is read.
		ballStates[player] &= 0xfffffff;
		int type;
		if ((type = ballStates[player]) == 0) {
			// Type 0 takes the upgrade nibbles as its attributes, truncated to 16 bits. Type 7
			// keeps whatever attributes it already had.
			stepCounts[player] = (short) coins;
		} else if (type != 7) {
			stepCounts[player] = presets[baseValue * 6 + (type - 1)];
		}
		flagByte = 0;
		mergeCount[player] = 0;
	}

	private static int powerAt(int row, int col) {
		return outlineShapes[activeIndex][row * 15 + col];
	}

	private static int spinAt(int row, int col) {
		return frameData[activeIndex][row * 15 + col];
	}

	private static int scaledBase(int row, int col) {
		short factor = speedTable[row + 2 * powerLevel(activeIndex)];
		// The factor is 8.8 fixed point, so 384 scales the base by 1.5. Two strength entries per
		// power level mean row is 0 or 1.
		return rowTable[row * 15 + col] * factor >> 8;
	}

	private static boolean hasNoBall(int player) {
		return (ballStates[player] & 0xfffffff) == 0;
	}

	private static boolean hasBall(int player) {
		// Only 1 to 6 count, so type 7 and any value with flag bits set are excluded.
		return ballStates[player] >= 1 && ballStates[player] <= 6;
	}

	// Builds one 16-bit collision row per tile line from the mask sprite
	private static void loadTileMasks() {
		Sprite data = new Sprite();
		data.load(readEntry(1), 0);
		releaseEntry(1);
		System.gc();
		pathData = new short[16 * data.frameCount];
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
					pathData[dst + line] = (short) (~low & 0xff | (~high & 0xff) << 8);
				} else {
					pathData[dst + line] = (short) (low & 0xff | (high & 0xff) << 8);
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
				colorData = readEntry(2 + base);
				maskData = readEntry(3 + base);
				maskFlags = readEntry(5 + base);
				closeArchive();
				return;
			}
			case 1:
				// Width and height sit in the third- and second-to-last bytes of each map, so part
				// 0 must have run first.
				boundsW = tileIndex[tileIndex.length - 3] & 0xff;
				boundsH = tileIndex[tileIndex.length - 2] & 0xff;
				courseRows = maskData[maskData.length - 3] & 0xff;
				courseDepth = maskData[maskData.length - 2] & 0xff;
				return;
			case 2: {
				openArchive("/m");
				tileFlags = readEntry(2);
				releaseEntry(2);
				levelData = new Sprite();
				levelData.load(readEntry(0), 0);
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
				timer = boundsW * 16 * 65536;
				sceneTicks = boundsH * 16 * 65536;
				readPos = 0;
				candidate = new int[3];
				candidate[0] = scaleValue(readShort() << 16);
				candidate[1] = scaleValue(readShort() << 16);
				candidates = new int[3];
				candidates[0] = scaleValue(readShort() << 16);
				candidates[1] = scaleValue(readShort() << 16);
				clipMinX = scaleValue(readShort() << 16);
				clipMinY = scaleValue(readShort() << 16);
				centerX = scaleValue(readShort());
				centerY = scaleValue(readShort());
				gridCols = dataStream[readPos++];
				gridHeight = dataStream[readPos++];
				int waypointCount;
				directions = new int[waypointCount = dataStream[readPos++] & 0xff][];
				for (int i = 0; i < waypointCount; i++) {
					directions[i] = new int[3];
					directions[i][0] = scaleValue(readShort() << 16);
					directions[i][1] = scaleValue(readShort() << 16);
					directions[i][2] = 0;
				}
				// The first waypoint is always replaced by the target, so the stream must hold at
				// least one.
				copyVector(directions[0], candidate);
				count = dataStream[readPos++] & 0xff;
				// The segments array holds at most 10 entries of four values each.
				for (int i = 0; i < count; i++) {
					pathBuffer[(i << 2) + 0] = scaleValue(readShort() << 16);
					pathBuffer[(i << 2) + 1] = scaleValue(readShort() << 16);
					pathBuffer[(i << 2) + 2] = scaleValue(readShort() << 16);
					pathBuffer[(i << 2) + 3] = scaleValue(readShort() << 16);
				}
				gravityTable = new short[gridCols * gridHeight];
				for (int i = 0; i < gravityTable.length; i++) {
					// Heights are stored inverted; depth is 255 minus the byte.
					gravityTable[i] = (short) (255 - (colorData[i] & 0xff));
				}
				colorData = null;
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
				failed = false;
				tileIndex = null;
				maskData = null;
				pathData = null;
				tileFlags = null;
				levelData = null;
				gravityTable = null;
				normals = null;
				pathCoords = null;
				// Needs trailPoints and menuLabels already allocated; step 10 creates trailPoints.
				for (int i = 0; i < bigPaths.length; i++) {
					bigPaths[i] = null;
				}
				dialogSizes = null;
				statusText = null;
				message = null;
				hintText = null;
				for (int i = 0; i < 8; i++) {
					labels[i] = null;
				}
				menuItems = null;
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
					frameData[player] = glyphData[power];
					outlineShapes[player] = shapeSet2[power];
				}
				startHole(false);
				activeIndex = 1;
				copyVector(startPos, candidates);
				bigPaths = new int[100][];
				pending = 0;
				pathPointer = 0;
				exitRequested = false;
				return;
			case 17:
				rangeB++;
				gamePhase = 0;
				queueSound(5);
				footerText = new StringBuffer().append(getString(35 + chapter)).append("\n").append(getString(134)).append(" ").append(currentLevel)
						.toString();
				frameOffsets[animFrames[16] + 4] = (short) ((ballStates[1] & 0xfffffff) != 0 && gameType != 5 ? 80 : 16383);
				break;
			default:
				if (step >= 11 && step < 17) {
					if (exitRequested) {
						return;
					}
					if (loadStepDone()) {
						exitRequested = true;
						return;
					}
					if (cachedIndex == 16) {
						cachedIndex--;
						return;
					}
					break;
				}
				if (step >= 1) {
					if (step > 8) {
						return;
					}
					// Steps 1 to 8 run level parts 0 to 7. Normal chapters have 18 rounds each,
					// but chapter 2 maps its rounds through hardLevelMap.
					int level = chapter * 18 + currentLevel - 1;
					if (chapter == 2) {
						level = triggerData[currentLevel - 1];
					}
					loadLevelPart(level, step - 1);
					return;
				}
				break;
		}
	}

	private static boolean isPassable(int row, int col) {
		return blockedFlags[row * 15 + col] == 0;
	}

	private static void scanRowGaps(int limit) {
		int col = 0;
		// The scan has no upper bound, so the row must contain a blocked column.
		while (true) {
			cursor = col;
			if (!isPassable(courseIndex, cursor)) {
				break;
			}
			col = cursor + 1;
		}
		// After the first blocked column, moves to each later blocked column until one's limit
		// falls below the given limit.
		for (int next = cursor + 1; next < 15; next++) {
			if (!isPassable(courseIndex, next)) {
				if (getLimit(courseIndex, next) < limit) {
					return;
				}
				cursor = next;
			}
		}
	}


    // Runs the flight and roll simulation of one shot; the outcome code is left in action and returned.
    private static int simulateStep(final int aRoute, final int aStage, int aPower, final int[] aPath, final int aHeading, final boolean aSteerFlag, final boolean aScoreOnly, final boolean aHintMode, final boolean aRecord, final boolean aCompact, final boolean aResume) {
        // offsetTable and angleTable hold 15 entries per route, indexed by aRoute * 15 + aStage;
        // the per-tile tables below use 7 entries per route instead.
        final int offsetFixed = offsetTable[aRoute * 15 + aStage] << 16;
        final int steerX = weightTable[aRoute * 15 + aStage] << 16;
        // The cell stays -1 until the first tile-5 bounce stores one, so that bounce is not
        // treated as a repeat.
        lastGoodPos[0] = -1;
        lastGoodPos[1] = -1;
        // With aResume the setup is skipped and the run continues from whatever state the static
        // fields already hold, including pathLength and phase.
        if (!aResume) {
            if (!aHintMode) {
                aPower = scaleByTerrain(aPower);
            }
            final int scaledPower = aPower * (scaledBase(aRoute, aStage) << 16) / 100;
            lastAction = 0;
            bestIndex = 0;
            pathLen = 2;
            // 10000 means no capture step has been found yet; resolveCollision lowers it, and the
            // check after the loop turns any lower value into action 3.
            bestTime = 10000;
            pathLength = 0;
            // 1000 equals history.length and means the index is not set yet; only the aCompact
            // branch and the tail fill these in.
            scoreDelta = 1000;
            comboCount = 1000;
            lowHeight = 0;
            minTouchZ = 0;
            // -1 means no record inside the map yet; recordHistory updates it.
            maxTouchZ = -1;
            touchActive = false;
            // The start point becomes history[0], which actionCount measures from at the end.
            recordHistory(aPath);
            startPos[2] = heightAt(startPos);
            curPos[0] = cosLookup(aHeading) << 4;
            curPos[1] = -sinLookup(aHeading) << 4;
            speed = steerX;
            final int launchSpeed = fixedMul(scaledPower, fixedDiv(3932160, 5767168));
            final int spinRatio = fixedDiv(3932160, offsetFixed);
            final int spin = fixedMul(fixedMul(205887, 9175), spinRatio);
            setVector(steerVec, 0, 0, 0);
            if (aSteerFlag) {
                setVector(steerVec, 65536 * bounceCount, 0, 0);
                rotateVector(steerVec, landingTicks);
                steerVec[1] = -steerVec[1];
            }
            setVector(accelVec, 0, 0, 65536);
            // Spin axis is the vertical crossed with the horizontal aim direction, so it lies flat
            // and at a right angle to the shot.
            crossVector(accelVec, accelVec, curPos);
            scaleVector(accelVec, -spin);
            copyVector(accumulatorB, aPath);
            copyVector(accumulatorA, curPos);
            // speed becomes a whole number; when it is 0 the shot skips flight and starts rolling
            // at once.
            speed = fixedDiv(655360, speed) >> 16;
            accumulatorA[2] = sinDegrees(speed);
            accumulatorA[0] = fixedMul(cosDegrees(speed), accumulatorA[0]);
            accumulatorA[1] = fixedMul(cosDegrees(speed), accumulatorA[1]);
            scaleVector(accumulatorA, launchSpeed);
            setVector(lastPos, curPos[0], curPos[1], 0);
            // phase 0 is flight, 1 is rolling, and 2 is set once resolveCollision reaches the
            // target.
            if (speed == 0) {
                beginBoost();
                accumulatorB[2] = heightAt(accumulatorB);
                scoreDelta = 0;
            }
            else {
                phase = 0;
            }
            crashed = false;
            maxDistance = 0;
            hitCount2 = 0;
        }
        final int[] prevPos = new int[3];
        copyVector(prevPos, accumulatorB);
        int steps = 0;
        boolean stopped = false;
        int horizSpeed;
        do {
            switch (phase) {
                case 0: {
                    final int speedLen = vectorLength(accumulatorA);
                    final int spinLen = fixedDiv(speedLen, vectorLength(accelVec));
                    final int dragBase = fixedMul(fixedMul(fixedMul(1018, 2407), speedLen), speedLen);
                    final int dragScale = fixedDiv(6635, fixedMul(dragBase, 1008));
                    final int liftCoeff = 4547 + fixedMul(spinLen, 64744);
                    final int dragCoeff = fixedMul(spinLen, 12384) + fixedMul(96012, fixedMul(spinLen, spinLen));
                    final int drag = fixedMul(dragCoeff, dragScale);
                    final int lift = fixedMul(liftCoeff, dragScale);
                    setVector(force, 0, 0, -2108555);
                    final int dragForce = -fixedMul(2108555, drag);
                    copyVector(nextPos, accumulatorA);
                    normalizeVector(nextPos);
                    scaleVector(nextPos, dragForce);
                    addVector(force, nextPos);
                    steerVec[2] = fixedMul(2108555, lift);
                    addVector(force, steerVec);
                    // nextPos ends up as old plus new velocity, so the position step uses both
                    // ends of the interval, as applySteering does with its explicit average.
                    copyVector(nextPos, accumulatorA);
                    scaleVector(force, 6553);
                    addVector(accumulatorA, force);
                    addVector(nextPos, accumulatorA);
                    scaleVector(nextPos, 32768);
                    scaleVector(nextPos, 6553);
                    addVector(accumulatorB, nextPos);
                    // crashed is set on a ground contact; rolling only begins on a later flight
                    // step once more than two contacts are counted.
                    if (crashed) {
                        if (maxDistance > 2) {
                            beginBoost();
                        }
                        crashed = false;
                    }
                    break;
                }
                case 1:
                case 2: {
                    int tileKind;
                    // Hint mode never reads the map: tile kind is 1 for a shot that flew and 2 for
                    // one that started rolling.
                    if (aHintMode) {
                        if (speed != 0) {
                            tileKind = 1;
                        }
                        else {
                            tileKind = 2;
                        }
                    }
                    else {
                        // Kinds 4 and 6 end the run with action 1 or 2, but only after this step
                        // completes, because stopped is checked in the loop condition.
                        if ((tileKind = getTileKind(accumulatorB)) == 4) {
                            stopped = true;
                            lastAction = 1;
                        }
                        if (tileKind == 6) {
                            stopped = true;
                            lastAction = 2;
                        }
                    }
                    if (aHintMode) {
                        copyVector(heading, fixedUnit);
                    }
                    else {
                        setTargetPoint(heading, accumulatorB[0], accumulatorB[1]);
                        // Doubling z before normalizing weights the vertical part more; a purely
                        // vertical result is left untouched.
                        if (heading[0] != 0 || heading[1] != 0) {
                            heading[2] <<= 1;
                            normalizeVector(heading);
                        }
                    }
                    applySteering(aRoute, tileKind);
                    break;
                }
                default:
                    break;
            }
            // Leaving the map ends the run with action 2; hint mode ignores map bounds.
            if (!isInsideMap(accumulatorB) && !aHintMode) {
                lastAction = 2;
                break;
            }
            if (aRecord && phase == 0) {
                // Needs pathLength >= 1, which the recordHistory(aPath) call in setup provides;
                // once history is full pathLength stays at 1000, so index 999 is still valid.
                final int[] previous = history[pathLength - 1];
                final int tileKind = getTileKind(accumulatorB);
                final int[] aPos = new int[3];
                aPos[0] = accumulatorB[0] >> 16 >> 4;
                aPos[1] = accumulatorB[1] >> 16 >> 4;
                // Bounces off kind 5 only while descending, at height 1048576 or below, after
                // moving horizontally, and in a cell (position >> 20) other than the last one
                // bounced in.
                if (previous[2] > accumulatorB[2] && tileKind == 5 && (aPos[0] != lastGoodPos[0] || aPos[1] != lastGoodPos[1]) && accumulatorB[2] <= 1048576
                        && (previous[0] != accumulatorB[0] || previous[1] != accumulatorB[1])) {
                    bonusFlag = true;
                    copyVector(lastGoodPos, aPos);
                    copyVector(aPos, accumulatorB);
                    subVector(aPos, previous);
                    // The bounce direction is turned by randomInt(60) - 30 degrees, so repeated
                    // runs of the same shot can differ.
                    rotateVector(aPos, randomInt(60) - 30);
                    normalizeVector(aPos);
                    setVector(accelVec, 0, 0, 0);
                    // This is the reflection v - 2(v.n)n about the turned direction; spin is
                    // cleared first and the result is scaled down after.
                    scaleVector(aPos, dotVector(accumulatorA, aPos) << 1);
                    subVector(accumulatorA, aPos);
                    scaleVector(accumulatorA, 16384);
                }
            }
            // Ground impact in flight: velocity is split into a normal part (normalSpeed) and a
            // tangential part, each damped by the tile's entries in steerTable and brakeForce.
            if (accumulatorB[2] < 0 && phase == 0) {
                if (aHintMode) {
                    copyVector(heading, fixedUnit);
                }
                else {
                    setTargetPoint(heading, accumulatorB[0], accumulatorB[1]);
                }
                final int tileKind = aHintMode ? 1 : getTileKind(accumulatorB);
                if (tileKind == 4) {
                    lastAction = 1;
                    break;
                }
                if (tileKind == 6) {
                    lastAction = 2;
                    break;
                }
                final int normalSpeed = dotVector(accumulatorA, heading);
                copyVector(curPos, heading);
                scaleVector(curPos, normalSpeed);
                subVector(accumulatorA, curPos);
                crossVector(curPos, heading, accumulatorA);
                crossVector(nextPos, heading, accelVec);
                final int friction = throttleTable[aRoute * 7 + tileKind];
                final int keepFactor = fixedMul(32768, fixedMul(458752, friction) - 327680);
                scaleVector(nextPos, 65536 - friction);
                scaleVector(accumulatorA, keepFactor);
                addVector(accumulatorA, nextPos);
                final int spinLoss = fixedMul(165536, friction - 65536);
                scaleVector(curPos, spinLoss);
                addVector(accelVec, curPos);
                final int bounce = fixedMul(normalSpeed, steerTable[aRoute * 7 + tileKind]);
                copyVector(curPos, heading);
                scaleVector(curPos, bounce);
                subVector(accumulatorA, curPos);
                setVector(steerVec, 0, 0, 0);
                // A rebound whose upward speed is between 0 and 2000 switches to rolling;
                // score-only runs never do.
                if (accumulatorA[2] >= 0 && accumulatorA[2] <= 2000 && !aScoreOnly) {
                    beginBoost();
                }
                accumulatorB[2] = 0;
                crashed = true;
                // Spin is cleared only on the first contact.
                if (maxDistance++ == 0) {
                    setVector(accelVec, 0, 0, 0);
                }
                // Score-only runs stop at the first landing, so actionCount is the carry distance.
                if (aScoreOnly) {
                    break;
                }
            }
            // Target contact is checked only after a ground contact or while rolling, never during
            // clean flight.
            if (!aHintMode && (crashed || phase != 0)) {
                resolveCollision(accumulatorA, accumulatorB, prevPos);
                if (lastAction == 3) {
                    break;
                }
            }
            // candidate_i records the first rolling step and candidate_j the capture step, both as
            // history indexes.
            if (aCompact) {
                if (scoreDelta == 1000 && phase == 1) {
                    scoreDelta = pathLength;
                }
                if (comboCount == 1000 && lastAction == 3) {
                    comboCount = pathLength;
                }
                recordHistory(accumulatorB);
            }
            copyVector(prevPos, accumulatorB);
            setVector(nextPos, accumulatorA[0], accumulatorA[1], 0);
        } while (((horizSpeed = vectorLength(nextPos)) >= 16348 || speed == 0 && (horizSpeed >= 8194 || phase == 1 && isNearTarget(accumulatorB, accumulatorA))) && ++steps < 300 && !stopped);
        aimHint = 0;
        if (bestTime < 10000) {
            lastAction = 3;
            if (comboCount == 1000) {
                comboCount = pathLength;
            }
        }
        recordHistory(accumulatorB);
        if (aCompact && !aScoreOnly) {
            // Trailing copies of the final position make the replay linger: 20 records, or 2 when
            // the shot ended on kind 4 or 6. recordHistory drops any beyond 1000.
            int extra = 20;
            if (lastAction == 1 || lastAction == 2) {
                extra = 2;
            }
            for (int j = 0; j < extra; ++j) {
                recordHistory(accumulatorB);
            }
        }
        // Straight-line distance from start to final record; scoreFor returns this.
        actionCount = distanceBetween(history[0], history[pathLength - 1]);
        return lastAction;
    }
    
    /**
     * boostDir is the direction of travel multiplied as a complex number by (bonus, prevBonus),
     * which rotates and scales it. It is pushed on each rolling step while boostTimer counts down
     * from 20.
     */
    private static void beginBoost() {
        phase = 1;
        boostTimer = 20;
        copyVector(curPos, accumulatorA);
        normalizeVector(curPos);
        trailPos[0] = bonusTimer * curPos[0] - prevBonus * curPos[1];
        trailPos[1] = bonusTimer * curPos[1] + prevBonus * curPos[0];
        trailPos[2] = 0;
    }
    
    private static boolean isNearTarget(final int[] aPos, final int[] aVel) {
        // Offsets are shifted right by 8 before squaring so the squares fit in a long.
        final long v4 = candidate[0] - aPos[0] >> 8;
        final long v5 = candidate[1] - aPos[1] >> 8;
        final long v6 = v4 * v4 + v5 * v5;
        // aimHint > 0 disables both the proximity test and the snap.
        if (aimHint > 0) {
            return false;
        }
        // Inside 200024 the ball counts as near; inside 19078 its velocity is also redirected at
        // the target.
        if (v6 < 200024L) {
            if (v6 < 19078L) {
                snapToTrack(aPos, aVel);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Points the horizontal velocity at candidate while keeping its horizontal speed. If the
     * result is below 65536 it is raised by fixedMul(v, 170393).
     */
    private static void snapToTrack(final int[] aPos, final int[] aVel) {
        final long v5 = candidate[0] - aPos[0] >> 8;
        final long v6 = candidate[1] - aPos[1] >> 8;
        final long v8 = sqrtEstimate(v5 * v5 + v6 * v6);
        final long v9 = aVel[0] >> 8;
        final long v10 = aVel[1] >> 8;
        final long v12 = sqrtEstimate(v9 * v9 + v10 * v10);
        aVel[0] = (int)(v5 * v12 / v8) << 8;
        aVel[1] = (int)(v6 * v12 / v8) << 8;
        setVector(nextPos, aVel[0], aVel[1], 0);
        if (vectorLength(nextPos) < 65536) {
            aVel[0] += fixedMul(aVel[0], 170393);
            aVel[1] += fixedMul(aVel[1], 170393);
        }
    }
    
    /**
     * Extends the step from aPrev to aCur by a 20480 lead along the direction of travel. It then
     * solves |P0 + t(P1 - P0)|^2 = r^2 around candidate, with r^2 = 13953 for capture and 25003
     * for the rim.
     */
    private static void resolveCollision(final int[] aVel, final int[] aCur, final int[] aPrev) {
        final int v5 = angleOf(aCur[0] - aPrev[0], aCur[1] - aPrev[1]);
        final long v6 = 20480 * cosLookup(v5) >> 12;
        final long v7 = -20480 * sinLookup(v5) >> 12;
        final long v8 = aPrev[0] + v6 - candidate[0];
        final long v9 = aPrev[1] + v7 - candidate[1];
        final long v10 = aCur[0] - candidate[0];
        final long v11 = aCur[1] - candidate[1];
        final long v12 = v10 + v6;
        final long v13 = v11 + v7;
        // Cheap rejection: if either axis stays more than 40480 away at both ends of the step, no
        // intersection is computed.
        if (Math.min(Math.abs((int)v9), Math.abs((int)v13)) > 40480) {
            return;
        }
        if (Math.min(Math.abs((int)v8), Math.abs((int)v12)) > 40480) {
            return;
        }
        final long v15 = v8 >> 8;
        final long v16 = v9 >> 8;
        final long v17 = v12 >> 8;
        final long v18 = v13 >> 8;
        // Quadratic terms: v19 = |d|^2, v20 = 2 P0.d, v21 = |P0|^2.
        final long v19 = (v17 - v15) * (v17 - v15) + (v18 - v16) * (v18 - v16);
        final long v20 = (v17 - v15) * v15 + (v18 - v16) * v16 << 1;
        final long v21 = v15 * v15 + v16 * v16;
        boolean snapped = false;
        if (v19 != 0L) {
            boolean inside = phase == 2;
            boolean deep = false;
            if (!inside) {
                final long v23 = v10 >> 8;
                final long v24 = v11 >> 8;
                // An endpoint already inside the capture radius counts as captured without solving
                // the quadratic (deep).
                if (v23 * v23 + v24 * v24 < 13953L) {
                    inside = true;
                    deep = true;
                }
                else {
                    // v25 is the parameter of the closest approach, scaled so 256 is the step's
                    // end; the test only counts if it falls inside 0..256.
                    final long v25 = -(v20 << 7) / v19;
                    final long v26 = 256L - v25;
                    final long v27 = v26 * v15 + v25 * v17 >> 8;
                    final long v28 = v26 * v16 + v25 * v18 >> 8;
                    inside = v27 * v27 + v28 * v28 < 13953L && v25 >= 0L && v25 <= 256L;
                }
                if (aimHint > 0) {
                    inside = false;
                    deep = false;
                }
            }
            long v31;
            int v22;
            if (inside) {
                v31 = v21 - 13953L;
                v22 = 128;
                phase = 2;
                // bestTime keeps the earliest capture step, and the velocity is snapped toward the
                // target only on that first capture.
                if (bestTime > pathLength) {
                    bestTime = pathLength;
                    snapToTrack(aCur, aVel);
                    snapped = true;
                }
                if (deep) {
                    return;
                }
            }
            else {
                v31 = v21 - 25003L;
                v22 = 100;
            }
            long v36;
            // A negative discriminant means no crossing; in phase 2 it is clamped to 0 so the ball
            // is still placed.
            if ((v36 = v20 * v20 - (v19 * v31 << 2)) < 0L) {
                if (phase != 2) {
                    return;
                }
                v36 = 0L;
            }
            final long v37 = sqrtEstimate(v36);
            final long negB = -v20;
            // Roots are scaled by << 9 then divided by a, giving t times 1024; t = 1024 is the end
            // of the extended step.
            int v39 = (int)((negB + v37 << 9) / v19);
            int v41 = (int)((negB - v37 << 9) / v19);
            if (v39 > v41) {
                final int swap = v39;
                v39 = v41;
                v41 = swap;
            }
            if (v39 > 1024) {
                if (phase != 2) {
                    return;
                }
                v41 = 1024;
            }
            if (v41 < 0) {
                if (phase != 2) {
                    return;
                }
                v41 = 0;
            }
            if (v41 > 1024) {
                return;
            }
            // The ball is moved to the far crossing point only in phase 2 with aimHint 0, or on
            // the first hit.
            if (aimHint == 0 && phase == 2 || hitCount2 < 1) {
                aCur[0] = (int)(aPrev[0] + ((v17 - v15) * v41 / 1024L << 8));
                aCur[1] = (int)(aPrev[1] + ((v18 - v16) * v41 / 1024L << 8));
            }
            if (snapped) {
                return;
            }
            ++hitCount2;
            if (aimHint == 0 || hitCount2 <= 1) {
                long v42 = candidate[0] - aCur[0];
                long v43 = candidate[1] - aCur[1];
                if (aimHint != 0) {
                    long v45;
                    if ((v45 = sqrt(v42 * v42 + v43 * v43)) == 0L) {
                        v45 = 1L;
                    }
                    v42 = (v42 << 16) / v45;
                    v43 = (v43 << 16) / v45;
                    copyVector(tmpDir, aVel);
                    tmpDir[2] = 0;
                    normalizeVector(tmpDir);
                    if ((tmpDir[0] * v42 + tmpDir[1] * v43 >> 16) < -65000L) {
                        final int v51 = (randomRange(0, 1) == 0 ? 1 : -1) * (randomRange(341, 682) * 360 / 4096);
                        rotateVector(tmpDir, v51);
                        v42 = -tmpDir[0];
                        v43 = -tmpDir[1];
                    }
                }
                long v56;
                if ((v56 = sqrt(v42 * v42 + v43 * v43)) == 0L) {
                    v56 = 1L;
                }
                final long v57 = (v42 << 16) / v56;
                final long v65 = (v43 << 16) / v56;
                // v69 is the velocity component along the unit direction to the target.
                final long v69 = aVel[0] * v57 + aVel[1] * v65 >> 16;
                if (aimHint != 0) {
                    v22 = 256;
                }
                // The normal component is removed with restitution v22 / 256: 128 when captured,
                // 100 at the rim, 256 when aimHint is set. For example, v22 = 128 removes 1.5
                // times the component.
                if (aimHint == 1 || phase == 2) {
                    final long v74 = (v69 * v57 >> 16) * (256 + v22) / 256L;
                    final long v75 = (v69 * v65 >> 16) * (256 + v22) / 256L;
                    aVel[0] -= (int)v74;
                    aVel[1] -= (int)v75;
                }
            }
            return;
        }
        // A zero-length step can only capture if already in phase 2 or within 10 of the capture
        // radius squared.
        if (phase != 2 && v21 - 13953L > 10L) {
            return;
        }
        phase = 2;
        lastAction = 3;
        if (bestTime > pathLength) {
            bestTime = pathLength;
        }
    }
    
    private static void applySteering(final int aRoute, final int aStage) {
        // On tile kind 3 gravity keeps its full direction and the boost is not applied.
        final boolean v5 = getTileKind(accumulatorB) == 3;
        final int v6 = dotVector(accumulatorA, heading);
        copyVector(nextPos, accumulatorA);
        copyVector(curPos, heading);
        scaleVector(curPos, v6);
        addVector(nextPos, curPos);
        setVector(force, 0, 0, -2108555);
        if (!v5) {
            final int v7 = dotVector(force, heading);
            copyVector(curPos, heading);
            scaleVector(curPos, v7);
            subVector(force, curPos);
        }
        if (boostTimer-- > 0 && !isInMinimapArea(accumulatorB) && !v5) {
            addVector(force, trailPos);
        }
        // Rolling resistance comes from throttleTable per route and tile kind, and is eight times
        // stronger after a hit when aimHint is 1.
        int v8 = angleTable[aRoute * 7 + aStage];
        if (aimHint == 1 && hitCount2 >= 1) {
            v8 <<= 3;
        }
        scaleVector(nextPos, v8);
        subVector(force, nextPos);
        final long v9 = accumulatorA[0];
        final long v10 = accumulatorA[1];
        scaleVector(force, 6553);
        addVector(accumulatorA, force);
        // For shots that started rolling, a negative dot product with the launch direction means
        // the ball has reversed, so it is stopped dead.
        if (aimHint == 0 && phase != 2 && !isNearTarget(accumulatorB, accumulatorA) && speed == 0
                && (fixedDiv(fixedMul(vectorLength(accumulatorA), vectorLength(lastPos)), dotVector(accumulatorA, lastPos)) >> 4) < 0) {
            setVector(accumulatorA, 0, 0, 0);
            return;
        }
        // Position advances by the mean of the old and new horizontal velocity.
        final int avgX = (int)((accumulatorA[0] + v9) / 2L);
        final int avgY = (int)((accumulatorA[1] + v10) / 2L);
        accumulatorB[0] += fixedMul(avgX, 6553);
        accumulatorB[1] += fixedMul(avgY, 6553);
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
        if (isInMinimapArea(aState)) {
            // minTouchZ, maxTouchZ and lowHeight describe the latest unbroken run of records
            // inside the map: its first index, last index and length. Index 0 alone is reported as
            // -1.
            if (pathLength > 0 && !isInMinimapArea(history[pathLength - 1])) {
                lowHeight = 0;
            }
            if (lowHeight == 0) {
                minTouchZ = pathLength;
            }
            ++lowHeight;
            maxTouchZ = pathLength;
            if (maxTouchZ == 0) {
                maxTouchZ = -1;
            }
        }
        ++pathLength;
    }
    
    /**
     * Moves cursorPos along the line from aimVector so its distance equals the full-power value
     * for the level; a zero distance is treated as 1.
     */
    private static void interpolateGoal() {
        long aDist;
        if ((aDist = distanceBetween(aimVector, cursorPos)) == 0L) {
            aDist = 1L;
        }
        final long lowestScoreValue = speedForLevel(courseIndex, cursor, scaleByTerrain(100));
        final long v8 = cursorPos[0] - aimVector[0];
        final long v9 = cursorPos[1] - aimVector[1];
        final int[] array = cursorPos;
        array[0] = aimVector[0] + (int)(v8 * lowestScoreValue / aDist);
        final int[] array2 = cursorPos;
        array2[1] = aimVector[1] + (int)(v9 * lowestScoreValue / aDist);
        fineVelocity = (angularVelocity = 0);
    }
    
    // Binary search over the shot power (0..100) for the given distance.
    private static int findDistance(final int aDist, final boolean aBool) {
        // v5 and dynScore bracket the value range still searched. A target outside that bracket
        // returns -1. The search assumes the value grows with the percentage.
        int v5 = 0;
        int dynScore;
        if (aBool) {
            dynScore = powerAt(courseIndex, cursor) << 16;
        } else {
            dynScore = spinAt(courseIndex, cursor);
        }
        int v8 = 0;
        int v9 = 100;
        while (v8 < v9) {
            if (aDist < v5 || aDist > dynScore) {
                return -1;
            }
            final int v11 = v8 + v9 >> 1;
            final int v13 = aBool ? distanceAtSpeed(courseIndex, cursor, v11) : speedAtDistance(courseIndex, cursor, v11);
            // Returns the upper bound once the interval can no longer shrink.
            if (v8 == v11 || v9 == v11) {
                return v9;
            }
            if (v13 == aDist) {
                return v11;
            }
            if (v13 < aDist) {
                v5 = v13;
                v8 = v11;
            }
            else {
                dynScore = v13;
                v9 = v11;
            }
        }
        return v9;
    }
    
    private static int scoreFor(final int aPower) {
        // Aims 2097152 along -y from startPos and runs a score-only hint simulation, so the result
        // is the carry distance for aPower.
        setVector(curPos, startPos[0], startPos[1] - 2097152, 0);
        rowCount = angleOf(curPos[0] - startPos[0], curPos[1] - startPos[1]);
        simulateStep(courseIndex, cursor, aPower, startPos, rowCount, false, true, true, false, false, false);
        return actionCount;
    }
    
    private static int speedForLevel(final int aType, int aCenterY, final int aScale) {
        // Stages above 12 scale linearly with aScale, others with its square. For example, 200 at
        // aScale 50 gives 100 linearly but 50 squared.
        if (((aCenterY > 12) ? 1 : 0) == 1) {
            aCenterY = powerAt(1, aCenterY);
            return aCenterY * aScale / 100;
        }
        aCenterY = powerAt(0, aCenterY);
        return aCenterY * aScale * aScale / 10000;
    }

    private static int distanceAtSpeed(final int aType, final int aLevel, final int aPct) {
        if (aType == 1) {
            return (powerAt(aType, aLevel) << 16) * aPct / 100;
        }
        // Example: 200 at 50 percent gives 200 * 2500 / 10000 = 50, returned as 50 << 16.
        return (powerAt(aType, aLevel) * aPct * aPct / 10000) << 16;
    }
    
    private static int speedAtDistance(final int aType, final int aLevel, final int aPct) {
        if (aType == 1) {
            return spinAt(aType, aLevel) * aPct / 100;
        }
        return spinAt(aType, aLevel) * aPct * aPct / 10000;
    }
    
    // Picks the target point for the current shot, turning it away from blocked tiles.
    private static void placeOnTrack() {
        dirtyView = true;
        int v1 = 100;
        int distanceBetween = distanceBetween(aimVector, directions[0]);
        copyVector(cursorPos, directions[0]);
        int index = 0;
        final int v5 = distanceBetween;
        boolean done;
        do {
            done = true;
            // index is not reset between passes, so a retry resumes at the candidate after the one
            // that failed.
            for (; index < directions.length; ++index) {
                final int[] v6 = directions[index];
                final int v7;
                if (hasMoveAtLeast(v7 = distanceBetween(aimVector, v6))) {
                    copyVector(cursorPos, v6);
                    v1 = findDistance(v7, false);
                    distanceBetween = v7;
                    break;
                }
            }
            // Terrain scaling is skipped while isLocked() is true; the final power is kept in
            // midBuf[3].
            if (!isBonusShot()) {
                v1 = scaleByTerrain(v1);
            }
            labelIndex[3] = v1;
            final long speedForLevel = speedForLevel(courseIndex, cursor, v1);
            if (distanceBetween == 0) {
                distanceBetween = 1;
            }
            final long v10 = 65536 / distanceBetween;
            final long v11 = (cursorPos[0] - aimVector[0]) * v10 >> 17;
            final long v12 = (cursorPos[1] - aimVector[1]) * v10 >> 17;
            if (isSpecial(aimVector) && distanceBetween < powerAt(courseIndex, cursor)) {
                cursorPos[0] = candidate[0];
                cursorPos[1] = candidate[1];
            }
            else {
                cursorPos[0] = (int) (aimVector[0] + (speedForLevel * v11 << 1));
                cursorPos[1] = (int) (aimVector[1] + (speedForLevel * v12 << 1));
            }
            int tileKind;
            // A target landing on kind 4 or 6 is first pulled in to min(getLimit, distance). If it
            // is still blocked, the next candidate is tried, but only while it lies closer to the
            // first candidate than the first one's original distance.
            if (hasNoBall(activeIndex) && ((tileKind = getTileKind(cursorPos)) == 4 || tileKind == 6)) {
                final int v15 = Math.min(getLimit(courseIndex, 0), distanceBetween);
                cursorPos[0] = (int) (aimVector[0] + (v15 * v11 << 1));
                cursorPos[1] = (int) (aimVector[1] + (v15 * v12 << 1));
                final int tileKind2;
                if ((tileKind2 = getTileKind(cursorPos)) == 4 || tileKind2 == 6) {
                    if (index < directions.length - 1 && distanceBetween(directions[index + 1], directions[0]) < v5) {
                        ++index;
                        done = false;
                        continue;
                    }
                    boolean b2 = false;
                    // Failing that, the target is rotated about aimVector in amounts tied to step
                    // (5 up to 30) and stops at the first tile not of kind 4 or 6; otherwise it
                    // stays wherever the last rotation leaves it.
                    for (int step = 5; step <= 30 && !b2; step += 5) {
                        int sign = 1;
                        while (sign >= 0) {
                            subVector(cursorPos, aimVector);
                            rotateVector(cursorPos, step);
                            addVector(cursorPos, aimVector);
                            final int tileKind3;
                            if ((tileKind3 = getTileKind(cursorPos)) != 4 && tileKind3 != 6) {
                                b2 = true;
                                break;
                            }
                            --sign;
                            step = -step;
                        }
                        if (!b2) {
                            subVector(cursorPos, aimVector);
                            rotateVector(cursorPos, -step);
                            addVector(cursorPos, aimVector);
                        }
                    }
                }
                scanRowGaps(v15);
            }
        } while (!done);
        angularVelocity = 0;
        fineVelocity = 0;
    }

    
    private static void stepState() {
        boolean held = (keyState[2] & 16416) != 0;
        switch (flightTicks) {
            case 0:
                flightTicks = 1;
                return;
            case 1:
               
                if (held) {
                    heightOffset = 0;
                    
                    offsetX = heightOffset >> 16;

                    if (isSpecial(aimVector)) {
                        flightTicks = 6;
                        barVisible = true;
                        barActive = true;
                        return;
                    } else {
                        flightTicks = 4;
                        barVisible = true;
                        barActive = true;
                        return;
                    }
                } else {
                    boundsMin = groundFriction(true);
                    // cameraZoom sweeps the meter between 0 and 100 in 16.16 fixed point (6553600
                    // = 100 << 16). moveCount grows by the speed each tick, so the sweep
                    // accelerates.
                    if (cameraZoom != 6553600 || moveCount <= 0) {
                        moveCount += boundsMin;
                        cameraZoom += moveCount;
                        if (moveCount > 0) {
                            if (cameraZoom >= 6553600) {
                                cameraZoom = 6553600;
                            }
                        } else if (cameraZoom <= 0) {
                            // At the bottom it restarts upward from rest.
                            moveCount = 1;
                            cameraZoom = 0;
                        }
                    } else {
                        // At the top the sweep turns back with the accumulated speed plus one more
                        // step.
                        moveCount = -moveCount - boundsMin;
                    }
                    if ((keyState[2] & 114004) != 0) {
                        gamePhase = 0;
                        canvasDirty = false;
                        redrawBackground = true;
                        return;
                    }
                    return;
                }
            case 4:
                // The pixel offset is taken before this tick's move, so the marker drawn in
                // drawMeter trails offsetX by one tick.
                heightOffset = offsetX >> 16;
                if (held) {
                    flightTicks = 6;
                    return;
                }
                offsetX += boundsMin * 4;
                // offsetX bounces between -15 and 13.75 in 16.16 fixed point. It reuses the last
                // boundsMin from state 1 at four times its rate.
                if (offsetX >= 901120) {
                    offsetX = 901120;
                    boundsMin = -boundsMin;
                }
                if (offsetX <= -983040) {
                    offsetX = -983040;
                    boundsMin = -boundsMin;
                    return;
                }
                return;
            case 6:
                bonusVisible = cursor < 13;
                
                gamePhase = 2;
                takeShot();
                
                if (cursor >= 13) {
                    for (int idx = 1; idx < pathLength; idx++) {
                        // Picks the first recorded point at least scaleDown(65536) from the start.
                        // If none qualifies, bestIndex keeps its previous value.
                        if (squaredDistance(history[0], history[idx]) >= scaleDown(65536)) {
                            bestIndex = idx;
                            break;
                        }
                    }
                   
                }
                startAimAnimation();
                canvasDirty = false;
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

        if (!isSpecial(aimVector)) {
            backBuffer.setColor(10526880);
            backBuffer.drawRect(9, barY - 1, 31, 9);
            backBuffer.setColor(2457340);
            backBuffer.fillRect(10, barY, 30, 8);
            
            backBuffer.setColor(16777215);
            backBuffer.fillRect(24, barY, 2, 8);
        }
        if (barVisible) {
        	barVisible = !barVisible;
            backBuffer.setColor(0);
            // Maps the meter value 0..100 onto pixels 45..115. For example, 50 << 16 lands at x
            // 80.
            int end = (cameraZoom >> 16) * 70 / 100 + 45;
            // The clip limits the full-width fill to the part of the bar right of the current
            // value.
            backBuffer.setClip(end, barY, 115 - end, 8);
            backBuffer.fillRect(45, barY, 115, 8);
            drawTickMarks(backBuffer, 45, 115);
        }
    }

    private static void drawMeter() {
        int start;
        switch (flightTicks) {
            case 1:
                graphics.setColor(0);
                start = (cameraZoom >> 16) * 70 / 100 + 45;
                graphics.setClip(start, barY, 115 - start, 8);
                graphics.fillRect(45, barY, 115, 8);
                // The clip must be reset before the marker is drawn, or it would be cut to the
                // blanked region.
                graphics.setClip(0, 0, 128, 128);
                int markX = (boundsMax >> 16) * 70 / 100 + 45;
                graphics.setColor(16777215);
                graphics.fillRect(markX - 2, barY, barEnd - barStart, 8);
                drawTickMarks(graphics, 45, 115);
                return;
            case 4:
                // heightOffset runs from -15 to 13, which puts the marker at x 10..38, inside the
                // 10..40 box drawn by drawPanel.
                int cx = heightOffset + 15 + 10;
                graphics.setColor(16711680);
                graphics.fillRect(cx, barY, 2, 8);
                return;
            default:
                return;
        }
    }



    private static void setLevel(int l){
    	gameType = l;
    	hoverIndex = 0;
    	resetFlags();
    	if(limitReached){
    		for(int a = 0; a < 18; a++){
    			// Fills every cell with 127, the unplayed marker that updateScore skips.
    			cellA[a] = (byte)127;
    			altRow[a] = (byte)127;
    		}
    		limitReached = false;
    	}
    }
    
    private static void updateScore(){
    	int sum1 = 0;
    	int sum2 = 0;
    	int x = 0;
    	for(int a = 0; a < cellA.length; a++){
    		// 127 marks an unplayed cell (see setLevel), so it is skipped in both sums and not
    		// counted in x.
    		if(cellA[a] != 127) {
    			sum1 += cellA[a];
    			x++;
    		}
    		sum2 += altRow[a] == 127 ? 0 : altRow[a];
    	}
    	int i = 0;
    	if(stage != 4)
    		i = (stage != 2 ? maxLevel : 3) - (stage == 2 ? x : currentLevel);
    	else{
    		for(int a = currentLevel; a < 18; a++)
    			if(getPar(a) == 3) i++;
    	}
    	// A difficulty 2 cell can hold up to 8 (see updateCell), so each remaining cell can swing
    	// the gap by 8; cells in the other modes swing it by 1.
    	int j = difficulty == 2 ? 8 : 1;
    	// Ends the match early when the gap exceeds what the remaining cells could still close.
    	// For example, maxLevel 18, currentLevel 15 and difficulty 0 give i = 3 and j = 1, so a
    	// gap of 4 sets maxLevel to currentLevel.
    	if(Math.abs(sum1 - sum2) > i * j) maxLevel = currentLevel;
    }
    
    private static void updateCell(){
    	// currentLevel is 1-based here: it writes index currentLevel - 1, so it must be at least 1
    	// and at most 18.
    	int x = currentLevel;
    	byte s;
		switch(difficulty){
    		case 0:
			{
    			// Difficulty 0 scores each cell as a single point to the side with the lower
    			// delta; a tie writes 0 to both.
    			int c = deltaA - deltaB;
    			if(c == 0){
    				cellA[x - 1] = 0;
    				altRow[x - 1] = 0;
    			}
    			if(c > 0){
    				cellA[x - 1] = 0;
    				altRow[x - 1] = 1;
    			}
    			if(c < 0){
    				cellA[x - 1] = 1;
    				altRow[x - 1] = 0;
    			}
    			updateScore();
			}
    		break;
			case 1:
				// Difficulty 1 stores raw deltas and never checks for an early finish.
				cellA[x - 1] = deltaA;
				altRow[x - 1] = deltaB;
				break;
			case 2:
			{
				// a equals the raw count that was entered, since the delta was taken relative to
				// levelValue. A count of 1 or a delta below -2 scores 8, -2 scores 5 and -1 scores
				// 2. For example, levelValue 4 with a count of 2 gives delta -2 and a cell of 5.
				int a = getPar(currentLevel - 1) + deltaA;
				if(a == 1 || deltaA < -2) s = (byte)8;
				else if(deltaA == -2) s = (byte)5;
				else if(deltaA == -1) s = (byte)2;
				else s = (byte)0;
				cellA[x - 1] = s;
				a = getPar(currentLevel - 1) + deltaB;
				if(a == 1 || deltaB < -2) s = (byte)8;
				else if(deltaB == -2) s = (byte)5;
				else if(deltaB == -1) s = (byte)2;
				else s = (byte)0;
				altRow[x - 1] = s;
				updateScore();
			}
			break;
    	}
    }
    
    private static void updateInput() {
        if(dialogOpen && (keyState[2] & 16416) != 0){
        	if(gamePhase == 8 || gamePhase == 15 || gamePhase == 13)
        		hint = 2;
        	else
        		if(!keepAlive)
        			dialogOpen = false;
        }
        if (paused && hoverIndex != 4) {
            if ((keyState[2] & 0) != 0) {
                int slot = powerLevel(activeIndex);
                int frame = slot == 0 ? 6 : 0;
                setPowerLevel(activeIndex, frame);
                frameData[activeIndex] = glyphData[frame];
                outlineShapes[activeIndex] = shapeSet2[frame];
                redrawBackground = true;
            } else if((keyState[2] & 0) == 0 || frameCounter != 0){
            	if(frameCounter > 0 && (keyState[2] & 1022) != 0){
            		int k;
            		// highest pressed digit key
            		for(k = 9; k > 0 && (keyState[2] & 1 << k) == 0; k--);
            		if(frameCounter == 1) deltaA = (byte)(k - getPar(currentLevel - 1));
            		else if(frameCounter == 2){
            			deltaB = (byte)(k - getPar(currentLevel - 1));
            			hoverIndex = 4;
            			// Setting the high nibble marks a slot finished; the low 28 bits keep its
            			// state.
            			for(k = 0; k < 2; k++) ballStates[k] |= 0xf0000000;
            			pathLength = 0;
            			// -1 becomes 0 after the increment below, so digit entry restarts from the
            			// first value.
            			frameCounter = -1;
            		}
            		frameCounter++;
            		resetInput(0);
            		
            	}
            } else{
            	frameCounter++;
            	resetInput(0);
            }
            // This finishes both slots at once. A slot whose low state is 0 gets delta 0,
            // otherwise 1.
            if ((keyState[2] & 128) != 0) {
                hoverIndex = 4;
                pathLength = 0;
                for(int k = 0; k < 2; k++) ballStates[k] |= 0xf0000000;
                deltaA = 1;
                if((ballStates[0] & 0x0fffffff) == 0) deltaA = 0;
                deltaB = 1;
                if((ballStates[1] & 0x0fffffff) == 0) deltaB = 0;
            }
            
        }
        switch (hoverIndex) {
            case 0:
            	copyVector(aimVector, candidates);
            	copyVector(startPos, aimVector);
            	counter = 0;
            	
            	airTime = 0;
            	atLimit = distanceBetween(aimVector, candidate);
            	for(int a = 0; a < 2; a++) savePlayer(a);
            	hoverIndex = 1;
            	resetInput(1);
            	return;
            case 1:
            	
            	if(!tutorialDone){
            		tutorialDone = true;
            		copyVector(aimVector, startPos);
            		savePlayer(activeIndex);
            		if(pendingMove){
	            		tryMerge();
	            		// By Java precedence this reads airTime != 1 || (closer than or equal to
	            		// atLimit && !failed); turns switch unless a single shot ended farther
	            		// away or failed.
	            		if(airTime != 1 || distanceBetween(startPos, candidate) <= atLimit && !failed){
	            			airTime = 0;
	            			atLimit = distanceBetween(startPos, candidate);
	            			// switch to the next ball that has not finished
	            			do {
	            				int next;
	            				// The do-while only ends once the active slot lacks the 0xf0000000
	            				// flag, so at least one slot must be unfinished before this runs;
	            				// case 4 only sets pendingMove after finding one.
	            				for(int a = activeIndex; (next = (a + 1) % 2) != activeIndex && (ballStates[next] & 0x0fffffff) == 7; a = next);
	            				savePlayer(activeIndex);
	            				activeIndex = next;
	            				loadPlayer(next);
	            			} while((ballStates[activeIndex] & 0xf0000000) != 0);
			            	redrawBackground = true;
			            	tryMerge();
			            	pathBlocked = !pathEnabled;
	            		}
	            		pendingMove = false;
            		}
            		selectedIndex = 10;
    				if(hasNoBall(activeIndex)) resetInput(0);
    				placeOnTrack();
    				
    				dirtyView = true;
    				gamePhase = 0;
    				heightOffset = 0;
    				bonusTimer = prevBonus = 0;
    				handlePointerDown(isSpecial(aimVector));
    				
            		int msg = -1;
            		if(failed){
            			showMessage(getString(209), null, 0, 15);
            			queueSound(7);
            			return;
            		} else if(isSpecial(aimVector)){
            			int a = (counter + 1) - getPar(currentLevel - 1);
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
            	if(failed) gamePhase = 10;
            	else if(hasBall(activeIndex) && !hintShown){
            		hintShown = true;
            		resetPath();
            		gamePhase = 9;
            	}
            	if (gamePhase == 4){
            		hoverIndex++;
            		
            		if(hasNoBall(activeIndex)){
            			airTime++;
            			counter++;
            		}
            		resetFlags();
            		return;
            	}
            	break;
            case 2:
            	if(gamePhase == 8){
            		hoverIndex = 3;
            		resetInput(0);
            		return;
            	}
            	break;
            case 3:
            	
            	hint = 1;
            	// By precedence this reads (slot empty && lastAction == 2) || lastAction == 1.
            	if(hasNoBall(activeIndex) && lastAction == 2 || lastAction == 1){
            		counter += 2;
            		airTime = 2;
            	}
            	resetFlags();
            	if(hoverIndex != 254) hoverIndex = 4;
            	
            	resetInput(1);
            	return;
            case 4:
            	// When only the other slot is still open, it is closed with the pending count and
            	// its delta is derived from it.
            	if(hasNoBall(activeIndex) && hasBall(1 - activeIndex) && (ballStates[activeIndex] & 0xf0000000) != 0 && (ballStates[1 - activeIndex] & 0xf0000000) == 0){
            		counter = (byte)pending;
            		ballStates[1 - activeIndex] |= 0xf0000000;
            		deltaB = (byte)(counter - getPar(currentLevel - 1));
            	}
            	boolean x = false;
            	for(int a = 0; a < 2; a++){
            		if((ballStates[a] & 0x0fffffff) != 7 && (ballStates[a] & 0xf0000000) == 0) x = true;
	            }
            	if(x){
            		savePlayer(activeIndex);
            		int a = -1;
            		if((ballStates[0] & 0xf0000000) != 0) a = 0;
            		if((ballStates[1] & 0xf0000000) != 0) a = 1;
            		// In difficulty 0, once one slot has finished and has not merged more often
            		// than the other, both are closed and their deltas come from mergeCount.
            		if(difficulty == 0 && a >= 0 && mergeCount[a] <= mergeCount[1 - a]){
            			ballStates[0] |= 0xf0000000;
            			ballStates[1] |= 0xf0000000;
            			mergeCount[1 - a]++;
            			deltaA = (byte)(mergeCount[0] - getPar(currentLevel - 1));
            			deltaB = (byte)(mergeCount[1] - getPar(currentLevel - 1));
            			x = false;
            		}
            	}
            	if(x){
            		pendingMove = true;
                	
                	resetFlags();
                	hoverIndex = 1;
            		if(hasNoBall(activeIndex)) resetInput(0);
	            	return;
            	}
            	frameCounter = 0;
            	// flag3 makes the cell update and record happen once per hole, even though case 4
            	// is re-entered every tick.
            	if(!cameraLocked){
            		updateCell();
            		if(gameType == 5) computeCandidates(false, currentLevel);
            		persistRecord(true);
            		cameraLocked = true;
    			}
	            if(!keepAlive && currentLevel == maxLevel){
	            	int a = findWinner();
	            	int msg = 65536;
	            	String name = "";
	            	if(gameType == 1){
	            		name = getString(38 + stage);
	            		if(hasNoBall(0) && hasNoBall(1)){
	            			if(a < 0) message = getString(4);
	            			else message = getString(218) + " " + (a == 0 ? "1" : "") + " " + getString(290);
	            		} else {
	            			if(a >= 0 && !hasNoBall(a)) {
	            				message = getString((ballStates[1] & 0x0fffffff) + 24) + " " + getString(290);
	            				msg = 0;
	            			}
	            			else {
	            				message = getString(a < 0 ? 4 : 289);
	            			}
	            		}
	            	}
	            	if(gameType == 4){
	            		// Picks one of 6 strings from a block of 12 per group of 6 results. For
	            		// example, lastResult 7 gives index 237 + 12 + 1 = 250.
	            		name = getString(237 + (lastResult / 6 * 12 + lastResult % 6));
	            		if(a >= 0 && !hasNoBall(a)) {
	            			message = getString((ballStates[1] & 0x0fffffff) + 24) + " " + getString(290);
	            			msg = 0;
	            		}
	            		else {
	            			message = getString(a < 0 ? 4 : 289);
	            		}
	            	}
	            	if(gameType == 5){
	            		if(statesLoaded) name = " ";
	            		int b = findFreeSlot();
	            		if(b == 1) message = getString(289);
	            		else {
	            			message = getString(292) + " " + b;
	            			msg = 0;
	            		}
	            	}
	            	queueSound(-2);
	            	if(!statesLoaded) showMessage(name, message, msg, 40);
	            	elapsed = dashPhase;
	            	tickStamp = 40;
	            	// The result screen saves 4 in animTick; case 254 restores it when the wait
	            	// ends.
	            	animTick = hoverIndex;
	            	hoverIndex = 254;
	            	previewShown = true;
	            	resetInput(5);
	            	hintText = name;
	            	keepAlive = true;
	            	gamePhase = 17;
	            	return;
	            }
	            if(gamePhase == 15) return;
	            int newGamePhase = 15;
	            hint = -1;
	            hitCount = 0;
	            gamePhase = newGamePhase;
	            resetInput(1);
 	            return;
            case 5:
                hoverIndex = 1;
                resetInput(1);
                return;
            case 254:
                // A key press zeroes the wait, so the next tick in which dashPhase has advanced
                // ends it.
                if ((keyState[2] & 16416) !=  0) {
                	tickStamp = 0;
                	resetInput(2);
                }
                if(dashPhase - elapsed > tickStamp){
                	hoverIndex = animTick;
                	tickStamp = 0;
                	previewShown = false;
                }
                return;
            case 255:
                // This only checks for expiry; any key cuts the wait short.
                tickDelay(0, -1, false);
                if(keyState[2] != 0)
                	tickStamp = 0;
                return;
            default:
                return;
        }
        
    }

    private static boolean hasMoveAtLeast(int lim){
    	courseIndex = 0;
    	int curCell = 0;
    	if(isSpecial(aimVector)) {
    		curCell = 13;
    		courseIndex = 1;
    	}
    	// This scans the page from cell 14 down. On a hit, cursor is left at the matching cell;
    	// otherwise it is reset to 13 on a special tile or to 0.
    	for(cursor = 14; cursor >= 0; cursor--){
    		if(!isPassable(courseIndex, cursor) && spinAt(courseIndex, cursor) >= lim) return true;
    	}
    	cursor = curCell;
    	return false;
    }
    
    private static void tryMerge() {
        failed = false;
        // This acts only on an unfinished slot within 3 units of the candidate. It either closes
        // the slot or flags a failure.
        if ((ballStates[activeIndex] & 0xf0000000) == 0 && distanceBetween(startPos, candidate) <= 3) {
            if(hasBall(activeIndex) && !pathEnabled) {
            	copyVector(startPos, candidate);
            	ballStates[activeIndex] |= 0xf0000000;
            	counter++;
            	return;
            }
            
            failed = true;
            redrawBackground = true;
            cooldown = 0;
            bestMark = cursor;
            canvasDirty = false;
            handlePointerDown(true);
            focusOn(startPos);	
        }
        
    }

    private static void tickDelay(int d, int m, boolean u){
    	// Starts a wait only if none is already running. m = -1 means the state after the current
    	// one is resumed.
    	if(u && tickStamp == 0){
    		tickStamp = d;
    		elapsed = dashPhase;
    		animTick = m != -1 ? m : hoverIndex + 1;
    		hoverIndex = 255;
    		return;
    	}
    	// The comparison is strict, so the wait outlasts d by one dashPhase step.
    	if(dashPhase - elapsed > tickStamp){
    		if(hasNoBall(activeIndex)) resetInput(0);
    		resetFlags();
    		hoverIndex = animTick;
    		tickStamp = 0;
    	}
    }
    
    private static void resetFlags(){
    	cameraLocked = tutorialDone = hintShown = false;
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

    private static int distance(int[] pos1, int[] pos2) {
    	// Long arithmetic keeps the squared terms from overflowing int.
    	long dx = pos1[0] - pos2[0];
    	long dy = pos1[1] - pos2[1];
    	// This returns half the Euclidean distance.
    	return (int)(GameCanvas.sqrt(dx * dx + dy * dy) >> 1);
    }
    
    private static long squaredDistance(int[] pos1, int[] pos2){
    	long dx = pos1[0] - pos2[0];
    	long dy = pos1[1] - pos2[1];
    	// Despite the name, this returns the full Euclidean distance (a square root), twice what
    	// distance() gives.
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
			x -= toPixel(endPoint[0]);
			y -= toPixel(endPoint[1]);
		}
		// Shifting by 15 rather than kFixedPoint doubles the offset: a difference of 3 << 16 gives
		// 6 pixels.
		screenX[0] = x + ((centerX << kFixedPoint) - clipMinX >> 15);
		screenY[0] = y + ((centerY << kFixedPoint) - clipMinY >> 15);
		int index = 0;
		int screenY_i = screenY[0];
		// Fills the lookup table with the screen position of every grid point.
		for (int i = 0; i < gridHeight; ++i) {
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
		int terrain = getTileKind(startPos);
		if (terrain == 5) {
			terrain = 0;
		}
		int terrainFactor = 100;
		// Kind 5 is scored like kind 0, and only kinds 0 and 3 change the value, to 87% and 71%. A
		// locked shot with num 100 on kind 3 gives 110 * 71 / 100 = 78.
		if (terrain == 0 || terrain == 3) {
			terrainFactor = defaults[terrain];
		}
		scaledNumber *= terrainFactor;
		scaledNumber /= 100;
		if (scaledNumber < 0) {
			scaledNumber = 0;
		}
		return scaledNumber;
	}

	private static void computeLighting() {
		int[] start = candidate;
		// Uses the aim position when it lies on special terrain.
		if (isSpecial(aimVector)) {
			start = aimVector;
		}
		// Shifting by kFloatShiftSmall returns to alphaMask units so the value can be compared
		// with each grid height.
		int dec = heightAt(start) >> kFloatShiftSmall;
		// This loops through all tiles on the game's map.
		for (int y = 0, index = 0; y < gridHeight; ++y) {
			for (int x = 0; x < gridCols; ++x, ++index) {
				// Only tiles of kind 2 get a slope color.
				if (tileTypeAt(centerX + x * kCellSize, centerY + y * kCellSize) != 2) {
					// Zero means "draw no line" in both draw passes. colorForSlope never returns
					// zero, because every color it builds has 0x80 in the top byte.
					pathCoords[index] = 0;
					continue;
				}
				pathCoords[index] = colorForSlope((dec - (gravityTable[index] & 0xFF)) >> 1);
			}
		}
	}

	private static void drawWireframe() {
		// Only rebuild the grid when the camera has moved.
		if (lastViewX != endPoint[0] || lastViewY != endPoint[1]) {
			buildGrid(false);
			lastViewX = endPoint[0];
			lastViewY = endPoint[1];
		}
		int index = 0;
		// Draws horizontal segments.
		graphics.setColor(0xFFFFFFFF);
		for (int y = 0; y < gridHeight; ++y) {
			for (int x = 0; x < gridCols - 1; ++x, ++index) {
				int blend;
				int index2 = index + 1;
				if (pathCoords[index] == 0 || pathCoords[index2] == 0) {
					continue;
				}
				// The dash slides from the point with the larger alphaMask value toward the
				// smaller one. Its speed is the difference times kLineAlpha times idleTicks, and
				// it wraps every kFixedOne. blend plus factor is always kFixedOne, so lineX stays
				// between the two grid points.
				int factor = gravityTable[index2] - gravityTable[index];
				if (factor < 0) {
					factor = kLineAlpha * -factor;
					factor = (factor * idleTicks) % kFixedOne;
					blend = kFixedOne - factor;
				} else {
					factor *= kLineAlpha;
					factor = (factor * idleTicks) % kFixedOne;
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
			for (int y = 0; y < gridHeight - 1; ++y) {
				int blend;
				index = x + y * gridCols;
				int index2 = index + gridCols;
				if (pathCoords[index] == 0 ||
					pathCoords[index2] == 0) {
					continue;
				}
				int factor = gravityTable[index2] - gravityTable[index];
				if (factor < 0) {
					factor *= kLineAlpha;
					factor = (-factor * idleTicks) % kFixedOne;
					blend = kFixedOne - factor;
				} else {
					factor *= kLineAlpha;
					factor = (factor * idleTicks) % kFixedOne;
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
		int left =   clipMinX + (16 << kFixedPoint);
		// The shift applies last. With courseCols 20, right is clipMinX plus 143 pixels in 16.16,
		// so 16 pixels are excluded on the left and top and 17 on the right and bottom.
		int right =  clipMinX + (((courseRows >> 1) - 1) * 16 - 1 << kFixedPoint);
		int top =    clipMinY + (16 << kFixedPoint);
		int bottom = clipMinY + (((courseDepth >> 1) - 1) * 16 - 1 << kFixedPoint);
		return px >= left && px <= right && py >= top && py <= bottom;
	}

	private static void drawSlopeLines(int limitx, int limity, int lastx, int lasty) {
		// The table is built here without the camera offset. offsetX and offsetY place it on the
		// back buffer instead.
		buildGrid(true);
		// Won't match the camera position, so the wireframe grid is rebuilt.
		lastViewX = endPoint[0] + 1;
		int offsetX = limitx - scaleDown(lastx);
		int offsetY = limity - scaleDown(lasty);
		// First column and row that lie on screen.
		int left = offsetX < 0 ? -offsetX / kCellSize2 : 0;
		int top = offsetY < 0 ? -offsetY / kCellSize2 : 0;

		for (int y = top; y < gridHeight; ++y) {
			for (int x = left; x < gridCols - 1; ++x) {
				int idx = y * gridCols + x;
				int light1 = pathCoords[idx];
				int light2 = pathCoords[idx + 1];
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
			for (int y = top; y < gridHeight - 1; ++y) {
				int idx = y * gridCols + x;
				int light1 = pathCoords[idx];
				int light2 = pathCoords[idx + gridCols];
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
		int sizeXY = gridHeight * gridCols;
		normals = new int[sizeXY * 3];
		int[] vTmp1 = curPos;
		int[] vTmp2 = tmpDir;
		int[] vForce = nextPos;
		for (int y = 1; y < gridHeight; ++y) {
			for (int x = 1; x < gridCols; ++x) {
				int index = x + y * gridCols;
				int indexLeft = index - 1;
				int indexUp = index - gridCols;
				int indexLowerLeft = indexUp - 1;
				int heightLowerLeft = (gravityTable[indexLowerLeft] >> 2) << kFloatShiftSmall;
				int heightUp = (gravityTable[indexUp] >> 2) << kFloatShiftSmall;
				int heightLeft = (gravityTable[indexLeft] >> 2) << kFloatShiftSmall;
				// The edge vectors span one cell from its lower-left point along x and y, with
				// heights of alphaMask / 4 in 2^11 steps.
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
		// or computeLighting. Resetting idleTicks restarts the slope animation.
		pathCoords = new int[sizeXY];
		screenX = new int[sizeXY];
		screenY = new int[sizeXY];
		idleTicks = 0;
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
		int cellX = ((point[0]>>kFixedPoint) - centerX) / kCellSize;
		int cellY = ((point[1]>>kFixedPoint) - centerY) / kCellSize;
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
		if (cellY >= gridHeight - 1) {
			cellY = gridHeight - 1;
			inBounds = false;
		}
		int index = cellX + cellY * gridCols;
		if (inBounds == false) {
			return gravityTable[index] << kFloatShiftSmall;
		}
		int intensity0 = gravityTable[index];
		int intensity1 = gravityTable[index + 1];
		int intensity2 = gravityTable[index + gridCols];
		int intensity3 = gravityTable[index + gridCols + 1];
		long x = point[0] - ((cellX) * kCellSize + centerX << kFixedPoint);
		// Offsets inside the cell are 16.16 values up to 8 << 16 = 524288, so x * y needs a long.
		// 274877906944 is 524288 squared (2^38); dividing by 64 and shifting by 21 removes 2^27 of
		// that, leaving the height << 11, the same scale as the clamped branch above.
		long y = point[1] - ((cellY) * kCellSize + centerY << kFixedPoint);
		// Bilinear interpolation between the four surrounding heights.
		return (int) ((y * x * (intensity0 - intensity1 - intensity2 + intensity3)
				+ y * 524288L * (intensity2 - intensity0)
				+ x * 524288L * (intensity1 - intensity0)
				+ 274877906944L * intensity0) / 64L >> 21);
	}

	private static boolean isInMinimapArea(int[] point) {
		// 405504 is twice 202752, so the box is centred on candidate. Shifted by 12 it is 99
		// pixels, the minimap's size.
		int left = candidate[0] - 202752;
		int top = candidate[1] - 202752;
		int right = left + 405504;
		int bottom = top + 405504;
		int px = point[0];
		int py = point[1];
		return px >= left && px <= right && py >= top && py <= bottom;
	}

	private static boolean drawMinimap() {
		if (failed) {
			return false;
		}
		if (lowHeight < 10 && cursor < 13) {
			return false;
		}
		// Clearing the history here means the alarm cannot fire on the first frame back inside the
		// range.
		if (bestIndex < minTouchZ || bestIndex > maxTouchZ) {
			bestDistance = -1;
			return false;
		}
		// Top left corner of the area shown on the minimap.
		int left    = candidate[0] - 202752;
		int top     = candidate[1] - 202752;
		int mapBallX = startPos[0];
		int mapBallY = startPos[1];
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
		if (bestIndex >= bestTime) {
			kSpriteDotFrame = 4;
		}
		sprites[4].drawFrame(graphics, kSpriteDotFrame, mapBallX + 15, mapBallY + 7);
		if (kSpriteDotFrame == 4) {
			sprites[4].drawFrame(graphics, 2, 64, 56);
		}
		graphics.setClip(0, 0, kGameWidth, kScreenHeight);
		if ((hasNoBall(activeIndex) || !pathBlocked) && !touchActive && lastAction != 3) {
			// Squared distance from the centre of the minimap.
			mapBallX -= 49;
			mapBallY -= 49;
			mapBallX *= mapBallX;
			mapBallY *= mapBallY;
			int distance = mapBallX + mapBallY;
			// -1 means there is no previous sample, so the first sample only records the distance.
			if (bestDistance != -1) {
				// Raises the alarm once the distance grows or bestIndex
				// passes 90% of pathLength.
				if (bestDistance < distance || bestIndex > pathLength * 90 / 100) {
					queueSound(5);
					touchActive = true;
				}
			}
			bestDistance = distance;
		}
		return true;
	}

	private static void handlePointerDown(boolean dragging) {
		// isDragging is set before focusOn so scrollTo uses the doubled drag scale. The parameter
		// is forced true so the assignment below keeps it.
		if (gamePhase == kModePlaying &&
			isPointInView(cursorPos[0], cursorPos[1])) {
			isDragging = true;
			focusOn(cursorPos);
			dragging = true;
		}
		isDragging = dragging;
		if (isDragging) {
			computeLighting();
		}
		redrawBackground = true;
		// We reset shot parameters.
		aimAngle = angleOf(cursorPos[0] - startPos[0],
			cursorPos[1] - startPos[1]);
		angularVelocity = 0;
		fineVelocity = 0;
		int length = distance(startPos, cursorPos);
		length >>= kFixedPoint;
		scanRowGaps(length);
		redrawScene = true;
		idleTicks = 0;
		if (gamePhase != kModeWin) {
			updateDirectionFrame();
		}
		// Runs last because the overlay state depends on the isDragging and gamePhase values set
		// above.
		updateInteractionFlags();
	}

	private static void focusOn(int[] point) {
		scrollTo(point[0], point[1]);
	}

	private static void scrollTo(int px, int py) {
		int gridwidth, gridheight;
		if (isDragging) {
			// The map is viewed at double the normal scale while dragging.
			endPoint[0] = ((px - clipMinX) << 1) - (93 << kFixedPoint);
			endPoint[1] = ((py - clipMinY) << 1) - (74 << kFixedPoint);
			gridwidth = courseRows;
			gridheight = courseDepth;
		} else {
			endPoint[0] = px - (93 << kFixedPoint);
			endPoint[1] = py - (74 << kFixedPoint);
			gridwidth = boundsW;
			gridheight = boundsH;
		}
		// Keeps the view inside the map.
		if (endPoint[0] < 0) {
			endPoint[0] = 0;
		}
		// The map has 16 pixels per cell, so 20 columns allow an origin up to 320 - 186 = 134
		// pixels. On a map narrower than the view this bound is negative, and because it is
		// checked after the zero clamp, it wins.
		int pos = 16 * gridwidth - 186 << kFixedPoint;
		if (endPoint[0] > pos) {
			endPoint[0] = pos;
		}
		if (endPoint[1] < 0) {
			endPoint[1] = 0;
		}
		pos = 16 * gridheight - 148 << kFixedPoint;
		if (endPoint[1] > pos) {
			endPoint[1] = pos;
		}
		// Aligns the view to an even scaled position.
		int scaledX = scaleDown(endPoint[0] >> kFixedPoint);
		int scaledY = scaleDown(endPoint[1] >> kFixedPoint);
		// Clearing bit 0 rounds the scaled position down to an even value.
		int amongX = scaleUp(scaledX & ~1);
		int amongY = scaleUp(scaledY & ~1);
		endPoint[0] = amongX << kFixedPoint;
		endPoint[1] = amongY << kFixedPoint;
		cursorX = scaleDown(endPoint[0] >> kFixedPoint);
		cursorY = scaleDown(endPoint[1] >> kFixedPoint);
		updateInteractionFlags();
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

	private static void updateInteractionFlags() {
		cacheValid = cacheLocked &&
				 !isDragging &&
				 gamePhase != kModeWin &&
				 gamePhase != kModeHelpScreen;
		// Hides the overlay when a ball lies inside it.
		if (!cacheValid) {
			return;
		}
		if (gamePhase == kModePlaying) {
			// Runs before the ball test so the test uses the side the panel moves to.
			adjustPanelPosition();
		}
		for (int i = 0; i < 2; ++i) {
			// Skips balls whose high state bits are set.
			if ((ballStates[i] & 0xF0000000) != 0) {
				continue;
			}
			int ballX = toScreenX(ballPositions[i][0]);
			int ballY = toScreenY(ballPositions[i][1]);
			int ballWidth = 6;
			int ballHeight = 12;
			// The box runs from nextBase - cacheWidth - 2 to nextBase + 2 and is centred
			// vertically on kOverlayY. nextBase therefore sits 2 pixels inside the panel's right
			// edge.
			int ox = cacheDirty - cacheWidth - 2;
			int oy = kOverlayY - (cacheHeight >> 1) - 2;
			int ow = cacheWidth + 2 * kOverlayX;
			int oh = cacheHeight + 2 * kOverlayX;
			if (overlapsRect(ballX - (ballWidth >> 1),
				ballY - (ballHeight >> 1), ballWidth, ballHeight, ox, oy, ow, oh)) {
				cacheValid = false;
				return;
			}
		}
	}

	private static void adjustPanelPosition() {
		if (!cacheValid) {
			return;
		}
		int screenX = toScreenX(cursorPos[0]);
		int kThresh = kScreenWidth >> 1;
		// The panel moves left once the cursor x passes 69, moves right below 59, and stays put in
		// between. With kOverlayX + cacheWidth the box starts at x 0; with 126 it ends at 128, the
		// screen edge.
		if (screenX > kThresh + 5) {
			cacheDirty = kOverlayX + cacheWidth;
		} else if (screenX < kThresh - 5) {
			cacheDirty = 126;
		} else {
			return;
		}
	}

	private static void handleInput() {
		if (paused && (keyState[2] & 0x200) != 0) {
			setVector(startPos, cursorPos[0], cursorPos[1], 0);
			copyVector(aimVector, startPos);
			if (isDragging) {
				computeLighting();
			}
			placeOnTrack();
			aimAngle = angleOf(cursorPos[0] - startPos[0],
				cursorPos[1] - startPos[1]);
			angularVelocity = 0;
			fineVelocity = 0;
			dirtyView = true;
			redrawBackground = true;
			redrawScene = true;
			copyVector(ballPositions[activeIndex], aimVector);
		}
		if ((keyState[2] & 0xC0000) != 0) {
			do {
				cursor = (keyState[2] & 0x40000) != 0 ?
						cursor + 1 : cursor - 1;
				if (cursor > 14) {
					cursor = 0;
				}
				if (cursor < 0) {
					cursor = 14;
				}
			} while (isPassable(courseIndex, cursor));
			interpolateGoal();
			focusOn(cursorPos);
			dirtyView = true;
			return;
		}
		if ((keyState[2] & 0x4020) != 0) {
			angularVelocity = 0;
			fineVelocity = 0;
			gamePhase = kModeBalls;
			int limit = getLimit(courseIndex, cursor);
			// Above the limit the shot is cancelled and play resumes.
			if (pointerTime >> kFixedPoint > limit) {
				interpolateGoal();
				dirtyView = true;
				gamePhase = kModePlaying;
				return;
			}
			stopMusic();
			recalcAim();
			selectedIndex = 0;
			cameraZoom = 0;
			flightTicks = 0;
			barY = 114;
			barX = 23;
			// Updates the force gauge range.
			long force = (squaredDistance(aimVector, cursorPos) >> 1) + 65536L;
			long gaugeLimit = getLimit(courseIndex, cursor);
			if (force >= gaugeLimit << kFixedPoint) {
				boundsMax = 100 << kFixedPoint;
			} else {
				// Percentage of the limit.
				boundsMax = (int)((force * 100L) / gaugeLimit);
			}
			barEnd = ((boundsMax >> kFixedPoint) * 84) / 100 + 1;
			barStart = barEnd - 2;
			// Caps the bar at 84 pixels and takes the excess off apValue. The next step keeps
			// apValue from going below zero.
			if ((barEnd > 84)) {
				barStart -= barEnd - 84;
				barEnd = 84;
			}
			if (barStart < 0) {
				barEnd += -barStart;
				barStart = 0;
			}
			canvasDirty = false;
			redrawBackground = true;
			dialogOpen = false;
			return;
		}
		int kDegSpeed, kDegCap;
		// Acceleration per tick and its cap: 1 up to kDragVelX while dragging, 4 up to 64
		// otherwise.
		if (isDragging) {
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
			fineVelocity += 1;
			if (fineVelocity > kDragVelY) {
				fineVelocity = kDragVelY;
			}
		} else if ((keyState[1] & 0x900) != 0) {
			fineVelocity -= 1;
			if (fineVelocity < -kDragVelY) {
				fineVelocity = -kDragVelY;
			}
		} else {
			fineVelocity = 0;
		}
		// Toggles the overlay; not available while dragging.
		if (!isDragging && (keyState[2] & 2) != 0) {
			cacheLocked = !cacheLocked;
			updateInteractionFlags();
		}
		if ((keyState[2] & 1) != 0) {
			inMenu = !inMenu;
			gamePhase = inMenu ? kModeMenu : kModePlaying;
		}
	}

	private static int distanceBetween(int[] a, int[] b) {
		int distance = distance(a, b);
		final int kShift = kFixedPoint;
		// Truncates to whole pixels.
		distance >>= kShift;
		return distance;
	}

	private static int getLimit(int levelOfCln, int index) {
		// Scale the limit depending on terrain effect.
		int limit = scaleByTerrain(100);
		limit = speedForLevel(levelOfCln, index, limit);
		return limit;
	}


    private static void updateScroll() {
        if (dirtyView) {
            // Resync pointerTime to the real ball-to-aim distance and drop any pending length
            // change.
            pointerTime = distance(startPos, cursorPos);
            fineVelocity = 0;
        }

        if (isDragging) {
            pointerTime += fineVelocity << 15;
        } else {
            aimAngle += angularVelocity;
            pointerTime += fineVelocity << 16;
        }
        // The aim point is never closer than one unit to the ball.
        if (pointerTime < 65536) pointerTime = 65536;

        boolean active = angularVelocity != 0 || fineVelocity != 0;
        // While the aim moves, or on a resync, the length is pushed up by 32767 (half a unit)
        // before the cos/sin projection.
        int effectL   = active || dirtyView ? pointerTime + (65536 - 1) / 2 : pointerTime;

        // Zoomed in: step the aim angle until the aim point moves by at least one pixel
        if (isDragging && angularVelocity != 0) {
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
                int px = startPos[0] + (int) dx >> 15;
                int py = startPos[1] - (int) dy >> 15;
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
            cursorPos[0] = startPos[0] + ((int)((long)cosLookup(aimAngle)*effectL >> 11));
            cursorPos[1] = startPos[1] - ((int)((long)sinLookup(aimAngle)*effectL >> 11));

            boolean changed = false;
            if (cursorPos[0] < 0)       { cursorPos[0] = 0;              changed = true; }
            if (cursorPos[1] < 0)       { cursorPos[1] = 0;              changed = true; }
            // Clamps to one unit inside the far edge. Any clamp stops the aim and re-measures
            // pointerTime so it matches the clamped point.
            if (cursorPos[0] >= timer)   { cursorPos[0] = timer - 65536;   changed = true; }
            if (cursorPos[1] >= sceneTicks) { cursorPos[1] = sceneTicks - 65536; changed = true; }
            if (changed) {
                // Clamped to the field: stop moving
                angularVelocity = 0;
                fineVelocity = 0;
                pointerTime = distance(startPos, cursorPos);
            }

            // Changing the cue index forces the status strip to redraw.
            int newAimIdx = cursor >= 13 ? 182 : 179;
            if (cueIndex != newAimIdx) {
                redrawBackground = true;
            }
            cueIndex = newAimIdx;

            adjustPanelPosition();
        }

        if (active) {
            scanRowGaps(pointerTime >> 16);
        }

        dirtyView = false;

        if (isDragging) {
            // Zoomed view spans (cols/2)*16 - 1 units across from clipMinX. Example: 8 columns
            // gives 63 units.
            int maxX = clipMinX + (((courseRows >> 1) << 4) - 1 << 16);
            int maxY = clipMinY + (((courseDepth >> 1) << 4) - 1 << 16);

            if ((gamePhase == 0 || gamePhase == 18)
                    && (cursorPos[0] < clipMinX
                    ||  cursorPos[0] > maxX
                    || cursorPos[1] < clipMinY
                    || cursorPos[1] > maxY)) {
                // Aim point left the zoomed view
                isDragging = false;
                focusOn(cursorPos);
                updateInteractionFlags();
                redrawScene = true;
            } else {
                if (gamePhase == 0 || gamePhase == 18) {
                    focusOn(cursorPos);
                }
                idleTicks++;
            }
        } else if (gamePhase == 0 || gamePhase == 18) {
            if (isPointInView(cursorPos[0], cursorPos[1])) {
                handlePointerDown(true);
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
        if (isDragging) {
            // Zoomed view is 1.25 px per unit measured from clipMinX. Example: 16 units is 32 half
            // units, scaleDown gives 22, 16 units >> 19 gives 2, so the point sits 20 px from the
            // edge before cursorX is subtracted.
            return scaleDown((cx - clipMinX) >> 15) - cursorX - ((cx - clipMinX) >> 19);
        }
        return toPixel(cx) - cursorX;
    }
    private static int toScreenY(int cy) {
        if (isDragging) {
            return scaleDown((cy - clipMinY) >> 15) - cursorY - ((cy - clipMinY) >> 19);
        }
        return toPixel(cy) - cursorY;
    }

    private static void renderMap() {
        cursorX = endPoint[0] >> 16;
        cursorY = endPoint[1] >> 16;

        // In phase 1, once canvasDirty is set, the map, flag, other balls and overlays are not
        // redrawn. Only the bottom panel is refreshed.
        if (gamePhase != 1 || !canvasDirty) {
            centerView(cursorX, cursorY);
            drawView();
            graphics.setClip(0, 0, 128, 101 + 1);
        }

        if (isDragging && (gamePhase == 0 || gamePhase == 2)
                && isSquashDone(0 + activeIndex)
                && angularVelocity == 0 && fineVelocity == 0
                && isSpecial(aimVector)) {
            drawWireframe();
        }

        // Up to here cursorX and cursorY are whole units for setViewOrigin, drawView and
        // drawWireframe. From here on toScreenX and toScreenY expect them in screen scale, so this
        // rescale must stay after those calls.
        cursorX = scaleDown(cursorX);
        cursorY = scaleDown(cursorY);

        if (gamePhase != 1 || !canvasDirty) {
            sprites[0].drawFrame(graphics, 0, toScreenX(candidate[0]), toScreenY(candidate[1]));
        }

        int ox  = toScreenX(startPos[0]);
        int oy  = toScreenY(startPos[1]);
        int cx2 = toScreenX(cursorPos[0]);
        int cy2 = toScreenY(cursorPos[1]);

        int cursorDist = pointerTime >> 16;
        int effectL   = getLimit(courseIndex, cursor);
        int inAim     = getTileKind(cursorPos);

        // On tile kinds 4, 5 or 6, or past the hole's limit on holes 0 and 13 and up, a straight
        // red line replaces the arc, and text 154 is shown.
        boolean wasIt = inAim == 4
                ||  inAim == 6
                || inAim == 5
                || (cursorDist > effectL && (cursor == 0 || cursor >= 13));

        if (gamePhase != 1 || !canvasDirty) {
            if (hasNoBall(activeIndex)) {
                drawCursor(wasIt);
            }
        }

        // Other balls
        if (gamePhase != 1 || !canvasDirty) {
            for (int si = 0; si < 2; si++) {
                // The low 28 bits hold the ball's state and the top 4 bits are flags. State 7 or
                // any flag bit hides the ball.
                if ((ballStates[si] & 0xfffffff) == 7) continue;
                if ((ballStates[si] & 0xf0000000) != 0) continue;
                if (counter != 0 || activeIndex != 0 || si == 0
                        || (ballStates[0] & 0xfffffff) != 0
                        || (ballStates[si] & 0xfffffff) == 0) {
                    // A ball within 3 of the flag is not drawn, so it does not overlap the flag.
                    if (distanceBetween(ballPositions[si], candidate) > 3) {
                        int bx = toScreenX(ballPositions[si][0]);
                        int by = toScreenY(ballPositions[si][1]);
                        if (activeIndex != si || (ballStates[si] & 0xfffffff) != 0
                                && isSquashDone(0 + si)) {graphics.setColor(0xFF0000);
                            graphics.fillArc(bx - 2, by - 2, 4, 4, 0, 360);}

                        if (gamePhase == 0 || gamePhase == 8) {
                            if (!isSpecial(ballPositions[si]) && !dialogOpen) {
                                String boneStr = (ballStates[si] & 0xfffffff) == 0
                                        ? getString(218) + (si == 1 ? " " : " " + (si + 1))
                                        : getString((ballStates[si] & 0xfffffff) + 24);
                                textRenderer.drawText(graphics, boneStr, bx, by + 4, 17);
                            }
                        }
                    }
                }
            }
        }

        // Path aiming line
        if (gamePhase == 0 || gamePhase == 2
                || gamePhase == 1 && !canvasDirty) {
            if (wasIt) {
                graphics.setColor(0xFF0000);
                graphics.drawLine(ox, oy, cx2, cy2);
            } else {
                drawAimLine();
            }
        }

        // Bottom panel
        if (gamePhase == 1 && screenState != 7) {
            // The first phase-1 frame (canvasDirty still false) always rebuilds the panel.
            barActive = barActive || !canvasDirty;
            if (barActive) {
                barY = 12;
                drawPanel(0);

                if (flightTicks == 4 && scriptRunning) {
                    // Clear the part of the meter past the current value and redraw its tick marks
                    backBuffer.setColor(0);
                    int originOfMeter = 45; 
                    int maxLimit = 70; 
                    // cameraZoom >> 16 is taken as a percent of the 70-px meter starting at x 45.
                    // Example: 50 gives 45+35 = 80, so columns 80..114 are cleared.
                    int currentPosX = originOfMeter + (maxLimit * (cameraZoom >> 16) / 100);
                    int w = 115 - currentPosX;
                    backBuffer.setClip(currentPosX, barY, w, 8);
                    backBuffer.fillRect(45, barY, 115, 8);
                    drawTickMarks(backBuffer, 45, 115); 

                    scriptRunning = false;
                }

                backBuffer.setClip(0, 0, 128, 26);
                backBuffer.setColor(65535);
                backBuffer.fillRect(0, 0, 128, 1); 
                
                barY = 114; 
                redrawScene        = true;
                barActive = false;
            }

            graphics.setClip(0, 101 + 1, 128, 26);
            graphics.drawImage(background, 0, 101 + 1, 0);
            drawMeter();
            drawBottomBar();
            graphics.setClip(0, 0, 128, 101 + 1);
        }

        // Player ball
        if ((ballStates[activeIndex] & 0xf0000000) == 0) {
            if (gamePhase == 0 || gamePhase == 2 || gamePhase == 11|| gamePhase == 8 || gamePhase == 1 && !canvasDirty || gamePhase == 12) {
                if (gamePhase == 2) drawPathSegments();
                sprites[1].drawFrame(graphics, 0, ox, oy);
            }
        }

        // Replay of the shot
        boolean specialLevel = false;
        if (gamePhase == 4 && bestIndex < pathLength) {
            int[] ghost = history[bestIndex];
            int px = toScreenX(ghost[0] + ghost[2]);
            int py = toScreenY(ghost[1] + (ghost[2] << 1));
            // When zoomed and the ball leaves the visible area during the replay, the view unzooms
            // and recentres. The rest of this frame is skipped and a redraw is flagged.
            if (isDragging && bestIndex != 0
                    && (ox < 0 || oy < 0 || ox >= 127 || oy >= 101)) {
                isDragging = false;
                scrollTo(ghost[0], ghost[1] - ghost[2]);
                redrawScene = true;
                return;
            } else {
                specialLevel = drawMinimap();
                if (!specialLevel) {
                    // One twelfth of the third component, in whole units, clamped to 0..3.
                    // Example: 24 units gives 6/3 = 2.
                    int spricie = (ghost[2] >> 16 >> 2) / 3;
                    if (spricie > 3) spricie = 3;
                    if (spricie < 0) spricie = 0;
                    int pang = 4 + spricie;
                    if (pang > 4) pang = 4;
                    if (bestIndex < scoreDelta && bestIndex < comboCount) {
                        sprites[1].drawFrame(graphics, pang, px, py);
                    }
                    drawPathSegments();
                    if (bestIndex < comboCount) {
                        sprites[1].drawFrame(graphics, spricie, ox, oy);
                    }
                }
            }
        }

        // Main ball
        int bx0 = toScreenX(ballPositions[activeIndex][0]);
        int by0 = toScreenY(ballPositions[activeIndex][1]);
        int slotState = ballStates[activeIndex];
        if (!specialLevel && (slotState & 0xfffffff) != 7 && (slotState & 0xf0000000) == 0) {
            if (!isSquashDone(0 + activeIndex)) {
                squash(0 + activeIndex, bx0, by0);

                // Holes 13 and up skip stage 2 of this ball's slot animation.
                if (cursor >= 13 && entityY[0 + activeIndex] == 2) {
                    entityY[0 + activeIndex]++;
                }
            } else if ((ballStates[activeIndex] & 0xfffffff) == 0) {
                sprites[9].drawFrame(graphics, entityState[0 + activeIndex], bx0, by0);

                // Redraw the flag when it stands in front of the ball
                if ((gamePhase != 1 || !canvasDirty)
                        && toScreenY(candidate[1]) > by0 + 2) {
                    int clipX      = graphics.getClipX();
                    int clipY      = graphics.getClipY();
                    int clipWidth  = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    graphics.setClip(toScreenX(candidate[0]) - 1,
                            toScreenY(candidate[1]) - 17,
                            4, 17);
                    sprites[0].drawFrame(graphics, 0, toScreenX(candidate[0]), toScreenY(candidate[1]));
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }

        // Aim point labels
        if (gamePhase == 0 || gamePhase == 1 && !canvasDirty || gamePhase == 2) {
            String echo       = getString(155 + inAim);
            String hUDString = null;

            if (angularVelocity == 0 && fineVelocity == 0) {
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
                squash(3, cx2, cy2);
                if (cursorDist > effectL && (cursor == 0 || cursor >= 13)) {
                    if (isDragging) {
                        hUDString = getString(154);
                        endY >>= 1;
                    } else {
                        echo = getString(154);
                    }
                }
            } else {
                if (!isDragging) {
                    sprites[3].drawFrame(graphics, 5, cx2, cy2);
                }
                squash(2, cx2, cy2);
            }

            if (!isDragging && hUDString != null) {
                shotY        = 13;
                endY        = 15;
            }

            // Only the zoomed view keeps the computed offset, raised by 8 px. Unzoomed, fixed
            // offsets are used.
            if (isDragging) {
                endY -= 8;
            } else {
                shotY = 13;
                endY = 7;
            }

            if (hUDString != null) {
                if (isDragging && isPointInView(aimVector[0], aimVector[1])) {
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
                            isDragging ? 17 : 0);
                }
            }

            if (!isDragging) {
                textRenderer.measureText(echo);
                textRenderer.drawText(graphics, echo,
                        cx2 + 13 + Sprite.textWidth <= 128 ? cx2 + 13 : cx2 - 6,
                        cy2 - 1,
                        cx2 + 13 + Sprite.textWidth > 128 ? 8 : 0);
            }
        }

        if (isDragging && gamePhase == 10) {
            specialLevel = drawMinimap();
        }

        // HUD overlay text
        if (gamePhase != 1 || !canvasDirty) {
            // Set after the first full draw, which makes later phase-1 frames skip the scene.
            canvasDirty = true;
            graphics.setClip(0, 0, 128, 128);

            if (gamePhase == 4) {
                String hudLine = getString(0) + " " + distanceBetween(aimVector, startPos) + " " + getString(1);
                textRenderer.drawText(graphics, hudLine, 64, 1, 17);
            }

            if (gamePhase == 16) {
                textRenderer.drawText(graphics, getString(307), 64, 1, 17);
                textRenderer.drawText(graphics, footerText, 2, 84, 20);
            }

            if (!hasNoBall(activeIndex) && (ballStates[activeIndex] & 0xf0000000) == 0) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 26);
                graphics.setColor(65535);
                graphics.fillRect(0, 25, 128, 1);
                int boneMsg = 24 + (ballStates[activeIndex] & 0xfffffff);
                String msg = !pathBlocked ? getString(boneMsg) + " " + getString(228) : getString(229);
                textRenderer.drawText(graphics, msg, 64, 13, 3);
            }

            // Distance from the ball to the flag
            if (gamePhase == 0 && (screenState) != 7) {
                String panelStr = distanceBetween(startPos, candidate) + " " + getString(3);
                textRenderer.drawText(graphics, panelStr, 1, 101, 36);
            }

            if ((!isDragging || cursor < 13)
                    && hasNoBall(activeIndex) && gamePhase == 0) {
                // Rounds bonus to the nearest multiple of 45, wrapping in 8 steps. Example: 90
                // gives (900+225)/450 = 2, which is frame 8 after the +6. 360 wraps to frame 6.
                int cCount    = (landingTicks * 10 + 225) / 450 & 7;
                int numX = 124, numY = 9;
                String closing  = "";
                // With no bonus points, no icon is drawn and text 226 moves to the top corner.
                if (bounceCount == 0) {
                    cCount = -1;
                    closing  = getString(226);
                    numX = 126;
                    numY = -8;
                    textRenderer.shadow = 1;
                } else {
                    cCount += 6;
                    closing  = bounceCount + " " + getString(225);
                }
                if (cCount >= 0) sprites[2].drawFrame(graphics, cCount, 114, numY);
                numY += 10;
                textRenderer.drawText(graphics, closing, numX, numY, 24);
            }

            // Spin indicator
            if (gamePhase == 4 && bonusVisible && !isDragging) {
                sprites[2].drawFrame(graphics, 21, 108, 82);
                if (bonusTimer == 0 && prevBonus == 0) {
                    sprites[2].drawFrame(graphics, 22, 108, 82);
                } else {
                    int icom = -1;
                    if (prevBonus > 0) icom = 29;
                    if (prevBonus < 0) icom = 23;
                    // Top spin uses slot 4 and side spin uses slot 5, both drawn over frame 21 at
                    // the same spot.
                    if (icom != -1) {roll(4, icom, 6);
                        squash(4, 108, 82);}
                    icom = -1;
                    if (bonusTimer > 0) icom = 35;
                    if (bonusTimer < 0) icom = 41;
                    if (icom != -1) {roll(5, icom, 6);
                        squash(5, 108, 82);}
                }
            }

            if (!(specialLevel) && gamePhase == 0
                    && hasNoBall(activeIndex) && (ballStates[activeIndex] & 0xf0000000) == 0
                    && !dialogOpen) {
                // The label is rebuilt only when the shot counter, level or ball changes, so no
                // strings are joined on unchanged frames.
                if (statusText == null || lastShotType != counter
                        || lastLevel != currentLevel || lastBall  != activeIndex) {
                    statusText = getString(216) + " " + (counter + 1);
                    statusText = statusText + "\n" + getString(217) + " " + getPar(currentLevel - 1);
                    if (hasNoBall(0) && hasNoBall(1)) {
                        statusText = (activeIndex == 1)
                                ? statusText + "\n" + getString(218)
                                : statusText + "\n" + getString(218) + " " + (activeIndex + 1);
                    }
                    lastShotType = counter;
                    lastLevel = currentLevel;
                    lastBall  = activeIndex;
                }
                textRenderer.shadow = 1;
                textRenderer.drawText(graphics, statusText, 2, 2, 0);
            }

            // Status bar message strip (bottom text area)
            if (redrawBackground) {
                redrawBackground = false;
                dirtyFlags = -1;
                clearStatusBar();
                drawBottomBar();
                int msgIndex = -1;

                if (courseCols > 0) {
                    // Text 287 shows steadily while the timer is 12 or more, then 2 frames on and
                    // 2 off. statusDirty stays set until the timer runs out.
                    if (courseCols >= 12 || courseCols % 4 < 2) msgIndex = 287;
                    courseCols--;
                    redrawBackground = true;
                } else if (hasBall(activeIndex) || failed) {
                    msgIndex = 231;
                }

                // alternateMessage takes the top strip over, so the strip message is suppressed.
                if (pathBlocked && hasBall(activeIndex)) msgIndex = -1;

                if (msgIndex != -1) textRenderer.drawHighlightedText(graphics, getString(msgIndex), 64, 115, 3);
            }

            // Status bar
            if ((screenState) != 7 && !hasBall(activeIndex)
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
        int dashIdx   = 3 - (dashPhase & 3);      // rotating colour cycle

        int px = toScreenX(startPos[0]);
        int py = toScreenY(startPos[1]);

        int dxTot = cursorPos[0] - startPos[0];
        int dyTot = cursorPos[1] - startPos[1];

        // Rescales the table value from a 0..3600 range to the 0..4096 range the lookups take, so
        // 900 becomes 1024.
        int angleIdx = weightTable[courseIndex * 15 + cursor] * 4096 / 3600;
        // The long casts keep the 16.16 squares from overflowing. The shift by 16 leaves the
        // square root at length*256, and the last >>8 turns the result back into whole units. The
        // arc height is half the shot length times sin/cos of the angle, so 40 units at 900 gives
        // a 20-unit bulge.
        int sag =
                ((int) sqrtEstimate(((long) dxTot * dxTot + (long) dyTot * dyTot) >> 16)
                * sinLookup(angleIdx))
                / (2 * cosLookup(angleIdx)) >> 8;

        // Draws 33 points, which is 32 segments, and step 0 draws a zero-length line. The colour
        // changes every two segments, and dashPhase shifts the starting colour so the dashes march
        // from frame to frame.
        for (int step = 0; step < 33; step++) {
            int nx  = toScreenX(startPos[0] + ((dxTot * step) >> 5));
            int ny  = toScreenY(startPos[1] + ((dyTot * step) >> 5))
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

        int segEnd = bestIndex;
        if (segEnd >= pathLength) segEnd = pathLength - 1;

        int segLen = 10;
        if (selectedIndex > 10) {
            segLen  = selectedIndex;
            selectedIndex--;
        }

        // Shows at most 2*segLen history points, walking back from segEnd in steps of 2. A
        // negative trailLength shows the whole path from point 1. A trailLength above 10 shrinks
        // it by one per call until the default of 10 is reached.
        int segBegin = segEnd - (segLen << 1) + 1;
        if (segBegin < 1) segBegin = 1;
        if (selectedIndex < 0) segBegin = 1;

        int spanBack = bestIndex - segBegin + 1;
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
        if (segEnd >= scoreDelta) {
            int fadeSegs;
			if (prevBonus != 0) {
				fadeSegs = 0xB6B105;
			} else if (bonusTimer > 0) {
				fadeSegs = 0x04B4FC;
			} else if (bonusTimer < 0) {
				fadeSegs = 0xDA1224;
			} else {
				fadeSegs = 0xFFFFFF;
			}
            dStartR = ((fadeSegs >> 16) & 0xFF) << 16;
            dStartG = ((fadeSegs >>  8) & 0xFF) << 16;
            dStartB = (fadeSegs & 0xFF) << 16;
            // After landing, the trail starts at the spin colour and fades back toward 255 after
            // fc points of age. fc is at least 2 because segEnd is not below landingIndex here.
            int fc = segEnd - scoreDelta + 1 << 1;
            dStepR = (dStartR - (0xFF << 16)) / fc;
            dStepG = (dStartG - (0xFF << 16)) / fc;
            dStepB = (dStartB - (0xFF << 16)) / fc;
        }

        // The first point visited (segEnd) only seeds the previous-point pair, so no line is drawn
        // from the initial 0,0.
        for (int seg = segEnd; seg >= segBegin; seg -= 2) {
            int[] pt = history[seg];
            int age = bestIndex - seg;

            int dx = toScreenX(pt[0]);
            int dy = toScreenY(pt[1]);

            int red, green, blue;
            if (seg < scoreDelta) {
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
                if (!(isDragging) && msgW > 2) msgW = 2;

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
		if (bestMark != cursor) {
			bestMark = cursor;
			// The icon slides in from the left over four frames, drawn at -20, -15, -10 and -5 px
			// and then 0. A failed state shows it in place at once.
			cooldown = failed ? 0 : 4;
			dirtyFlags |= 1;
		}
		if (cooldown > 0) {
			cooldown--;
			dirtyFlags |= 1;
		}
		int iconIndex = cursor <= 2 ? 16 : cursor <= 10 ? 15 : cursor <= 12 ? 17 : 18;
		int tile;
		// Kind 5 is shown with kind 0's icon and label.
		if ((tile = getTileKind(aimVector)) == 5) {
			tile = 0;
		}
		int barIcon = tile == 3 ? 4 : tile == 0 ? 3 : 2;
		if ((dirtyFlags & 1) != 0) {
			graphics.setColor(65535);
			graphics.fillRect(0, 102, 74, 1);
			graphics.setColor(0);
			graphics.fillRect(0, 103, 74, 25);
			sprites[2].drawFrame(graphics, iconIndex, -cooldown * 5, 132);
			String label = new StringBuffer().append(getString(164 + cursor)).append("-").append(powerAt(courseIndex, cursor)).append(" ").append(getString(1))
					.toString();
			textRenderer.drawText(graphics, label, 12, 127, 36);
			if (cueIndex >= 0) {
				textRenderer.drawText(graphics, getString(cueIndex), 46, 117, 33);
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
		if (!isDragging) {
			if (index < 0 || index >= tileIndex.length - 3) {
				return;
			}
			tile = tileIndex[index] & 255;
			attrs = tileAttrs;
		} else {
			if (index < 0 || index >= courseRows * courseDepth) {
				return;
			}
			tile = maskData[index] & 255;
			attrs = maskFlags;
		}
		// two bits per cell, four cells per byte, highest bits first
		int rot = attrs[index >> 2] >> 6 - ((index & 3) << 1) & 3;
		levelData.drawTransformed(g, tile, x, y, rot);
	}

	private static void centerView(int px, int py) {
		int cols = isDragging ? courseRows : boundsW;
		int rows = isDragging ? courseDepth : boundsH;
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
					offsetX2 -= steps;
					if (offsetX2 < 0) {
						offsetX2 += 13;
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
					offsetX2 += steps;
					if (offsetX2 >= 13) {
						offsetX2 -= 13;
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
					offsetY -= steps;
					if (offsetY < 0) {
						offsetY += 11;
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
					offsetY += steps;
					if (offsetY >= 11) {
						offsetY -= 11;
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
			offsetX2 = 0;
			offsetY = 0;
			if (viewCol > cols - 13) {
				offsetX2 = viewCol - (cols - 13);
				if (offsetX2 > 14) {
					offsetX2 = 14;
				}
				viewCol = cols - 13;
			}
			if (viewRow > rows - 11) {
				offsetY = viewRow - (rows - 11);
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
		int cols = isDragging ? courseRows : boundsW;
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
		// Ring position of a map column, in back-buffer pixels. For viewCol 20, offsetX2 5 and x
		// 30: (30 + 5 - 20) % 13 = 2, which gives 22 px.
		int srcX = (x + (offsetX2 - viewCol)) % 13 * 11;
		int srcY = (y + (offsetY - viewRow)) % 11 * 11;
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
		int sx0 = (x + offsetX2 - viewCol) % 13;
		// sx1 is one past the last ring cell. A span that wraps gives sx0 >= sx1. A full 13-column
		// span starting at ring cell k gives sx0 == sx1 == k, so it is also blitted in two pieces.
		int sx1 = (right - 1 + offsetX2 - viewCol) % 13 + 1;
		int sy0 = (y + offsetY - viewRow) % 11;
		int sy1 = (bottom - 1 + offsetY - viewRow) % 11 + 1;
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
				blitRegion(sx0, sy0, sx1 - sx0, 11 - sy0);
				rx = sx0;
				ry = 0;
				rw = sx1 - sx0;
				rh = sy1;
			}
		} else {
			if (sy0 < sy1) {
				blitRegion(sx0, sy0, 13 - sx0, sy1 - sy0);
				rx = 0;
				ry = sy0;
				rw = sx1;
				rh = sy1 - sy0;
			} else {
				blitRegion(sx0, sy0, 13 - sx0, 11 - sy0);
				blitRegion(sx0, 0, 13 - sx0, sy1);
				blitRegion(0, sy0, sx1, 11 - sy0);
				rx = 0;
				ry = 0;
				rw = sx1;
				rh = sy1;
			}
		}
		blitRegion(rx, ry, rw, rh);
	}

	private static void blitRegion(int x, int y, int width, int height) {
		int pixelW = width * 11;
		int pixelH = height * 11;
		int pixelX = x * 11;
		int pixelY = y * 11;
		backBuffer.setClip(pixelX, pixelY, pixelW, pixelH);
		int dx;
		// Turns a ring cell back into a map cell, then into 16-units-per-tile map coordinates.
		if ((dx = x - offsetX2) < 0) { dx += 13; }
		int cx;
		int sx = (cx = dx + viewCol) << 4;
		int dy;
		if ((dy = y - offsetY) < 0) { dy += 11; }
		int cy;
		int sy = (cy = dy + viewRow) << 4;
		if (isDragging) {
			drawSlopeLines(pixelX, pixelY, sx, sy);
		}
	}

	// the back buffer is a wrapping ring of tiles, so it is drawn in up to four pieces
	private static void drawView() {
		int minX = offsetX2 * 11;
		int minY = offsetY * 11;
		// px and py are the buffer pixels that land at the screen's top-left. Map units are 16 per
		// tile but buffer tiles are 11 px, hence the 11/16 scaling.
		int px = offsetX2 * 11 + (lastX - viewCol * 16) * 11 / 16;
		int py = offsetY * 11 + (lastY - viewRow * 16) * 11 / 16;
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
		// pathIndexes packs a candidate index in bits 8..15 and the advance limit in the low byte.
		labelIndex[21] = pairCounts[activeIndex] & 255;
		labelIndex[4] = (pairCounts[activeIndex] >> 8) & 255;
		labelIndex[6] = ballStates[activeIndex] - 1;
		labelIndex[7] = 0;
		findCandidate(0);
		copyVector(triple, directions[labelIndex[4]]);
		pairCounts[activeIndex] = (labelIndex[4] << 8) + (pairCounts[activeIndex] & 255);
		bonusVisible = false;
		// pathDirs[7] is the search phase: 0 after reset, 1 after initSearch, 2 after startSearch,
		// 3 when done.
		pathBlocked = !pathEnabled;
		pathDone = false;
	}

	private static void findCandidate(int start) {
		// Takes the first candidate from start on that is nearer than the limit. If none is,
		// pathDirs[4] keeps its value.
		int limit = speedAtDistance(0, 0, scaleByTerrain(100));
		for (int i = start; i < directions.length; i++) {
			int cost;
			if ((cost = distanceBetween(directions[i], startPos)) < limit) {
				labelIndex[4] = i;
				return;
			}
		}
	}

	private static void initSearch() {
		// 10000 marks no landing found yet. pathDirs[9] is the tolerance in 16.16, except for
		// candidate 0, which uses weights[...][1] unshifted.
		labelIndex[5] = 10000;
		labelIndex[19] = 0;
		labelIndex[8] = distanceBetween(startPos, directions[labelIndex[4]]);
		labelIndex[9] = weights[labelIndex[6]][0] << 16;
		if (labelIndex[4] == 0) { labelIndex[9] = weights[labelIndex[6]][1]; }
		labelIndex[10] = 0;
		labelIndex[11] = 12;
		labelIndex[7] = 1;
		pathFound = false;
	}

	private static void stepSearch() {
		int startCount = labelIndex[19];
		boolean stop = false;
		while (labelIndex[10] <= labelIndex[11] && !stop) {
			int step = labelIndex[10];
			stop = tryMove(labelIndex[8], labelIndex[9], labelIndex[4], 0, step);
			labelIndex[10]++;
			// Stops after more than one simulation in one call. All state lives in pathDirs, so
			// the next call resumes at pathDirs[10].
			if (labelIndex[19] - startCount > 1) {
				break;
			}
		}
		if (labelIndex[10] > labelIndex[11] || stop) {
			if (!pathFound) {
				// pathDirs[21], the low byte of pathIndexes, bounds how far the candidate index
				// may advance. Once it is passed, the shot falls back to the current candidate
				// with step 12.
				if (labelIndex[4] < labelIndex[21]) {
					labelIndex[4]++;
					findCandidate(labelIndex[4]);
					initSearch();
					labelIndex[11] = 12;
					return;
				}
				copyVector(triple, directions[labelIndex[4]]);
				labelIndex[1] = 12;
			}
			labelIndex[7] = 3;
		}
	}

	private static void startSearch() {
		labelIndex[2] = 1;
		labelIndex[4] = 0;
		int cost = distanceBetween(startPos, directions[0]);
		labelIndex[1] = 14;
		if (cost > spinAt(1, 14)) {
			labelIndex[1] = 13;
		}
		labelIndex[3] = fixedMul(100 << 16, cost << 16);
		labelIndex[3] = fixedDiv(spinAt(1, labelIndex[1]) << 16, labelIndex[3]);
		labelIndex[3] += 10;
		labelIndex[3] = Math.min(100, labelIndex[3] >> 16);
		// Shot strength is kept within 20..100.
		labelIndex[3] = Math.max(20, labelIndex[3]);
		rowCount = angleOf(directions[0][0] - startPos[0], directions[0][1] - startPos[1]);
		lastAction = simulateStep(labelIndex[2], labelIndex[1], labelIndex[3], startPos, rowCount, false, false, false, false, false, false);
		if (lastAction == 3) {
			labelIndex[7] = 3;
			return;
		}
		copyVector(curPos, history[pathLength - 1]);
		subVector(curPos, startPos);
		copyVector(nextPos, directions[0]);
		subVector(nextPos, startPos);
		// Scaling by 360 >> 12 turns 4096 units into degrees, so 1024 becomes 90.
		labelIndex[15] = angleOf(nextPos[0], nextPos[1]) * 360 >> 12;
		labelIndex[16] = angleOf(curPos[0], curPos[1]) * 360 >> 12;
		int delta;
		// Wraps the bearing difference into -180..180. The sweep then runs from min(0, delta) up
		// to max(0, delta).
		if ((delta = labelIndex[16] - labelIndex[15]) > 180) { delta -= 360; }
		if (delta < -180) { delta += 360; }
		labelIndex[12] = Math.min(0, delta);
		labelIndex[13] = Math.max(0, delta);
		labelIndex[14] = labelIndex[12];
		labelIndex[18] = labelIndex[12];
		copyVector(triple, directions[0]);
		labelIndex[17] = 10000;
		labelIndex[7] = 2;
	}

	private static void refineAngle() {
		// At most five one-degree trials per call. The angle whose landing bearing is nearest
		// candidate 0's bearing is kept in pathDirs[14].
		for (int iter = 0; iter < 5 && labelIndex[18] <= labelIndex[13]; iter++) {
			copyVector(curPos, triple);
			subVector(curPos, startPos);
			rotateVector(curPos, labelIndex[18]);
			addVector(curPos, startPos);
			rowCount = angleOf(curPos[0] - startPos[0], curPos[1] - startPos[1]);
			lastAction = simulateStep(labelIndex[2], labelIndex[1], labelIndex[3], startPos, rowCount, false, false, false, false, false, false);
			if (lastAction == 3) {
				labelIndex[14] = labelIndex[18];
				break;
			}
			copyVector(curPos, history[pathLength - 1]);
			subVector(curPos, startPos);
			copyVector(nextPos, directions[0]);
			subVector(nextPos, startPos);
			labelIndex[15] = angleOf(nextPos[0], nextPos[1]) * 360 >> 12;
			labelIndex[16] = angleOf(curPos[0], curPos[1]) * 360 >> 12;
			int absDiff;
			if ((absDiff = Math.abs(labelIndex[16] - labelIndex[15])) < labelIndex[17]) {
				labelIndex[14] = labelIndex[18];
				labelIndex[17] = absDiff;
			}
			labelIndex[18]++;
		}
		// The sweep ends on result 3 or once the range is covered. The target is then rotated by
		// the best angle found, and the phase moves to 3.
		if (lastAction == 3 || labelIndex[18] > labelIndex[13]) {
			subVector(triple, startPos);
			rotateVector(triple, labelIndex[14]);
			addVector(triple, startPos);
			labelIndex[7] = 3;
		}
	}

	private static void applyMove() {
		cursor = labelIndex[1];
		courseIndex = labelIndex[2];
		int tile = tileTypeAt(startPos[0] >> 16, startPos[1] >> 16);
		int off = 0;
		int mask = 1;
		int kind;
		if (tile == 2) {
			kind = (stepCounts[activeIndex] >> 12) & 15;
			off = 4;
			mask = 3;
		} else if (tile == 0 || tile == 3) {
			kind = gripLevel(activeIndex);
			off = 2;
			mask = 2;
			scoreFor(labelIndex[3]);
		} else {
			kind = spinLevel(activeIndex);
		}
		if (tile == 2 && pathCounters[activeIndex][0] == 2 || pathCounters[activeIndex][2] > 0) {
			kind = 6;
		}
		// Six bytes per kind, with a pair at offset 0, 2 or 4 chosen by the start tile. Both
		// values are halved.
		byte lo = pathBytes[kind * 6 + off];
		byte hi = pathBytes[kind * 6 + off + 1];
		int dx = lo / 2;
		int dy = hi / 2;
		// If this tile's bit is already set in pathCounters[...][1], the lower bound drops to 0.
		if ((pathCounters[activeIndex][1] & mask) != 0) {
			dx = 0;
		}
		int delta = randomRange(dx, dy);
		if (randomInt(2) != 0) {
			delta = -delta;
		}
		subVector(triple, startPos);
		rotateVector(triple, delta);
		addVector(triple, startPos);
		rowCount = angleOf(triple[0] - startPos[0], triple[1] - startPos[1]);
		lastAction = simulateStep(labelIndex[2], labelIndex[1], labelIndex[3], startPos, rowCount, false, false, false, false, false, false);
		pathCounters[activeIndex][0] = getTileKind(startPos);
		pathCounters[activeIndex][1] |= mask;
		int[] target;
		int slot;
		int countVal;
		int addVal;
		// Results other than 1 and 2 clear the counter and put pathDirs[4] into the low byte of
		// pathIndexes, keeping bits 8..15. Results 1 and 2 increment pathCounters[...][2], which
		// forces kind 6 on the next move.
		if (lastAction != 2 && lastAction != 1) {
			pathCounters[activeIndex][2] = 0;
			target = pairCounts;
			slot = activeIndex;
			countVal = labelIndex[4];
			addVal = pairCounts[activeIndex] & 65280;
		} else {
			target = pathCounters[activeIndex];
			slot = 2;
			countVal = target[slot];
			addVal = 1;
		}
		target[slot] = countVal + addVal;
	}

	private static boolean tryMove(int target, int tolerance, int index, int lane, int step) {
		int dist = searchDistance(startPos, directions[index], target << 16, lane, step, tolerance);
		labelIndex[20]++;
		copyVector(curPos, history[pathLength - 1]);
		if (lastAction == 2 || lastAction == 1) { return false; }
		int kind;
		if ((kind = getTileKind(curPos)) == 3) {
			return false;
		}
		int cost = distanceBetween(candidate, curPos);
		// Keeps the landing closest to candidate. A landing on kind 1 or 2 ends the search at
		// once.
		if (labelIndex[5] > cost) {
			labelIndex[5] = cost;
			labelIndex[1] = step;
			labelIndex[2] = lane;
			labelIndex[3] = dist;
			pathFound = true;
			copyVector(triple, directions[index]);
			if (kind == 1 || kind == 2) {
				return true;
			}
		}
		return false;
	}

	// bisects the shot strength until the simulated result lands within tolerance of target
	private static int searchDistance(int[] from, int[] to, int target, int lane, int step, int tolerance) {
		int lo = 4;
		int hi = 100;
		int count = 0;
		int stepSize = 10;
		int dir = 0;
		int cur = labelIndex[3];
		int result;
		do {
			result = cur;
			rowCount = angleOf(to[0] - from[0], to[1] - from[1]);
			simulateStep(lane, step, cur, from, rowCount, false, false, false, false, false, false);
			labelIndex[19]++;
			int next;
			// actionCount is shifted into 16.16 to compare with target. A long result that still
			// lands on kind 1 or 2 no nearer than candidate is accepted as is.
			if (actionCount << 16 > target) {
				int kind;
				if (((kind = getTileKind(history[pathLength - 1])) == 1 || kind == 2) && actionCount <= distanceBetween(startPos, candidate)) {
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
		} while (Math.abs((actionCount << 16) - target) > tolerance && count < 5);
		return result;
	}

    private static final int CWIDTH = 128;
    private static final int CHEIGHT = 128;

    private static void handleKey(int raw)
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
            // Key 300 is indirect: it looks up the real key in levels, using followupActor plus
            // the menu offset stored in script for the low byte of ip, and handles that key
            // instead.
            handleKey(frameOffsets[curArg + (animFrames[curOpcode & 0xFF] & 0xFF)]);
        }
        if (k == 299)
        {
            if (choiceMade && idle)
            {
                choiceMade = false;
                persistRecord(true);
                setScreenMode(16);
            }
            else if (curOpcode != 23 && curOpcode != 24)
            {
                if (curOpcode == 65553)
                {
                    handleKey(68);
                }
                else
                {
                    if (curOpcode == 14 && screenState == 7 && dialogOpen)
                    {
                        dialogSizes = textRenderer.wrapText(dialogText, 124);
                    }
                    popState();
                }
            }
            else if (gamePhase == 7 && currentLevel == maxLevel)
            {
                stackTop = -1;
                selectItem(262149, 1);
                setScreenMode(11);
                if (!statesLoaded && gameType != 1)
                {
                    // When pendingCell is set it overrides lastCheckpoint. For example, cell 8
                    // gives row 1 and column 2.
                    int row = lastCheckpoint;
                    int col = 0;
                    if (pendingCell != -1)
                    {
                        row = pendingCell / 6;
                        col = pendingCell % 6;
                    }
                    pushState();
                    // These items are one-based, so the chosen row and column are each offset by
                    // one.
                    selectItem(262162, row + 1);
                    pushState();
                    selectItem(262163 + row, col + 1);
                    pendingCell = -1;
                }
                else
                {
                    queueSound(3);
                }
            }
            else if (gamePhase == 7)
            {
                handleKey(68);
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
            ready = k == 9;
            queueSound(3);
            paused2 = true;
            setScreenMode(1);
            resetInput(0);
        }
        if (k == 12)
        {
            // With a saved game present, the player is first asked to confirm. Confirming comes
            // back here through key 75 with canAdvance cleared.
            if (linksLoaded)
            {
                pushState();
                selectItem(65562, 2);
            }
            else
            {
                limitReached = true;
                setScreenMode(3);
                // pick the first open cell whose linked cell is still closed
                for (int cell = 0; cell < 12; cell++)
                {
                    final int row = cell / 6;
                    final int col = cell - row * 6;
                    if ((bonusPoints & 1 << (row << 3) + col) != 0)
                    {
                        final byte target = groundData[cell];
                        final int targetRow = target / 6;
                        if ((bonusPoints & 1 << (targetRow << 3) + (target - targetRow * 6)) == 0)
                        {
                            startLevel(row, col);
                            statesLoaded = true;
                            // This path returns before saveState; only the random fallback below
                            // calls it.
                            return;
                        }
                    }
                }
                startLevel(randomRange(0, 1), randomRange(0, 5));
                statesLoaded = true;
                saveState();
            }
        }
        if (k == 15)
        {
            pushState();
            selectItem(6, 1);
        }
        if (k == 302)
        {
            limitReached = true;
            setLevel(1);
            ballStates[0] = 0;
            ballStates[1] = choiceIndex[0];
            chapter = choiceIndex[1];
            stage = choiceIndex[2];
            difficulty = choiceIndex[3];
            computeBounds();
            saveState();
            setScreenMode(3);
        }
        if (k == 13)
        {
            pushState();
            selectItem(linksLoaded ? 65561 : 262162, linksLoaded ? 2 : 1);
        }
        if (k == 14)
        {
            stopMusic();
            Alerts.showText(getString(132), 0);
            sceneReady = true;
            persistRecord(true);
            setScreenMode(8);
        }
        if (k == 35)
        {
            pushState();
            selectItem(262163, 1);
        }
        if (k == 36)
        {
            pushState();
            selectItem(262164, 1);
        }
        if (k == 37)
        {
            pushState();
            selectItem(262165, 1);
        }
        if (k == 89)
        {
            pushState();
            selectItem(262166, -1);
        }
        if (k == 71)
        {
            pushState();
            selectItem(65552, 1);
        }
        if (k == 16)
        {
            pushState();
            selectItem(262155, 1);
        }
        if (k == 79)
        {
            ready = !ready;
            if (ready)
            {
                queueSound(4);
            }
            if (!ready)
            {
                stopMusic();
            }
        }
        if (k == 80)
        {
            pathEnabled = !pathEnabled;
        }
        if (k == 81)
        {
            cacheLocked = !cacheLocked;
            // Only in play: before the first hole the ball and cursor do not exist yet.
            if (screenState == 7)
                updateInteractionFlags();
            canvasDirty = false;
        }
        if (k == 83)
        {
            pushState();
            selectItem(14, 1);
        }
        if (k == 84)
        {
            pushState();
            selectItem(65539, 2);
        }
        if (k == 18 || k == 73)
        {
            pushState();
            selectItem(65537, 2);
        }
        if (k == 301 && (curOpcode == 14 || curOpcode == 15))
        {
            if (curOpcode == 15)
            {
            }
            // cycleIndex runs 1, 2, 3, 1... and followupActor wraps the same way, staying in 1..3.
            bonusTier = bonusTier % 3 + 1;
            if ((++curArg) > 3)
            {
                curArg = 1;
            }
        }
        if (k == 305 || k == 306)
        {
            linksEnabled = !linksEnabled;
            // The toggle item stores the opposite key, so it always offers the other half. This
            // uses the same slot formula as showHelp.
            frameOffsets[(animFrames[24] & 0xFF) + 1] = (short)(linksEnabled ? 306 : 305);
            selectItem(24, 0);
        }
        if (k == 17)
        {
            pushState();
            selectItem(15, 1);
        }
        if (k == 75)
        {
            // Key 75 confirms whichever dialog ip currently points to; each dialog id has its own
            // action.
            if (curOpcode == 65540)
            {
                stackTop = -1;
                startHole(true);
                buildPath();
                return;
            }
            else if (curOpcode == 65537)
            {
                quitting = true;
                return;
            }
            else if (curOpcode == 65538)
            {
                stackTop = -1;
                selectItem(262149, 1);
                setScreenMode(11);
                queueSound(3);
                return;
            }
            else if (curOpcode == 65539)
            {
                popState();
                resetGame();
                persistRecord(true);
                resetInput(0);
            }
            if (curOpcode == 65561)
            {
                selectItem(262162, 1);
                linksLoaded = false;
            }
            if (curOpcode == 65562)
            {
                linksLoaded = false;
                handleKey(12);
            }
        }
        if (k == 76)
        {
            popState();
        }
        if (k == 68)
        {
            scriptRunning = true;
            if (gamePhase == 16)
            {
                lastMask = 0;
                queueSound(chapter == 0 ? 1 : 2);
            }
            setScreenMode(4);
            resetInput(0);
            redrawBackground = true;
            canvasDirty = false;
            redrawScene = true;
        }
        if (k == 70)
        {
            pushState();
            selectItem(65538, 2);
        }
        if (k == 69)
        {
            pushState();
            selectItem(65540, 2);
        }
        if (k == 72)
        {
            pushState();
            showHelp();
        }
        if (k == 19)
        {
            // This restores the game from levelLinks, using the same slot layout that saveState
            // writes. Slots 8..10 are neither read nor written here.
            setLevel(levelLinks[0]);
            ballStates[0] = levelLinks[1];
            ballStates[1] = levelLinks[2];
            chapter = levelLinks[3];
            stage = levelLinks[4];
            difficulty = levelLinks[5];
            currentLevel = levelLinks[6];
            maxLevel = levelLinks[7];
            lastResult = levelLinks[11];
            rangeB = levelLinks[12];
            computeMask();
            setScreenMode(3);
            selectionStart = randomRange(135, 144);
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
            if (!isFlagSet(kind, idx))
            {
                startLevel(kind, idx);
                lastCheckpoint = kind;
                setScreenMode(3);
            }
        }
    }

    private static void showHelp()
    {
        int targetIp;
        if (gameType == 5)
        {
            computeRanking();
            targetIp = 23;
        }
        else
        {
            // rangeA selects the front nine (levels 1..9) when the current level is in it.
            linksEnabled = currentLevel <= 9;
            frameOffsets[(animFrames[24] & 0xFF) + 1] = (short)(linksEnabled ? 306 : 305);
            targetIp = 24;
        }
        selectItem(targetIp, 0);
        setScreenMode(14);
    }

    private static void saveState()
    {
        levelLinks[0] = gameType;
        levelLinks[1] = ballStates[0];
        levelLinks[2] = ballStates[1];
        levelLinks[3] = chapter;
        levelLinks[4] = stage;
        levelLinks[5] = difficulty;
        levelLinks[6] = currentLevel;
        levelLinks[7] = maxLevel;
        levelLinks[11] = lastResult;
        levelLinks[12] = rangeB;
        // Setting canAdvance makes the next key 12 ask before replacing this saved game.
        linksLoaded = true;
        selectionStart = randomRange(135, 144);
    }

    private static void computeBounds()
    {
        int min = currentLevel;
        int max = maxLevel;
        if (gameType == 0)
        {
            min = stage + 1;
            // Inside this branch gameType is 0 (no game sets it), so max always equals min: a
            // single level, stage + 1.
            max = (gameType == 0 ? min : rowFlags[stage + 6]);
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
                // fewer than two such gates, max keeps maxLevel.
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
                min = rowFlags[stage];
                max = (gameType == 0 ? min : rowFlags[stage + 6]);
            }
        }
        currentLevel = min;
        maxLevel = max;
        computeMask();
    }

    private static void computeMask()
    {
        // Game type 5 leaves levelMask as it was.
        if (gameType == 5)
        {
            return;
        }
        // Bit n stands for level n, counted from 1; bit 0 is not used.
        bonusCount = 0;
        if (stage == 4)
        {
            for (int gate = 0; gate < 18; gate++)
            {
                if (getPar(gate) == 3)
                {
                    bonusCount |= 1 << (gate + 1);
                }
            }
        }
        else if (stage != 2)
        {
            // bits currentLevel..maxLevel
            bonusCount = ((1 << (maxLevel + 1)) - 1) & ~((1 << currentLevel) - 1);
        }
        // The current level is always enabled. So is every level that already has a score in
        // cellA, since 127 marks an empty entry.
        bonusCount |= 1 << currentLevel;
        for (int rail = 0; rail < 18; rail++)
        {
            if (cellA[rail] != 127)
            {
                bonusCount |= 1 << (rail + 1);
            }
        }
    }

    private static void resetGame()
    {
        final int n = choiceIndex.length;
        for (int i = 0; i < n; i++)
        {
            choiceIndex[i] = 0;
        }
        bestScore = 0;
        coins = 0;
        // 3 sets bits 0 and 1: cells (0,0) and (0,1) start open.
        bonusPoints = 3;
        livesCount = 1;
        bonusLevel = 0;
        multiplier = 1;
        baseValue = 0;
        bestDepth = 0;
        pathEnabled = true;
        achievementMask = 0;
        bonusActive = false;
        choiceMade = false;
        linksLoaded = false;
    }

    private static void drawBackground()
    {
        // Most screens keep the top 11 pixels as a header strip, which clearScreen also leaves
        // alone. The listed states draw the backdrop from the very top.
        graphics.setColor(0x2754);
        graphics.fillRect(0, 0, CWIDTH, CHEIGHT);
        int yOff = 11;
        if (curOpcode == 65536 || curOpcode == 65539 || screenState == 3 || screenState == 16 || screenState == 5
                || curOpcode == 65561 || curOpcode == 65562)
        {
            yOff = 0;
        }
        audio.drawFrame(graphics, 0, CHEIGHT, yOff);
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
        dialogSizes = textRenderer.wrapText(dialogText, 124);
        // dialogLines[0] is taken as the line count, at 8 pixels per line. For example, two lines
        // with no subtext give 10 + 17 = 27.
        dialogHeight += dialogSizes[0] * 8 + 1;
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
        textRenderer.drawWrapped(graphics, dialogText, dialogSizes, (CWIDTH >> 1) + (gamePhase != 13 && gamePhase != 8 ? dialogOffset : 0),
                            y1, 0, -1, anchor);
    }

    private static void drawMenu()
    {
        clearScreen();
        int top = drawHeader(16);
        int y = top + 20;
        drawRows(y, true, linksEnabled);
        drawRows(y + 35, false, linksEnabled);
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
        final boolean compact = currentLevel == maxLevel && gamePhase == 7;
        String msg = (compact ? message : getString(35 + chapter));
        textRenderer.drawText(graphics, msg, CWIDTH >> 1, top, 17);
        top += 1 + textRenderer.getLineHeight() - 3;
        String txt = (compact ? hintText : new String(getString(218) + " 1 " + getString(286) + " " +
                             (hasNoBall(1) ? getString(218) : getString((ballStates[1] & 0xFFFFFFF) + 24))));
        textRenderer.drawText(graphics, txt, CWIDTH >> 1, top + 3, 17);
        top += 1 + textRenderer.getLineHeight();
        if (!compact)
        {
            top += 3;
            txt = getString(134) + " " + currentLevel + "  " + getString(217) + " " + getPar(currentLevel - 1);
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
            if ((curOpcode & 0xFF) == 24)
            {
                if (i == count - 2 && (first == 6 || first == 15))
                {
                    // The last segment of the second block (first 6 or 15) is the total column. It
                    // is greyed when no level of that nine is enabled: bits 1..9 or 10..18.
                    if ((bonusCount & ((1 << (first + 3 + 1)) - 1 & (~((1 << (first - 5)) - 1)))) == 0)
                    {
                        graphics.setColor(0x5C5C5C);
                    }
                }
                else if (first + i == currentLevel)
                {
                    graphics.setColor(isBest ? 0xC45602 : 0xF48100);
                }
                else if ((bonusCount & 1 << (first + i)) == 0)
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
            textRenderer.drawText(graphics, getString((row != 2 ? 145 + row + (row == 2 && !hasNoBall(1) ? 1 : 0)
                                   : (ballStates[1] & 0xFFFFFFF) + 24)), 19, top + row * 10 + 4,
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
            byte[] scores = (i == 0 ? cellA : altRow);
            yText = (top + (i + 1) * 10 + 4);
            for (int k = 0, index = first + start; k < count; k++, index++)
            {
                // Score arrays are indexed from 0, so index is the hole number minus one.
                final byte value = scores[index];
                if (value != 127)
                {
                    s = new String("" + value);
                    // With difficulty 0 a zero shows as "-". Otherwise positive values get a
                    // leading "+".
                    if (difficulty == 0)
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
                    if (index == currentLevel - 1)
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
            labels[i] = (i < 3 ? getString(33 + i - 1) : getString(25 + i - 1));
            slotCounts[i] = 0;
            slotFlags[i] = 0;
        }
        labels[0] = new String(getString(218) + " 1");
        String temp = labels[7];
        // Swaps the labels in slots 2 and 7.
        labels[7] = labels[2];
        labels[2] = temp;
        for (int i = 0; i < 8; i++)
        {
            for (int k = 0; k < 18; k++)
            {
                if (glyphs[i][k] != 127)
                {
                    // columnSums holds each player's score relative to levelValue; grossTotals
                    // holds the raw sum.
                    slotCounts[i] += (glyphs[i][k] - getPar(k));
                    slotFlags[i] += glyphs[i][k];
                }
            }
        }
        for (int i = 0; i < 8; i++)
        {
            slotValues[i] = (byte)i;
        }
        // bubble sort by ascending sum
        for (int i = 0; i < 8; i++)
        {
            for (int k = 0; k < 7; k++)
            {
                if (slotCounts[slotValues[k]] > slotCounts[slotValues[k + 1]])
                {
                    byte t = slotValues[k];
                    slotValues[k] = slotValues[k + 1];
                    slotValues[k + 1] = t;
                }
            }
        }
        // equal sums share a place, and the following place skips ahead
        menuItems = new String[8];
        menuItems[0] = "1";
        int place = 1;
        int tied = 0;
        for (int i = 1; i < 8; i++)
        {
            if (slotCounts[slotValues[i]] == slotCounts[slotValues[i - 1]])
            {
                menuItems[i - 1] = getString(5) + place;
                menuItems[i] = getString(5) + place;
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
                menuItems[i] = "" + place;
            }
        }
    }

    //</editor-fold>

	private final static void drawStatusTable() {
        clearScreen();

        int y = 0;

        int lastMask;
        int y10 = 15;

        if (currentLevel == maxLevel && gamePhase == 7) {
            y10 = drawHeader(15);
        } else {
            textRenderer.drawText(graphics, getString(35 + chapter), 2, 17, 20);
            y10 += 10;
        }

        y10 += y;

        int barWid = 0;
        int type2 = 11;

        for (int id = 0; id < 9; id++) {
            // Row 0 is the header. Row id is coloured by cellStates[id - 1], with a state of 0
            // drawn in the alternate colours.
            if (id > 0 && slotValues[(id - 1)] == 0) {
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
            // yx indexes labels, cellValues3, filledCounts and columnSums, so it must be 0 to 7.
            byte yx = slotValues[y + lastMask];
            // A state of 0 hides the value as "..." except in phase 7.
            if (yx == 0 && gamePhase != 7) {
                abba = "...";
            } else {
                abba = String.valueOf(slotCounts[yx]);
            }

            y10 += 10;

            textRenderer.drawText(graphics, labels[yx], 26, y10, 3);
            textRenderer.drawText(graphics, menuItems[y + lastMask], 53 + (barWid / 2), y10, 3);
            textRenderer.drawText(graphics, abba, 53 + barWid + (barWid / 2) + 1, y10, 3);
            textRenderer.drawText(graphics, String.valueOf(filledCounts[yx]), 53 + (barWid * 2) + (barWid / 2) + 2, y10, 3);
            textRenderer.drawText(graphics, String.valueOf(slotFlags[yx]), 53 + (barWid * 3) + (barWid / 2) + 3, y10, 3);
        }
    }

    /**
     * With doGen, every glyph slot is reset to 127, the empty marker, and fresh per-row offsets
     * are rolled. Otherwise only row 0 slot r2 - 1 receives counter, so r2 must be 1 to 18.
     */
    private final static void computeCandidates(boolean doGen, int r2) {
        if (doGen) {
            //reset:
            byte[] source;
            for (int tim = 0; tim < 18; tim++) {
                for (int mmb = 0; mmb < 8; mmb++) {
                    glyphs[mmb][tim] = 127;
                }
            }
            int range, needed;
            int delta, amount;
            int mode;

            if (stage == 0 || stage == 2) {
                source = startStates;
            } else {
                source = endStates;
            }
            for (int a = 1; a < 8; a++) {
                // Each source row a uses two entries, 2(a-1) as needed and 2(a-1)+1 as range, both
                // less baseValue, so source needs at least 14 entries.
                range = source[(a - 1) * 2 + 1] - baseValue;
                needed = source[(a - 1) * 2] - baseValue;

                mode = stage == 0 ? 3 : 18;

                if (stage == 0 && chapter == 0) {
                    range = 2;
                    needed = 6;
                }

                delta = randomRange(range, needed);
                for (int b = 0; b < mode; b++) {
                    candidateMasks[a][b] = getPar(b);
                }

                // spread the random offset over the slots, starting at a random one
                if (delta != 0) {
                    // Spread delta one unit per slot from a random start, wrapping modulo mode.
                    // For example, delta -4, mode 3, start 2 adjusts slots 2, 0, 1, 2, so slot 2
                    // ends up 2 lower.
                    amount = randomInt(mode);
                    do {
                        candidateMasks[a][(amount % mode)] += signum(delta);
                        amount++;
                        delta -= signum(delta);
                    } while (delta != 0);
                }
            }
            for (int c = 0; c < 8; c++) {
                filledCounts[c] = (byte) (r2 - 1);
            }
        } else {
            glyphs[0][r2 - 1] = counter;
            filledCounts[0] = (byte) (currentLevel);
        }
        // Stage 2 fills only the slot for currentLevel. Other stages fill every still-empty slot
        // up to currentLevel, and filled slots keep their value. currentLevel must be 1 to 18.
        for (int q = 1; q < 8; q++) {
            if (stage == 2) {
                filledCounts[q] = (byte) (currentLevel);
                glyphs[q][(currentLevel - 1)] = candidateMasks[q][(currentLevel - 1)];
            } else {
                for (int d = 1; d <= currentLevel; d++) {
                    if (glyphs[q][(d - 1)] == 127) {
                        filledCounts[q] = (byte) (d);
                        glyphs[q][(d - 1)] = candidateMasks[q][(d - 1)];
                    }
                }
            }
        }

        // filledCounts is recounted here as the number of non-127 slots per row, replacing
        // anything written above.
        for (int t = 0; t < 8; t++) {
            filledCounts[t] = 0;
            for (int f = 0; f < 18; f++) {
                if (glyphs[t][f] != 127) {
                    filledCounts[t]++;
                }
            }
        }
    }

    private final static void stepPath() {
        scrollTo(probeX[lastMask], probeY[lastMask]);

        // One point per call. Keys 0x4020 in keyState[2] jump straight to the last point.
        if (lastMask < lastCode) {
            lastMask++;
            if ((keyState[2] & 0x4020) != 0) {
                lastMask = lastCode;
            }
        } else {
            if (keyState[2] == 0 && lastMask != lastCode) {
                return;
            }

            handlePointerDown(isPointInView(cursorPos[0], cursorPos[1]));

            focusOn(cursorPos);
            gamePhase = 0;
            redrawBackground = true;

            // Path arrays are released once the walk ends. buildPath must run again before
            // stepPath is called.
            probeX = null;
            probeY = null;
            System.gc();
        }
    }

    private final static void buildPath() {
        // Waypoint 0 is candidateData, followed by candidateTable in reverse order.
        int[][] lps = new int[directions.length + 1][3];

        lps[0] = candidates;

        for (int a = 1; a <= directions.length; a++) {
            lps[a] = directions[directions.length - a];
        }
        // one path step per 8 units of distance between waypoints
        lastCode = 0;
        int dntwr;
        for (int i = 0; i < lps.length - 1; i++) {
            // Each segment contributes (distance >> 15) / 8 steps. For example, 40 gives 5 steps.
            // Segments under 8 contribute none and are skipped below, which also avoids dividing
            // by zero.
            dntwr = distance(lps[i], lps[i + 1]) >> 15;
            lastCode += dntwr / 8;
        }

        // Old arrays are dropped and collected before allocating, so both copies never sit in the
        // heap at once.
        probeX = null;
        probeY = null;
        System.gc();

        probeX = new int[lastCode + 1];
        probeY = new int[lastCode + 1];
        probeX[0] = lps[0][0];
        probeY[0] = lps[0][1];

        int g = 0;

        int dnstc, dtsnrX, dtsnrY;
        for (int h = 0; h < lps.length - 1; h++) {
            dnstc = distance(lps[h], lps[h + 1]) >> 15;
            dnstc /= 8;
            if (dnstc == 0) {
                continue;
            }

            // Integer division drops the remainder, so the final point is written explicitly after
            // the loop.
            dtsnrX = (lps[h + 1][0] - lps[h][0]) / dnstc;
            dtsnrY = (lps[h + 1][1] - lps[h][1]) / dnstc;
            probeX[0 + g] = lps[h][0];
            probeY[0 + g] = lps[h][1];
            // This fills slots g+1 to g+dnstc-1. Slot g+dnstc comes from the next segment's start
            // or the final point.
            for (int l = 0 + g + 1; l < dnstc + g; l++) {
                probeX[l] = probeX[(l - 1)] + dtsnrX;
                probeY[l] = probeY[(l - 1)] + dtsnrY;
            }
            g += dnstc;
        }
        probeX[lastCode] = lps[lps.length - 1][0];
        probeY[lastCode] = lps[lps.length - 1][1];

        lastMask = 0;
        // Phase 16 also makes drawCursor hide the overlay.
        gamePhase = 16;

        handlePointerDown(false);
        focusOn(candidates);
        resetInput(0);
        redrawBackground = true;
        queueSound(chapter == 0 ? 1 : 2);
    }

    private final static void drawCursor(boolean mark) {
        if (!cacheValid) {
            return;
        }

        if (gamePhase == 16 || gamePhase == 4) {
            cacheValid = false;
            return;
        }

        int x = cacheDirty;
        int y = 61;
        int sx = cacheWidth;
        int sy = cacheHeight >> 1;

        // Drawn as ARGB 4444 with its right edge at nextBase and centred vertically on y = 61. The
        // scanline length is the padded width set in buildScaledImage.
        DirectUtils.getDirectGraphics(graphics).drawPixels(palette, false, 0, cacheWidth, x - sx, y - sy, cacheWidth, cacheHeight, 0, 4444);
        x += cachePadding;
        y += cachePadding;
        int cX = (cacheOffsetX + x) - sx;
        int cY = (cacheOffsetY + y) - sy;
        sprites[2].drawFrame(graphics, 48, cX, cY);

        // World coordinates are halved, divided by fixedScale, scaled down and shifted by 16 into
        // minimap pixels, the same mapping used for cacheOffsetX.
        int tenX = (scaleDown(fixedDiv(fixedScale, aimVector[0] >> 1)) >> 16) + x - sx;
        int tenY = (scaleDown(fixedDiv(fixedScale, aimVector[1] >> 1)) >> 16) + y - sy;
        int breakX = (scaleDown(fixedDiv(fixedScale, cursorPos[0] >> 1)) >> 16) + x - sx;
        int breakY = (scaleDown(fixedDiv(fixedScale, cursorPos[1] >> 1)) >> 16) + y - sy;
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
        for (scaleFactor = 2; true; scaleFactor++) {
            cacheHeight = scaleDown(scaleFactor * (boundsH >> 1));
            cacheWidth = scaleDown(scaleFactor * (boundsW >> 1));

            if (cacheHeight >= 50 || (cacheHeight >= 35 && cacheWidth >= 35)) {
                break;
            }
        }

        fixedScale = fixedDiv(scaleFactor << 16, 0x100000);

        int xDont;
        int yDont;

        int tile;

        int cW = cacheWidth + cachePadding * 2;
        int cH = cacheHeight + cachePadding * 2;

        int max;
        palette = new short[max = cW * cH];

        for (int i = 0; i < max; i++) {
            // Fill everything first so the padding border keeps this value.
            palette[i] = -2185;
        }

        for (int dy = 0; dy < cacheHeight; dy++) {
            for (int dx = 0; dx < cacheWidth; dx++) {
                // Minimap pixel to map sample, for example with scaleFactor 4, dx 3 gives (48 / 4)
                // << 1 = 24 before scaleUp.
                xDont = (((dx * 16) / scaleFactor) << 1);
                yDont = (((dy * 16) / scaleFactor) << 1);

                xDont = scaleUp(xDont);
                yDont = scaleUp(yDont);

                tile = tileTypeAt(xDont, yDont);
                // Pixels are written one pixel in from the padded buffer's edge.
                palette[(dx + 1) + (dy + 1) * cW] = colorOffsets[tile];
            }
        }

        // From here on the cache sizes include padding.
        cacheWidth = cW;
        cacheHeight = cH;

        cacheOffsetX = fixedDiv(fixedScale, candidate[0] >> 1);
        cacheOffsetX = scaleDown(cacheOffsetX >> 16);

        cacheOffsetY = fixedDiv(fixedScale, candidate[1] >> 1);
        cacheOffsetY = scaleDown(cacheOffsetY >> 16);

        cacheValid = false;
        // Only the first build opens the minimap expanded.
        if (firstRun) {
            cacheLocked = true;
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
    if (ready && id > 0) {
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
  private static boolean isRecentlyPlayed() {
    // 10 s: at least the length of tone 3.
    return SoundPlayer.playStartTime != -1L && System.currentTimeMillis() - SoundPlayer.playStartTime < 10000L;
  }

  // ---- Saving: one record. 33 little-endian ints (progress, options, levelLinks), then the bytes
  // of cellA, altRow, glyphs[0..7] and candidateMasks[0..7]: 456 bytes.

  /** false loads (resetGame when there is no record), true saves. */
  private static void persistRecord(boolean save) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("save", save);
      byte[] b;
      int o = 0;
      if (save) {
        int[] v = {choiceIndex[0], choiceIndex[1], choiceIndex[2], choiceIndex[3], bestScore, coins,
            bonusPoints, achievementMask, livesCount, bonusLevel, bestDepth, multiplier, baseValue,
            pathEnabled ? 1 : 0, bonusActive ? 1 : 0, choiceMade ? 1 : 0, linksLoaded ? 1 : 0,
            cacheLocked ? 1 : 0, firstRun ? 1 : 0};
        b = new byte[4 * (v.length + 14) + 36 + 288];
        for (int i = 0; i < v.length; i++)
          o = writeIntLE(b, o, v[i]);
        for (int i = 0; i < 14; i++)
          o = writeIntLE(b, o, levelLinks[i]);
      } else {
        b = store.getRecord(1);
        int[] v = new int[19];
        for (int i = 0; i < 19; i++, o += 4)
          v[i] = readIntLE(b, o);
        for (int i = 0; i < 4; i++)
          choiceIndex[i] = v[i];
        bestScore = v[4];
        coins = v[5];
        bonusPoints = v[6];
        achievementMask = v[7];
        livesCount = v[8];
        bonusLevel = v[9];
        bestDepth = v[10];
        multiplier = (byte)v[11];
        baseValue = v[12];
        pathEnabled = v[13] != 0;
        bonusActive = v[14] != 0;
        choiceMade = v[15] != 0;
        linksLoaded = v[16] != 0;
        cacheLocked = v[17] != 0;
        firstRun = v[18] != 0;
        for (int i = 0; i < 14; i++, o += 4)
          levelLinks[i] = readIntLE(b, o);
      }
      // The byte rows: copied out on save, back in on load.
      byte[][] rows = {cellA, altRow, glyphs[0], glyphs[1], glyphs[2], glyphs[3], glyphs[4], glyphs[5],
          glyphs[6], glyphs[7], candidateMasks[0], candidateMasks[1], candidateMasks[2], candidateMasks[3],
          candidateMasks[4], candidateMasks[5], candidateMasks[6], candidateMasks[7]};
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

  // Player whose turn updateHud last saw; a change to a human player blinks "Your turn".
  private static int hudPlayer = -1;

  /**
   * Opens menu id (kind id >> 16: 0 page, 1 dialog, 4 list) with item sel selected (1-based; 0 =
   * none, -1 on the setup menu 22). Pages 14 and 15 start at their first sub-page.
   */
  private static void selectItem(int id, int sel) {
    curOpcode = id;
    curArg = sel;
    if (id == 14 || id == 15)
      bonusTier = 1;
    fullRepaint = true;
  }
  private static void pushState() {
    if (stackTop < 7)
      stackTop++;
    stackCol[stackTop] = curOpcode;
    stackRow[stackTop] = curArg;
    stackArg[stackTop] = curExtra;
    stackExtra[stackTop] = bonusTier;
  }
  private static void popState() {
    if (stackTop >= 0) {
      curOpcode = stackCol[stackTop];
      curArg = stackRow[stackTop];
      curExtra = stackArg[stackTop];
      bonusTier = stackExtra[stackTop];
      stackTop--;
    }
    fullRepaint = true;
  }
  /**
   * Draws the current menu. Menu m = curOpcode & 0xFF sits at off = animFrames[m] in
   * frameOffsets: item count n, n item codes (16383 = hidden), the title id, then for pages one
   * body id per sub-page. Menus over the game, except page 14, use the band y 42..91; dialogs on
   * the menu screens get a band sized to fit. The rest keep the 11-px header strip for the title.
   */
  private static void renderScreen() {
    Graphics g = graphics;
    int m = curOpcode & 0xFF;
    int off = animFrames[m] & 0xFF;
    int n = frameOffsets[off];
    int title = frameOffsets[off + n + 1];
    int pitch = textRenderer.getLineHeight();
    int sel = m == 22 && curArg <= 0 ? 1 : curArg;
    boolean band = curOpcode >> 16 == 1 || screenState == 7 && m != 14;
    int top = band ? 43 : 13;
    int bottom = band ? 91 : 126;
    g.setClip(0, 0, 128, 128);
    // Main menu: Continue only with a saved game (a fixed slot, like menus 16, 17 and 24).
    if (m == 5)
      frameOffsets[off + 2] = (short) (linksLoaded ? 19 : 16383);
    int vis = 0;
    int cur = 1;
    for (int k = 1; k <= n; k++) {
      if (frameOffsets[off + k] == 16383)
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
        drawStatusTable();
      else
        drawMenu();
    }
    if (curOpcode >> 16 == 0) {
      // Pages: title left and the selected item right in the header strip, body below.
      if (!band) {
        if (title != 0)
          textRenderer.drawText(g, getString(title), 2, 0, 20);
        if (n > 0) {
          String s = getString(frameOffsets[off + Math.min(Math.max(sel, 1), n)]);
          if (sel > 0)
            textRenderer.drawHighlightedText(g, s, 126, 0, 24);
          else
            textRenderer.drawText(g, s, 126, 0, 24);
        }
      }
      if (m == 23 || m == 24)
        return;
      String body = getString(frameOffsets[off + n + 1 + (m == 14 || m == 15 ? bonusTier : 1)]);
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
      int code = frameOffsets[off + k];
      if (code == 16383 || ++v < first || v >= first + shown)
        continue;
      String s = getString(code);
      if (code >= 79 && code <= 81)
        s = s + " " + getString((code == 79 ? ready : code == 80 ? pathEnabled : cacheLocked) ? 6 : 7);
      if (m == 22 && k <= 4)
        s = s + ": " + getString((k == 1 ? 24 : k == 2 ? 35 : k == 3 ? 38 : 64) + choiceIndex[k - 1]);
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
  private static void handleInput2() {
    checkKeySequences();
    int keys = keyState[2];
    if (keys == 0)
      return;
    int off = animFrames[curOpcode & 0xFF] & 0xFF;
    int n = frameOffsets[off];
    if (curOpcode == 262166 && curArg <= 0)
      curArg = 1;
    if ((keys & 0xD04) != 0) {
      int d = (keys & 0x404) != 0 ? -1 : 1;
      int a = curArg > 0 ? curArg : d > 0 ? 0 : n + 1;
      for (int i = 0; i < n; i++) {
        a += d;
        if (a > n)
          a = 1;
        else if (a < 1)
          a = n;
        if (frameOffsets[off + a] != 16383)
          break;
      }
      if (n > 0)
        curArg = a;
    } else if (curOpcode == 262166 && curArg <= 4 && (keys & 0x3050) != 0) {
      // Rows: opponent 0..6, course 0..2, format 0..25, scoring 0..2; values wrap.
      int row = curArg - 1;
      int range = row == 0 ? 7 : row == 2 ? 26 : 3;
      choiceIndex[row] = (choiceIndex[row] + ((keys & 0x1010) != 0 ? range - 1 : 1)) % range;
    } else if ((keys & 0x14020) != 0) {
      if (curArg > 0)
        handleKey(300);
    } else if ((keys & 0x8000) != 0)
      handleKey(299);
    else
      return;
    fullRepaint = true;
  }
  // In-game pause menu over the frozen game (screen 7).
  private static void openMainMenu() {
    stopMusic();
    stackTop = -1;
    selectItem(65553, 1);
    setScreenMode(7);
    fullRepaint = true;
    resetInput(0);
  }
  /**
   * Screen 1 after the sound question: steps 1..10 load sprites[0..9] (/d1 49..58), one per
   * frame, then the animation slots are set up and loaded is set. A key then opens the main menu.
   */
  private static void changeState(int step) {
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
        lineX[i] = 9;
        entityX[i] = 2;
        lineX[4 + i] = 2;
        entityX[4 + i] = 2;
        segmentAngles[4 + i] = 0x40000;
      }
      loaded = true;
      System.gc();
      return;
    }
    if (keyState[2] != 0) {
      stackTop = -1;
      selectItem(262149, 1);
      setScreenMode(11);
      fullRepaint = true;
    }
  }
  // Hole loading (screen 3): one loadStep per frame; step 17 leads to the "press a key" screen.
  private static void handleEvent(int step) {
    if (step == 0)
      selectionStart = randomRange(135, 144);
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
    textRenderer.drawText(g, getString(35 + chapter) + "\n" + getString(134) + " " + currentLevel, 64, 14, 17);
    String tip = getString(selectionStart);
    g.setClip(0, 46, 128, 46);
    textRenderer.drawWrapped(g, tip, textRenderer.wrapText(tip, 124), 64, 69, 0, -1, 3);
    g.setClip(0, 0, 128, 128);
    if (screenState == 3) {
      textRenderer.drawText(g, getString(132) + "...", 64, 105, 3);
      g.setColor(0xF48100);
      g.fillRect(14, 121, Math.min(cachedIndex, 17) * 100 / 17, 3);
    }
  }
  // One game frame: the scene, then the message box.
  private static void tick() {
    renderMap();
    drawMessage();
  }
  // True when career event (tier, index) is still locked.
  private static boolean isFlagSet(int tier, int index) {
    return (bonusPoints & 1 << (tier << 3) + index) == 0;
  }
  /**
   * CPU pre-plan for player 1 during hole loading, in planner steps for up to 40 ms a call. Each
   * planned shot is stored as {route, club, power, start xyz, target xyz} in bigPaths for the
   * replay in gamePhase 9; pending counts the planned strokes. Returns true when the plan is done.
   */
  private static boolean loadStepDone() {
    if (!hasBall(1))
      return true;
    for (long end = System.currentTimeMillis() + 40; System.currentTimeMillis() < end; ) {
      // labelIndex[7] is the planner phase: 0 no shot yet, 1 search, 2 green sweep, 3 planned.
      int phase = labelIndex[7];
      if (phase == 0) {
        resetPath();
        if (isSpecial(startPos))
          startSearch();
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
      shot[0] = labelIndex[2];
      shot[1] = labelIndex[1];
      shot[2] = labelIndex[3];
      System.arraycopy(startPos, 0, shot, 3, 3);
      applyMove();
      System.arraycopy(triple, 0, shot, 6, 3);
      bigPaths[pathPointer++] = shot;
      labelIndex[7] = 0;
      // Water or out of bounds: two penalty strokes, and the next shot starts from the same spot.
      if (lastAction == 1 || lastAction == 2)
        pending += 3;
      else {
        pending++;
        if (lastAction != 3)
          copyVector(startPos, history[pathLength - 1]);
      }
      // Within 3 units the turn manager gives the putt (a gimme), so the plan stops there too.
      if (lastAction != 3 && distanceBetween(startPos, candidate) > 3 && pathPointer < 99 && pending < 15)
        continue;
      // Every later slot holds a short tap-in, in case the replay ends away from the planned spot.
      shot = new int[9];
      shot[0] = 1;
      shot[1] = 14;
      shot[2] = 4;
      int[] spot = new int[3];
      copyVector(spot, candidate);
      spot[0] += 65536;
      spot[2] = heightAt(spot);
      System.arraycopy(spot, 0, shot, 3, 3);
      System.arraycopy(candidate, 0, shot, 6, 3);
      while (pathPointer < 100)
        bigPaths[pathPointer++] = shot;
      pathPointer = 0;
      return true;
    }
    return false;
  }
  // Ends the CPU's hole at once with its planned total (skip key, or "watch CPU" off).
  private static void skipHole() {
    counter = (byte) pending;
    copyVector(aimVector, candidate);
    copyVector(startPos, candidate);
    ballStates[activeIndex] |= 0xF0000000;
    savePlayer(activeIndex);
    // The planned total already holds any penalty strokes.
    lastAction = 3;
    dialogOpen = false;
    gamePhase = 8;
    // Turn step 2 waits for phase 8; step 1 (phases 9 and 2) would wait for a flight.
    hoverIndex = 2;
  }
  // Start of a career level: hole range, then the saved-game slots.
  private static void setupRound() {
    computeBounds();
    saveState();
  }
  // Swing start: the meter sweep starts again from rest.
  private static void recalcAim() {
    moveCount = 0;
  }
  // Blinks "Your turn" (text 287) when the turn passes to a human player in a two-player hole.
  private static void updateHud() {
    if (activeIndex == hudPlayer || gamePhase != 0)
      return;
    hudPlayer = activeIndex;
    if (hasNoBall(activeIndex) && (ballStates[1 - activeIndex] & 0xFFFFFFF) != 7) {
      courseCols = 20;
      redrawBackground = true;
    }
  }
  // New wind for the hole: the wind indicator is redrawn.
  private static void resetWind() {
    redrawBackground = true;
  }
  private static void resetTurn() {
    resetFlags();
  }
  // Results-step state, before startLevel sets up the new level.
  private static void resetLevel() {
    hitCount = 0;
    hint = -1;
    dialogOpen = false;
  }
  // Nothing to do: the card is written by updateCell and saved once per hole.
  private static void recordResult(boolean flag) {
  }
}
