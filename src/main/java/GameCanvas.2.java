import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

// Canvas / input / state machine.
public final class GameCanvas extends FullCanvas implements Runnable {
    public static SpriteSheet spriteBall;
    public static SpriteSheet spriteFlag;
    public static SpriteSheet spriteIcons;
    public static String versionAttribute = "MIDlet-Version";
    public static int appState;
    public static int frameCount;
    public static Graphics graphics;
    public static SpriteSheet[] animSprites;
    public static boolean painting;
    public static boolean soundOn = false;
    public static int[] keyStates = new int[6];
    public static int keyRepeat;
    public static byte[][] levelData;
    public static byte[] tileData;
    public static short[] tileIndex;
    public static GameData gameData;
    public static boolean demoMode = false;
    public static final int[] upVector = {0, 0, 65536};
    public static short[] heightMap;
    public static int[] spriteIndex = new int[38];
    public static int[] timer2 = new int[38];
    public static int[] timer3 = new int[38];
    public static int[] animState = new int[38];
    public static int[] state = new int[38];
    public static int[] timer = new int[38];
    public static int[] flags = new int[38];
    public static int cameraOffset;
    public static boolean cameraTracking;
    public static byte[] parTable;
    public static byte[] holeOrder;
    public static int difficulty = 0;
    public static int courseMode;
    public static int gameMode;
    public static int selection;
    public static int menuCursor;
    public static int currentHole;
    public static int finalHole;
    public static int roundType;
    public static int[] restPosition = new int[3];
    public static int[] ballPosition = new int[3];
    public static int holeMask;
    public static int currentPlayer;
    public static byte strokes;
    public static int club;
    public static int swingType;
    public static int stateTimer;
    public static boolean shotActive;
    public static int viewMode;
    public static int menuState;
    public static int[] teePosition;
    public static int[] holePosition;
    public static int powerAdjust;
    public static int curveAdjust;
    public static boolean spinAllowed;
    public static boolean cameraLocked;
    public static int nextHole;
    public static int windLevel;
    public static short[] pathData;
    public static int gameState;
    public static int[] tempVector = new int[3];
    public static int[] playerStatus = new int[2];
    public static int[][] playerPositions = new int[2][3];
    public static byte[] playerStrokes = new byte[2];
    public static short[][] dataTables = new short[7][];
    public static byte hintFlags;
    public static int driveRecord;
    public static boolean newRecord;
    public static int lastKeyCode;
    public static int keyCode;
    public static int aimAngle;
    public static int[] terrainPenalty = {87, 100, 100, 71, 0, 100, 0};
    public static int[] shotVelocity = new int[3];
    public static int[] landingPoint = new int[3];
    public static int[] spinVector = new int[3];
    public static int bounceStep;
    public static byte powerBoost;
    public static int[][] trajectory = new int[1000][];
    public static int trajectoryLength;
    public static int trajectoryIndex;
    public static int trajectoryStep;
    public static int shotResult;
    public static int shotDistance;
    public static boolean extraMessage = false;
    public static int windSpeed;
    public static int windDirection;
    public static int powerTarget;
    public static int power;
    public static int accuracy;
    public static int hudOffset;
    public static int totalStrokes;
    public static int scoreTotal;
    public static byte player1Result;
    public static byte player2Result;
    public static boolean replaying;
    public static boolean resultShown;
    public static int holeTicks;
    public static long elapsedTime;
    public static long pauseTime;
    public static int replayFrame;
    public static boolean trajectoryFrozen;
    public static int cursorAngle;
    public static int bounceCount;
    public static int hideStart;
    public static int hideEnd;
    public static boolean redraw;
    public static boolean hintVisible;
    public static int[] targetPosition;
    public static int[] cameraTarget;
    public static boolean fullRedraw;
    public static int[][] replayFrames;
    public static int[][] playerTotals;
    public static int[] aiShot;
    public static int[] replayIndex;
    public static int[] aiTarget;
    public static boolean skipping;
    public static boolean skipHandled;
    public static int[][] demoShots;
    public static int demoShotIndex;
    public static boolean messageShowing;
    public static int bonusLives;
    public static int lives;

    /**
     * Restarts slot index at frame start with length frames, but only if the start frame differs
     * or the current run has finished, so calling it every tick with the same start does not
     * restart it. The frame counter goes back to 0 and the per-frame delay is reloaded from
     * timer3.
     */
    private static void roll(int index, int start, int length) {
        if (state[index] != start || isSquashDone(index)) {
            state[index] = start;
            timer[index] = length;
            animState[index] = 0;
            timer2[index] = timer3[index];
        }
    }

    /**
     * Draws frame state + animState while the slot is still running, and advances the frame only
     * while appState is 4. timer2 counts ticks down, and at 0 it is reloaded from timer3 and the
     * frame moves on. If timer3 is 0 the slot never advances.
     */
    private static void squash(int index, int x, int y) {
        if (animState[index] < timer[index]) {
            animSprites[spriteIndex[index]].drawFrame(graphics, state[index] + animState[index], x, y);
        }
        if (appState != 4) {
            return;
        }
        int delay;
        // flag 0x40000 keeps the animation looping
        if ((delay = animState[index] >= timer[index] ? 0 : timer3[index]) == 0 && (flags[index] & 0x40000) != 0) {
            delay = timer3[index];
        }
        if (delay != 0) {
            timer2[index]--;
            if (timer2[index] == 0) {
                timer2[index] = timer3[index];
                animState[index]++;
                if (animState[index] >= timer[index] && (flags[index] & 0x40000) != 0) {
                    animState[index] = 0;
                }
            }
        }
    }

    /**
     * Tests for equality, so a looping slot (flag 0x40000) never reports finished, because it
     * wraps to 0 as soon as it reaches timer.
     */
    private static boolean isSquashDone(int index) {
        if (animState[index] == timer[index]) {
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
        if (!isSquashDone(0 + currentPlayer)) {
            return;
        }
        int frame;
        if ((frame = angleOffset(cursorAngle)) != state[0 + currentPlayer]) {
            roll(0 + currentPlayer, frame, 6);
            // Setting the frame counter equal to the length of 6 marks the slot finished at once,
            // so the facing switches without a 6-frame run and the next cursor move can switch it
            // again.
            animState[0 + currentPlayer] = 6;
        }
    }

    private static void startAimAnimation() {
        initAim();
        int frame = angleOffset(aimAngle);
        // Forces the slot to count as finished, so that roll restarts it even when the facing
        // frame has not changed.
        animState[0 + currentPlayer] = timer[0 + currentPlayer];
        roll(0 + currentPlayer, frame, 6);
        // Overrides the first frame's delay after roll has reloaded it from timer3.
        timer2[0 + currentPlayer] = 7;
    }

    private static void initAim() {
        boolean onGreen;
        setCloseView(onGreen = isOnGreen(restPosition));
        int offset = 0;
        int[] target;
        copyVector(target = new int[3], restPosition);
        if (!onGreen) {
            // Away from the green, the camera target is pushed along y toward the target; 1638400
            // is 25 << 16. cameraOffset keeps the opposite shift so that ball tracking can ease it
            // back.
            offset = (restPosition[1] > targetPosition[1] ? -1 : 1) * scaleDistance(1638400);
            target[1] += offset;
        }
        focusCamera(target);
        cameraOffset = -offset;
        cameraTracking = !cameraLocked;
    }

    /**
     * Callers pass currentHole - 1, so hole is zero-based. Modes other than 2 use 18 entries per
     * mode, so courseMode 1 with hole 4 reads parTable[22]. Mode 2 goes through holeOrder instead.
     */
    private static byte getPar(int hole) {
        if (courseMode == 2) {
            return parTable[holeOrder[hole]];
        }
        return parTable[courseMode * 18 + hole];
    }

    private static void savePlayer(int player) {
        copyVector(playerPositions[player], restPosition);
        playerStrokes[player] = strokes;
    }

    private static void loadPlayer(int player) {
        copyVector(restPosition, playerPositions[player]);
        // The height is recomputed from the terrain rather than taken from the saved position.
        restPosition[2] = groundHeight(restPosition);
        copyVector(ballPosition, restPosition);
        strokes = playerStrokes[player];
    }

    private static boolean isBonusShot() {
        return false;
    }

    private static void updateGame() {
        // State 16 rebuilds the round, so key input is not read on that tick.
        if (gameState != 16) {
            updateInput();
        }
        // A skip fires only once per skipHandled, and once skipping is set it stays active without
        // the key being held. In states 9 and 0 it only sets the flag, and the skip itself happens
        // later.
        if (canSkip(currentPlayer) && ((keyStates[2] & 0x4020) != 0 || skipping) && !skipHandled) {
            skipping = true;
            skipHandled = true;
            redraw = true;
            if (gameState != 9 && gameState != 0) {
                skipHole();
            }
        }
        int nextState;
        switch (gameState) {
            case 0:
                if (!messageShowing) {
                    updateAim();
                }
                break;
            case 1:
                updatePlacement();
                break;
            case 2:
                // Waits until the swing animation reaches frame 3. An accuracy outside -8..7
                // counts as a miss: state 6 adds the stroke and the ball does not fly.
                if (animState[0 + currentPlayer] >= 3) {
                    if (accuracy <= -9 || accuracy >= 8) {
                        setFade(5);
                        showMessage(getText(207), null, 0, 10);
                        gameState = 6;
                        shotResult = -1;
                        triggerEffect(20, holeTicks - 2, true);
                        playSound(5);
                        return;
                    }
                    playSound(club >= 13 ? 7 : 6);
                    gameState = 4;
                    redraw = true;
                }
                break;
            case 3:
                stateTimer--;
                if (!messageShowing || (keyStates[2] & 0x4020) != 0) {
                    stateTimer = -1;
                }
                if (stateTimer < 0) {
                    nextState = 8;
                    gameState = nextState;
                }
                break;
            case 4:
                // While the ball flies, each tick with a key held moves powerAdjust one step
                // within -10..10 and curveAdjust one step within -8..8.
                if (spinAllowed) {
                    int adjustedPower;
                    if ((keyStates[1] & 0x404) != 0) {
                        if (powerAdjust < 10) {
                            adjustedPower = powerAdjust + 1;
                            powerAdjust = adjustedPower;
                        }
                    } else if ((keyStates[1] & 0x900) != 0 && powerAdjust > -10) {
                        adjustedPower = powerAdjust - 1;
                        powerAdjust = adjustedPower;
                    }
                    int adjustedCurve;
                    if ((keyStates[1] & 0x1010) != 0) {
                        if (curveAdjust > -8) {
                            adjustedCurve = curveAdjust - 1;
                            curveAdjust = adjustedCurve;
                        }
                    } else if ((keyStates[1] & 0x2040) != 0 && curveAdjust < 8) {
                        adjustedCurve = curveAdjust + 1;
                        curveAdjust = adjustedCurve;
                    }
                }
                advanceBall();
                break;
            case 5:
                stateTimer--;
                if (stateTimer < 0) {
                    stateTimer = 0;
                    ballPosition[2] = groundHeight(ballPosition);
                    // A shot that did not end with result 1 or 2, or an AI shot while skipping,
                    // goes straight to state 8. Otherwise finishTurn waits on the message.
                    if (shotResult != 2 && shotResult != 1 || !isHuman(currentPlayer) && skipping) {
                        nextState = 8;
                        gameState = nextState;
                        break;
                    }
                    finishTurn();
                }
                break;
            case 6:
                strokes++;
                totalStrokes++;
                nextState = 8;
                gameState = nextState;
                break;
            case 7:
                if (currentHole != finalHole) {
                    for (int player = 0; player < 2; player++) {
                        // Clears the top four "holed" bits set by results 3 and 10, and keeps the
                        // low 28 status bits across holes.
                        playerStatus[player] &= 0xfffffff;
                    }
                    currentHole = nextHole;
                    if (gameMode == 2) {
                        holeMask |= 1 << currentHole;
                    }
                    holeTicks = 0;
                    changeMode(3);
                    return;
                }
                break;
            case 9:
                {
                    if (messageShowing) {
                        break;
                    }
                    // Each demo shot has 9 ints: swing type, club, power, ball x/y/z and target
                    // x/y/z. They are fed to simulateShot in the same order that takeShot uses.
                    int[] shot = demoShots[demoShotIndex++];
                    aiShot[2] = shot[0];
                    aiShot[1] = shot[1];
                    aiShot[3] = shot[2];
                    ballPosition[0] = shot[3];
                    ballPosition[1] = shot[4];
                    ballPosition[2] = shot[5];
                    aiTarget[0] = shot[6];
                    aiTarget[1] = shot[7];
                    aiTarget[2] = shot[8];
                    aimAngle = angleOf(aiTarget[0] - ballPosition[0], aiTarget[1] - ballPosition[1]);
                    shotResult = simulateShot(aiShot[2], aiShot[1], aiShot[3], ballPosition, aimAngle, false, false, false, false, true, false);
                    strokes++;
                    totalStrokes++;
                    // Results 1 and 2 add two strokes to the player's count on top of the shot
                    // itself.
                    if (shotResult == 2 || shotResult == 1) {
                        strokes += 2;
                        totalStrokes = 2;
                    }
                    if (skipping) {
                        skipHole();
                        return;
                    }
                    copyVector(targetPosition, aiTarget);
                    gameState = 2;
                    startAimAnimation();
                    hintVisible = false;
                    redraw = true;
                    break;
                }
            case 10:
                if ((keyStates[2] & 0x4020) == 0 && messageShowing) {
                    break;
                }
                stateTimer = -1;
                strokes++;
                totalStrokes++;
                // Moves the last trajectory point onto the hole and jumps the index to the end, so
                // advanceBall finishes at once with result 3. This needs trajectoryLength of at
                // least 1.
                copyVector(trajectory[trajectoryLength - 1], holePosition);
                shotResult = 3;
                shotDistance = 0;
                trajectoryIndex = trajectoryLength;
                playSound(-2);
                gameState = 4;
                advanceBall();
                playerStatus[currentPlayer] |= 0xf0000000;
                triggerEffect(0, 2, true);
                savePlayer(currentPlayer);
                break;
            case 11:
                {
                    // A stateTimer of -1 marks the first tick of this state, when the messages are
                    // built. If another message is still showing, the method returns with the
                    // timer still at -1 and the build is retried next tick.
                    if (stateTimer == -1) {
                        String message = "";
                        int hasMessage = 0;
                        int sound = -2;
                        int parHint = 0;
                        // hintFlags keeps one bit per player, so this hint is given to each player
                        // at most once.
                        if ((hintFlags & 1 << currentPlayer) == 0 && !isOnGreen(restPosition) && terrainAt(ballPosition) == 2 && strokes < getPar(currentHole - 1) - 1) {
                            parHint = 1;
                            if (shotResult != 3) {
                                hasMessage = 1;
                                message = new StringBuffer().append(message).append(getText(194)).toString();
                                sound = -2;
                            }
                        }
                        int nearHole = 0;
                        if (isHuman(currentPlayer) && !isOnGreen(restPosition) && isOnGreen(ballPosition) && distance(ballPosition, holePosition) < 6 && isOnGreen(ballPosition) && shotResult != 3) {
                            if (hasMessage != 0) {
                                message = new StringBuffer().append(message).append("\n").toString();
                            }
                            message = new StringBuffer().append(message).append(getText(193)).toString();
                            hasMessage = 1;
                            nearHole = 1;
                            sound = -2;
                        }
                        if (isHuman(currentPlayer)) {
                            int chosenSound;
                            if (parHint != 0 && power == powerTarget && accuracy == 0) {
                                message = new StringBuffer().append(getText(205)).append("\n").append(message).toString();
                                chosenSound = 8;
                                sound = chosenSound;
                            } else if (terrainAt(ballPosition) == 2 && !isOnGreen(restPosition) && nearHole == 0 && shotResult != 3) {
                                message = message.length() == 0 ? getText(195)
                                        : new StringBuffer().append(getText(195)).append("\n").append(message).toString();
                                hasMessage = 1;
                                chosenSound = -2;
                                sound = chosenSound;
                            }
                        }
                        if (hasMessage != 0) {
                            if (messageShowing) {
                                return;
                            }
                            playSound(sound);
                            showMessage(message, null, 0, 15);
                            // The message stays up for at most 35 ticks, and key mask 0x4020
                            // dismisses it early.
                            stateTimer = 35;
                        }
                        if (parHint != 0) {
                            hintFlags |= 1 << currentPlayer;
                        }
                    }
                    stateTimer--;
                    if ((keyStates[2] & 0x4020) != 0) {
                        messageShowing = false;
                        stateTimer = 0;
                    }
                    if (stateTimer <= 0 && !messageShowing) {
                        stateTimer = -1;
                        // When an AI player's hole is being skipped, state 12 and its record
                        // message are passed over.
                        nextState = !isHuman(currentPlayer) && skipping ? 8 : 12;
                        gameState = nextState;
                    }
                    break;
                }
            case 12:
                // The record message is shown only once, because newRecord is cleared right after.
                if (stateTimer == -1 && newRecord) {
                    showMessage(new StringBuffer().append(getText(202)).append("\n").append(driveRecord).append(" ").append(getText(1)).toString(),
                            getText(201), 65536, 25);
                    stateTimer = 25;
                    playSound(-2);
                    newRecord = false;
                }
                stateTimer--;
                if ((keyStates[2] & 0x4020) != 0) {
                    messageShowing = false;
                    stateTimer = -1;
                }
                if (stateTimer < 0) {
                    // A holed ball goes on to the score summary in state 13 instead of ending the
                    // turn.
                    if (shotResult == 3) {
                        gameState = 13;
                        stateTimer = -1;
                        return;
                    }
                    finishTurn();
                }
                break;
            case 13:
                if (stateTimer < 0) {
                    int overPar = strokes - getPar(currentHole - 1);
                    String message = "";
                    int textId = 0;
                    int sound = -1;
                    // A hole in one is checked before the score to par. Scores from -3 to +3 use
                    // text ids 184..190. Any other score is printed as a number with suffix 191
                    // for over par or 192 for under par, so 5 over par shows "5" followed by text
                    // 191.
                    if (strokes == 1) {
                        textId = 183;
                        playSound(-2);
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
                                    message = buffer.append(getText(suffixId)).toString();
                                    break;
                                }
                        }
                        sound = -2;
                    }
                    if (sound >= 0) {
                        playSound(sound);
                    }
                    if (textId != 0) {
                        message = getText(textId);
                    }
                    showMessage(message, null, 131072, 40);
                    // Holds the summary for 38 ticks before moving to state 8.
                    stateTimer = 38;
                    recordResult(true);
                }
                if (stateTimer-- <= 0) {
                    nextState = 8;
                    gameState = nextState;
                }
                break;
            case 15:
                updateOptions();
                break;
            case 16:
                restartRound();
                nextState = 0;
                gameState = nextState;
                break;
            case 18:
                updateAim();
                break;
            default:
                break;
        }
        updateEffects();
    }

    private static void updateView() {
        if (gameState != 7) {
            updateCamera();
            if (gameState != 16) {
                updateHud();
            }
        }
    }

    private static void takeShot() {
        // An accuracy outside -9..8 zeroes the power. On the green the accuracy is also clamped to
        // the nearer edge.
        if (accuracy < -9 || accuracy > 8) {
            if (isOnGreen(restPosition)) {
                accuracy = accuracy > 0 ? 8 : -9;
            }
            power = 0;
        }
        if (club >= 13) {
            spinAllowed = false;
        }
        // Only human shots are computed here, and the input adjustments are cleared for every
        // player.
        if (isHuman(currentPlayer)) {
            int shotPower;
            int percent = convertPower(shotPower = power * getClubRange(swingType, club) / 100, true);
            // For example, accuracy 3 with club 4 gives 2 * (2 * -3 * 5) / 15 = -4.
            int spread = 2 * (2 * -accuracy * (1 + club)) / 15;
            int scaled;
            // Putting is eased on difficulty 0 (a quarter) and made harder on difficulty 2 (x1.5).
            // Other shots get x1.5 on difficulty 1 and x2 on difficulty 2.
            if (isOnGreen(restPosition) && swingType == 1) {
                if (difficulty == 0) {
                    scaled = spread >> 2;
                    spread = scaled;
                } else if (difficulty == 2) {
                    scaled = spread * 3 / 2;
                    spread = scaled;
                }
            } else if (difficulty == 1) {
                scaled = spread * 3 >> 1;
                spread = scaled;
            } else if (difficulty == 2) {
                scaled = spread << 1;
                spread = scaled;
            }
            int adjusted;
            // The penalty removes penalty/9 of the spread, so 9 removes all of it. The quarter of
            // the result is then turned from degrees into 4096-per-turn units, so -8 becomes -2,
            // which gives -22.
            int angleError = ((adjusted = spread - spread * getAccuracyPenalty(currentPlayer) / 9) >> 2) * 2048 / 180;
            // For clubs 13 and above, the boost is chosen by how far the power level, in whole
            // units (>> 16), goes past the target level: 9 or more gives 1, and 18 or more gives
            // 2. Away from the hole, the target level comes from the ball's distance to the hole
            // instead.
            if (club >= 13) {
                int targetLevel = powerTarget >> 16;
                int currentLevel = power >> 16;
                if (distance(targetPosition, holePosition) > 2) {
                    int distanceLevel;
                    targetLevel = convertPower(distanceLevel = ((int) measureDistance(ballPosition, holePosition) >> 1) + 65536, true);
                    currentLevel = percent;
                }
                powerBoost = 0;
                if (currentLevel >= targetLevel + 18) {
                    powerBoost = 2;
                } else if (currentLevel >= targetLevel + 9) {
                    powerBoost = 1;
                    if ((percent *= 1) > 100) {
                        percent = 100;
                    }
                }
            }
            aimAngle = cursorAngle;
            shotResult = simulateShot(swingType, club, percent, ballPosition, cursorAngle - angleError, true, spinAllowed, false, true, true, false);
        }
        powerAdjust = 0;
        curveAdjust = 0;
    }

    private static void advanceBall() {
        if (trajectoryFrozen) {
            return;
        }
        // Plays the bounce sound on the one tick whose step crosses bounceStep, which is when the
        // index lands in [bounceStep, bounceStep + trajectoryStep).
        trajectoryIndex += trajectoryStep;
        if (trajectoryIndex - bounceStep < trajectoryStep && trajectoryIndex - bounceStep >= 0) {
            playSound(-2);
        }
        if (trajectoryIndex >= trajectoryLength) {
            int[] lastPoint;
            if (!cameraLocked && needsRefocus((lastPoint = trajectory[trajectoryLength - 1])[0], lastPoint[1])) {
                setCloseView(true);
                focusCamera(lastPoint);
            }
            // Runs once after the first landing: spinAllowed is cleared and the shot is simulated
            // again with the spin applied. The method returns so that the result is handled when
            // the new path ends.
            if (spinAllowed && shotResult == 0) {
                if (powerAdjust > 0) {
                    // Scales by about three quarters with a bias of 10 away from zero. So 10 stays
                    // 10, 1 becomes 3 and -10 stays -10.
                    powerAdjust = 3 * powerAdjust + 10 >> 2;
                }
                if (powerAdjust < 0) {
                    powerAdjust = 3 * powerAdjust - 10 >> 2;
                }
                int terrain;
                int halved;
                // Terrain 0 halves the spin, and terrain 3 cancels it.
                if ((terrain = terrainAt(landingPoint)) == 0) {
                    playSound(5);
                    curveAdjust >>= 1;
                    halved = powerAdjust >> 1;
                    powerAdjust = halved;
                } else if (terrain == 3) {
                    playSound(5);
                    curveAdjust = 0;
                    halved = 0;
                    powerAdjust = halved;
                }
                rotateVector(shotVelocity, curveAdjust);
                rotateVector(spinVector, curveAdjust);
                copyVector(tempVector, shotVelocity);
                normalize(tempVector);
                scaleVector(tempVector, powerAdjust * 65536);
                addVector(shotVelocity, tempVector);
                aimAngle = angleOf(targetPosition[0] - ballPosition[0], targetPosition[1] - ballPosition[1]);
                shotResult = simulateShot(swingType, club, 0, ballPosition, aimAngle, true, false, false, true, true, true);
                spinAllowed = false;
                return;
            }
            // While a message is up, the result is held. Because the index stays at or past the
            // end, it is checked again each tick.
            if (!messageShowing) {
                switch (shotResult) {
                    case 0:
                        {
                            stateTimer = -1;
                            gameState = 11;
                            redraw = true;
                            shotActive = false;
                            copyVector(ballPosition, trajectory[trajectoryLength - 1]);
                            if (swingType == 0 && isHuman(currentPlayer) && driveRecord < shotDistance && shotDistance >= 150) {
                                driveRecord = shotDistance;
                                newRecord = true;
                            }
                            int terrain;
                            // Terrain 5 is reported as terrain 0.
                            if ((terrain = terrainAt(ballPosition)) == 5) {
                                terrain = 0;
                            }
                            String distanceLine = new StringBuffer().append("").append(shotDistance).append(" ").append(getText(1)).append("\n")
                                    .toString();
                            StringBuffer buffer;
                            String suffix;
                            String message;
                            if (isBonusShot()) {
                                terrain = 162;
                                buffer = new StringBuffer().append(distanceLine).append(getText(162)).append("\n");
                                suffix = getText(163);
                                message = buffer.append(suffix).toString();
                            } else {
                                message = new StringBuffer().append(distanceLine).append(getText(155 + terrain)).toString();
                                if (terrain == 3 || terrain == 0) {
                                    buffer = new StringBuffer().append(message).append("\n").append(getText(227)).append(" ")
                                            .append(100 - terrainPenalty[terrain] * terrainPenalty[terrain] / 100);
                                    suffix = "%";
                                    message = buffer.append(suffix).toString();
                                }
                            }
                            if (extraMessage) {
                                message = new StringBuffer().append(message).append("\n").append(getText(223)).toString();
                                extraMessage = false;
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
                        stateTimer = 26;
                        gameState = 5;
                        showMessage(getText(215), getText(shotResult == 2 ? 213 : 214), 0, stateTimer);
                        extraMessage = false;
                        // The ball goes back to where the shot started.
                        copyVector(ballPosition, trajectory[0]);
                        playSound(5);
                        break;
                    case 3:
                        {
                            int scoreToPar = strokes - getPar(currentHole - 1);
                            // Stores the score to par only on the player's first holing this hole,
                            // and not when the low status bits equal 7.
                            if (currentPlayer == 0 && (playerStatus[0] & 0xf0000000) == 0 && (playerStatus[0] & 0xfffffff) != 7) {
                                player1Result = (byte) scoreToPar;
                            }
                            if (currentPlayer == 1 && (playerStatus[1] & 0xf0000000) == 0 && (playerStatus[1] & 0xfffffff) != 7) {
                                player2Result = (byte) scoreToPar;
                            }
                            playerStatus[currentPlayer] |= 0xf0000000;
                            int delay;
                            if (isHuman(currentPlayer) && !isOnGreen(restPosition)) {
                                showMessage(getText(196), null, 0, 40);
                                playSound(8);
                                delay = 30;
                            } else {
                                delay = -1;
                            }
                            stateTimer = delay;
                            stateTimer = -1;
                            gameState = 11;
                            redraw = true;
                            shotActive = false;
                            copyVector(ballPosition, trajectory[trajectoryLength - 1]);
                            break;
                        }
                    default:
                        break;
                }
            }
        } else {
            copyVector(ballPosition, trajectory[trajectoryIndex]);
        }
        if (trajectoryIndex < trajectoryLength) {
            // On long shots, the trajectory indices after hideStart up to hideEnd return before
            // scrolling, so the camera holds still for those frames.
            if (bounceCount > 10 || club >= 13) {
                if (trajectoryIndex == hideStart) {
                    cameraOffset = 0;
                } else if (trajectoryIndex > hideStart && trajectoryIndex <= hideEnd) {
                    return;
                }
            }
            int targetX = trajectory[trajectoryIndex][0];
            // Subtracts the height so that a ball in the air is drawn higher on screen.
            int targetY = trajectory[trajectoryIndex][1] - trajectory[trajectoryIndex][2];
            if (cameraTracking) {
                int screenX = toScreenX(ballPosition[0]);
                int screenY = toScreenY(ballPosition[1]);
                // When the ball leaves the screen box (x 16..112, y 25..77), tracking stops and
                // the offset is set to bring the ball toward screen y 51.
                if (screenX < 16 || screenX > 112 || screenY < 25 || screenY > 77) {
                    cameraOffset = scaleDistance(-toScreenY(ballPosition[1]) + 51) << 16;
                    cameraTracking = false;
                }
            }
            if (!cameraTracking) {
                if (cameraOffset != 0) {
                    if (cameraLocked) {
                        cameraOffset = 0;
                    } else {
                        targetY += cameraOffset;
                    }
                    // Eases the offset toward zero by 131072 per tick, so 300000 goes to 168928,
                    // then 37856, then 0.
                    cameraOffset = Math.abs(cameraOffset) <= 131072 ? 0 : cameraOffset < 0 ? cameraOffset + 131072 : cameraOffset - 131072;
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
        if (messageShowing) {
            stateTimer = 30;
            nextState = 3;
        } else {
            stateTimer = -1;
            nextState = 8;
        }
        gameState = nextState;
    }

    private static void resetPlayers() {
        for (int player = 0; player < 2; player++) {
            copyVector(playerPositions[player], teePosition);
            resetPlayer(player);
            replayIndex[player] = replayFrames.length - 1;
            for (int slot = 0; slot < 3; slot++) {
                playerTotals[player][slot] = 0;
            }
        }
        currentPlayer = 0;
        // Loads player 0 after every player has been reset, so that ball and rest positions start
        // at the tee.
        loadPlayer(0);
    }

    private static void startHole(boolean fullStart) {
        replaying = false;
        demoShotIndex = 0;
        int[] position = ballPosition;
        ballPosition[1] = 0;
        position[0] = 0;
        resetPlayers();
        club = 0;
        swingType = 0;
        targetPosition = new int[3];
        cameraTarget = new int[3];
        resetTerrain();
        focusCamera(targetPosition);
        windSpeed = 0;
        int wind;
        // On course mode 0, holes up to 3 get fixed wind: none on hole 1 and speed 1 on the
        // others. Everywhere else the speed is drawn from a range set by the difficulty.
        if (courseMode == 0 && currentHole <= 3) {
            if (currentHole != 1) {
                wind = 1;
                windSpeed = wind;
            }
        } else {
            int minWind;
            int maxWind;
            switch (difficulty) {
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
            wind = randomBetween(minWind, maxWind);
            windSpeed = wind;
        }
        windDirection = 45 * random(8);
        resetWind();
        holeTicks = 0;
        elapsedTime = 0L;
        trajectoryFrozen = false;
        pauseTime = 0L;
        replayFrame = 0;
        powerAdjust = 0;
        curveAdjust = 0;
        shotActive = false;
        frameCount = 0;
        // Without a full start, the state, camera view and sound are left as they are, and only
        // the per-hole values above are reset.
        if (fullStart) {
            gameState = 0;
            setCloseView(false);
            messageShowing = false;
            playSound(courseMode == 0 ? 1 : 2);
            changeMode(4);
            setFade(10);
            redraw = true;
            fullRedraw = true;
        }
        resultShown = false;
        demoShotIndex = 0;
        lives = 2 + bonusLives;
    }
}
