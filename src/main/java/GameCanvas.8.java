import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Sprite textRenderer;
	public static Sprite audio;
	public static int frameCounter;
	public static Graphics graphics;
	public static Sprite[] sprites;
	public static boolean paused2;
	public static boolean loaded = false;
	public static boolean ready = false;
	public static int[] lineX = new int[38];
	public static int[] entityY = new int[38];
	public static int[] entityState = new int[38];
	public static int lastCheckpoint = -1;
	public static int[] aimVector = new int[3];
	public static int[] startPos = new int[3];
	public static int activeIndex;
	public static int cursor;
	public static int courseIndex;
	public static boolean failed;
	public static int[] candidates;
	public static int[] candidate;
	public static boolean flagN;
	public static boolean isDragging;
	// map size in tiles when isDragging is off
	public static int boundsW;
	public static int boundsH;
	// map size in tiles when isDragging is on
	public static int courseCols;
	public static int courseRows;
	// tile index for each cell
	public static byte[] tileIndex;
	public static Sprite levelData;
	public static byte[] maskIndex;
	// packed 2-bit tile transforms, four cells per byte
	public static byte[] tileAttrs;
	public static byte[] maskFlags;
	public static int[] curPos = new int[3];
	public static int[] nextPos = new int[3];
	public static int[] ballStates = new int[2];
	public static short[] slotFrames = new short[2];
	public static short[][] glyphData = new short[7][];
	public static int distance;
	public static int phase;
	public static int speed;
	public static int bestTime;
	public static int maxDistance;
	public static int hitCount2;
	public static byte aimHint;
	public static int boostTimer;
	public static int[][] history = new int[1000][];
	public static int pathLength;
	public static int bestIndex;
	public static int pathLen;
	public static int lastAction;
	public static int actionCount;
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
	public static boolean dirtyView2;
	public static Image background;
	public static Graphics backBuffer;
	public static int[][] candidateTable;
	public static int[][] weights;
	public static byte[] moveTable;
	public static int[][] pathCounters;
	public static int[] pathDirs;
	public static int[] pathIndexes;
	public static int[] pathTargets;
	public static boolean found;
	public static boolean flag6;
	public static boolean hintDone;
	public static boolean flag7;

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
			String label = new StringBuffer().append(getString(164 + cursor)).append("-").append(getPageSprite(courseIndex, cursor)).append(" ").append(getString(1))
					.toString();
			textRenderer.drawString(graphics, label, 12, 127, 36);
			if (cueIndex >= 0) {
				textRenderer.drawString(graphics, getString(cueIndex), 46, 117, 33);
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
			textRenderer.drawString(graphics, getString(155 + tile), 127, 127, 40);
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
			if (index < 0 || index >= courseCols * courseRows) {
				return;
			}
			tile = maskIndex[index] & 255;
			attrs = maskFlags;
		}
		// two bits per cell, four cells per byte, highest bits first
		int rot = attrs[index >> 2] >> 6 - ((index & 3) << 1) & 3;
		levelData.drawTransformed(g, tile, x, y, rot);
	}

	private static void centerView(int px, int py) {
		int cols = isDragging ? courseCols : boundsW;
		int rows = isDragging ? courseRows : boundsH;
		boolean done;
		if (!(done = dirtyView2)) {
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
		dirtyView2 = false;
		lastX = px;
		lastY = py;
	}

	private static void redrawRegion(int x, int y, int width, int height) {
		int cols = isDragging ? courseCols : boundsW;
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
		pathDirs[21] = pathIndexes[activeIndex] & 255;
		pathDirs[4] = (pathIndexes[activeIndex] >> 8) & 255;
		pathDirs[6] = ballStates[activeIndex] - 1;
		pathDirs[7] = 0;
		findCandidate(0);
		copyVector(pathTargets, candidateTable[pathDirs[4]]);
		pathIndexes[activeIndex] = (pathDirs[4] << 8) + (pathIndexes[activeIndex] & 255);
		flagN = false;
		// pathDirs[7] is the search phase: 0 after reset, 1 after initSearch, 2 after startSearch,
		// 3 when done.
		flag6 = !flag7;
		hintDone = false;
	}

	private static void findCandidate(int start) {
		// Takes the first candidate from start on that is nearer than the limit. If none is,
		// pathDirs[4] keeps its value.
		int limit = speedAtDistance(0, 0, scaleByTerrain(100));
		for (int i = start; i < candidateTable.length; i++) {
			int cost;
			if ((cost = distanceBetween(candidateTable[i], startPos)) < limit) {
				pathDirs[4] = i;
				return;
			}
		}
	}

	private static void initSearch() {
		// 10000 marks no landing found yet. pathDirs[9] is the tolerance in 16.16, except for
		// candidate 0, which uses weights[...][1] unshifted.
		pathDirs[5] = 10000;
		pathDirs[19] = 0;
		pathDirs[8] = distanceBetween(startPos, candidateTable[pathDirs[4]]);
		pathDirs[9] = weights[pathDirs[6]][0] << 16;
		if (pathDirs[4] == 0) { pathDirs[9] = weights[pathDirs[6]][1]; }
		pathDirs[10] = 0;
		pathDirs[11] = 12;
		pathDirs[7] = 1;
		found = false;
	}

	private static void stepSearch() {
		int startCount = pathDirs[19];
		boolean stop = false;
		while (pathDirs[10] <= pathDirs[11] && !stop) {
			int step = pathDirs[10];
			stop = tryMove(pathDirs[8], pathDirs[9], pathDirs[4], 0, step);
			pathDirs[10]++;
			// Stops after more than one simulation in one call. All state lives in pathDirs, so
			// the next call resumes at pathDirs[10].
			if (pathDirs[19] - startCount > 1) {
				break;
			}
		}
		if (pathDirs[10] > pathDirs[11] || stop) {
			if (!found) {
				// pathDirs[21], the low byte of pathIndexes, bounds how far the candidate index
				// may advance. Once it is passed, the shot falls back to the current candidate
				// with step 12.
				if (pathDirs[4] < pathDirs[21]) {
					pathDirs[4]++;
					findCandidate(pathDirs[4]);
					initSearch();
					pathDirs[11] = 12;
					return;
				}
				copyVector(pathTargets, candidateTable[pathDirs[4]]);
				pathDirs[1] = 12;
			}
			pathDirs[7] = 3;
		}
	}

	private static void startSearch() {
		pathDirs[2] = 1;
		pathDirs[4] = 0;
		int cost = distanceBetween(startPos, candidateTable[0]);
		pathDirs[1] = 14;
		if (cost > getPageTile(1, 14)) {
			pathDirs[1] = 13;
		}
		pathDirs[3] = fixedMul(100 << 16, cost << 16);
		pathDirs[3] = fixedDiv(getPageTile(1, pathDirs[1]) << 16, pathDirs[3]);
		pathDirs[3] += 10;
		pathDirs[3] = Math.min(100, pathDirs[3] >> 16);
		// Shot strength is kept within 20..100.
		pathDirs[3] = Math.max(20, pathDirs[3]);
		distance = angleOf(candidateTable[0][0] - startPos[0], candidateTable[0][1] - startPos[1]);
		lastAction = simulateStep(pathDirs[2], pathDirs[1], pathDirs[3], startPos, distance, false, false, false, false, false, false);
		if (lastAction == 3) {
			pathDirs[7] = 3;
			return;
		}
		copyVector(curPos, history[pathLength - 1]);
		subVector(curPos, startPos);
		copyVector(nextPos, candidateTable[0]);
		subVector(nextPos, startPos);
		// Scaling by 360 >> 12 turns 4096 units into degrees, so 1024 becomes 90.
		pathDirs[15] = angleOf(nextPos[0], nextPos[1]) * 360 >> 12;
		pathDirs[16] = angleOf(curPos[0], curPos[1]) * 360 >> 12;
		int delta;
		// Wraps the bearing difference into -180..180. The sweep then runs from min(0, delta) up
		// to max(0, delta).
		if ((delta = pathDirs[16] - pathDirs[15]) > 180) { delta -= 360; }
		if (delta < -180) { delta += 360; }
		pathDirs[12] = Math.min(0, delta);
		pathDirs[13] = Math.max(0, delta);
		pathDirs[14] = pathDirs[12];
		pathDirs[18] = pathDirs[12];
		copyVector(pathTargets, candidateTable[0]);
		pathDirs[17] = 10000;
		pathDirs[7] = 2;
	}

	private static void refineAngle() {
		// At most five one-degree trials per call. The angle whose landing bearing is nearest
		// candidate 0's bearing is kept in pathDirs[14].
		for (int iter = 0; iter < 5 && pathDirs[18] <= pathDirs[13]; iter++) {
			copyVector(curPos, pathTargets);
			subVector(curPos, startPos);
			rotateVector(curPos, pathDirs[18]);
			addVector(curPos, startPos);
			distance = angleOf(curPos[0] - startPos[0], curPos[1] - startPos[1]);
			lastAction = simulateStep(pathDirs[2], pathDirs[1], pathDirs[3], startPos, distance, false, false, false, false, false, false);
			if (lastAction == 3) {
				pathDirs[14] = pathDirs[18];
				break;
			}
			copyVector(curPos, history[pathLength - 1]);
			subVector(curPos, startPos);
			copyVector(nextPos, candidateTable[0]);
			subVector(nextPos, startPos);
			pathDirs[15] = angleOf(nextPos[0], nextPos[1]) * 360 >> 12;
			pathDirs[16] = angleOf(curPos[0], curPos[1]) * 360 >> 12;
			int absDiff;
			if ((absDiff = Math.abs(pathDirs[16] - pathDirs[15])) < pathDirs[17]) {
				pathDirs[14] = pathDirs[18];
				pathDirs[17] = absDiff;
			}
			pathDirs[18]++;
		}
		// The sweep ends on result 3 or once the range is covered. The target is then rotated by
		// the best angle found, and the phase moves to 3.
		if (lastAction == 3 || pathDirs[18] >= pathDirs[13]) {
			subVector(pathTargets, startPos);
			rotateVector(pathTargets, pathDirs[14]);
			addVector(pathTargets, startPos);
			pathDirs[7] = 3;
		}
	}

	private static void applyMove() {
		cursor = pathDirs[1];
		courseIndex = pathDirs[2];
		int tile = tileTypeAt(startPos[0] >> 16, startPos[1] >> 16);
		int off = 0;
		int mask = 1;
		int kind;
		if (tile == 2) {
			kind = (slotFrames[activeIndex] >> 12) & 15;
			off = 4;
			mask = 3;
		} else if (tile == 0 || tile == 3) {
			kind = getSlotFlags(activeIndex);
			off = 2;
			mask = 2;
			scoreFor(pathDirs[3]);
		} else {
			kind = getSlotAnim(activeIndex);
		}
		if (tile == 2 && pathCounters[activeIndex][0] == 2 || pathCounters[activeIndex][2] > 0) {
			kind = 6;
		}
		// Six bytes per kind, with a pair at offset 0, 2 or 4 chosen by the start tile. Both
		// values are halved.
		byte lo = moveTable[kind * 6 + off];
		byte hi = moveTable[kind * 6 + off + 1];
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
		subVector(pathTargets, startPos);
		rotateVector(pathTargets, delta);
		addVector(pathTargets, startPos);
		distance = angleOf(pathTargets[0] - startPos[0], pathTargets[1] - startPos[1]);
		lastAction = simulateStep(pathDirs[2], pathDirs[1], pathDirs[3], startPos, distance, false, false, false, false, false, false);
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
			target = pathIndexes;
			slot = activeIndex;
			countVal = pathDirs[4];
			addVal = pathIndexes[activeIndex] & 65280;
		} else {
			target = pathCounters[activeIndex];
			slot = 2;
			countVal = target[slot];
			addVal = 1;
		}
		target[slot] = countVal + addVal;
	}

	private static boolean tryMove(int target, int tolerance, int index, int lane, int step) {
		int dist = searchDistance(startPos, candidateTable[index], target << 16, lane, step, tolerance);
		pathDirs[20]++;
		copyVector(curPos, history[pathLength - 1]);
		if (lastAction == 2 || lastAction == 1) { return false; }
		int kind;
		if ((kind = getTileKind(curPos)) == 3) {
			return false;
		}
		int cost = distanceBetween(candidate, curPos);
		// Keeps the landing closest to candidate. A landing on kind 1 or 2 ends the search at
		// once.
		if (pathDirs[5] > cost) {
			pathDirs[5] = cost;
			pathDirs[1] = step;
			pathDirs[2] = lane;
			pathDirs[3] = dist;
			found = true;
			copyVector(pathTargets, candidateTable[index]);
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
		int cur = pathDirs[3];
		int result;
		do {
			result = cur;
			distance = angleOf(to[0] - from[0], to[1] - from[1]);
			simulateStep(lane, step, cur, from, distance, false, false, false, false, false, false);
			pathDirs[19]++;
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

}
