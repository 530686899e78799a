import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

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

	public static Sprite mainSprite;

	public static Sprite overlaySprite;

	public static String midletVersionKey = "MIDlet-Version";

	public static boolean paused = false;

	public static Graphics graphics;

	public static boolean flagG;

	public static Sprite[] sprites;

	public static boolean ready;

	public static int[] keyState = new int[6];

	public static byte[][] levelData;

	public static GameData gameData;

	public static boolean loaded = false;

	/**
	 * Unit vector along z in 16.16.
	 */
	public static final int[] fixedUnit = {0, 0, kFixedOne};

	public static short[] pathData;

	public static int[] rowStart = new int[38];

	public static int[] rowEnd = new int[38];

	public static byte[] levelBytes;

	public static int currentLevel;

	public static int maxLevel;

	public static int chapter;

	public static int difficulty;

	public static int lastResult;

	public static int gameType;

	public static int[] aimVector = new int[3];

	public static int[] startPos = new int[3];

	public static byte[][] glyphs = new byte[8][18];

	public static int activeIndex;

	public static int cursor;

	public static int courseIndex;

	public static int hint;

	public static boolean failed;

	public static int bestScore;

	public static int[] candidate;

	public static boolean isDragging;

	public static int boundsW;

	public static int boundsH;

	public static int courseCols;

	public static int courseRows;

	public static short[] cellFlags;

	public static int gamePhase;

	public static int[] curPos = new int[3];

	public static int[] tmpDir = new int[3];

	public static int[] nextPos = new int[3];

	public static int hitCount;

	public static int[] ballStates = new int[2];

	public static int[][] ballPositions = new int[2][3];

	public static short[][] ballPaths = new short[2][];

	public static short[][] shapeTables = new short[7][];

	public static byte dirtyMask;

	public static int fineVelocity;

	public static int[] angleTable2 = {87, 100, 100, 71, 0, 100, 0};

	public static int bestTime;

	public static int pathLength;

	public static int bestIndex;

	public static int lastAction;

	public static int ahValue;

	public static int boundsMax;

	public static int cameraZoom;

	public static int barEnd;

	public static int apValue;

	public static int barY;

	public static int barX;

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

	public static short[] alphaMask;

	public static int idleTicks;

	public static int aimAngle;

	public static int angularVelocity;

	public static int toShow;

	public static int pointerTime;

	public static int lowHeight;

	public static int minTouchZ;

	public static int maxTouchZ;

	public static boolean alarmed;

	public static int bestDistance;

	public static boolean fFlag;

	public static boolean canvasDirty;

	public static int[] cursorPos;

	public static int[] endPoint;

	public static boolean inMenu;

	public static int cursorX;

	public static int cursorY;

	public static int flicker;

	public static boolean dirtyView2;

	public static Image background;

	public static Graphics backBuffer;

	public static boolean flag6;

	public static boolean dialogVisible;

	public static int cacheWidth;

	public static int cacheHeight;

	public static boolean overlayVisible;

	public static boolean minimapExpanded;

	public static int nextBase;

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
		if (isLocked()) {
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
			terrainFactor = angleTable2[terrain];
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
		if (isSpecialTile(aimVector)) {
			start = aimVector;
		}
		// Shifting by kFloatShiftSmall returns to alphaMask units so the value can be compared
		// with each grid height.
		int dec = heightAt(start) >> kFloatShiftSmall;
		// This loops through all tiles on the game's map.
		for (int y = 0, index = 0; y < gridHeight; ++y) {
			for (int x = 0; x < gridCols; ++x, ++index) {
				// Only tiles of kind 2 get a slope color.
				if (probeTile(centerX + x * kCellSize, centerY + y * kCellSize) != 2) {
					// Zero means "draw no line" in both draw passes. colorForSlope never returns
					// zero, because every color it builds has 0x80 in the top byte.
					pathCoords[index] = 0;
					continue;
				}
				pathCoords[index] = colorForSlope((dec - (alphaMask[index] & 0xFF)) >> 1);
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
				int factor = alphaMask[index2] - alphaMask[index];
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
				int factor = alphaMask[index2] - alphaMask[index];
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
		int right =  clipMinX + (((courseCols >> 1) - 1) * 16 - 1 << kFixedPoint);
		int top =    clipMinY + (16 << kFixedPoint);
		int bottom = clipMinY + (((courseRows >> 1) - 1) * 16 - 1 << kFixedPoint);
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
				int heightLowerLeft = (alphaMask[indexLowerLeft] >> 2) << kFloatShiftSmall;
				int heightUp = (alphaMask[indexUp] >> 2) << kFloatShiftSmall;
				int heightLeft = (alphaMask[indexLeft] >> 2) << kFloatShiftSmall;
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
			return alphaMask[index] << kFloatShiftSmall;
		}
		int intensity0 = alphaMask[index];
		int intensity1 = alphaMask[index + 1];
		int intensity2 = alphaMask[index + gridCols];
		int intensity3 = alphaMask[index + gridCols + 1];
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
		if ((isSlotEmpty(activeIndex) || !flag6) && !alarmed && lastAction != 3) {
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
					alarmed = true;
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
		fFlag = true;
		// We reset shot parameters.
		aimAngle = angleOf(cursorPos[0] - startPos[0],
			cursorPos[1] - startPos[1]);
		angularVelocity = 0;
		toShow = 0;
		int length = distance(startPos, cursorPos);
		length >>= kFixedPoint;
		scanRowGaps(length);
		dirtyView2 = true;
		idleTicks = 0;
		if (gamePhase != kModeWin) {
			updateSlot();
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
			gridwidth = courseCols;
			gridheight = courseRows;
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
		overlayVisible = minimapExpanded &&
				 !isDragging &&
				 gamePhase != kModeWin &&
				 gamePhase != kModeHelpScreen;
		// Hides the overlay when a ball lies inside it.
		if (!overlayVisible) {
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
			int ox = nextBase - cacheWidth - 2;
			int oy = kOverlayY - (cacheHeight >> 1) - 2;
			int ow = cacheWidth + 2 * kOverlayX;
			int oh = cacheHeight + 2 * kOverlayX;
			if (overlapsRect(ballX - (ballWidth >> 1),
				ballY - (ballHeight >> 1), ballWidth, ballHeight, ox, oy, ow, oh)) {
				overlayVisible = false;
				return;
			}
		}
	}

	private static void adjustPanelPosition() {
		if (!overlayVisible) {
			return;
		}
		int screenX = toScreenX(cursorPos[0]);
		int kThresh = kScreenWidth >> 1;
		// The panel moves left once the cursor x passes 69, moves right below 59, and stays put in
		// between. With kOverlayX + cacheWidth the box starts at x 0; with 126 it ends at 128, the
		// screen edge.
		if (screenX > kThresh + 5) {
			nextBase = kOverlayX + cacheWidth;
		} else if (screenX < kThresh - 5) {
			nextBase = 126;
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
			toShow = 0;
			dirtyView = true;
			fFlag = true;
			dirtyView2 = true;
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
			toShow = 0;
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
			flicker = 0;
			cameraZoom = 0;
			ahValue = 0;
			barY = 114;
			barX = 23;
			// Updates the force gauge range.
			long force = (longDistance(aimVector, cursorPos) >> 1) + 65536L;
			long gaugeLimit = getLimit(courseIndex, cursor);
			if (force >= gaugeLimit << kFixedPoint) {
				boundsMax = 100 << kFixedPoint;
			} else {
				// Percentage of the limit.
				boundsMax = (int)((force * 100L) / gaugeLimit);
			}
			barEnd = ((boundsMax >> kFixedPoint) * 84) / 100 + 1;
			apValue = barEnd - 2;
			// Caps the bar at 84 pixels and takes the excess off apValue. The next step keeps
			// apValue from going below zero.
			if ((barEnd > 84)) {
				apValue -= barEnd - 84;
				barEnd = 84;
			}
			if (apValue < 0) {
				barEnd += -apValue;
				apValue = 0;
			}
			canvasDirty = false;
			fFlag = true;
			dialogVisible = false;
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
			toShow += 1;
			if (toShow > kDragVelY) {
				toShow = kDragVelY;
			}
		} else if ((keyState[1] & 0x900) != 0) {
			toShow -= 1;
			if (toShow < -kDragVelY) {
				toShow = -kDragVelY;
			}
		} else {
			toShow = 0;
		}
		// Toggles the overlay; not available while dragging.
		if (!isDragging && (keyState[2] & 2) != 0) {
			minimapExpanded = !minimapExpanded;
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
}
