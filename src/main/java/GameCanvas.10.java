import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    //<editor-fold desc="Globals">
    public static Sprite fontBig;
    public static Sprite textRenderer;
    public static Sprite fontSymbol;
    public static Sprite audio;
    public static int frameCounter;
    public static Graphics graphics;
    public static Sprite[] sprites;
    public static boolean paused2;
    public static int[] keyState = new int[6];

    public static short[] cellValues;
    public static final int[] fixedUnit = {0, 0, 1 << 16};
    public static int baseValue = 0;
    public static boolean firstRun = true;

    public static int chapter;
    public static int stage;
    public static int difficulty;
    public static int currentLevel;
    public static int maxLevel;
    public static int rangeB;

    public static int[] aimVector = new int[3];
    public static int[] array3 = new int[3];
    public static byte[][] candidateMasks = new byte[8][18];
    public static byte[][] glyphs = new byte[8][18];
    public static byte[] filledCounts = new byte[8];
    public static byte counter;

    public static int[] candidateData;
    public static int[] candidate;
    public static int boundsW;
    public static int boundsH;

    public static short[] pathData;

    public static int gamePhase;

    public static short[][] frameData = new short[2][];

    public static byte dirtyMask;

    public static int isoTileWidth;
    public static int tileTopOffset;
    public static int isoTileHeight;
    public static int barY;
    public static int airTime;

    public static boolean fFlag;
    public static int[] cursorPos;
    public static int[][] candidateTable;
    public static String[] labels;
    public static byte[] columnSums;
    public static byte[] cellValues3;
    public static byte[] cellStates;
    public static String[] menuItems;
    public static byte[] alternateStates;
    public static byte[] startStates;

    private static int[] pathX;
    private static int[] pathY;
    private static int pathLength2;
    private static int nextId;

    public static short[] cachedImage;
    public static int cacheWidth;
    public static int cacheHeight;
    public static int cacheOffsetX;
    public static int cacheOffsetY;

    public static int scaleFactor;
    public static int fixedScale;
    public static int cachePadding;

    public static boolean overlayVisible;
    public static boolean minimapExpanded;

    public static int nextBase;

    public static short[] palette;
    //</editor-fold>

	private final static void drawStatusTable() {
        clearScreen();

        int y = 0;

        int nextId;
        int y10 = 15;

        if (currentLevel == maxLevel && gamePhase == 7) {
            y10 = drawHeader(15);
        } else {
            textRenderer.drawString(graphics, getString(35 + chapter), 2, 17, 20);
            y10 += 10;
        }

        y10 += y;

        int barWid = 0;
        int type2 = 11;

        for (int id = 0; id < 9; id++) {
            // Row 0 is the header. Row id is coloured by cellStates[id - 1], with a state of 0
            // drawn in the alternate colours.
            if (id > 0 && cellStates[(id - 1)] == 0) {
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

        textRenderer.drawString(graphics, getString(149), 26, y10, 3);
        // Strings 150 to 153 need at least three characters, or substring throws.
        textRenderer.drawString(graphics, getString(150).substring(0, 3), 53 + (barWid / 2), y10, 3);
        textRenderer.drawString(graphics, getString(151).substring(0, 3), 53 + barWid + (barWid / 2) + 1, y10, 3);
        textRenderer.drawString(graphics, getString(152).substring(0, 3), 53 + (barWid * 2) + (barWid / 2) + 2, y10, 3);
        textRenderer.drawString(graphics, getString(153).substring(0, 3), 53 + (barWid * 3) + (barWid / 2) + 3, y10, 3);

        for (nextId = 0; nextId < 8; nextId++) {
            String abba;
            // yx indexes labels, cellValues3, filledCounts and columnSums, so it must be 0 to 7.
            byte yx = cellStates[y + nextId];
            // A state of 0 hides the value as "..." except in phase 7.
            if (yx == 0 && gamePhase != 7) {
                abba = "...";
            } else {
                abba = String.valueOf(cellValues3[yx]);
            }

            y10 += 10;

            textRenderer.drawString(graphics, labels[yx], 26, y10, 3);
            textRenderer.drawString(graphics, menuItems[y + nextId], 53 + (barWid / 2), y10, 3);
            textRenderer.drawString(graphics, abba, 53 + barWid + (barWid / 2) + 1, y10, 3);
            textRenderer.drawString(graphics, String.valueOf(filledCounts[yx]), 53 + (barWid * 2) + (barWid / 2) + 2, y10, 3);
            textRenderer.drawString(graphics, String.valueOf(columnSums[yx]), 53 + (barWid * 3) + (barWid / 2) + 3, y10, 3);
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
                source = alternateStates;
            } else {
                source = startStates;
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
                    candidateMasks[a][b] = levelValue(b);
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
        scrollTo(pathX[nextId], pathY[nextId]);

        // One point per call. Keys 0x4020 in keyState[2] jump straight to the last point.
        if (nextId < pathLength2) {
            nextId++;
            if ((keyState[2] & 0x4020) != 0) {
                nextId = pathLength2;
            }
        } else {
            if (keyState[2] == 0 && nextId != pathLength2) {
                return;
            }

            handlePointerDown(isPointInView(cursorPos[0], cursorPos[1]));

            focusOn(cursorPos);
            gamePhase = 0;
            fFlag = true;

            // Path arrays are released once the walk ends. buildPath must run again before
            // stepPath is called.
            pathX = null;
            pathY = null;
            System.gc();
        }
    }

    private final static void buildPath() {
        // Waypoint 0 is candidateData, followed by candidateTable in reverse order.
        int[][] lps = new int[candidateTable.length + 1][3];

        lps[0] = candidateData;

        for (int a = 1; a <= candidateTable.length; a++) {
            lps[a] = candidateTable[candidateTable.length - a];
        }
        // one path step per 8 units of distance between waypoints
        pathLength2 = 0;
        int dntwr;
        for (int i = 0; i < lps.length - 1; i++) {
            // Each segment contributes (distance >> 15) / 8 steps. For example, 40 gives 5 steps.
            // Segments under 8 contribute none and are skipped below, which also avoids dividing
            // by zero.
            dntwr = distance(lps[i], lps[i + 1]) >> 15;
            pathLength2 += dntwr / 8;
        }

        // Old arrays are dropped and collected before allocating, so both copies never sit in the
        // heap at once.
        pathX = null;
        pathY = null;
        System.gc();

        pathX = new int[pathLength2 + 1];
        pathY = new int[pathLength2 + 1];
        pathX[0] = lps[0][0];
        pathY[0] = lps[0][1];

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
            pathX[0 + g] = lps[h][0];
            pathY[0 + g] = lps[h][1];
            // This fills slots g+1 to g+dnstc-1. Slot g+dnstc comes from the next segment's start
            // or the final point.
            for (int l = 0 + g + 1; l < dnstc + g; l++) {
                pathX[l] = pathX[(l - 1)] + dtsnrX;
                pathY[l] = pathY[(l - 1)] + dtsnrY;
            }
            g += dnstc;
        }
        pathX[pathLength2] = lps[lps.length - 1][0];
        pathY[pathLength2] = lps[lps.length - 1][1];

        nextId = 0;
        // Phase 16 also makes drawCursor hide the overlay.
        gamePhase = 16;

        handlePointerDown(false);
        focusOn(candidateData);
        resetInput(0);
        fFlag = true;
        queueSound(chapter == 0 ? 1 : 2);
    }

    private final static void drawCursor(boolean mark) {
        if (!overlayVisible) {
            return;
        }

        if (gamePhase == 16 || gamePhase == 4) {
            overlayVisible = false;
            return;
        }

        int x = nextBase;
        int y = 61;
        int sx = cacheWidth;
        int sy = cacheHeight >> 1;

        // Drawn as ARGB 4444 with its right edge at nextBase and centred vertically on y = 61. The
        // scanline length is the padded width set in buildScaledImage.
        DirectUtils.getDirectGraphics(graphics).drawPixels(cachedImage, false, 0, cacheWidth, x - sx, y - sy, cacheWidth, cacheHeight, 0, 4444);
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
        cachedImage = new short[max = cW * cH];

        for (int i = 0; i < max; i++) {
            // Fill everything first so the padding border keeps this value.
            cachedImage[i] = -2185;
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
                cachedImage[(dx + 1) + (dy + 1) * cW] = palette[tile];
            }
        }

        // From here on the cache sizes include padding.
        cacheWidth = cW;
        cacheHeight = cH;

        cacheOffsetX = fixedDiv(fixedScale, candidate[0] >> 1);
        cacheOffsetX = scaleDown(cacheOffsetX >> 16);

        cacheOffsetY = fixedDiv(fixedScale, candidate[1] >> 1);
        cacheOffsetY = scaleDown(cacheOffsetY >> 16);

        overlayVisible = false;
        // Only the first build opens the minimap expanded.
        if (firstRun) {
            minimapExpanded = true;
            firstRun = false;
        }
    }

}
