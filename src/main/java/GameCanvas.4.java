import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static Sprite primarySprite;
    public static Sprite secondarySprite;
    public static Sprite tertiarySprite;
    public static String versionProperty = "MIDlet-Version";
    public static int gameMode;
    public static boolean paused = false;
    public static int frameCount;
    public static int tickCount;
    public static boolean needsRepaint = true;
    public static boolean loaded;
    public static Sprite[] sprites;
    public static boolean running = false;
    public static int levelIndex;
    public static int[] scores;
    public static byte[][] mapRows;
    public static GameData gameData;
    public static boolean dataLoaded = false;
    public static final int[] fixedUnit = {0, 0, 65536};
    public static short[] pathTable;
    public static byte[] tileData;
    public static int[] markerX = new int[38];
    public static int[] markerY = new int[38];
    public static int[] markerZ = new int[38];
    public static byte[] heightData;
    public static int selectedIndex = -1;
    public static int[] aimVector = new int[3];
    public static int[] startPos = new int[3];
    public static byte[][] nameGrid = new byte[8][18];
    public static int activeIndex;
    public static int cursor;
    public static int courseIndex;
    public static int roundIndex;
    public static int turnIndex;
    public static int[] candidate;
    public static int bonus;
    public static int prevBonus;
    public static int[] curPos = new int[3];
    public static int[] tmpDir = new int[3];
    public static int[] nextPos = new int[3];
    public static short[][] shortTables = new short[7][];
    public static int[] brakeForce;
    public static int[] steerTable;
    public static int[] throttleTable;
    public static int[] angleTable;
    public static int[] offsetTable;
    public static int aimAngle;
    public static int[] lastPos = new int[3];
    public static int[] lastPos2 = new int[3];
    public static int[] ballPos = new int[3];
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
    public static int[] boostDir = new int[3];
    public static int boostTimer;
    public static int[][] history = new int[1000][];
    public static int pathLength;
    public static int bestIndex;
    public static int stage;
    public static int action;
    public static int actionCount;
    public static int candidate_i;
    public static int candidate_j;
    public static int[] lastGoodPos = new int[3];
    public static boolean bonusFlag = false;
    public static int power;
    public static int angle;
    public static boolean dirtyView;
    public static int angularVelocity;
    public static int term;
    public static int lowHeight;
    public static int minTouchZ;
    public static int maxTouchZ;
    public static boolean alarmed;
    public static int[] cursorPos;
    public static int[][] candidateTable;
    public static int[] midBuf;
    public static String[] labels;

    // Runs the flight and roll simulation of one shot; the outcome code is left in action and returned.
    private static int simulateStep(final int aRoute, final int aStage, int aPower, final int[] aPath, final int aHeading, final boolean aSteerFlag, final boolean aScoreOnly, final boolean aHintMode, final boolean aRecord, final boolean aCompact, final boolean aResume) {
        // offsetTable and angleTable hold 15 entries per route, indexed by aRoute * 15 + aStage;
        // the per-tile tables below use 7 entries per route instead.
        final int offsetFixed = offsetTable[aRoute * 15 + aStage] << 16;
        final int steerX = angleTable[aRoute * 15 + aStage] << 16;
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
            final int scaledPower = aPower * (getScaledWeight(aRoute, aStage) << 16) / 100;
            action = 0;
            bestIndex = 0;
            stage = 2;
            // 10000 means no capture step has been found yet; resolveCollision lowers it, and the
            // check after the loop turns any lower value into action 3.
            bestTime = 10000;
            pathLength = 0;
            // 1000 equals history.length and means the index is not set yet; only the aCompact
            // branch and the tail fill these in.
            candidate_i = 1000;
            candidate_j = 1000;
            lowHeight = 0;
            minTouchZ = 0;
            // -1 means no record inside the map yet; recordHistory updates it.
            maxTouchZ = -1;
            alarmed = false;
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
                setVector(steerVec, 65536 * power, 0, 0);
                rotateVector(steerVec, angle);
                steerVec[1] = -steerVec[1];
            }
            setVector(accelVec, 0, 0, 65536);
            // Spin axis is the vertical crossed with the horizontal aim direction, so it lies flat
            // and at a right angle to the shot.
            crossVector(accelVec, accelVec, curPos);
            scaleVector(accelVec, -spin);
            copyVector(ballPos, aPath);
            copyVector(lastPos, curPos);
            // speed becomes a whole number; when it is 0 the shot skips flight and starts rolling
            // at once.
            speed = fixedDiv(655360, speed) >> 16;
            lastPos[2] = sinDegrees(speed);
            lastPos[0] = fixedMul(cosDegrees(speed), lastPos[0]);
            lastPos[1] = fixedMul(cosDegrees(speed), lastPos[1]);
            scaleVector(lastPos, launchSpeed);
            setVector(lastPos2, curPos[0], curPos[1], 0);
            // phase 0 is flight, 1 is rolling, and 2 is set once resolveCollision reaches the
            // target.
            if (speed == 0) {
                beginBoost();
                ballPos[2] = heightAt(ballPos);
                candidate_i = 0;
            }
            else {
                phase = 0;
            }
            crashed = false;
            maxDistance = 0;
            hitCount2 = 0;
        }
        final int[] prevPos = new int[3];
        copyVector(prevPos, ballPos);
        int steps = 0;
        boolean stopped = false;
        int horizSpeed;
        do {
            switch (phase) {
                case 0: {
                    final int speedLen = vectorLength(lastPos);
                    final int spinLen = fixedDiv(speedLen, vectorLength(accelVec));
                    final int dragBase = fixedMul(fixedMul(fixedMul(1018, 2407), speedLen), speedLen);
                    final int dragScale = fixedDiv(6635, fixedMul(dragBase, 1008));
                    final int liftCoeff = 4547 + fixedMul(spinLen, 64744);
                    final int dragCoeff = fixedMul(spinLen, 12384) + fixedMul(96012, fixedMul(spinLen, spinLen));
                    final int drag = fixedMul(dragCoeff, dragScale);
                    final int lift = fixedMul(liftCoeff, dragScale);
                    setVector(force, 0, 0, -2108555);
                    final int dragForce = -fixedMul(2108555, drag);
                    copyVector(nextPos, lastPos);
                    normalizeVector(nextPos);
                    scaleVector(nextPos, dragForce);
                    addVector(force, nextPos);
                    steerVec[2] = fixedMul(2108555, lift);
                    addVector(force, steerVec);
                    // nextPos ends up as old plus new velocity, so the position step uses both
                    // ends of the interval, as applySteering does with its explicit average.
                    copyVector(nextPos, lastPos);
                    scaleVector(force, 6553);
                    addVector(lastPos, force);
                    addVector(nextPos, lastPos);
                    scaleVector(nextPos, 32768);
                    scaleVector(nextPos, 6553);
                    addVector(ballPos, nextPos);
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
                        if ((tileKind = getTileKind(ballPos)) == 4) {
                            stopped = true;
                            action = 1;
                        }
                        if (tileKind == 6) {
                            stopped = true;
                            action = 2;
                        }
                    }
                    if (aHintMode) {
                        copyVector(heading, fixedUnit);
                    }
                    else {
                        setTargetPoint(heading, ballPos[0], ballPos[1]);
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
            if (!isInsideMap(ballPos) && !aHintMode) {
                action = 2;
                break;
            }
            if (aRecord && phase == 0) {
                // Needs pathLength >= 1, which the recordHistory(aPath) call in setup provides;
                // once history is full pathLength stays at 1000, so index 999 is still valid.
                final int[] previous = history[pathLength - 1];
                final int tileKind = getTileKind(ballPos);
                final int[] aPos = new int[3];
                aPos[0] = ballPos[0] >> 16 >> 4;
                aPos[1] = ballPos[1] >> 16 >> 4;
                // Bounces off kind 5 only while descending, at height 1048576 or below, after
                // moving horizontally, and in a cell (position >> 20) other than the last one
                // bounced in.
                if (previous[2] > ballPos[2] && tileKind == 5 && (aPos[0] != lastGoodPos[0] || aPos[1] != lastGoodPos[1]) && ballPos[2] <= 1048576
                        && (previous[0] != ballPos[0] || previous[1] != ballPos[1])) {
                    bonusFlag = true;
                    copyVector(lastGoodPos, aPos);
                    copyVector(aPos, ballPos);
                    subVector(aPos, previous);
                    // The bounce direction is turned by randomInt(60) - 30 degrees, so repeated
                    // runs of the same shot can differ.
                    rotateVector(aPos, randomInt(60) - 30);
                    normalizeVector(aPos);
                    setVector(accelVec, 0, 0, 0);
                    // This is the reflection v - 2(v.n)n about the turned direction; spin is
                    // cleared first and the result is scaled down after.
                    scaleVector(aPos, dotVector(lastPos, aPos) << 1);
                    subVector(lastPos, aPos);
                    scaleVector(lastPos, 16384);
                }
            }
            // Ground impact in flight: velocity is split into a normal part (normalSpeed) and a
            // tangential part, each damped by the tile's entries in steerTable and brakeForce.
            if (ballPos[2] < 0 && phase == 0) {
                if (aHintMode) {
                    copyVector(heading, fixedUnit);
                }
                else {
                    setTargetPoint(heading, ballPos[0], ballPos[1]);
                }
                final int tileKind = aHintMode ? 1 : getTileKind(ballPos);
                if (tileKind == 4) {
                    action = 1;
                    break;
                }
                if (tileKind == 6) {
                    action = 2;
                    break;
                }
                final int normalSpeed = dotVector(lastPos, heading);
                copyVector(curPos, heading);
                scaleVector(curPos, normalSpeed);
                subVector(lastPos, curPos);
                crossVector(curPos, heading, lastPos);
                crossVector(nextPos, heading, accelVec);
                final int friction = steerTable[aRoute * 7 + tileKind];
                final int keepFactor = fixedMul(32768, fixedMul(458752, friction) - 327680);
                scaleVector(nextPos, 65536 - friction);
                scaleVector(lastPos, keepFactor);
                addVector(lastPos, nextPos);
                final int spinLoss = fixedMul(165536, friction - 65536);
                scaleVector(curPos, spinLoss);
                addVector(accelVec, curPos);
                final int bounce = fixedMul(normalSpeed, brakeForce[aRoute * 7 + tileKind]);
                copyVector(curPos, heading);
                scaleVector(curPos, bounce);
                subVector(lastPos, curPos);
                setVector(steerVec, 0, 0, 0);
                // A rebound whose upward speed is between 0 and 2000 switches to rolling;
                // score-only runs never do.
                if (lastPos[2] >= 0 && lastPos[2] <= 2000 && !aScoreOnly) {
                    beginBoost();
                }
                ballPos[2] = 0;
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
                resolveCollision(lastPos, ballPos, prevPos);
                if (action == 3) {
                    break;
                }
            }
            // candidate_i records the first rolling step and candidate_j the capture step, both as
            // history indexes.
            if (aCompact) {
                if (candidate_i == 1000 && phase == 1) {
                    candidate_i = pathLength;
                }
                if (candidate_j == 1000 && action == 3) {
                    candidate_j = pathLength;
                }
                recordHistory(ballPos);
            }
            copyVector(prevPos, ballPos);
            setVector(nextPos, lastPos[0], lastPos[1], 0);
        } while (((horizSpeed = vectorLength(nextPos)) >= 16348 || speed == 0 && (horizSpeed >= 8194 || phase == 1 && isNearTarget(ballPos, lastPos))) && ++steps < 300 && !stopped);
        aimHint = 0;
        if (bestTime < 10000) {
            action = 3;
            if (candidate_j == 1000) {
                candidate_j = pathLength;
            }
        }
        recordHistory(ballPos);
        if (aCompact && !aScoreOnly) {
            // Trailing copies of the final position make the replay linger: 20 records, or 2 when
            // the shot ended on kind 4 or 6. recordHistory drops any beyond 1000.
            int extra = 20;
            if (action == 1 || action == 2) {
                extra = 2;
            }
            for (int j = 0; j < extra; ++j) {
                recordHistory(ballPos);
            }
        }
        // Straight-line distance from start to final record; scoreFor returns this.
        actionCount = distanceBetween(history[0], history[pathLength - 1]);
        return action;
    }
    
    /**
     * boostDir is the direction of travel multiplied as a complex number by (bonus, prevBonus),
     * which rotates and scales it. It is pushed on each rolling step while boostTimer counts down
     * from 20.
     */
    private static void beginBoost() {
        phase = 1;
        boostTimer = 20;
        copyVector(curPos, lastPos);
        normalizeVector(curPos);
        boostDir[0] = bonus * curPos[0] - prevBonus * curPos[1];
        boostDir[1] = bonus * curPos[1] + prevBonus * curPos[0];
        boostDir[2] = 0;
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
        action = 3;
        if (bestTime > pathLength) {
            bestTime = pathLength;
        }
    }
    
    private static void applySteering(final int aRoute, final int aStage) {
        // On tile kind 3 gravity keeps its full direction and the boost is not applied.
        final boolean v5 = getTileKind(ballPos) == 3;
        final int v6 = dotVector(lastPos, heading);
        copyVector(nextPos, lastPos);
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
        if (boostTimer-- > 0 && !isWithinMap(ballPos) && !v5) {
            addVector(force, boostDir);
        }
        // Rolling resistance comes from throttleTable per route and tile kind, and is eight times
        // stronger after a hit when aimHint is 1.
        int v8 = throttleTable[aRoute * 7 + aStage];
        if (aimHint == 1 && hitCount2 >= 1) {
            v8 <<= 3;
        }
        scaleVector(nextPos, v8);
        subVector(force, nextPos);
        final long v9 = lastPos[0];
        final long v10 = lastPos[1];
        scaleVector(force, 6553);
        addVector(lastPos, force);
        // For shots that started rolling, a negative dot product with the launch direction means
        // the ball has reversed, so it is stopped dead.
        if (aimHint == 0 && phase != 2 && !isNearTarget(ballPos, lastPos) && speed == 0
                && (fixedDiv(fixedMul(vectorLength(lastPos), vectorLength(lastPos2)), dotVector(lastPos, lastPos2)) >> 4) < 0) {
            setVector(lastPos, 0, 0, 0);
            return;
        }
        // Position advances by the mean of the old and new horizontal velocity.
        final int avgX = (int)((lastPos[0] + v9) / 2L);
        final int avgY = (int)((lastPos[1] + v10) / 2L);
        ballPos[0] += fixedMul(avgX, 6553);
        ballPos[1] += fixedMul(avgY, 6553);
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
        if (isWithinMap(aState)) {
            // minTouchZ, maxTouchZ and lowHeight describe the latest unbroken run of records
            // inside the map: its first index, last index and length. Index 0 alone is reported as
            // -1.
            if (pathLength > 0 && !isWithinMap(history[pathLength - 1])) {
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
        term = (angularVelocity = 0);
    }
    
    // Binary search over the shot power (0..100) for the given distance.
    private static int findDistance(final int aDist, final boolean aBool) {
        // v5 and dynScore bracket the value range still searched. A target outside that bracket
        // returns -1. The search assumes the value grows with the percentage.
        int v5 = 0;
        int dynScore;
        if (aBool) {
            dynScore = getPageSprite(courseIndex, cursor) << 16;
        } else {
            dynScore = getPageTile(courseIndex, cursor);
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
        aimAngle = angleOf(curPos[0] - startPos[0], curPos[1] - startPos[1]);
        simulateStep(courseIndex, cursor, aPower, startPos, aimAngle, false, true, true, false, false, false);
        return actionCount;
    }
    
    private static int speedForLevel(final int aType, int aCenterY, final int aScale) {
        // Stages above 12 scale linearly with aScale, others with its square. For example, 200 at
        // aScale 50 gives 100 linearly but 50 squared.
        if (((aCenterY > 12) ? 1 : 0) == 1) {
            aCenterY = getPageSprite(1, aCenterY);
            return aCenterY * aScale / 100;
        }
        aCenterY = getPageSprite(0, aCenterY);
        return aCenterY * aScale * aScale / 10000;
    }

    private static int distanceAtSpeed(final int aType, final int aLevel, final int aPct) {
        if (aType == 1) {
            return (getPageSprite(aType, aLevel) << 16) * aPct / 100;
        }
        // Example: 200 at 50 percent gives 200 * 2500 / 10000 = 50, returned as 50 << 16.
        return (getPageSprite(aType, aLevel) * aPct * aPct / 10000) << 16;
    }
    
    private static int speedAtDistance(final int aType, final int aLevel, final int aPct) {
        if (aType == 1) {
            return getPageTile(aType, aLevel) * aPct / 100;
        }
        return getPageTile(aType, aLevel) * aPct * aPct / 10000;
    }
    
    // Picks the target point for the current shot, turning it away from blocked tiles.
    private static void placeOnTrack() {
        dirtyView = true;
        int v1 = 100;
        int distanceBetween = distanceBetween(aimVector, candidateTable[0]);
        copyVector(cursorPos, candidateTable[0]);
        int index = 0;
        final int v5 = distanceBetween;
        boolean done;
        do {
            done = true;
            // index is not reset between passes, so a retry resumes at the candidate after the one
            // that failed.
            for (; index < candidateTable.length; ++index) {
                final int[] v6 = candidateTable[index];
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
            if (!isLocked()) {
                v1 = scaleByTerrain(v1);
            }
            midBuf[3] = v1;
            final long speedForLevel = speedForLevel(courseIndex, cursor, v1);
            if (distanceBetween == 0) {
                distanceBetween = 1;
            }
            final long v10 = 65536 / distanceBetween;
            final long v11 = (cursorPos[0] - aimVector[0]) * v10 >> 17;
            final long v12 = (cursorPos[1] - aimVector[1]) * v10 >> 17;
            if (isSpecialTile(aimVector) && distanceBetween < getPageSprite(courseIndex, cursor)) {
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
            if (isSlotEmpty(activeIndex) && ((tileKind = getTileKind(cursorPos)) == 4 || tileKind == 6)) {
                final int v15 = Math.min(getLimit(courseIndex, 0), distanceBetween);
                cursorPos[0] = (int) (aimVector[0] + (v15 * v11 << 1));
                cursorPos[1] = (int) (aimVector[1] + (v15 * v12 << 1));
                final int tileKind2;
                if ((tileKind2 = getTileKind(cursorPos)) == 4 || tileKind2 == 6) {
                    if (index < candidateTable.length - 1 && distanceBetween(candidateTable[index + 1], candidateTable[0]) < v5) {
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
        term = 0;
    }
}
