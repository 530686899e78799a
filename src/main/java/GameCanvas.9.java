import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static final int CWIDTH = 128;
    private static final int CHEIGHT = 128;

    public static boolean quit = false;
    public static Sprite fontLarge;
    public static Sprite backdrop;
    public static int screenState;
    public static int tickCount;
    public static Graphics g;
    public static boolean menuActive = true;
    public static boolean exitPending;
    public static Sprite[] sprites;
    public static long lastTime;
    public static boolean startRequested;
    public static int startIdx;
    public static int[] keyStates = new int[6];
    public static short[] courseData;
    public static boolean hold = false;
    public static short[] courseExtra;
    public static int[] optionValues = new int[38];
    public static byte[] cellLinks;
    public static int turnCount = 0;
    public static int pendingCell = -1;
    public static int lastCheckpoint = -1;
    public static int gameType;
    public static int matchType;
    public static int stage;
    public static int difficulty;
    public static int lastResult;
    public static int currentLevel;
    public static int maxLevel;
    public static int lastUndo;
    public static byte[] cellA = new byte[18];
    public static byte[] altRow = new byte[18];
    public static int levelMask;
    public static byte[][] glyphs = new byte[8][18];
    public static int[] auxValues;
    public static int menuSub;
    public static int[] roleKeys = new int[2];
    public static boolean holeStarted;
    public static int distance;
    public static int menuSel;
    public static int cellMask;
    public static int bonusCount;
    public static int[][] levelTables = new int[1000][];
    public static int viewX;
    public static int viewY;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int originX;
    public static int originY;
    public static int extentX;
    public static int extentY;
    public static int stepX;
    public static int stepY;
    public static boolean gameStarted;
    public static int roundState;
    public static long timerStart;
    public static boolean needsRedraw;
    public static boolean overlayShown;
    public static boolean timerRunning;
    public static boolean guideEnabled;
    public static byte[] script;
    public static short[] levels;
    public static int ip;
    public static int followupActor;
    public static boolean updateTimer;
    public static int focusCell;
    public static int[] setupValues;
    public static int cycleIndex;
    public static boolean pauseRequested;
    public static int[] levelLinks;
    public static boolean canAdvance;
    public static boolean rangeA;
    public static byte[] stageRanges;
    public static int roundNumber;
    public static int roundScore;
    public static int baseValue;
    public static byte currentPlayer;
    public static int dialogHeight;
    public static boolean dialogVisible;
    public static int dialogTimer;
    public static short[] dialogLines;
    public static int type;
    public static int dialogTop;
    public static String dialogText;
    public static String dialogSubtext;
    public static int dtH;
    public static int dialogFlags;
    public static String message;
    public static String hintText;
    public static String[] labels;
    public static byte[] grossTotals;
    public static byte[] columnSums;
    public static byte[] rank;
    public static String[] rankLabels;
    public static boolean ateNextLevel;
    private static int frameCount;
    public static boolean touchMode;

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
            handleKey(levels[followupActor + (script[ip & 0xFF] & 0xFF)]);
        }
        if (k == 299)
        {
            if (pauseRequested && !menuActive)
            {
                pauseRequested = false;
                persistRecord(true);
                setScreenMode(16);
            }
            else if (ip != 23 && ip != 24)
            {
                if (ip == 65553)
                {
                    handleKey(68);
                }
                else
                {
                    if (ip == 14 && screenState == 7 && dialogVisible)
                    {
                        dialogLines = fontLarge.resetShow(dialogText, 124);
                    }
                    popState();
                }
            }
            else if (menuSub == 7 && currentLevel == maxLevel)
            {
                focusCell = -1;
                selectItem(262149, 1);
                setScreenMode(11);
                if (!ateNextLevel && gameType != 1)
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
            else if (menuSub == 7)
            {
                handleKey(68);
            }
            else
            {
                popState();
            }
        }
        if (k == 9 || k == 10)
        {
            hold = k == 9;
            queueSound(3);
            startRequested = true;
            setScreenMode(1);
            resetInput(0);
        }
        if (k == 12)
        {
            // With a saved game present, the player is first asked to confirm. Confirming comes
            // back here through key 75 with canAdvance cleared.
            if (canAdvance)
            {
                pushState();
                selectItem(65562, 2);
            }
            else
            {
                gameStarted = true;
                setScreenMode(3);
                // pick the first open cell whose linked cell is still closed
                for (int cell = 0; cell < 12; cell++)
                {
                    final int row = cell / 6;
                    final int col = cell - row * 6;
                    if ((cellMask & 1 << (row << 3) + col) != 0)
                    {
                        final byte target = cellLinks[cell];
                        final int targetRow = target / 6;
                        if ((cellMask & 1 << (targetRow << 3) + (target - targetRow * 6)) == 0)
                        {
                            loadLevel(row, col);
                            ateNextLevel = true;
                            // This path returns before saveState; only the random fallback below
                            // calls it.
                            return;
                        }
                    }
                }
                loadLevel(randomRange(0, 1), randomRange(0, 5));
                ateNextLevel = true;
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
            gameStarted = true;
            setLevel(1);
            roleKeys[0] = 0;
            roleKeys[1] = setupValues[0];
            matchType = setupValues[1];
            stage = setupValues[2];
            difficulty = setupValues[3];
            computeBounds();
            saveState();
            setScreenMode(3);
        }
        if (k == 13)
        {
            pushState();
            selectItem(canAdvance ? 65561 : 262162, canAdvance ? 2 : 1);
        }
        if (k == 14)
        {
            stopMusic();
            Alerts.showText(describeOpcode(132), 0);
            exitPending = true;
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
            hold = !hold;
            if (hold)
            {
                queueSound(4);
            }
            if (!hold)
            {
                stopMusic();
            }
        }
        if (k == 80)
        {
            guideEnabled = !guideEnabled;
        }
        if (k == 81)
        {
            touchMode = !touchMode;
            updateInteractionFlags();
            overlayShown = false;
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
        if (k == 301 && (ip == 14 || ip == 15))
        {
            if (ip == 15)
            {
            }
            // cycleIndex runs 1, 2, 3, 1... and followupActor wraps the same way, staying in 1..3.
            cycleIndex = cycleIndex % 3 + 1;
            if ((++followupActor) > 3)
            {
                followupActor = 1;
            }
        }
        if (k == 305 || k == 306)
        {
            rangeA = !rangeA;
            // The toggle item stores the opposite key, so it always offers the other half. This
            // uses the same slot formula as showHelp.
            levels[(script[24] & 0xFF) + 1] = (short)(rangeA ? 306 : 305);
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
            if (ip == 65540)
            {
                focusCell = -1;
                startGame(true);
                buildPath();
                return;
            }
            else if (ip == 65537)
            {
                quit = true;
                return;
            }
            else if (ip == 65538)
            {
                focusCell = -1;
                selectItem(262149, 1);
                setScreenMode(11);
                queueSound(3);
                return;
            }
            else if (ip == 65539)
            {
                popState();
                resetGame();
                persistRecord(true);
                resetInput(0);
            }
            if (ip == 65561)
            {
                selectItem(262162, 1);
                canAdvance = false;
            }
            if (ip == 65562)
            {
                canAdvance = false;
                handleKey(12);
            }
        }
        if (k == 76)
        {
            popState();
        }
        if (k == 68)
        {
            updateTimer = true;
            if (menuSub == 16)
            {
                frameCount = 0;
                queueSound(matchType == 0 ? 1 : 2);
            }
            setScreenMode(4);
            resetInput(0);
            needsRedraw = true;
            overlayShown = false;
            timerRunning = true;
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
            roleKeys[0] = levelLinks[1];
            roleKeys[1] = levelLinks[2];
            matchType = levelLinks[3];
            stage = levelLinks[4];
            difficulty = levelLinks[5];
            currentLevel = levelLinks[6];
            maxLevel = levelLinks[7];
            lastResult = levelLinks[11];
            lastUndo = levelLinks[12];
            computeMask();
            setScreenMode(3);
            startIdx = randomRange(135, 144);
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
                loadLevel(kind, idx);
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
            rangeA = currentLevel <= 9;
            levels[(script[24] & 0xFF) + 1] = (short)(rangeA ? 306 : 305);
            targetIp = 24;
        }
        selectItem(targetIp, 0);
        setScreenMode(14);
    }

    private static void saveState()
    {
        levelLinks[0] = gameType;
        levelLinks[1] = roleKeys[0];
        levelLinks[2] = roleKeys[1];
        levelLinks[3] = matchType;
        levelLinks[4] = stage;
        levelLinks[5] = difficulty;
        levelLinks[6] = currentLevel;
        levelLinks[7] = maxLevel;
        levelLinks[11] = lastResult;
        levelLinks[12] = lastUndo;
        // Setting canAdvance makes the next key 12 ask before replacing this saved game.
        canAdvance = true;
        startIdx = randomRange(135, 144);
    }

    private static void computeBounds()
    {
        int min = currentLevel;
        int max = maxLevel;
        if (gameType == 1)
        {
            min = stage + 1;
            // Inside this branch gameType is 1, so max always equals min: a single level, stage +
            // 1.
            max = (gameType == 1 ? min : stageRanges[stage + 6]);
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
                    if (levelValue(gate) == 3)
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
                min = stageRanges[stage];
                max = (gameType == 1 ? min : stageRanges[stage + 6]);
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
        levelMask = 0;
        if (stage == 4)
        {
            for (int gate = 0; gate < 18; gate++)
            {
                if (levelValue(gate) == 3)
                {
                    levelMask |= 1 << (gate + 1);
                }
            }
        }
        else if (stage != 2)
        {
            // bits currentLevel..maxLevel
            levelMask = ((1 << (maxLevel + 1)) - 1) & ~((1 << currentLevel) - 1);
        }
        // The current level is always enabled. So is every level that already has a score in
        // cellA, since 127 marks an empty entry.
        levelMask |= 1 << currentLevel;
        for (int rail = 0; rail < 18; rail++)
        {
            if (cellA[rail] != 127)
            {
                levelMask |= 1 << (rail + 1);
            }
        }
    }

    private static void resetGame()
    {
        final int n = setupValues.length;
        for (int i = 0; i < n; i++)
        {
            setupValues[i] = 0;
        }
        distance = 0;
        menuSel = 0;
        // 3 sets bits 0 and 1: cells (0,0) and (0,1) start open.
        cellMask = 3;
        roundNumber = 1;
        baseValue = 0;
        currentPlayer = 1;
        turnCount = 0;
        roundScore = 0;
        guideEnabled = true;
        bonusCount = 0;
        holeStarted = false;
        pauseRequested = false;
        canAdvance = false;
    }

    private static void drawBackground()
    {
        // Most screens keep the top 11 pixels as a header strip, which clearScreen also leaves
        // alone. The listed states draw the backdrop from the very top.
        g.setColor(0x2754);
        g.fillRect(0, 0, CWIDTH, CHEIGHT);
        int yOff = 11;
        if (ip == 65536 || ip == 65539 || screenState == 3 || screenState == 16 || screenState == 5
                || ip == 65561 || ip == 65562)
        {
            yOff = 0;
        }
        backdrop.drawAt(g, 0, CHEIGHT, yOff);
    }

    private static void showMessage(String text, String subtext, int flags, int delay)
    {
        dialogText = text;
        dialogSubtext = subtext;
        dialogFlags = flags;
        dialogVisible = true;
        dialogTimer = delay;
        type = 0;
        dialogHeight = 10;
        if (dialogSubtext != null)
        {
            // The subtext strip is 17 pixels when it holds a line break after its first character,
            // otherwise 9.
            dtH = (dialogSubtext.indexOf('\n') > 0) ? 16 : 8;
            dtH++;
            dialogHeight += dtH + 8;
        }
        dialogLines = fontLarge.resetShow(dialogText, 124);
        // dialogLines[0] is taken as the line count, at 8 pixels per line. For example, two lines
        // with no subtext give 10 + 17 = 27.
        dialogHeight += dialogLines[0] * 8 + 1;
        if (dialogHeight < 20)
        {
            dialogHeight = 20;
        }
        if ((dialogFlags & 0x20000) != 0)
        {
            // 0x20000 starts the text 80 pixels right of centre so it slides in. This dialog is at
            // least 32 pixels tall.
            type = 80;
            if (dialogHeight < 32)
            {
                dialogHeight = 32;
            }
        }
        if ((dialogFlags & 0x40000) != 0)
        {
            // 0x40000 shifts the text 12 pixels left to make room for the icon. Its frame is the
            // low 16 bits of dialogFlags.
            type = -12;
        }
        dialogTop = (CHEIGHT - dialogHeight) >> 1;
    }

    private static void drawMessage()
    {
        if (screenState == 4)
        {
            // During play the dialog stays while its timer lasts and none of the keys in 0x4022
            // are down. Menus 8, 13 and 15 keep it regardless.
            dialogVisible = dialogVisible && ((dialogTimer--) > 0 && (keyStates[2] & 0x4022) == 0 || menuSub == 8
                    || menuSub == 15 || menuSub == 13);
        }
        if (!dialogVisible)
        {
            return;
        }
        // slide the text in
        if (type > 8)
        {
            // Moves 8 pixels per frame and stops once at or below 8. From 80 it settles at 8, and
            // a negative offset is never changed.
            type -= 8;
        }
        g.setColor(0x1A6F04);
        g.fillRect(0, dialogTop, CWIDTH, dialogHeight);
        g.setColor(0xFFFFFF);
        g.drawLine(0, dialogTop, CWIDTH, dialogTop);
        g.drawLine(0, dialogTop + dialogHeight, CWIDTH, dialogTop + dialogHeight);
        if ((dialogFlags & 0x10000) != 0)
        {
            sprites[7].drawAt(g, 0, CWIDTH >> 1, dialogTop + 2);
        }
        if ((dialogFlags & 0x40000) != 0)
        {
            sprites[2].drawAt(g, dialogFlags & 0xFFFF, CWIDTH - 4, CHEIGHT >> 1);
        }
        g.setColor(0xF48100);
        fontLarge.CHTMASK = 1;
        int y1 = CHEIGHT >> 1;
        int anchor = 3;
        if (dialogSubtext != null)
        {
            y1 = dialogTop + 5;
            g.fillRect(0, y1, 128, dtH);
            fontLarge.drawW(g, dialogSubtext, CWIDTH >> 1, y1 + 1, 17);
            y1 = y1 + 8 + 1 + (dtH);
            anchor = 17;
        }
        fontLarge.drawMulti(g, dialogText, dialogLines, (CWIDTH >> 1) + (menuSub != 13 && menuSub != 8 ? type : 0),
                            y1, 0, -1, anchor);
    }

    private static void drawMenu()
    {
        clearScreen();
        int top = drawHeader(16);
        int y = top + 20;
        drawRows(y, true, rangeA);
        drawRows(y + 35, false, rangeA);
    }

    private static void clearScreen()
    {
        g.setClip(0, 0, CWIDTH, CHEIGHT);
        g.setColor(0x000000);
        g.fillRect(0, 11, CWIDTH, CHEIGHT - 11);
    }

    private static int drawHeader(int top)
    {
        g.setColor(0x1A6F04);
        final boolean compact = currentLevel == maxLevel && menuSub == 7;
        String msg = (compact ? message : getString(35 + matchType));
        fontLarge.drawText(g, msg, CWIDTH >> 1, top, 17);
        top += 1 + fontLarge.getLineHeight() - 3;
        String txt = (compact ? hintText : new String(getString(218) + " 1 " + getString(286) + " " +
                             (isSlotEmpty(1) ? getString(218) : getString((roleKeys[1] & 0xFFFFFFF) + 24))));
        fontLarge.drawText(g, txt, CWIDTH >> 1, top + 3, 17);
        top += 1 + fontLarge.getLineHeight();
        if (!compact)
        {
            top += 3;
            txt = getString(134) + " " + currentLevel + "  " + getString(217) + " " + levelValue(currentLevel - 1);
            fontLarge.drawText(g, txt, 2, top, 20);
        }
        return top;
    }

    private static int drawBar(int x, int y, int width, int h, int valueW, int count, int fillColor,
                               int tickColor, int first, boolean isBest)
    {
        g.setColor(fillColor);
        g.fillRect(x, y, valueW, h);
        g.setColor(0);
        g.drawLine(valueW - 1, y, valueW - 1, y + 10);
        // Segments share what is left after the value cell, with one-pixel gaps. For example, (128
        // - 39 - 3) / 5 = 17.
        int segW = (width - valueW - 3) / (count - 1);
        x = valueW;
        for (int i = 0; i < count - 1; i++)
        {
            g.setColor(tickColor);
            // Highlighting applies only on scorecard screen 24. Elsewhere every segment uses
            // tickColor.
            if ((ip & 0xFF) == 24)
            {
                if (i == count - 2 && (first == 6 || first == 15))
                {
                    // The last segment of the second block (first 6 or 15) is the total column. It
                    // is greyed when no level of that nine is enabled: bits 1..9 or 10..18.
                    if ((levelMask & ((1 << (first + 3 + 1)) - 1 & (~((1 << (first - 5)) - 1)))) == 0)
                    {
                        g.setColor(0x5C5C5C);
                    }
                }
                else if (first + i == currentLevel)
                {
                    g.setColor(isBest ? 0xC45602 : 0xF48100);
                }
                else if ((levelMask & 1 << (first + i)) == 0)
                {
                    g.setColor(0x5C5C5C);
                }
            }
            g.fillRect(x, y, segW, h);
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
            fontLarge.drawText(g, getString((row != 2 ? 145 + row + (row == 2 && !isSlotEmpty(1) ? 1 : 0)
                                   : (roleKeys[1] & 0xFFFFFFF) + 24)), 19, top + row * 10 + 4,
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
            fontLarge.drawText(g, s, xText, yText, 3);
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
                    fontLarge.drawText(g, s, x, yText, 3);
                }
                else
                {
                    // An unscored entry shows "..." only for the current level, and nothing
                    // otherwise.
                    if (index == currentLevel - 1)
                    {
                        s = "...";
                        fontLarge.drawText(g, s, (39 + k * valueW + valueW / 2 + k), yText, 3);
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
                fontLarge.drawText(g, s, x, yText, 3);
            }
        }
        if (!best)
        {
            x = 39 + 4 * valueW + valueW / 2 + count;
            fontLarge.drawText(g, getString(153).substring(0, 3), x, top + 4, 3);
        }
    }

    private static void computeRanking()
    {
        for (int i = 0; i < 8; i++)
        {
            labels[i] = (i < 3 ? getString(33 + i - 1) : getString(25 + i - 1));
            columnSums[i] = 0;
            grossTotals[i] = 0;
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
                    columnSums[i] += (glyphs[i][k] - levelValue(k));
                    grossTotals[i] += glyphs[i][k];
                }
            }
        }
        for (int i = 0; i < 8; i++)
        {
            rank[i] = (byte)i;
        }
        // bubble sort by ascending sum
        for (int i = 0; i < 8; i++)
        {
            for (int k = 0; k < 7; k++)
            {
                if (columnSums[rank[k]] > columnSums[rank[k + 1]])
                {
                    byte t = rank[k];
                    rank[k] = rank[k + 1];
                    rank[k + 1] = t;
                }
            }
        }
        // equal sums share a place, and the following place skips ahead
        rankLabels = new String[8];
        rankLabels[0] = "1";
        int place = 1;
        int tied = 0;
        for (int i = 1; i < 8; i++)
        {
            if (columnSums[rank[i]] == columnSums[rank[i - 1]])
            {
                rankLabels[i - 1] = getString(5) + place;
                rankLabels[i] = getString(5) + place;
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
                rankLabels[i] = "" + place;
            }
        }
    }
}
