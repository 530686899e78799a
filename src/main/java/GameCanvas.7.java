import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas with all game state held in static fields. The screen is 128 px wide: the
 * play view uses rows 0..101 and the status strip the rows below.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static Sprite textRenderer;
    public static Sprite altFont;
    public static Sprite smallFont;
    public static int dashPhase;
    public static int screenState;
    public static boolean paused = false;
    public static int frameCount;
    public static Graphics graphics;
    public static Sprite[] sprites;
    public static int[] keyState = new int[6];
    public static byte[] flags;
    public static short[] cellFlags;
    public static SoundPlayer soundPlayer;
    /**
     * 65536 is 1.0 in the 16.16 fixed point used for positions.
     */
    public static final int[] fixedUnit = { 0, 0, 65536 };
    public static short[] pathData;
    public static int[] slotParams = new int[38];
    public static int[] slotStage = new int[38];
    public static int[] slotFrame = new int[38];
    public static int[] slotTimer = new int[38];
    public static int[] slotLength = new int[38];
    public static int totalScore;
    public static int bestScore;
    public static int holeCount;
    public static int currentLevel;
    public static int parValue;
    public static int[] aimVector = new int[3];
    public static int[] startPos = new int[3];
    public static byte[][] glyphs = new byte[8][18];
    public static int activeIndex;
    public static byte counter;
    public static int holeIndex;
    public static int courseIndex;
    public static boolean failed;
    public static int worldWidth;
    public static int worldHeight;
    public static int[] candidate;
    public static int sideSpin;
    public static int topSpin;
    public static boolean showSpinPanel;
    public static boolean isDragging;
    public static int blinkTimer;
    public static int gridCols;
    public static int gridRows;
    public static short[] tileMap;
    public static int gamePhase;
    public static int subPhase;
    public static int[] ballStates = new int[2];
    public static int[][] ballPositions = new int[2][3];
    public static short[][] frameData = new short[2][];
    public static short[][] glyphData = new short[7][];
    public static byte gameMode;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int menuTimer;
    public static int[] angleTable;
    public static int strokeCount;
    public static int parCount;
    public static int bestStrokes;
    public static int totalStrokes;
    /**
     * Shot path points, at most 1000; pathLength counts the used entries.
     */
    public static int[][] history = new int[1000][];
    public static int pathLength;
    public static int bestIndex;
    public static int landingIndex;
    public static int stopIndex;
    public static int bonusPoints;
    public static int bonus;
    public static int meterState;
    public static int cameraZoom;
    public static int barY;
    public static boolean needsRedraw;
    public static int clipMinX;
    public static int clipMinY;
    public static boolean dirtyView;
    public static int idleTicks;
    public static int aimAngle;
    public static int angularVelocity;
    public static int fineVelocity;
    public static int pointerTime;
    public static boolean statusDirty;
    public static boolean canvasDirty;
    public static int[] cursorPos;
    public static int[] endPoint;
    public static String cachedLabel;
    public static int lastShotType;
    public static int lastLevel;
    public static int lastBall;
    public static int cursorX;
    public static int cursorY;
    public static int trailLength;
    public static int statusIndex;
    public static int cueIndex;
    public static boolean dirtyView2;
    public static Image background;
    public static Graphics backBuffer;
    public static boolean alternateMessage;
    public static boolean meterDirty;
    public static boolean dialogVisible;
    public static String footerText;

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
            int stepLimit = atan2Lookup((int) sqrtEstimate((long) (4 * inner * inner - 1)), Math.abs(angularVelocity / 4));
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
            updateSlot();
        }

        if (active || dirtyView) {
            cursorPos[0] = startPos[0] + ((int)((long)cosLookup(aimAngle)*effectL >> 11));
            cursorPos[1] = startPos[1] - ((int)((long)sinLookup(aimAngle)*effectL >> 11));

            boolean changed = false;
            if (cursorPos[0] < 0)       { cursorPos[0] = 0;              changed = true; }
            if (cursorPos[1] < 0)       { cursorPos[1] = 0;              changed = true; }
            // Clamps to one unit inside the far edge. Any clamp stops the aim and re-measures
            // pointerTime so it matches the clamped point.
            if (cursorPos[0] >= worldWidth)   { cursorPos[0] = worldWidth - 65536;   changed = true; }
            if (cursorPos[1] >= worldHeight) { cursorPos[1] = worldHeight - 65536; changed = true; }
            if (changed) {
                // Clamped to the field: stop moving
                angularVelocity = 0;
                fineVelocity = 0;
                pointerTime = distance(startPos, cursorPos);
            }

            // Changing the cue index forces the status strip to redraw.
            int newAimIdx = holeIndex >= 13 ? 182 : 179;
            if (cueIndex != newAimIdx) {
                statusDirty = true;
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
            int maxX = clipMinX + (((gridCols >> 1) << 4) - 1 << 16);
            int maxY = clipMinY + (((gridRows >> 1) << 4) - 1 << 16);

            if ((gamePhase == 0 || gamePhase == 18)
                    && (cursorPos[0] < clipMinX
                    ||  cursorPos[0] > maxX
                    || cursorPos[1] < clipMinY
                    || cursorPos[1] > maxY)) {
                // Aim point left the zoomed view
                isDragging = false;
                focusOn(cursorPos);
                updateInteractionFlags();
                dirtyView2 = true;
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
            setViewOrigin(cursorX, cursorY);
            drawView();
            graphics.setClip(0, 0, 128, 101 + 1);
        }

        if (isDragging && (gamePhase == 0 || gamePhase == 2)
                && isSlotDone(0 + activeIndex)
                && angularVelocity == 0 && fineVelocity == 0
                && isSpecialTile(aimVector)) {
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
        int effectL   = getLimit(courseIndex, holeIndex);
        int inAim     = getTileKind(cursorPos);

        // On tile kinds 4, 5 or 6, or past the hole's limit on holes 0 and 13 and up, a straight
        // red line replaces the arc, and text 154 is shown.
        boolean wasIt = inAim == 4
                ||  inAim == 6
                || inAim == 5
                || (cursorDist > effectL && (holeIndex == 0 || holeIndex >= 13));

        if (gamePhase != 1 || !canvasDirty) {
            if (isSlotEmpty(activeIndex)) {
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
                                && isSlotDone(0 + si)) {graphics.setColor(0xFF0000);
                            graphics.fillArc(bx - 2, by - 2, 4, 4, 0, 360);}

                        if (gamePhase == 0 || gamePhase == 8) {
                            if (!isSpecialTile(ballPositions[si]) && !dialogVisible) {
                                String boneStr = (ballStates[si] & 0xfffffff) == 0
                                        ? getString(218) + (si == 1 ? " " : " " + (si + 1))
                                        : getString((ballStates[1] & 0xfffffff) + 24);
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
            needsRedraw = needsRedraw || !canvasDirty;
            if (needsRedraw) {
                barY = 12;
                drawPanel(0);

                if (meterState == 4 && meterDirty) {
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

                    meterDirty = false;
                }

                backBuffer.setColor(65535);
                backBuffer.fillRect(0, 0, 128, 1); 
                
                barY = 114; 
                dirtyView2        = true;
                needsRedraw = false;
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
                dirtyView2 = true;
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
                    if (bestIndex < landingIndex && bestIndex < stopIndex) {
                        sprites[1].drawFrame(graphics, pang, px, py);
                    }
                    drawPathSegments();
                    if (bestIndex < stopIndex) {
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
            if (!isSlotDone(0 + activeIndex)) {
                slotDraw(0 + activeIndex, bx0, by0);

                // Holes 13 and up skip stage 2 of this ball's slot animation.
                if (holeIndex >= 13 && slotStage[0 + activeIndex] == 2) {
                    slotStage[0 + activeIndex]++;
                }
            } else if ((ballStates[activeIndex] & 0xfffffff) == 0) {
                sprites[9].drawFrame(graphics, slotFrame[0 + activeIndex], bx0, by0);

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
                slotDraw(3, cx2, cy2);
                if (cursorDist > effectL && (holeIndex == 0 || holeIndex >= 13)) {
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
                slotDraw(2, cx2, cy2);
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
                    textRenderer.setText(echo);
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
                textRenderer.setText(echo);
                textRenderer.drawText(graphics, echo,
                        cx2 + 13 + Sprite.textWidth < 128 ? cx2 + 13 : cx2 - 6,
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

            if (!isSlotEmpty(activeIndex) && (ballStates[activeIndex] & 0xf0000000) == 0) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 26);
                graphics.setColor(65535);
                graphics.fillRect(0, 25, 128, 1);
                int boneMsg = 24 + (ballStates[activeIndex] & 0xfffffff);
                String msg = !alternateMessage ? getString(boneMsg) + " " + getString(228) : getString(229);
                textRenderer.drawText(graphics, msg, 64, 13, 3);
            }

            // Distance from the ball to the flag
            if (gamePhase == 0 && (screenState) != 7) {
                String panelStr = distanceBetween(startPos, candidate) + " " + getString(3);
                textRenderer.drawText(graphics, panelStr, 1, 101, 36);
            }

            if ((!isDragging || holeIndex < 13)
                    && isSlotEmpty(activeIndex) && gamePhase == 0) {
                // Rounds bonus to the nearest multiple of 45, wrapping in 8 steps. Example: 90
                // gives (900+225)/450 = 2, which is frame 8 after the +6. 360 wraps to frame 6.
                int cCount    = (bonus * 10 + 225) / 450 & 7;
                int numX = 124, numY = 9;
                String closing  = "";
                // With no bonus points, no icon is drawn and text 226 moves to the top corner.
                if (bonusPoints == 0) {
                    cCount = -1;
                    closing  = getString(226);
                    numX = 126;
                    numY = -8;
                    textRenderer.shadow = 1;
                } else {
                    cCount += 6;
                    closing  = bonusPoints + " " + getString(225);
                }
                if (cCount >= 0) sprites[2].drawFrame(graphics, cCount, 114, numY);
                numY += 10;
                textRenderer.drawText(graphics, closing, numX, numY, 24);
            }

            // Spin indicator
            if (gamePhase == 4 && showSpinPanel && !isDragging) {
                sprites[2].drawFrame(graphics, 21, 108, 82);
                if (sideSpin == 0 && topSpin == 0) {
                    sprites[2].drawFrame(graphics, 22, 108, 82);
                } else {
                    int icom = -1;
                    if (topSpin > 0) icom = 29;
                    if (topSpin < 0) icom = 23;
                    // Top spin uses slot 4 and side spin uses slot 5, both drawn over frame 21 at
                    // the same spot.
                    if (icom != -1) {slotReset(4, icom, 6);
                        slotDraw(4, 108, 82);}
                    icom = -1;
                    if (sideSpin > 0) icom = 35;
                    if (sideSpin < 0) icom = 41;
                    if (icom != -1) {slotReset(5, icom, 6);
                        slotDraw(5, 108, 82);}
                }
            }

            if (!(specialLevel) && gamePhase == 0
                    && isSlotEmpty(activeIndex) && (ballStates[activeIndex] & 0xf0000000) == 0
                    && !dialogVisible) {
                // The label is rebuilt only when the shot counter, level or ball changes, so no
                // strings are joined on unchanged frames.
                if (cachedLabel == null || lastShotType != counter
                        || lastLevel != currentLevel || lastBall  != activeIndex) {
                    cachedLabel = getString(216) + " " + (counter + 1);
                    cachedLabel = cachedLabel + "\n" + getString(217) + " " + levelValue(currentLevel - 1);
                    if (isSlotEmpty(0) && isSlotEmpty(1)) {
                        cachedLabel = (activeIndex == 1)
                                ? cachedLabel + "\n" + getString(218)
                                : cachedLabel + "\n" + getString(218) + " " + (activeIndex + 1);
                    }
                    lastShotType = counter;
                    lastLevel = currentLevel;
                    lastBall  = activeIndex;
                }
                textRenderer.shadow = 1;
                textRenderer.drawText(graphics, cachedLabel, 2, 2, 0);
            }

            // Status bar message strip (bottom text area)
            if (statusDirty) {
                statusDirty = false;
                statusIndex = -1;
                clearStatusBar();
                drawBottomBar();
                int msgIndex = -1;

                if (blinkTimer > 0) {
                    // Text 287 shows steadily while the timer is 12 or more, then 2 frames on and
                    // 2 off. statusDirty stays set until the timer runs out.
                    if (blinkTimer >= 12 || blinkTimer % 4 < 2) msgIndex = 287;
                    blinkTimer--;
                    statusDirty = true;
                } else if (isSlotActive(activeIndex) || failed) {
                    msgIndex = 231;
                }

                // alternateMessage takes the top strip over, so the strip message is suppressed.
                if (alternateMessage && isSlotActive(activeIndex)) msgIndex = -1;

                if (msgIndex != -1) textRenderer.drawHighlightedText(graphics, getString(msgIndex), 64, 115, 3);
            }

            // Status bar
            if ((screenState) != 7 && !isSlotActive(activeIndex)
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
        int angleIdx = angleTable[courseIndex * 15 + holeIndex] * 4096 / 3600;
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
        if (trailLength > 10) {
            segLen  = trailLength;
            trailLength--;
        }

        // Shows at most 2*segLen history points, walking back from segEnd in steps of 2. A
        // negative trailLength shows the whole path from point 1. A trailLength above 10 shrinks
        // it by one per call until the default of 10 is reached.
        int segBegin = segEnd - (segLen << 1) + 1;
        if (segBegin < 1) segBegin = 1;
        if (trailLength < 0) segBegin = 1;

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
        if (segEnd >= landingIndex) {
            int fadeSegs;
			if (topSpin != 0) {
				fadeSegs = 0xB6B105;
			} else if (sideSpin > 0) {
				fadeSegs = 0x04B4FC;
			} else if (sideSpin < 0) {
				fadeSegs = 0xDA1224;
			} else {
				fadeSegs = 0xFFFFFF;
			}
            dStartR = ((fadeSegs >> 16) & 0xFF) << 16;
            dStartG = ((fadeSegs >>  8) & 0xFF) << 16;
            dStartB = (fadeSegs & 0xFF) << 16;
            // After landing, the trail starts at the spin colour and fades back toward 255 after
            // fc points of age. fc is at least 2 because segEnd is not below landingIndex here.
            int fc = segEnd - landingIndex + 1 << 1;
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
            if (seg < landingIndex) {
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
}
