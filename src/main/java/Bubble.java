/**
 * A bubble of the board, and the board itself: a hex grid of 8 columns whose shifted rows hold 7.
 * spriteA[colour] is the colour's index into the drawing colours (and its frame in a bubble sheet),
 * spriteB[colour] its palette in a bubble sheet, spriteC[colour] the score of one popped bubble.
 */
public class Bubble {
  public static byte[] spriteA, spriteB, spriteC;

  static final int COLS = 8, ROWS = 16, COLOURS = 6;
  static final int SIZE = 28, RADIUS = 14, ROW_HEIGHT = 24;
  static final int LEFT = 8, RIGHT = LEFT + COLS * SIZE, TOP = 40;
  /** A bubble in this row or below has crossed the dead line (y 330). */
  static final int DEAD_ROW = 11;

  static Bubble[][] grid = new Bubble[ROWS][COLS];
  /** 1 when the even rows are the shifted ones (flips each time the board drops a row). */
  static int rowShift;
  /** The number of bubbles the board started with, for Game.progress. */
  static int startCount;

  public int spriteIndex;
  public int flags;

  public static void resetState() {
    for (int r = 0; r < ROWS; r++) {
      for (int c = 0; c < COLS; c++) grid[r][c] = null;
    }
    rowShift = 0;
    startCount = 0;
  }

  /** Type-0 body: byte rows, byte cols, then rows*cols bytes (-1 empty, 0..5 colour). */
  public static void loadLevel(byte[] data) {
    resetState();
    int rows = Game.readByte(data);
    int cols = Game.readByte(data);
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        int v = Game.readByte(data);
        if (v >= 0 && r < ROWS && isCell(r, c)) {
          Bubble b = create();
          b.spriteIndex = v % COLOURS;
          grid[r][c] = b;
        }
      }
    }
    startCount = count();
  }

  public static Bubble create() {
    return new Bubble();
  }

  /**
   * With a, fills the empty cells of the first six rows with random colours (Game.levelColors of
   * them, 4 when unset); with b only when the level body left the board empty.
   */
  public static void setupRows(boolean a, boolean b) {
    if (!a || (b && count() > 0)) return;
    int colours = Game.levelColors > 0 && Game.levelColors <= COLOURS ? Game.levelColors : 4;
    for (int r = 0; r < 6; r++) {
      for (int c = 0; c < COLS; c++) {
        if (isCell(r, c) && grid[r][c] == null) {
          grid[r][c] = create();
          grid[r][c].spriteIndex = Engine.randomRange(0, colours);
        }
      }
    }
    startCount = count();
  }

  static boolean shifted(int r) {
    return ((r + rowShift) & 1) == 1;
  }

  static boolean isCell(int r, int c) {
    return r >= 0 && r < ROWS && c >= 0 && c < (shifted(r) ? COLS - 1 : COLS);
  }

  static int cellX(int r, int c) {
    return LEFT + RADIUS + c * SIZE + (shifted(r) ? RADIUS : 0);
  }

  static int cellY(int r) {
    return TOP + RADIUS + r * ROW_HEIGHT;
  }

  static int count() {
    int n = 0;
    for (int r = 0; r < ROWS; r++) {
      for (int c = 0; c < COLS; c++) {
        if (grid[r][c] != null) n++;
      }
    }
    return n;
  }

  /** The lowest row holding a bubble, or -1 for an empty board. */
  static int lowestRow() {
    for (int r = ROWS - 1; r >= 0; r--) {
      for (int c = 0; c < COLS; c++) {
        if (grid[r][c] != null) return r;
      }
    }
    return -1;
  }

  static boolean hasColour(int colour) {
    for (int r = 0; r < ROWS; r++) {
      for (int c = 0; c < COLS; c++) {
        if (grid[r][c] != null && grid[r][c].spriteIndex == colour) return true;
      }
    }
    return false;
  }

  /** A random colour present on the board, or a random colour when it is empty. */
  static int randomPresentColour() {
    int[] present = new int[COLOURS];
    int n = 0;
    for (int k = 0; k < COLOURS; k++) {
      if (hasColour(k)) present[n++] = k;
    }
    if (n == 0) return Engine.randomRange(0, COLOURS);
    return present[Engine.randomRange(0, n)];
  }

  /** The six neighbour cells of (r, c) as {row, col} pairs (some may be outside the board). */
  static int[] neighbours(int r, int c) {
    int d = shifted(r) ? 0 : -1;
    return new int[] {r, c - 1, r, c + 1, r - 1, c + d, r - 1, c + d + 1, r + 1, c + d, r + 1, c + d + 1};
  }

  /** Marks in mark[][] every bubble reachable from (r, c) (of colour, or any colour for -1). */
  static int flood(int r, int c, int colour, boolean[][] mark) {
    if (!isCell(r, c) || mark[r][c] || grid[r][c] == null) return 0;
    if (colour >= 0 && grid[r][c].spriteIndex != colour) return 0;
    mark[r][c] = true;
    int n = 1;
    int[] nb = neighbours(r, c);
    for (int i = 0; i < nb.length; i += 2) n += flood(nb[i], nb[i + 1], colour, mark);
    return n;
  }

  /** Moves the board down one row and fills the new top row with colours present on the board. */
  static void pushDown() {
    for (int r = ROWS - 1; r > 0; r--) {
      for (int c = 0; c < COLS; c++) grid[r][c] = grid[r - 1][c];
    }
    rowShift ^= 1;
    for (int c = 0; c < COLS; c++) {
      grid[0][c] = null;
      if (isCell(0, c)) {
        grid[0][c] = create();
        grid[0][c].spriteIndex = randomPresentColour();
      }
    }
  }
}
