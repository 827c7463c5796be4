/**
 * A bubble of the board, and the board itself: a hex grid of 8 columns whose shifted rows hold 7.
 * colourFrames[colour] is the colour's index into the drawing colours (and its frame in a bubble sheet),
 * colourPalettes[colour] its palette in a bubble sheet, colourScores[colour] the score of one popped bubble.
 * A cell index in the level bodies is row * 8 + col.
 */
public class Bubble {
  public static byte[] colourFrames, colourPalettes, colourScores;

  static final int COLS = 8, ROWS = 16, COLOURS = 6;
  static final int SIZE = 28, RADIUS = 14, ROW_HEIGHT = 24;
  static final int LEFT = 8, RIGHT = LEFT + COLS * SIZE;
  /** flags: a balloon floats away when freed, a target must be cleared, a bomb pops its neighbours. */
  static final int BALLOON = 1, TARGET = 2, BOMB = 4;

  static Bubble[][] grid = new Bubble[ROWS][COLS];
  /** The ceiling of the board: 40, lower on a boss level (the boss box sits above it). */
  static int top = 40;
  /** 1 when the even rows are the shifted ones (flips each time the board drops a row). */
  static int rowShift;
  /** The number of bubbles the board started with, for Game.progress. */
  static int startCount;
  /** Rows of 8 colours that enter from the top, in order, when the board drops (type 7). */
  static byte[][] reserve = new byte[0][];
  static int reserveNext;

  public int colour;
  public int flags;

  public static void resetState() {
    for (int r = 0; r < ROWS; r++) {
      for (int c = 0; c < COLS; c++) grid[r][c] = null;
    }
    top = 40;
    rowShift = 0;
    startCount = 0;
    reserve = new byte[0][];
    reserveNext = 0;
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
          b.colour = v % COLOURS;
          grid[r][c] = b;
        }
      }
    }
    startCount = count();
  }

  /** Reads int count, then count short cell indexes, and sets flag on the bubbles there. */
  static int markCells(byte[] data, int flag) {
    int n = Game.readInt(data);
    for (int i = 0; i < n; i++) {
      int cell = Game.readShort(data);
      Bubble b = cell >= 0 && isCell(cell / COLS, cell % COLS) ? grid[cell / COLS][cell % COLS] : null;
      if (b != null) b.flags |= flag;
    }
    return n;
  }

  public static Bubble create() {
    return new Bubble();
  }

  /**
   * With fill set, fills the empty cells of the first six rows with random colours (Game.levelColors of
   * them, 4 when unset); with onlyIfEmpty set, only when the level body left the board empty.
   */
  public static void setupRows(boolean fill, boolean onlyIfEmpty) {
    if (!fill || (onlyIfEmpty && count() > 0)) return;
    int colours = levelColours();
    for (int r = 0; r < 6; r++) {
      for (int c = 0; c < COLS; c++) {
        if (isCell(r, c) && grid[r][c] == null) {
          grid[r][c] = create();
          grid[r][c].colour = Engine.randomRange(0, colours);
        }
      }
    }
    startCount = count();
  }

  /** The level's number of colours (Game.levelColors, 4 when unset). */
  static int levelColours() {
    return Game.levelColors > 0 && Game.levelColors <= COLOURS ? Game.levelColors : 4;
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
    return top + RADIUS + r * ROW_HEIGHT;
  }

  /** A bubble in this row or below has crossed the dead line (GameLoop.FIRE_LINE). */
  static int deadRow() {
    return (GameLoop.FIRE_LINE - top - SIZE) / ROW_HEIGHT + 1;
  }

  static int count(int flag) {
    int n = 0;
    for (int r = 0; r < ROWS; r++) {
      for (int c = 0; c < COLS; c++) {
        if (grid[r][c] != null && (grid[r][c].flags & flag) != 0) n++;
      }
    }
    return n;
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
        if (grid[r][c] != null && grid[r][c].colour == colour) return true;
      }
    }
    return false;
  }

  /** A random colour present on the board, or one of the level's colours when it is empty. */
  static int randomPresentColour() {
    int[] present = new int[COLOURS];
    int n = 0;
    for (int k = 0; k < COLOURS; k++) {
      if (hasColour(k)) present[n++] = k;
    }
    if (n == 0) return Engine.randomRange(0, levelColours());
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
    if (colour >= 0 && grid[r][c].colour != colour) return 0;
    mark[r][c] = true;
    int n = 1;
    int[] nb = neighbours(r, c);
    for (int i = 0; i < nb.length; i += 2) n += flood(nb[i], nb[i + 1], colour, mark);
    return n;
  }

  /**
   * Moves the board down one row; the new top row is the next reserve row (-1 empty), or colours
   * present on the board once the reserve is used up.
   */
  static void pushDown() {
    byte[] row = reserveNext < reserve.length ? reserve[reserveNext++] : null;
    int[] v = new int[COLS];
    for (int c = 0; c < COLS; c++) v[c] = row == null ? randomPresentColour() : row[c];
    for (int r = ROWS - 1; r > 0; r--) {
      for (int c = 0; c < COLS; c++) grid[r][c] = grid[r - 1][c];
    }
    rowShift ^= 1;
    for (int c = 0; c < COLS; c++) {
      grid[0][c] = null;
      if (isCell(0, c) && v[c] >= 0) {
        grid[0][c] = create();
        grid[0][c].colour = v[c] % COLOURS;
      }
    }
  }
}
