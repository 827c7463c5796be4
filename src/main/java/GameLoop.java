import javax.microedition.lcdui.Graphics;

/** The gameplay of a level: aiming, the shot, sticking, popping and dropping, and its drawing. */
public class GameLoop {
  static final int GUN_X = 120, GUN_Y = 360, NEXT_X = 66, NEXT_Y = 376, FIRE_LINE = 330;
  static final int MISS_LIMIT = 6;
  static final int[] COLOURS = {0xE02828, 0x28C040, 0x2868E8, 0xF0D020, 0xA848D8, 0x28D0D0};

  /** Aim in degrees from the +x axis: 90 is straight up. */
  static double aimAngle = 90;
  static int current = -1, next = -1, missCount;
  static boolean shotActive, shotBounced;
  static double shotX, shotY, shotVX, shotVY;
  static int shotColour;
  /** The biggest single pop of the level (for Game.bestCombo). */
  static int bestPop;

  public static void loadEndlessData(byte[] data) {
    Bubble.loadLevel(data);
  }

  public static void loadBossData(byte[] data) {
    Bubble.loadLevel(data);
  }

  public static void loadLevelData(byte[] data) {
    Bubble.loadLevel(data);
  }

  /** Puts b into slot's cell: row slot / 8, column slot % 8 (column 7 of a shifted row is dropped). */
  public static void attachBubble(Bubble b, int slot, int x, int y) {
    int r = slot / Bubble.COLS, c = slot % Bubble.COLS;
    if (!Bubble.isCell(r, c)) return;
    b.spriteIndex = ((b.spriteIndex % Bubble.COLOURS) + Bubble.COLOURS) % Bubble.COLOURS;
    Bubble.grid[r][c] = b;
    Bubble.startCount = Bubble.count();
  }

  public static void updateGame() {
    int dt = Engine.frameTime;
    if (current < 0) Game.initLevel();
    boolean right = Engine.keyHeld[4] || Engine.keyHeld[12];
    boolean left = Engine.keyHeld[3] || (Engine.keyHeld[10] && !right);
    if (left) aimAngle += dt * 0.1;
    if (right) aimAngle -= dt * 0.1;
    if (Engine.pointerDown && Engine.pointerY > 30 && Engine.pointerY < GUN_Y - 15) aimAt(Engine.pointerX, Engine.pointerY);
    aimAngle = Math.max(12, Math.min(168, aimAngle));

    boolean fire = Engine.keyPressed[5] || Engine.keyPressed[11];
    Engine.keyPressed[5] = Engine.keyPressed[11] = false;
    if (Engine.pointerReleased && !Game.dialogActive) {
      if (Engine.pointerY > 30 && Engine.pointerY < FIRE_LINE) {
        aimAt(Engine.pointerX, Engine.pointerY);
        fire = true;
      } else if (Math.abs(Engine.pointerX - NEXT_X) < 24 && Engine.pointerY > FIRE_LINE + 20) {
        swap();
      }
    }
    if (Engine.keyPressed[8]) {
      Engine.keyPressed[8] = false;
      swap();
    }
    if (fire && !shotActive && current >= 0) fire();
    if (shotActive) moveShot(dt);
  }

  /** Pops every bubble left on the board (they fall off) when the level ends. */
  public static void popAllBunches(boolean all) {
    for (int r = 0; r < Bubble.ROWS; r++) {
      for (int c = 0; c < Bubble.COLS; c++) {
        Bubble b = Bubble.grid[r][c];
        if (b == null) continue;
        Bubbles.add(Bubble.cellX(r, c), Bubble.cellY(r), b.spriteIndex, !all);
        Bubble.grid[r][c] = null;
      }
    }
    shotActive = false;
  }

  public static void drawGame() {
    Graphics g = Engine.gfx;
    if (g == null) return;
    g.setClip(0, 30, Engine.width, Engine.height - 30);
    for (int r = 0; r < Bubble.ROWS; r++) {
      for (int c = 0; c < Bubble.COLS; c++) {
        Bubble b = Bubble.grid[r][c];
        if (b != null) drawBubble(g, Bubble.cellX(r, c), Bubble.cellY(r), b.spriteIndex, Bubble.RADIUS);
      }
    }
    if (Game.tickState != 9) return;
    // the aim: dots along the path, reflected off the walls
    double dx = Math.cos(Math.toRadians(aimAngle)), dy = -Math.sin(Math.toRadians(aimAngle));
    double x = GUN_X, y = GUN_Y;
    int lo = Bubble.LEFT + Bubble.RADIUS, hi = Bubble.RIGHT - Bubble.RADIUS;
    g.setColor(0xFFFFFF);
    for (int i = 1; i <= 22 && y > Bubble.TOP; i++) {
      x += dx * 12;
      y += dy * 12;
      if (x < lo) {
        x = 2 * lo - x;
        dx = -dx;
      } else if (x > hi) {
        x = 2 * hi - x;
        dx = -dx;
      }
      if (i > 1) g.fillRect((int) x - 1, (int) y - 1, 3, 3);
    }
    if (shotActive) drawBubble(g, (int) shotX, (int) shotY, shotColour, Bubble.RADIUS);
    if (current >= 0) drawBubble(g, GUN_X, GUN_Y, current, Bubble.RADIUS);
    if (next >= 0) drawBubble(g, NEXT_X, NEXT_Y, next, 10);
  }

  static int rgb(int colour) {
    int k = colour;
    if (Bubble.spriteA != null && colour >= 0 && colour < Bubble.spriteA.length) k = Bubble.spriteA[colour];
    return COLOURS[((k % COLOURS.length) + COLOURS.length) % COLOURS.length];
  }

  static void drawBubble(Graphics g, int x, int y, int colour, int r) {
    g.setColor(rgb(colour));
    g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
    g.setColor(0x181818);
    g.drawArc(x - r, y - r, 2 * r - 1, 2 * r - 1, 0, 360);
    g.setColor(0xFFFFFF);
    g.fillArc(x - r / 2, y - r / 2 - 1, r / 2, r / 2, 0, 360);
  }

  /** Sets the aim towards the screen point (px, py). */
  static void aimAt(int px, int py) {
    double dx = px - GUN_X, dy = GUN_Y - py;
    if (dy < 8) dy = 8;
    if (Math.abs(dx) < dy) {
      aimAngle = 90 - Math.toDegrees(atan(dx / dy));
    } else {
      double a = Math.toDegrees(atan(dy / Math.abs(dx)));
      aimAngle = dx < 0 ? 180 - a : a;
    }
  }

  /** atan(z) for |z| <= 1, within about 0.005 rad. */
  private static double atan(double z) {
    return z * (Math.PI / 4) + 0.273 * z * (1 - Math.abs(z));
  }

  static void swap() {
    if (next < 0) return;
    int t = current;
    current = next;
    next = t;
  }

  static void fire() {
    shotColour = current;
    current = next;
    next = Game.nextShotColour();
    double a = Math.toRadians(aimAngle);
    shotX = GUN_X;
    shotY = GUN_Y;
    shotVX = Math.cos(a) * 0.5;
    shotVY = -Math.sin(a) * 0.5;
    shotActive = true;
    shotBounced = false;
    Game.gunShotCount++;
    Game.shotsFired++;
  }

  private static void moveShot(int dt) {
    double dist = dt * 0.5;
    int lo = Bubble.LEFT + Bubble.RADIUS, hi = Bubble.RIGHT - Bubble.RADIUS;
    while (dist > 0 && shotActive) {
      double step = Math.min(4, dist);
      dist -= step;
      shotX += shotVX * step / 0.5;
      shotY += shotVY * step / 0.5;
      if (shotX < lo) {
        shotX = 2 * lo - shotX;
        shotVX = -shotVX;
        shotBounced = true;
      } else if (shotX > hi) {
        shotX = 2 * hi - shotX;
        shotVX = -shotVX;
        shotBounced = true;
      }
      if (shotY <= Bubble.TOP + Bubble.RADIUS || touches()) stick();
    }
  }

  private static boolean touches() {
    double lim = (Bubble.SIZE - 4) * (Bubble.SIZE - 4);
    for (int r = 0; r < Bubble.ROWS; r++) {
      int cy = Bubble.cellY(r);
      if (Math.abs(cy - shotY) > Bubble.SIZE) continue;
      for (int c = 0; c < Bubble.COLS; c++) {
        if (Bubble.grid[r][c] == null) continue;
        double dx = Bubble.cellX(r, c) - shotX, dy = cy - shotY;
        if (dx * dx + dy * dy < lim) return true;
      }
    }
    return false;
  }

  /** The shot stops: it takes the nearest free cell that hangs on the top or on a bubble. */
  private static void stick() {
    shotActive = false;
    int br = -1, bc = -1;
    double best = 1e9;
    for (int r = 0; r < Bubble.ROWS; r++) {
      for (int c = 0; c < Bubble.COLS; c++) {
        if (!Bubble.isCell(r, c) || Bubble.grid[r][c] != null || !anchored(r, c)) continue;
        double dx = Bubble.cellX(r, c) - shotX, dy = Bubble.cellY(r) - shotY;
        double d = dx * dx + dy * dy;
        if (d < best) {
          best = d;
          br = r;
          bc = c;
        }
      }
    }
    if (br < 0) return;
    Bubble b = Bubble.create();
    b.spriteIndex = shotColour;
    Bubble.grid[br][bc] = b;
    if (shotBounced) Game.reboundShots++;
    resolve(br, bc);
  }

  private static boolean anchored(int r, int c) {
    if (r == 0) return true;
    int[] nb = Bubble.neighbours(r, c);
    for (int i = 0; i < nb.length; i += 2) {
      if (Bubble.isCell(nb[i], nb[i + 1]) && Bubble.grid[nb[i]][nb[i + 1]] != null) return true;
    }
    return false;
  }

  /** Pops the group of the bubble just stuck at (r, c), drops what hangs free, ends the level. */
  static void resolve(int r, int c) {
    boolean[][] mark = new boolean[Bubble.ROWS][Bubble.COLS];
    int colour = Bubble.grid[r][c].spriteIndex;
    int popped = Bubble.flood(r, c, colour, mark);
    int gained = 0;
    if (popped >= 3) {
      for (int i = 0; i < Bubble.ROWS; i++) {
        for (int j = 0; j < Bubble.COLS; j++) {
          if (!mark[i][j]) continue;
          Bubbles.add(Bubble.cellX(i, j), Bubble.cellY(i), colour, false);
          Bubble.grid[i][j] = null;
        }
      }
      int each = Bubble.spriteC != null && colour < Bubble.spriteC.length ? Bubble.spriteC[colour] : 10;
      gained += popped * each;
      Game.totalBubblesBurst += popped;
      Game.poppedCount += popped;
      Game.bubblesPopped += popped;
      Game.comboCount++;
      if (popped >= 6) Game.bigComboCount++;
      if (popped > bestPop) bestPop = popped;
      // whatever no longer hangs from the top row falls
      mark = new boolean[Bubble.ROWS][Bubble.COLS];
      for (int j = 0; j < Bubble.COLS; j++) Bubble.flood(0, j, -1, mark);
      int fallen = 0;
      for (int i = 0; i < Bubble.ROWS; i++) {
        for (int j = 0; j < Bubble.COLS; j++) {
          if (Bubble.grid[i][j] == null || mark[i][j]) continue;
          Bubbles.add(Bubble.cellX(i, j), Bubble.cellY(i), Bubble.grid[i][j].spriteIndex, true);
          Bubble.grid[i][j] = null;
          fallen++;
        }
      }
      Game.fallenBubbles += fallen;
      Game.droppedCount += fallen;
      gained += fallen * 20;
      missCount = 0;
    } else if (++missCount >= MISS_LIMIT) {
      missCount = 0;
      Bubble.pushDown();
    }
    if (gained > 0) {
      Game.scoreDelta = gained;
      Game.scoreValue += gained;
      Game.flags |= 64;
    }
    int left = Bubble.count();
    int start = Math.max(1, Bubble.startCount);
    Game.progress = Math.max(0, Math.min(100, 100 - left * 100 / start));
    if (left == 0) {
      Game.progress = 100;
      Game.setOutcome(2, 1);
      Game.levelWon = true;
      Game.tickState = 10;
    } else if (Bubble.lowestRow() >= Bubble.DEAD_ROW) {
      Game.setOutcome(3, 1);
      Game.levelWon = false;
      Game.tickState = 10;
    } else {
      if (!Bubble.hasColour(current)) current = Bubble.randomPresentColour();
      if (!Bubble.hasColour(next)) next = Bubble.randomPresentColour();
    }
    Game.redrawRequested = true;
  }
}
