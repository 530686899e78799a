import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	
    public static Sprite fontSymbol;
    
    public static Sprite audio;
    
    public static int dashPhase;
    public static int screenState;
    public static boolean paused = false;
    public static int[] scoreSteps = new int[]{262144, 524288, 2, 8, 2, 8, 524288};
    
    public static int frameCounter;
    
    public static Graphics graphics;
    public static boolean paused2;
    
    public static boolean loaded = false;
    
    public static int[] keyState = new int[6];
    public static int[] bestScores;
    public static short[] cellValues;
    public static SoundPlayer board;
    public static boolean ready = false;
    public static Random random = new Random();
    public static short[] cellFlags;
    public static int[] entityX = new int[38];
    public static int[] segmentAngles = new int[38];
    public static int gameType;
    public static int chapter;
    public static int stage;
    public static int difficulty;
    public static int lastResult;
    public static int currentLevel;
    public static int maxLevel;
    public static byte[] cellA = new byte[18];
    public static byte[] altRow = new byte[18];
    public static int[] aimVector = new int[3];
    public static int[] startPos = new int[3];
    
    public static int activeIndex;
    
    
    public static byte counter;
    public static int cursor;
    public static int courseIndex;
    public static int hint;
    public static boolean failed;
    public static int timer;
    public static int bestCombo;
    public static int[] candidates;
    public static int[] candidate;
    public static int bonus;
    public static int prevBonus;
    public static boolean lowCursor;
    public static int delay;
    public static int count;
    public static int blinkTimer;
    public static int boundsW;
    public static short[] pathData;
    
    public static int gamePhase;
    public static int hitCount;
    public static int[] ballStates = new int[2];
    public static int[][] ballPositions = new int[2][3];
    public static byte[] mergeCount = new byte[2];
    public static short[][] imageA = new short[2][];
    public static short[][] frameData = new short[2][];
    public static short[][] glyphData = new short[7][];
    public static short[][] shapeSet2 = new short[7][];
    public static int hitCount2;
    public static int[][] history = new int[1000][];
    public static int pathLength;
    public static int bestIndex;
    public static int lastAction;
    public static int meterState;
    public static int offsetX;
    public static int moveCount;
    public static int boundsMin;
    public static int boundsMax;
    public static int cameraZoom;
    public static int heightOffset;
    public static int barEnd;
    public static int barBase;
    public static boolean redrawBar;
    public static int barY;
    public static boolean needsRedraw;
    public static int airTime;
    public static int atLimit;
    public static boolean redrawNeeded;
    public static byte deltaA;
    public static byte deltaB;
    public static boolean keepAlive;
    public static boolean pendingMove;
    public static int hoverIndex;
    public static long waitDuration;
    public static long elapsed;
    public static int animTick;
    public static boolean resultShowing;
    public static boolean flag1;
    public static boolean flag2;
    public static boolean flag3;
    public static boolean dirtyView;
    
    public static boolean flag6;
    public static boolean flag7;
    public static int turnDelay;
    public static int bestMark;
    public static int cooldown;
    public static Image background;
    public static Graphics backBuffer;
    public static boolean canvasDirty;
    public static boolean fFlag;
    public static int pending;
    public static boolean dialogVisible;
    public static String message;
    public static String hintText;
    public static boolean flag9;
    
    private static void stepState() {
        boolean held = (keyState[2] & 16416) != 0;
        switch (meterState) {
            case 0:
                meterState = 1;
                return;
            case 1:
               
                if (held) {
                    heightOffset = 0;
                    
                    offsetX = heightOffset >> 16;

                    if (isSpecialTile(aimVector)) {
                        meterState = 6;
                        redrawBar = true;
                        needsRedraw = true;
                        return;
                    } else {
                        meterState = 4;
                        redrawBar = true;
                        needsRedraw = true;
                        return;
                    }
                } else {
                    boundsMin = getSpeed(true);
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
                        flag7 = false;
                        flag6 = true;
                        return;
                    }
                    return;
                }
            case 4:
                // The pixel offset is taken before this tick's move, so the marker drawn in
                // drawMeter trails offsetX by one tick.
                heightOffset = offsetX >> 16;
                if (held) {
                    meterState = 6;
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
                lowCursor = cursor < 13;
                
                gamePhase = 2;
                computeMove();
                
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
                restartSlot();
                flag7 = false;
                flag6 = true;
                return;
            default:
                return;
        }
    }
    
    private static void drawGradientBar(Graphics g, int x1, int x2) {
        // 70 pixels split into 10 segments of 7 pixels each.
        int barWidth = (x2 - x1) / 10;
        for (int i = 0; i <= 9; i++) {
            // The red channel rises and the green channel falls by 23 per segment, starting from
            // 0x11EE11. At i = 9 this gives red 224 and green 31, and green never borrows into
            // red.
            g.setColor((i * -23 << 8) + (i * 23 << 16) + 1175057);
            g.fillRect(x1 + i * barWidth, barY, barWidth, 8);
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
        drawGradientBar(backBuffer, 45, 115);
        drawTickMarks(backBuffer, 45, 115);

        if (!isSpecialTile(aimVector)) {
            backBuffer.setColor(10526880);
            backBuffer.drawRect(9, barY - 1, 31, 9);
            backBuffer.setColor(2457340);
            backBuffer.fillRect(10, barY, 30, 8);
            
            backBuffer.setColor(16777215);
            backBuffer.fillRect(24, barY, 2, 8);
        }
        if (redrawBar) {
        	redrawBar = !redrawBar;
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
        switch (meterState) {
            case 1:
                graphics.setColor(0);
                start = (cameraZoom >> 16) * 70 / 100 + 45;
                graphics.setClip(start, barY, 115 - start, 8);
                graphics.fillRect(45, barY, 115, 8);
                // The clip must be reset before the marker is drawn, or it would be cut to the
                // blanked region.
                graphics.setClip(0, 0, 128, 128);
                int barStart = (boundsMax >> 16) * 70 / 100 + 45;
                graphics.setColor(16777215);
                graphics.fillRect(barStart - 2, barY, barEnd - barBase, 8);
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
    	if(redrawNeeded){
    		for(int a = 0; a < 18; a++){
    			// Fills every cell with 127, the unplayed marker that updateScore skips.
    			cellA[a] = (byte)127;
    			altRow[a] = (byte)127;
    		}
    		redrawNeeded = false;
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
    			if(levelValue(a) == 3) i++;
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
				int a = levelValue(currentLevel - 1) + deltaA;
				if(a == 1 || deltaA < -2) s = (byte)8;
				else if(deltaA == -2) s = (byte)5;
				else if(deltaA == -1) s = (byte)2;
				else s = (byte)0;
				cellA[x - 1] = s;
				a = levelValue(currentLevel - 1) + deltaB;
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
    
    private static void updateGame() {
        if(dialogVisible && (keyState[2] & 16416) != 0){
        	if(gamePhase == 8 || gamePhase == 15 || gamePhase == 13)
        		hint = 2;
        	else
        		if(!keepAlive)
        			dialogVisible = false;
        }
        if (paused && hoverIndex != 4) {
            if ((keyState[2] & 0) != 0) {
                int slot = getSlotFrame(activeIndex);
                int frame = slot == 0 ? 6 : 0;
                setSlotFrame(activeIndex, frame);
                frameData[activeIndex] = glyphData[frame];
                imageA[activeIndex] = shapeSet2[frame];
                flag6 = true;
            } else if((keyState[2] & 0) == 0 || frameCounter != 0){
            	if(frameCounter > 0 && (keyState[2] & 1022) != 0){
            		int k;
            		// highest pressed digit key
            		for(k = 9; k > 0 && (keyState[2] & 1 << k) == 0; k--);
            		if(frameCounter == 1) deltaA = (byte)(k - levelValue(currentLevel - 1));
            		else if(frameCounter == 2){
            			deltaB = (byte)(k - levelValue(currentLevel - 1));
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
            	for(int a = 0; a < 2; a++) saveAim(a);
            	hoverIndex = 1;
            	resetInput(1);
            	return;
            case 1:
            	
            	if(!flag2){
            		flag2 = true;
            		copyVector(aimVector, startPos);
            		saveAim(activeIndex);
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
	            				saveAim(activeIndex);
	            				activeIndex = next;
	            				restoreAim(next);
	            			} while((ballStates[activeIndex] & 0xf0000000) != 0);
			            	flag6 = true;
			            	tryMerge();
			            	canvasDirty = !fFlag;
	            		}
	            		pendingMove = false;
            		}
            		turnDelay = 10;
    				if(isSlotEmpty(activeIndex)) resetInput(0);
    				placeOnTrack();
    				
    				dirtyView = true;
    				gamePhase = 0;
    				heightOffset = 0;
    				bonus = prevBonus = 0;
    				handlePointerDown(isSpecialTile(aimVector));
    				
            		int msg = -1;
            		if(failed){
            			showMessage(getString(209), null, 0, 15);
            			queueSound(7);
            			return;
            		} else if(isSpecialTile(aimVector)){
            			int a = (counter + 1) - levelValue(currentLevel - 1);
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
            	else if(isSlotActive(activeIndex) && !flag1){
            		flag1 = true;
            		resetCounters();
            		gamePhase = 9;
            	}
            	if (gamePhase == 4){
            		hoverIndex++;
            		
            		if(isSlotEmpty(activeIndex)){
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
            	if(isSlotEmpty(activeIndex) && lastAction == 2 || lastAction == 1){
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
            	if(isSlotEmpty(activeIndex) && isSlotActive(1 - activeIndex) && (ballStates[activeIndex] & 0xf0000000) != 0 && (ballStates[1 - activeIndex] & 0xf0000000) == 0){
            		counter = (byte)pending;
            		ballStates[1 - activeIndex] |= 0xf0000000;
            		deltaB = (byte)(counter - levelValue(currentLevel - 1));
            	}
            	boolean x = false;
            	for(int a = 0; a < 2; a++){
            		if((ballStates[a] & 0x0fffffff) != 7 && (ballStates[a] & 0xf0000000) == 0) x = true;
	            }
            	if(x){
            		saveAim(activeIndex);
            		int a = -1;
            		if((ballStates[0] & 0xf0000000) != 0) a = 0;
            		if((ballStates[1] & 0xf0000000) != 0) a = 1;
            		// In difficulty 0, once one slot has finished and has not merged more often
            		// than the other, both are closed and their deltas come from mergeCount.
            		if(difficulty == 0 && a >= 0 && mergeCount[a] <= mergeCount[1 - a]){
            			ballStates[0] |= 0xf0000000;
            			ballStates[1] |= 0xf0000000;
            			mergeCount[1 - a]++;
            			deltaA = (byte)(mergeCount[0] - levelValue(currentLevel - 1));
            			deltaB = (byte)(mergeCount[1] - levelValue(currentLevel - 1));
            			x = false;
            		}
            	}
            	if(x){
            		pendingMove = true;
                	
                	resetFlags();
                	hoverIndex = 1;
            		if(isSlotEmpty(activeIndex)) resetInput(0);
	            	return;
            	}
            	frameCounter = 0;
            	// flag3 makes the cell update and record happen once per hole, even though case 4
            	// is re-entered every tick.
            	if(!flag3){
            		updateCell();
            		if(gameType == 5) computeCandidates(false, currentLevel);
            		persistRecord(true);
            		flag3 = true;
    			}
	            if(!keepAlive && currentLevel == maxLevel){
	            	int a = compareScores();
	            	int msg = 65536;
	            	String name = "";
	            	if(gameType == 1){
	            		name = getString(38 + stage);
	            		if(isSlotEmpty(0) && isSlotEmpty(1)){
	            			if(a < 0) message = getString(4);
	            			else message = getString(218) + " " + (a == 0 ? "1" : "") + " " + getString(290);
	            		} else {
	            			if(a >= 0 && !isSlotEmpty(a)) {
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
	            		if(a >= 0 && !isSlotEmpty(a)) {
	            			message = getString((ballStates[1] & 0x0fffffff) + 24) + " " + getString(290);
	            			msg = 0;
	            		}
	            		else {
	            			message = getString(a < 0 ? 4 : 289);
	            		}
	            	}
	            	if(gameType == 5){
	            		if(flag9) name = " ";
	            		int b = findFreeSlot();
	            		if(b == 1) message = getString(289);
	            		else {
	            			message = getString(292) + " " + b;
	            			msg = 0;
	            		}
	            	}
	            	queueSound(-2);
	            	if(!flag9) showMessage(name, message, msg, 40);
	            	elapsed = dashPhase;
	            	waitDuration = 40;
	            	// The result screen saves 4 in animTick; case 254 restores it when the wait
	            	// ends.
	            	animTick = hoverIndex;
	            	hoverIndex = 254;
	            	resultShowing = true;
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
                	waitDuration = 0;
                	resetInput(2);
                }
                if(dashPhase - elapsed > waitDuration){
                	hoverIndex = animTick;
                	waitDuration = 0;
                	resultShowing = false;
                }
                return;
            case 255:
                // This only checks for expiry; any key cuts the wait short.
                tickDelay(0, -1, false);
                if(keyState[2] != 0)
                	waitDuration = 0;
                return;
            default:
                return;
        }
        
    }

    private static boolean hasMoveAtLeast(int lim){
    	courseIndex = 0;
    	int curCell = 0;
    	if(isSpecialTile(aimVector)) {
    		curCell = 13;
    		courseIndex = 1;
    	}
    	// This scans the page from cell 14 down. On a hit, cursor is left at the matching cell;
    	// otherwise it is reset to 13 on a special tile or to 0.
    	for(cursor = 14; cursor >= 0; cursor--){
    		if(!isPassable(courseIndex, cursor) && getPageTile(courseIndex, cursor) >= lim) return true;
    	}
    	cursor = curCell;
    	return false;
    }
    
    private static void tryMerge() {
        failed = false;
        // This acts only on an unfinished slot within 3 units of the candidate. It either closes
        // the slot or flags a failure.
        if ((ballStates[activeIndex] & 0xf0000000) == 0 && distanceBetween(startPos, candidate) <= 3) {
            if(isSlotActive(activeIndex) && !fFlag) {
            	copyVector(startPos, candidate);
            	ballStates[activeIndex] |= 0xf0000000;
            	counter++;
            	return;
            }
            
            failed = true;
            flag6 = true;
            cooldown = 0;
            bestMark = cursor;
            flag7 = false;
            handlePointerDown(true);
            focusOn(startPos);	
        }
        
    }

    private static void tickDelay(int d, int m, boolean u){
    	// Starts a wait only if none is already running. m = -1 means the state after the current
    	// one is resumed.
    	if(u && waitDuration == 0){
    		waitDuration = d;
    		elapsed = dashPhase;
    		animTick = m != -1 ? m : hoverIndex + 1;
    		hoverIndex = 255;
    		return;
    	}
    	// The comparison is strict, so the wait outlasts d by one dashPhase step.
    	if(dashPhase - elapsed > waitDuration){
    		if(isSlotEmpty(activeIndex)) resetInput(0);
    		resetFlags();
    		hoverIndex = animTick;
    		waitDuration = 0;
    	}
    }
    
    private static void resetFlags(){
    	flag3 = flag2 = flag1 = false;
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

}
