import java.io.*;
import java.util.*;

/**
 * Writes the game's data files: /d1 (pictures, strings, menus, tables, tones), the hole packs
 * /h0../h3 and the tileset /m. Plain Java, run by hand:
 *   javac -d /tmp/md tools/MakeData.java && java -cp /tmp/md MakeData src/main/resources
 * Every file is a pack: u16 count; (count + 1) x u32 absolute offsets; data (little-endian).
 * Art is missing: each picture frame is a plain one-colour rectangle of the size it is drawn at.
 */
public class MakeData {
  static File dir;

  public static void main(String[] args) throws IOException {
    dir = new File(args.length > 0 ? args[0] : "src/main/resources");
    dir.mkdirs();
    writeD1();
    byte[][] hole = hole();
    for (int a = 0; a < 4; a++) {
      List<byte[]> e = new ArrayList<>();
      for (int l = 0; l < 9; l++)
        e.addAll(Arrays.asList(hole));
      pack("h" + a, e);
    }
    pack("m", Arrays.asList(tiles(), masks(), bytes(0, 1, 2, 3, 4, 5, 6, 0x80)));
  }

  // ---- Bytes

  static class Out extends ByteArrayOutputStream {
    Out b(int... v) { for (int x : v) write(x); return this; }
    Out s(int... v) { for (int x : v) b(x, x >> 8); return this; }
    Out i(int... v) { for (int x : v) s(x, x >> 16); return this; }
  }
  static byte[] bytes(int... v) { return new Out().b(v).toByteArray(); }
  static byte[] shorts(int... v) { return new Out().s(v).toByteArray(); }
  static byte[] ints(int... v) { return new Out().i(v).toByteArray(); }
  /** 16.16 fixed point. */
  static int fx(double v) { return (int) Math.round(v * 65536); }

  static void pack(String name, List<byte[]> entries) throws IOException {
    Out o = new Out().s(entries.size());
    int off = 2 + 4 * (entries.size() + 1);
    for (byte[] e : entries) { o.i(off); off += e.length; }
    o.i(off);
    for (byte[] e : entries) o.write(e);
    try (FileOutputStream f = new FileOutputStream(new File(dir, name))) { o.writeTo(f); }
  }

  /**
   * Sprite bytes, 8 bpp, one palette: u8 8, u8 1, u8 n, n x u16 ARGB4444, u16 frameCount,
   * frames (u8 w, u8 h, s8 ox, s8 oy), pixels. f holds 5 ints per frame: w, h, ox, oy, colour
   * (ARGB4444; 0 = transparent). Each frame is a plain rectangle of its colour.
   */
  static byte[] sprite(int... f) {
    List<Integer> pal = new ArrayList<>();
    pal.add(0);
    for (int k = 4; k < f.length; k += 5)
      if (!pal.contains(f[k])) pal.add(f[k]);
    Out o = new Out().b(8, 1, pal.size());
    for (int c : pal) o.s(c);
    o.s(f.length / 5);
    for (int k = 0; k < f.length; k += 5) o.b(f[k], f[k + 1], f[k + 2], f[k + 3]);
    for (int k = 0; k < f.length; k += 5)
      for (int p = f[k] * f[k + 1]; p > 0; p--) o.b(pal.indexOf(f[k + 4]));
    return o.toByteArray();
  }
  /** n equal frames. */
  static int[] frames(int n, int... f) {
    int[] r = new int[n * 5];
    for (int k = 0; k < r.length; k++) r[k] = f[k % 5];
    return r;
  }
  static int[] cat(int[]... a) {
    int n = 0, k = 0;
    for (int[] x : a) n += x.length;
    int[] r = new int[n];
    for (int[] x : a) for (int v : x) r[k++] = v;
    return r;
  }

  // ---- Terrain: kinds 0 rough, 1 fairway, 2 green, 3 bunker, 4 water, 5 trees, 6 out of bounds;
  // tile id = kind, and tile 7 is a slope tile (kind 1, slope 0). Colours as the minimap's.

  static final int[] KIND_COLOUR = {0xF581, 0xF9C3, 0xF6D4, 0xFFD8, 0xF39B, 0xF581, 0xFEC6, 0xF9C3};

  static byte[] tiles() {
    int[] f = new int[0];
    for (int c : KIND_COLOUR) f = cat(f, new int[] {11, 11, 0, 0, c});
    return sprite(f);
  }

  /** 1-bpp masks, 16x16 per tile, all clear (the low nibble of the flags gives the kind). */
  static byte[] masks() {
    Out o = new Out().b(1, 1, 2).s(0x0000, 0xF000).s(8);
    for (int t = 0; t < 8; t++) o.b(16, 16, 0, 0);
    o.write(new byte[8 * 32], 0, 8 * 32);
    return o.toByteArray();
  }

  static double sq(double v) { return v * v; }

  /**
   * The one hole, in world units (16 per tile, 1 unit = 1 ft, HUD yd = units / 2). Map 256 x 512.
   * Tee (128,456), hole (128,104): 176 yd. Out of bounds round the edge, pond left, trees right,
   * fairway down the middle, a slope (false front) before the green, two bunkers by the green.
   */
  static int terrain(double x, double y) {
    if (x < 16 || x >= 240 || y < 16 || y >= 496) return 6;
    if (sq((x - 128) / 36) + sq((y - 104) / 28) <= 1) return 2;
    if (sq(x - 84) + sq(y - 124) <= 196 || sq(x - 172) + sq(y - 84) <= 144) return 3;
    if (sq((x - 52) / 26) + sq((y - 256) / 44) <= 1) return 4;
    if (x >= 192 && y >= 176 && y < 400) return 5;
    if (x >= 96 && x < 160 && y >= 128 && y < 160) return 7;
    if (x >= 80 && x < 176 && y >= 160 && y < 472) return 1;
    return 0;
  }

  static final int W = 16, H = 32, OX = 56, OY = 32, OC = 16, OR = 16, GRID = 19;

  /** The six entries of one level: tile map, stream, heights, overlay, tile and overlay flips. */
  static byte[][] hole() {
    Out map = new Out(), ov = new Out(), hts = new Out();
    for (int r = 0; r < H; r++)
      for (int c = 0; c < W; c++) map.b(terrain(c * 16 + 8, r * 16 + 8));
    map.b(W, H, 0);
    // Overlay tiles cover 8 units each but are sampled pulled 1/8 toward the origin, so tile c
    // stands for world x OX + (c + 0.5) * 64 / 7.
    for (int r = 0; r < OR; r++)
      for (int c = 0; c < OC; c++) ov.b(terrain(OX + (c + .5) * 64 / 7, OY + (r + .5) * 64 / 7));
    ov.b(OC, OR, 0);
    // Heights (1/32 ft per step; stored as 255 - h): the green rises 2.5 % to the back, a little
    // to the right. Only kind-2 points show slope lines.
    for (int r = 0; r < GRID; r++)
      for (int c = 0; c < GRID; c++) {
        double x = OX + c * 8, y = OY + r * 8;
        hts.b(255 - (int) Math.max(0, Math.min(255, Math.round(40 + (104 - y) * .8 + (x - 128) * .25))));
      }
    Out s = new Out().s(128, 104, 128, 456, OX, OY, OX, OY).b(GRID, GRID);
    s.b(3).s(128, 104, 128, 200, 128, 330).b(0); // waypoints: hole, then toward the tee
    return new byte[][] {map.toByteArray(), s.toByteArray(), hts.toByteArray(), ov.toByteArray(),
        new byte[(W * H + 3) / 4], new byte[(OC * OR + 3) / 4]};
  }

  // ---- /d1

  static void writeD1() throws IOException {
    byte[][] d = new byte[67][];
    Arrays.fill(d, new byte[0]);
    d[0] = sprite(64, 32, -32, -16, 0xF284);            // boot logo, centred on white
    d[1] = d[2] = sprite(128, 128, -128, 0, 0xF364);    // menu backdrops, anchored top-right
    d[3] = sprite(128, 128, 0, -64, 0xF5A5);            // title, left edge, centred vertically
    d[4] = sprite();                                    // font: no glyphs (the phone's font draws)
    d[5] = new byte[256];
    Arrays.fill(d[5], (byte) 255);                      // char -> glyph: none
    d[6] = menus(d);
    // Career stage 0..5: first hole, last hole (2 random, 4 the par 3s: computed), reward kind.
    d[8] = bytes(1, 1, 1, 1, 1, 1, 3, 6, 18, 12, 18, 18, 1, 0, 2, 0, 3, 0);
    d[9] = bytes(0, 1, 1, 0, 1, 1, 2, 2, 2, 0, 0, 1,    // career levels: opponent, scoring
        0, 1, 3, 0, 3, 2, 4, 1, 4, 0, 0, 1,
        0, 1, 5, 0, 5, 2, 6, 1, 6, 0, 0, 1);
    d[10] = shorts(                                     // CPU types 1..6: skill nibbles
        0x1111, 0x2222, 0x3333, 0x4444, 0x5555, 0x6666, 0x1111, 0x2222, 0x3333,
        0x4444, 0x5555, 0x6666, 0x1111, 0x2222, 0x3333, 0x4444, 0x5555, 0x6666);
    Out o = new Out();
    for (int p = 0; p < 7; p++) o.s(256 + 5 * p, 256);  // launch speed factor 8.8: full swing, putt
    d[11] = o.toByteArray();
    o = new Out();
    for (int g = 0; g < 7; g++) o.i(14336 - 683 * g); // meter speed on rough, by grip
    d[12] = o.toByteArray();
    o = new Out();
    for (int g = 0; g < 7; g++) o.i(18432 - 1195 * g); // on sand
    d[13] = o.toByteArray();
    // Tournament CPUs 1..7: max, min strokes over par for the round.
    d[14] = bytes(1, -2, 1, -1, 2, -1, 2, 0, 3, 0, 3, 1, 4, 1);  // CPU max/min over par, 3 holes
    d[15] = bytes(2, -5, 3, -4, 4, -3, 5, -2, 6, -1, 8, 0, 10, 1); // 18 holes
    // Physics tables (GameCanvas steerTable, angleTable, throttleTable, offsetTable, rowTable,
    // weightTable), by route (0 full swing, 1 putt) x kind (rough, fairway, green, bunker,
    // water, trees, OB):
    d[18] = perKind(.15, .3, .15, .05, 0, .15, .3, .15, .3, .2, .05, 0, .15, .3);  // bounce
    d[19] = perKind(2.5, 1.2, .8, 5, 1, 2.5, 1, 1.5, .8, .5, 3, 1, 1.5, 1);           // rolling drag /s
    d[20] = perKind(.75, .82, .76, .72, .8, .75, .8, .75, .82, .78, .72, .8, .75, .8); // impact grip
    d[21] = ints(0, 0, 65536, 0, fx(.1), fx(.995), 0, fx(-.1), fx(.995)); // flat, slope, mirrored
    // By club (1W 3W 5W, 2I..9I, PW SW, long putter, putter), the same for both rows:
    d[22] = perClub(2500, 3000, 3400, 3200, 3600, 4000, 4400, 4800, 5200, 5600, 6000, 6400, 7000, 0, 0);
    d[23] = perClub(110, 92, 83, 82, 77, 72, 68, 66, 63, 62, 60, 60, 64, 35, 14); // mph at 100 %
    d[24] = perClub(105, 150, 190, 180, 210, 240, 270, 300, 340, 380, 420, 460, 560, 0, 0); // loft x10
    d[25] = new byte[30];                               // in the bag: row 0 clubs 0..12, row 1 putters
    for (int c = 0; c < 15; c++) d[25][c < 13 ? c : 15 + c] = 1;
    o = new Out();
    for (int k = 6; k >= 0; k--) o.b(k / 2, 2 * k, k, 3 * k, 0, k); // CPU aim error, 2 x degrees
    d[27] = o.toByteArray();
    d[30] = bytes(1, 2);
    d[31] = new byte[36];                               // unlock: level L opens L + 1
    d[32] = new byte[36];                               // par
    d[33] = new byte[18];                               // course 3 plays holes of 1 and 2
    for (int l = 0; l < 36; l++) {
      d[31][l] = (byte) Math.min(l + 1, 17);
      d[32][l] = 3;
    }
    for (int h = 0; h < 18; h++) d[33][h] = (byte) (2 * h);
    for (int p = 0; p < 7; p++) d[34 + p] = d[41 + p] = shorts(cat(REACH[p], REACH[p])); // 2 rows
    d[48] = strings();
    d[49] = sprite(4, 17, -1, -17, 0xFF33);             // flag
    d[50] = sprite(3, 3, -1, -1, 0xFFFF, 4, 4, -2, -2, 0xFFFF, 5, 5, -2, -2, 0xFFFF,
        6, 6, -3, -3, 0xFFFF, 3, 2, -1, 0, 0x8000);    // ball at rest, in flight, shadow
    d[51] = sprite(hud());
    d[52] = sprite(cat(frames(5, 5, 5, -2, -2, 0xFFFF), new int[] {5, 5, -2, -2, 0xFF00}));
    d[53] = sprite(99, 99, -49, -49, 0xF6D4, 14, 14, -7, -7, 0xF000, 40, 8, -20, 10, 0xFFF0,
        4, 4, -2, -2, 0xFFFF, 4, 4, -2, -2, 0xF888);    // hole cam: green, cup, holed, ball, ball in
    d[54] = d[55] = d[57] = sprite(1, 1, 0, 0, 0);
    d[56] = sprite(12, 12, -6, -12, 0xFFC0);            // message icon
    d[58] = sprite(frames(24, 12, 20, -6, -21, 0xF36C)); // golfer, 4 swings of 6
    int[][] tones = {{-3, 30, 60, 8, 64, 8, 67, 8, 72, 16}, {-3, 30, 62, 8, 65, 8, 69, 8, 74, 16},
        {-3, 30, 67, 8, 64, 8, 60, 8, 67, 8, 72, 16}, {72, 4, 76, 4}, {48, 8, 43, 16}, {84, 2},
        {79, 2}, {-3, 30, 60, 4, 64, 4, 67, 4, 72, 12}};
    for (int t = 0; t < 8; t++) d[59 + t] = bytes(cat(new int[] {-2, 1}, tones[t])); // MIDP tones
    pack("d1", Arrays.asList(d));
  }

  static byte[] perKind(double... v) {
    Out o = new Out();
    for (double x : v) o.i(fx(x));
    return o.toByteArray();
  }
  static byte[] perClub(int... v) {
    Out o = new Out();
    for (int r = 0; r < 2; r++) o.i(v);
    return o.toByteArray();
  }

  /**
   * Club reach by power level 0..6: the carry in yd of a full shot on flat ground (putters: the
   * roll on the green), as the game's simulateStep gives it for the tables above.
   */
  static final int[][] REACH = {
    {224, 205, 194, 179, 171, 162, 149, 143, 130, 121, 106, 97, 80, 49, 19},
    {236, 208, 196, 186, 178, 168, 155, 148, 135, 126, 110, 100, 83, 49, 19},
    {248, 224, 212, 196, 188, 171, 161, 154, 140, 130, 114, 104, 86, 49, 19},
    {260, 236, 214, 198, 195, 184, 163, 159, 145, 135, 118, 107, 88, 49, 19},
    {273, 247, 230, 214, 210, 191, 176, 168, 148, 139, 122, 111, 93, 49, 19},
    {286, 256, 241, 225, 213, 200, 182, 174, 159, 149, 127, 114, 96, 49, 19},
    {299, 268, 250, 233, 228, 207, 188, 180, 164, 154, 136, 122, 99, 49, 19}};

  /** sprites[2]: bottom bar, lie icons, wind, club groups, spin panel and runs, minimap flag. */
  static int[] hud() {
    int[] f = frames(49, 1, 1, 0, 0, 0);
    set(f, 0, 68, 1, -6, -26, 0xF0FF);
    for (int k = 2; k <= 4; k++) set(f, k, 16, 16, -16, -8, new int[] {0xF9C3, 0xF581, 0xFFD8}[k - 2]);
    for (int k = 0; k < 8; k++)
      set(f, 6 + k, 5, 5, (int) Math.round(4 * Math.cos(k * Math.PI / 4)) - 2,
          (int) Math.round(-4 * Math.sin(k * Math.PI / 4)) - 2, 0xFFFF);
    for (int k = 0; k < 4; k++) set(f, 15 + k, 10, 24, 0, -28, new int[] {0xFAAA, 0xF864, 0xFCCC, 0xF555}[k]);
    set(f, 21, 24, 24, -12, -12, 0xF333);
    set(f, 22, 4, 4, -2, -2, 0xFFFF);
    for (int k = 0; k < 6; k++) {
      set(f, 23 + k, 4, 4, -2, 2 * k - 2, 0xFFFF);     // back spin: the dot runs down
      set(f, 29 + k, 4, 4, -2, -2 * k - 2, 0xFFFF);    // top spin: up
      set(f, 35 + k, 4, 4, 2 * k - 2, -2, 0xFFFF);     // right
      set(f, 41 + k, 4, 4, -2 * k - 2, -2, 0xFFFF);    // left
    }
    set(f, 48, 3, 5, -1, -5, 0xFF00);
    return f;
  }
  static void set(int[] f, int k, int... v) { System.arraycopy(v, 0, f, k * 5, 5); }

  // ---- Menus: res 7 = offset of menu m in res 6; res 6 at that offset: n, n item codes, title
  // (dialogs: the question; 0 = none), then for pages one body per sub-page.

  static byte[] menus(byte[][] d) {
    int[][] m = new int[29][];
    int X = 16383;
    m[16] = new int[] {4, 79, 81, 83, 80, 16};
    m[17] = new int[] {5, 68, 72, 71, X, 70, 327};
    m[0] = new int[] {2, 9, 10, 320};
    for (int k = 1; k <= 4; k++) m[k] = new int[] {2, 75, 76, 320 + k};
    m[25] = new int[] {2, 75, 76, 325};
    m[26] = new int[] {2, 75, 76, 326};
    m[5] = new int[] {9, 12, 19, 13, 89, 16, 15, 17, 14, 18, 70};
    m[6] = new int[] {1, 299, 15, 330};
    m[11] = new int[] {4, 79, 80, 81, 84, 16};
    m[14] = new int[] {3, 301, 301, 301, 83, 331, 332, 333};
    m[15] = new int[] {3, 301, 301, 301, 17, 334, 335, 336};
    m[18] = new int[] {3, 35, 36, 37, 13};
    for (int c = 0; c < 3; c++) {
      m[19 + c] = new int[] {6, 0, 0, 0, 0, 0, 0, 35 + c};
      for (int s = 0; s < 6; s++) m[19 + c][1 + s] = 237 + 12 * c + s;
    }
    m[22] = new int[] {5, 20, 21, 22, 23, 302, 89};
    m[23] = new int[] {1, 299, 328, 0};
    m[24] = new int[] {1, 305, 72, 0};
    m[27] = new int[] {1, 299, 329, 337};
    m[28] = new int[] {1, 299, 329, 338};
    Out o = new Out().s(0, 0);  // offset 0: an empty menu, for the unused indexes
    d[7] = new byte[29];
    int off = 2;
    for (int k : new int[] {16, 17, 0, 1, 2, 3, 4, 25, 26, 5, 6, 11, 14, 15, 18, 19, 20, 21, 22, 23, 24, 27, 28}) {
      d[7][k] = (byte) off;
      o.s(m[k]);
      off += m[k].length;
    }
    if (off > 256 || (d[7][16] & 0xFF) >= 128) throw new IllegalStateException("menus too long");
    return o.toByteArray();
  }

  // ---- Strings (res 48): u16 count, then writeUTF each; id = index.

  static final Object[] TEXT = {
    0, "Distance", "yd", "yd", "to pin", "Draw", "T", "On", "Off",
    9, "Yes", "No",
    12, "Quick play", "Career", "More games", "Help", "Options", "About", "Quit", "Continue",
    "Opponent", "Course", "Holes", "Scoring",
    "P2", "Tom", "Ann", "Bob", "Eva", "Dan", "Ivy", "Rex", "CPU", "Joe", "Mia",
    "Parkland", "Links", "Highland",
    "3 holes", "6 holes", "Random", "12 holes", "Par 3s", "18 holes", "Front 9", "Back 9",
    "#Hole ", // 46..63: Hole 1 .. Hole 18
    64, "Match play", "Stroke play", "Points",
    68, "Resume", "Restart hole", "Main menu", "Options", "Scorecard", "Quit",
    75, "Yes", "No",
    79, "Sound", "Watch CPU", "Minimap", "", "How to play", "Reset data",
    88, "Tip: while the ball flies, hold 2 or 8 for top or back spin, 4 or 6 to curve it.",
    89, "Custom game",
    121, "Your shots fly further!", "More spin on the ball!", "Better shots from rough and sand!",
    "Upgrade",
    132, "Loading", "Press 5", "Hole",
    "Use * and # to change club.",
    "Press 5 to swing, 5 again to set the power, 5 again for accuracy.",
    "Rough takes power off a shot. Sand takes more.",
    "Water and out of bounds cost two strokes.",
    "Mind the wind arrow at the top right.",
    "Hold 2 or 8 in flight for top or back spin.",
    "Hold 4 or 6 in flight to curve the ball.",
    "Press 1 to show or hide the minimap.",
    "Lines on the green show its slope.",
    "Win events to raise your power, spin and grip.",
    "Hole", "P1", "", "", "Name", "Pos", "Par", "Holes", "Total", "Too far",
    "Rough", "Fairway", "Green", "Bunker", "Water", "Trees", "OB",
    "Bonus shot", "Free drop",
    "1W", "3W", "5W", "2I", "3I", "4I", "5I", "6I", "7I", "8I", "9I", "PW", "SW", "PTL", "PT",
    "5: Shoot", "", "", "5: Putt",
    "Hole in one!", "Albatross!", "Eagle!", "Birdie!", "Par", "Bogey", "Double bogey",
    "Triple bogey", " over par", " under par", "Close to the pin!", "Birdie chance!",
    "On the green", "Chip in!", "Power", "Spin", "Grip", "", "New record!", "Longest drive",
    205, "Perfect shot!", "", "Miss!", "", "Gimme!", "Birdie putt", "Eagle putt",
    "Albatross putt", "Out of bounds", "Water hazard", "Penalty: +2 strokes", "Shot", "Par",
    "Player",
    223, "Hit a tree!", "", "mph", "No wind", "Lie", "is playing", "5: Skip", "", "5: Skip",
    237, "Rookie Open", "Tom's Match", "Tom's Medal", "Ann's Points", "Ann's Match", "Park Open",
    249, "Links Trophy", "Bob's Match", "Bob's Points", "Eva's Medal", "Eva's Match", "Links Open",
    261, "Highland Cup", "Dan's Match", "Dan's Points", "Ivy's Medal", "Ivy's Match", "Grand Open",
    282, "Congratulations!", " beaten!", " unlocked!", "", "vs", "Your turn", "", "You win!",
    "wins", "", "Position", "All events cleared!", "Champion",
    298, "Welcome to the tour!\nWin matches and tournaments on three courses, earn better power,"
        + " spin and grip, and become the champion.",
    "Back", "Select", "Next", "Start",
    305, "Front 9", "Back 9", "Hole preview",
    310, "Congratulations!\nTour complete", "Press 5",
    320, "Enable sound?", "Quit the game?", "Back to the main menu?", "Reset all data?",
    "Restart this hole?", "New career? The saved game will be lost.",
    "New game? The saved game will be lost.", "Paused", "Leaderboard", "Secret code",
    "4 and 6 aim, 2 and 8 move the target, * and # change club. 5 swings. 1 shows the minimap."
        + " The left soft key pauses.",
    "Aim with 4 and 6, move the target with 2 and 8, change club with * and #. The HUD shows"
        + " the club and its reach.",
    "Press 5 to start the swing meter, 5 again to set the power and 5 once more to set the"
        + " accuracy. Hold 2, 8, 4 or 6 in flight for spin.",
    "Fewest strokes wins in stroke play, most holes won in match play. Rough, sand and wind"
        + " change your shot.",
    "A golf game for MIDP 2.0 phones.",
    "Its data and placeholder pictures were made new; text uses the phone's own font.",
    "Thanks for playing!",
    "Restart hole unlocked", "All events and skills unlocked",
  };

  static byte[] strings() throws IOException {
    List<String> s = new ArrayList<>();
    for (Object t : TEXT) {
      if (t instanceof Integer) {
        while (s.size() < (Integer) t) s.add("");
        if (s.size() > (Integer) t) throw new IllegalStateException("string id " + t);
      } else if (((String) t).startsWith("#")) {
        for (int h = 1; h <= 18; h++) s.add(((String) t).substring(1) + h);
      } else s.add((String) t);
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    o.write(s.size());
    o.write(s.size() >> 8);
    for (String t : s) o.writeUTF(t);
    return b.toByteArray();
  }
}
