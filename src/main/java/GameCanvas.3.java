import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends FullCanvas
implements Runnable {
	public static SpriteData spriteSet;
	public static String textBuffer;
	public static int loadWait;
	public static int posX;
	public static int posY;
	public static int[] keyMasks = {262144, 524288, 2, 8, 2, 8, 524288};
	public static int frameCount;
	public static Graphics graphics;
	public static boolean running;
	public static long lastTime;
	public static boolean paused;
	public static boolean press = false;
	public static int[] keyStatus = new int[6];
	public static byte[][] dataBlocks;
	public static short[] stageValues;
	public static Engine engine;
	public static boolean loaded = false;
	public static Random random = new Random();
	public static final int[] fixedUnit = {0, 0, 65536};
	public static short[] shortTable;
	public static int[] eventStack = new int[38];
	public static int[] eventValueStack = new int[38];
	public static int[] stack_x = new int[38];
	public static int[] stack_y = new int[38];
	public static int[] stack_type = new int[38];
	public static boolean dirty;
	public static byte[] levelBadges;
	public static byte[] hardLevelMap;
	public static int difficulty = 0;
	public static int lastBadge = -1;
	public static int gameMode;
	public static int chapter;
	public static int stage;
	public static int goal;
	public static int levelIndex;
	public static int round;
	public static int roundCount;
	public static int roundsPlayed;
	public static byte[] levelPointScores_c = new byte[18];
	public static byte[] levelPointScores_jr = new byte[18];
	public static int[] ballPos = new int[3];
	public static int[] startPos = new int[3];
	public static int selection;
	public static int currentPlayer;
	public static byte resultCode;
	public static int selectedColumn;
	public static int selectedRow;
	public static int messageTimer;
	public static boolean mapReady;
	public static int mapWidth;
	public static int mapHeight;
	public static int[] spawnPoint;
	public static int[] targetPoint;
	public static int[] segments = new int[40];
	public static int segmentCount;
	public static int nextRound;
	public static int boundsW;
	public static int boundsH;
	public static int overlayCols;
	public static int overlayRows;
	public static byte[] tileMap;
	public static SpriteData tileSprites;
	public static short[] tileMasks;
	public static byte[] tileFlags;
	public static byte[] overlayMap;
	public static byte[] tileAttrs;
	public static byte[] overlayAttrs;
	public static byte[] zoneIndex;
	public static int[] zoneCoords;
	public static int screenState;
	public static int resultStep;
	public static int[] ballTypes = new int[2];
	public static int[][] playerVectors = new int[2][3];
	public static byte[] playerFlags = new byte[2];
	public static short[] playerAttrs = new short[2];
	public static short[][] playerPower = new short[2][];
	public static short[][] playerSpin = new short[2][];
	public static short[][] spinTables = new short[7][];
	public static short[][] powerTables = new short[7][];
	public static byte hitCount;
	public static boolean completionShown;
	public static short[] ballPresets;
	public static short[] strengthTable;
	public static int[] frictionNormal;
	public static int[] frictionRough;
	public static int upgrades;
	public static int badgeBits;
	public static int clearedBits;
	public static byte[] levelData;
	public static byte[] heightData;
	public static int readPos;
	public static boolean loadFinished;
	public static int[] baseTable;
	public static byte[] blockedFlags;
	public static int bonusPoints;
	public static int shotPower;
	public static int shotAngle;
	public static int aimStep;
	public static int rankPosition;
	public static boolean levelStarted;
	public static int selectedItem;
	public static int extraCount;
	public static int minVectorX;
	public static int minVectorY;
	public static int centerX;
	public static int centerY;
	public static int gridCols;
	public static int gridRows;
	public static int[] normals;
	public static int[] gridExtra;
	public static short[] depthMap;
	public static String levelName;
	public static Image backgroundImage;
	public static int[][] waypoints;
	public static int[][] trailPoints;
	public static int trailHead;
	public static int trailTail;
	public static byte[] layoutIndex;
	public static short[] layoutValues;
	public static boolean allCleared;
	public static int[] savedState;
	public static boolean continuing;
	public static byte[] stageRewards;
	public static byte[] levelSettings;
	public static int bestBallType;
	public static int badgeTier;
	public static int bestGoal;
	public static byte tutorialState;
	public static short[] textIndex;
	public static String infoText;
	public static String helpText;
	public static String[] menuLabels;
	public static byte[] ranks;
	public static String[] helpLines;
	public static boolean practiceMode;
	public static String resultText;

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
		int localX = x - (minVectorX >> 16);
		int localY = y - (minVectorY >> 16);
		// The overlay is sampled at double resolution, so each 16-pixel overlay tile covers 8
		// screen pixels; e.g. localX 10 becomes px 20, tile column 1, bit column 4.
		if (localX >= 0 && localY >= 0 && localX < (overlayCols >> 1) * 16 && localY < (overlayRows >> 1) * 16) {
			int px = localX << 1;
			int py = localY << 1;
			int cell = (px >> 4) + (py >> 4) * overlayCols;
			int tile = overlayMap[cell] & 0xff;
			// Bit 7 of the tile flags marks a slope tile, which reports kind 1 as a whole without
			// a mask lookup.
			if ((tileFlags[tile] & 0x80) != 0) {
				return 1;
			}
			int bitX = px & 0xf;
			int bitY = py & 0xf;
			// Flip bits are packed four cells per byte, first cell in the top two bits: cell&3 of
			// 0 shifts by 6, of 3 by 0. Bit 0 mirrors X, bit 1 mirrors Y.
			int flip = (overlayAttrs[cell >> 2] >> (6 - ((cell & 3) << 1))) & 3;
			if ((flip & 1) != 0) {
				bitX = 16 - bitX - 1;
			}
			if ((flip & 2) != 0) {
				bitY = 16 - bitY - 1;
			}
			// Bit 15 of a mask row is the leftmost pixel. A clear bit takes the kind from the low
			// nibble of the flags, a set bit from the high nibble.
			if ((tileMasks[(tile << 4) + bitY] & 32768 >> bitX) == 0) {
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
		if ((overlay = overlayTileType(x - ((x - (minVectorX >> 16)) >> 3), y - ((y - (minVectorY >> 16)) >> 3))) >= 0) {
			return overlay;
		}
		int cell;
		// A negative or too-large cell index falls back to kind 6, like getTileKind outside the
		// map.
		if ((cell = (x >> 4) + (y >> 4) * boundsW) >= 0 && cell < tileMap.length) {
			int tile = tileMap[cell] & 0xff;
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
			if ((tileMasks[(tile << 4) + bitY] & 32768 >> bitX) == 0) {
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
					setVector(vector, FIX16_16_MUL(normals[normalIndex + 0], 0), FIX16_16_MUL(normals[normalIndex + 1], 0), normals[normalIndex + 2]);
					normalizeVector(vector);
					return;
				}
			} else {
				int tile = tileMap[cell] & 0xff;
				if ((tileFlags[tile] & 0x80) != 0) {
					// Slope normals come from zoneIndex at twice the slope number, plus one when
					// the cell has any flip bit set.
					int slope = (tileFlags[tile] & 0x7f) << 1;
					if (((tileAttrs[cell >> 2] >> (6 - ((cell & 3) << 1))) & 3) != 0) {
						slope++;
					}
					int coord = zoneIndex[slope] * 3;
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
		return value[0] >= 0 && value[1] >= 0 && value[0] < mapWidth && value[1] < mapHeight;
	}

	private static int findFreeSlot() {
		computeRanking();
		int slot = 1;
		// The last unranked entry wins, not the first; it stays 1 when every one of the 8 ranks is
		// set.
		for (int i = 0; i < 8; i++) {
			if (ranks[i] == 0) {
				slot = i + 1;
			}
		}
		return slot;
	}

	// Shows the end-of-round messages one step at a time
	private static void updateResults() {
		// A negative timer means the current step has not run yet. Each step either arms the timer
		// to show something or leaves it negative so the step passes at once.
		if (messageTimer < 0) {
			switch (resultStep) {
				case 1: {
					int row = levelIndex / 6;
					// Each chapter owns one byte of bits with six stages used, so levelIndex 8
					// maps to bit 10.
					int bit = 1 << (levelIndex - row * 6 + (row << 3));
					if ((clearedBits & bit) != 0) {
						break;
					}
					clearedBits |= bit;
					byte reward;
					if ((reward = stageRewards[stage + 12]) != 0) {
						int shift = 4 * (reward - 1);
						// Upgrades keep one 4-bit field per reward kind; a field already at 6 or
						// more gets nothing.
						if (((upgrades & (15 << shift)) >> shift) < 6) {
							upgrades += 2 << shift;
							showMessage(getText(121 + reward - 1),
									new StringBuffer().append(getText(124)).append(" ").append(getText(197 + reward - 1))
									.append(" +1").toString(), 0, 25);
							messageTimer = 25;
						}
					}
					break;
				}
				case 2: {
					if (practiceMode || chapter != 0 || stage != 5 || tutorialState == 2) {
						break;
					}
					tutorialState = 2;
					String title = getText(282);
					showMessage(getText(88), title, 65536, 60);
					messageTimer = 30;
					break;
				}
				case 3:
				case 4: {
					if (practiceMode) {
						break;
					}
					byte badge;
					int tier = (badge = levelBadges[levelIndex]) / 6;
					int index = badge - tier * 6;
					int bit = 1 << (index + (tier << 3));
					if (tier <= 1 && (badgeBits & bit) == 0) {
						lastBadge = badge;
						messageTimer = 60;
						if (tier > badgeTier) {
							badgeTier = tier;
						}
						showBadge(tier, index);
					}
					badgeBits |= bit;
					break;
				}
				case 5:
					if (practiceMode || bestGoal >= goal) {
						break;
					}
					bestGoal = goal;
					messageTimer = 60;
					break;
				case 6: {
					if (practiceMode) {
						break;
					}
					int ballType = ballTypes[1] & 0xfffffff;
					if (bestBallType < ballType) {
						bestBallType = ballType;
						messageTimer = 60;
						String title = getText(282);
						showMessage(new StringBuffer().append(getText(25 + ballType - 1)).append(getText(283)).toString(), title, 65536,
								55);
					}
					break;
				}
				case 7:
					// 16191 is 0x3F3F: all six stages of chapters 0 and 1 cleared.
					if (practiceMode || clearedBits != 16191 || completionShown) {
						break;
					}
					allCleared = true;
					messageTimer = 60;
					showMessage(getText(293), getText(294), 65536, 55);
					completionShown = true;
					saveProgress(true);
					break;
				default:
					break;
			}
		}
		// The keys in mask 0x4020 skip the message currently shown.
		if ((keyStatus[2] & 0x4020) != 0) {
			messageTimer = -1;
		}
		messageTimer--;
		if (messageTimer < 0) {
			// Step order differs by mode. Mode 5 runs 0,1,2,3 then jumps to 7; other modes skip 3
			// and run 4,5,6,7. The resultStep++ below adds one to each value set here.
			switch (resultStep) {
				case 2:
					if (gameMode != 5) {
						resultStep = 3;
					}
					break;
				case 3:
				case 6:
					resultStep = 6;
					break;
				case 7:
					finishRound();
					break;
				default:
					break;
			}
			if (resultStep == 0) {
				boolean keepResults = false;
				// On the last round the results screen stays when mode 4 has no winner or the
				// winner has no ball, and in mode 5 when findFreeSlot gives 1.
				if (round == roundCount) {
					if (gameMode == 4) {
						int winner;
						keepResults = !((winner = findWinner()) >= 0 && (ballTypes[winner] & 0xfffffff) != 0);
					}
					if (gameMode == 5) {
						keepResults = findFreeSlot() == 1;
					}
				}
				if (!keepResults) {
					finishRound();
				}
			}
			resultStep++;
			messageTimer = -1;
			changeState(5);
		}
	}

	private static void finishRound() {
		if (round != roundCount) {
			nextRound = round;
			if (stage == 2) {
				// In stage 2, rounds up to 6 jump to a random round from 7 to 12, and later ones
				// jump straight to the last round.
				nextRound = round <= 6 ? randomRange(7, 12) : roundCount;
			} else if (stage == 4) {
				// jump past the next round of type 3, if there is one
				for (int r1 = round; r1 < 18; r1++) {
					if (stageType(r1) == 3) {
						nextRound = r1 + 1;
						break;
					}
				}
			} else {
				nextRound = nextRound + 1;
			}
			setupRound();
			// Written after setupRound so the saved state holds the round that was just set up.
			savedState[6] = nextRound;
		} else {
			continuing = false;
		}
		saveProgress(true);
		screenState = 7;
		resetTurn();
		selectedItem = -1;
		initRound();
		changeState(1);
	}

	private static void showBadge(int tier, int index) {
		String title = getText(282);
		String name = null;
		switch (tier) {
			case 0:
				name = getText(237 + index);
				break;
			case 1:
				name = getText(249 + index);
				break;
			case 2:
				name = getText(261 + index);
				break;
			default:
				break;
		}
		showMessage(new StringBuffer().append(name).append(getText(284)).toString(), title, 65536, 55);
	}

	// Returns the winning player, or -1 on a draw; 127 marks an unplayed hole
	private static int findWinner() {
		// Scores are signed bytes; 127 marks an unplayed hole and adds nothing.
		int totalA = 0;
		int totalB = 0;
		for (int i = 0; i < 18; i++) {
			totalA += levelPointScores_c[i] == 127 ? (byte) 0 : levelPointScores_c[i];
			totalB += levelPointScores_jr[i] == 127 ? (byte) 0 : levelPointScores_jr[i];
		}
		if (totalA == totalB) {
			return -1;
		}
		// Goal 1 means the lower total wins; every other goal means the higher total wins.
		switch (goal) {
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
		levelIndex = chapterIndex * 6 + stageIndex;
		resetLevel();
		int settings = levelIndex << 1;
		levelStarted = true;
		lastBadge = -1;
		ballTypes[0] = 0;
		chapter = chapterIndex;
		stage = stageIndex;
		practiceMode = false;
		// levelSettings holds two bytes per level, ball type then goal. Ball type 0 selects mode 5
		// with ball type 7 and goal 1.
		setGameMode(levelSettings[settings] == 0 ? 5 : 4);
		resetPlayers();
		if (levelSettings[settings] == 0) {
			ballTypes[1] = 7;
			goal = 1;
			markRound(true, round);
		} else {
			ballTypes[1] = levelSettings[settings];
			goal = levelSettings[settings + 1];
		}
		stopSound();
		playSound(3);
		roundsPlayed = 0;
		setupRound();
	}

	private static int powerLevel(int player) {
		// playerAttrs packs three 4-bit levels: power in bits 0-3, spin in 4-7, grip in 8-11. For
		// example, 0x0321 gives power 1, spin 2, grip 3.
		return playerAttrs[player] >> 0 & 0xf;
	}

	private static int spinLevel(int player) {
		return playerAttrs[player] >> 4 & 0xf;
	}

	private static int gripLevel(int player) {
		return playerAttrs[player] >> 8 & 0xf;
	}

	private static void setPowerLevel(int player, int value) {
		// Only the power nibble is replaced; spin and grip are kept.
		playerAttrs[player] = (short) (playerAttrs[player] & 0xfff0 | value & 0xf);
	}

	private static int groundFriction(boolean flag) {
		int kind;
		if ((kind = tileTypeAt(ballPos[0] >> 16, ballPos[1] >> 16)) == 0) {
			return frictionNormal[gripLevel(currentPlayer)];
		}
		if (kind == 3) {
			return frictionRough[gripLevel(currentPlayer)];
		}
		// Kinds other than 0 and 3 use a fixed friction of 10240 (0.15625 in 16.16), whatever the
		// grip.
		return 10240;
	}

	private static void resetPlayer(int player) {
		// The top four bits of a ball type are flags, cleared here before the type is read.
		ballTypes[player] &= 0xfffffff;
		int type;
		if ((type = ballTypes[player]) == 0) {
			// Type 0 takes the upgrade nibbles as its attributes, truncated to 16 bits. Type 7
			// keeps whatever attributes it already had.
			playerAttrs[player] = (short) upgrades;
		} else if (type != 7) {
			playerAttrs[player] = ballPresets[difficulty * 6 + (type - 1)];
		}
		hitCount = 0;
		playerFlags[player] = 0;
	}

	private static int powerAt(int row, int col) {
		return playerPower[currentPlayer][row * 15 + col];
	}

	private static int spinAt(int row, int col) {
		return playerSpin[currentPlayer][row * 15 + col];
	}

	private static int scaledBase(int row, int col) {
		short factor = strengthTable[row + 2 * powerLevel(currentPlayer)];
		// The factor is 8.8 fixed point, so 384 scales the base by 1.5. Two strength entries per
		// power level mean row is 0 or 1.
		return baseTable[row * 15 + col] * factor >> 8;
	}

	private static boolean hasNoBall(int player) {
		return (ballTypes[player] & 0xfffffff) == 0;
	}

	private static boolean hasBall(int player) {
		// Only 1 to 6 count, so type 7 and any value with flag bits set are excluded.
		return ballTypes[player] >= 1 && ballTypes[player] <= 6;
	}

	// Builds one 16-bit collision row per tile line from the mask sprite
	private static void loadTileMasks() {
		SpriteData data = new SpriteData();
		data.load(readEntry(1), 0);
		releaseEntry(1);
		System.gc();
		tileMasks = new short[16 * data.frameCount];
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
					tileMasks[dst + line] = (short) (~low & 0xff | (~high & 0xff) << 8);
				} else {
					tileMasks[dst + line] = (short) (low & 0xff | (high & 0xff) << 8);
				}
			}
		}
		System.gc();
	}

	// Little-endian 16-bit value from the level data stream
	private static short readShort() {
		// Low byte first, which relies on Java's left-to-right evaluation of the two readPos++;
		// bytes 0x34, 0x12 give 0x1234.
		return (short) ((levelData[readPos++] & 0xff) + ((levelData[readPos++] & 0xff) << 8));
	}

	private static void loadLevelPart(int level, int part) {
		switch (part) {
			case 0: {
				openArchive(new StringBuffer().append("/h").append(level / 9).toString());
				// Nine levels per archive, each with six entries in the order tile map, level
				// data, height data, overlay map, tile attributes, overlay attributes.
				int base = level % 9 * 6;
				tileMap = readEntry(0 + base);
				tileAttrs = readEntry(4 + base);
				levelData = readEntry(1 + base);
				heightData = readEntry(2 + base);
				overlayMap = readEntry(3 + base);
				overlayAttrs = readEntry(5 + base);
				closeArchive();
				return;
			}
			case 1:
				// Width and height sit in the third- and second-to-last bytes of each map, so part
				// 0 must have run first.
				boundsW = tileMap[tileMap.length - 3] & 0xff;
				boundsH = tileMap[tileMap.length - 2] & 0xff;
				overlayCols = overlayMap[overlayMap.length - 3] & 0xff;
				overlayRows = overlayMap[overlayMap.length - 2] & 0xff;
				return;
			case 2: {
				openArchive("/m");
				tileFlags = readEntry(2);
				releaseEntry(2);
				tileSprites = new SpriteData();
				tileSprites.load(readEntry(0), 0);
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
				mapWidth = boundsW * 16 * 65536;
				mapHeight = boundsH * 16 * 65536;
				readPos = 0;
				targetPoint = new int[3];
				targetPoint[0] = scaleValue(readShort() << 16);
				targetPoint[1] = scaleValue(readShort() << 16);
				spawnPoint = new int[3];
				spawnPoint[0] = scaleValue(readShort() << 16);
				spawnPoint[1] = scaleValue(readShort() << 16);
				minVectorX = scaleValue(readShort() << 16);
				minVectorY = scaleValue(readShort() << 16);
				centerX = scaleValue(readShort());
				centerY = scaleValue(readShort());
				gridCols = levelData[readPos++];
				gridRows = levelData[readPos++];
				int count;
				waypoints = new int[count = levelData[readPos++] & 0xff][];
				for (int i = 0; i < count; i++) {
					waypoints[i] = new int[3];
					waypoints[i][0] = scaleValue(readShort() << 16);
					waypoints[i][1] = scaleValue(readShort() << 16);
					waypoints[i][2] = 0;
				}
				// The first waypoint is always replaced by the target, so the stream must hold at
				// least one.
				copyVector(waypoints[0], targetPoint);
				segmentCount = levelData[readPos++] & 0xff;
				// The segments array holds at most 10 entries of four values each.
				for (int i = 0; i < segmentCount; i++) {
					segments[(i << 2) + 0] = scaleValue(readShort() << 16);
					segments[(i << 2) + 1] = scaleValue(readShort() << 16);
					segments[(i << 2) + 2] = scaleValue(readShort() << 16);
					segments[(i << 2) + 3] = scaleValue(readShort() << 16);
				}
				depthMap = new short[gridCols * gridRows];
				for (int i = 0; i < depthMap.length; i++) {
					// Heights are stored inverted; depth is 255 minus the byte.
					depthMap[i] = (short) (255 - (heightData[i] & 0xff));
				}
				heightData = null;
				levelData = null;
				System.gc();
				return;
			}
			case 5:
				loadExtras();
				break;
			default:
				break;
		}
	}

	// Step 0 releases the level; the other steps load it piece by piece
	private static void loadStep(int step) {
		switch (step) {
			case 0:
				stopSound();
				mapReady = false;
				tileMap = null;
				overlayMap = null;
				tileMasks = null;
				tileFlags = null;
				tileSprites = null;
				depthMap = null;
				normals = null;
				gridExtra = null;
				// Needs trailPoints and menuLabels already allocated; step 10 creates trailPoints.
				for (int i = 0; i < trailPoints.length; i++) {
					trailPoints[i] = null;
				}
				textIndex = null;
				levelName = null;
				infoText = null;
				helpText = null;
				for (int i = 0; i < 8; i++) {
					menuLabels[i] = null;
				}
				helpLines = null;
				System.gc();
				return;
			case 9:
				buildMap();
				return;
			case 10:
				// The spin and power tables are chosen from the power level, so resetPlayer must
				// set the attributes first.
				for (int player = 0; player < 2; player++) {
					resetPlayer(player);
					int power = powerLevel(player);
					playerSpin[player] = spinTables[power];
					playerPower[player] = powerTables[power];
				}
				setControls(false);
				currentPlayer = 1;
				copyVector(startPos, spawnPoint);
				trailPoints = new int[100][];
				trailHead = 0;
				trailTail = 0;
				loadFinished = false;
				return;
			case 17:
				roundsPlayed++;
				screenState = 0;
				playSound(5);
				resultText = new StringBuffer().append(getText(35 + chapter)).append("\n").append(getText(134)).append(" ").append(round)
						.toString();
				layoutValues[layoutIndex[16] + 4] = (short) ((ballTypes[1] & 0xfffffff) != 0 && gameMode != 5 ? 80 : 16383);
				break;
			default:
				if (step >= 11 && step < 17) {
					if (loadFinished) {
						return;
					}
					if (loadStepDone()) {
						loadFinished = true;
						return;
					}
					if (loadWait == 16) {
						loadWait--;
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
					int level = chapter * 18 + round - 1;
					if (chapter == 2) {
						level = hardLevelMap[round - 1];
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
			selectedColumn = col;
			if (!isPassable(selectedRow, selectedColumn)) {
				break;
			}
			col = selectedColumn + 1;
		}
		// After the first blocked column, moves to each later blocked column until one's limit
		// falls below the given limit.
		for (int next = selectedColumn + 1; next < 15; next++) {
			if (!isPassable(selectedRow, next)) {
				if (getLimit(selectedRow, next) < limit) {
					return;
				}
				selectedColumn = next;
			}
		}
	}
}
