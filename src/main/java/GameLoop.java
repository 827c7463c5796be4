import javax.microedition.lcdui.Graphics;

/** The gameplay of a level: aiming, the shot, sticking, popping and dropping, and its drawing. */
public class GameLoop {
  static final int GUN_X = 120, GUN_Y = 360, NEXT_X = 66, NEXT_Y = 376, FIRE_LINE = 330;
  static final int MISS_LIMIT = 6;
  static final int[] COLOURS = {0xE02828, 0x28C040, 0x2868E8, 0xF0D020, 0xA848D8, 0x28D0D0};
  /** The boss box spans y 34 to BOSS_BOTTOM - 4, the board hangs below it; a new row every BOSS_SHOTS shots. */
  static final int BOSS_BOTTOM = 76, BOSS_SHOTS = 8;

  /** Aim in degrees from the +x axis: 90 is straight up. */
  static double aimAngle = 90;
  static int currentColour = -1, nextColour = -1, missCount;
  static boolean shotActive, shotBounced;
  static double shotX, shotY, shotVX, shotVY;
  static int shotColour;
  /** The biggest single pop of the level (for Game.bestCombo). */
  static int bestPop;
  /** Survival: ms between new rows and the time since the last one. */
  static int rowInterval = 10000, rowTimer;
  static int bossHp, bossMaxHp, bossShots;

  /** Type 2 body: the board, then int interval, the ms after which a new row pushes in. */
  public static void loadEndlessData(byte[] data) {
    Bubble.loadLevel(data);
    rowInterval = Math.max(1000, Game.readInt(data));
    rowTimer = 0;
    Game.survivalLevel = 1;
    Game.setLevelLabel(1);
    Game.redrawFlags |= 128 | 512;
  }

  /** Type 5 body: the board, then short hit points of the boss, whose box sits above the board. */
  public static void loadBossData(byte[] data) {
    Bubble.loadLevel(data);
    bossHp = bossMaxHp = Math.max(1, Game.readShort(data));
    bossShots = 0;
    Bubble.top = BOSS_BOTTOM;
    showCount();
  }

  /** Type 4 body: the board, then the target cells (int count, then short cell indexes). */
  public static void loadTargetData(byte[] data) {
    Bubble.loadLevel(data);
    Game.targetCount = Math.max(1, Bubble.markCells(data, Bubble.TARGET));
    showCount();
  }

  /** Puts b into slot's cell: row slot / 8, column slot % 8 (column 7 of a shifted row, colour -1: none). */
  public static void attachBubble(Bubble b, int slot, int x, int y) {
    int r = slot / Bubble.COLS, c = slot % Bubble.COLS;
    if (!Bubble.isCell(r, c) || b.colour < 0) return;
    b.colour %= Bubble.COLOURS;
    Bubble.grid[r][c] = b;
    Bubble.startCount = Bubble.count();
  }

  /** The HUD's mode label: targets left (type 4), boss hp (5), bombs (6), reserve rows (7). */
  static void showCount() {
    int m = Game.mode;
    if (m < 4 || m > 7) return;
    int n = m == 4 ? Game.targetCount - Game.powerupCount : m == 5 ? bossHp
        : m == 6 ? Bubble.count(Bubble.BOMB) : Bubble.reserve.length - Bubble.reserveNext;
    Game.modeLabel = String.valueOf(n);
    Game.redrawFlags |= 128;
  }

  public static void updateGame() {
    int dt = Engine.frameTime;
    if (currentColour < 0) Game.initLevel();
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
    if (fire && !shotActive && currentColour >= 0) fire();
    if (shotActive) moveShot(dt);
    if (Game.mode == 2 && Game.tickState == 9) {
      rowTimer += dt;
      if (rowTimer >= rowInterval) newRow();
      Game.progress = Math.min(100, rowTimer * 100 / rowInterval);
    }
  }

  /** Survival: a new row pushes in from the top; every 5 rows the survival level rises. */
  static void newRow() {
    rowTimer = 0;
    Bubble.pushDown();
    Game.endlessRows++;
    Game.rescuedCount++;
    if (Game.endlessRows % 5 == 0) {
      Game.survivalLevel++;
      Game.setLevelLabel(Game.survivalLevel);
      Game.redrawFlags |= 128 | 512;
    }
    if (Bubble.lowestRow() >= Bubble.deadRow()) end(false);
  }

  static void end(boolean won) {
    if (won) Game.progress = 100;
    else Game.lossCount++;
    Game.setOutcome(won ? 2 : 3, 1);
    Game.levelWon = won;
    Game.tickState = 10;
  }

  /** Pops every bubble left on the board (they fall off) when the level ends. */
  public static void popAllBunches(boolean pop) {
    for (int r = 0; r < Bubble.ROWS; r++) {
      for (int c = 0; c < Bubble.COLS; c++) {
        Bubble b = Bubble.grid[r][c];
        if (b == null) continue;
        int kind = (b.flags & Bubble.BALLOON) != 0 ? Bubbles.FLOAT : pop ? Bubbles.POP : Bubbles.FALL;
        Bubbles.add(Bubble.cellX(r, c), Bubble.cellY(r), b.colour, kind);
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
        if (b != null) drawCell(g, Bubble.cellX(r, c), Bubble.cellY(r), b);
      }
    }
    // balloon strings over the bubbles below them
    for (int r = 0; r < Bubble.ROWS; r++) {
      for (int c = 0; c < Bubble.COLS; c++) {
        Bubble b = Bubble.grid[r][c];
        if (b != null && (b.flags & Bubble.BALLOON) != 0) drawTail(g, Bubble.cellX(r, c), Bubble.cellY(r));
      }
    }
    if (Game.mode == 5) drawBoss(g);
    if (Game.tickState != 9) return;
    // the aim: dots along the path, up to a wall
    double dx = Math.cos(Math.toRadians(aimAngle)), dy = -Math.sin(Math.toRadians(aimAngle));
    double x = GUN_X, y = GUN_Y;
    int lo = Bubble.LEFT + Bubble.RADIUS, hi = Bubble.RIGHT - Bubble.RADIUS;
    g.setColor(0xFFFFFF);
    for (int i = 1; i <= 22 && y > Bubble.top; i++) {
      x += dx * 12;
      y += dy * 12;
      if (x < lo || x > hi) break;
      if (i > 1) g.fillRect((int) x - 1, (int) y - 1, 3, 3);
    }
    if (shotActive) drawBubble(g, (int) shotX, (int) shotY, shotColour, Bubble.RADIUS);
    if (currentColour >= 0) drawBubble(g, GUN_X, GUN_Y, currentColour, Bubble.RADIUS);
    if (nextColour >= 0) drawBubble(g, NEXT_X, NEXT_Y, nextColour, 10);
  }

  static int rgb(int colour) {
    int index = colour;
    if (Bubble.colourFrames != null && colour >= 0 && colour < Bubble.colourFrames.length) index = Bubble.colourFrames[colour];
    return COLOURS[((index % COLOURS.length) + COLOURS.length) % COLOURS.length];
  }

  /** A board bubble: a target has a ring, a bomb a black core and a fuse (balloon strings come after). */
  static void drawCell(Graphics g, int x, int y, Bubble b) {
    int r = Bubble.RADIUS;
    drawBubble(g, x, y, b.colour, r);
    if ((b.flags & Bubble.TARGET) != 0) {
      g.setColor(0xFFFFFF);
      g.drawArc(x - r + 3, y - r + 3, 2 * r - 7, 2 * r - 7, 0, 360);
      g.drawArc(x - r + 4, y - r + 4, 2 * r - 9, 2 * r - 9, 0, 360);
    }
    if ((b.flags & Bubble.BOMB) != 0) {
      g.setColor(0x101010);
      g.fillArc(x - 6, y - 4, 12, 12, 0, 360);
      g.setColor(0xFFA000);
      g.drawLine(x + 3, y - 3, x + 6, y - 8);
    }
  }

  /** The knot and string of a balloon, hanging below it. */
  static void drawTail(Graphics g, int x, int y) {
    int bottom = y + Bubble.RADIUS;
    g.setColor(0xFFFFFF);
    g.fillTriangle(x - 3, bottom + 1, x + 3, bottom + 1, x, bottom - 3);
    g.drawLine(x, bottom, x - 3, bottom + 4);
    g.drawLine(x - 3, bottom + 4, x + 2, bottom + 8);
    g.drawLine(x + 2, bottom + 8, x, bottom + 12);
  }

  /** The boss: a box above the board with its hit points as a bar. */
  static void drawBoss(Graphics g) {
    int x = Bubble.LEFT + 4, y = 34, w = Bubble.RIGHT - Bubble.LEFT - 8, h = BOSS_BOTTOM - 4 - y;
    g.setColor(COLOURS[Math.max(0, Game.bossId) % COLOURS.length] >> 1 & 0x7F7F7F);
    g.fillRect(x, y, w, h);
    g.setColor(0xFFFFFF);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(0x401010);
    g.fillRect(x + 6, y + h - 12, w - 12, 7);
    g.setColor(0xFF3030);
    g.fillRect(x + 6, y + h - 12, (w - 12) * bossHp / Math.max(1, bossMaxHp), 7);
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
    if (nextColour < 0) return;
    int t = currentColour;
    currentColour = nextColour;
    nextColour = t;
  }

  static void fire() {
    shotColour = currentColour;
    currentColour = nextColour;
    nextColour = Game.nextShotColour();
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
      if (shotY <= Bubble.top + Bubble.RADIUS || touches()) stick();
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
    b.colour = shotColour;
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

  /**
   * Pops the group of the bubble just stuck at (r, c) (bombs in it take their neighbours), drops
   * what hangs free, lets the boss act, ends the level when it is won or lost.
   */
  static void resolve(int r, int c) {
    boolean[][] mark = new boolean[Bubble.ROWS][Bubble.COLS];
    int popped = Bubble.flood(r, c, Bubble.grid[r][c].colour, mark);
    if (popped >= 3) {
      popped = explode(mark);
      int gained = 0;
      for (int i = 0; i < Bubble.ROWS; i++) {
        for (int j = 0; j < Bubble.COLS; j++) {
          if (!mark[i][j]) continue;
          int colour = Bubble.grid[i][j].colour;
          gained += Bubble.colourScores != null && colour < Bubble.colourScores.length ? Bubble.colourScores[colour] : 10;
          remove(i, j, Bubbles.POP);
        }
      }
      Game.totalBubblesBurst += popped;
      Game.poppedCount += popped;
      Game.bubblesPopped += popped;
      Game.poppingShots++;
      Game.comboCount++;
      if (popped == 3) Game.tripleCount++;
      Game.bonusCount += popped - 3;
      if (popped >= 6) Game.bigComboCount++;
      if (popped > bestPop) bestPop = popped;
      // whatever no longer hangs from the top row falls
      mark = new boolean[Bubble.ROWS][Bubble.COLS];
      for (int j = 0; j < Bubble.COLS; j++) Bubble.flood(0, j, -1, mark);
      int fallen = 0;
      for (int i = 0; i < Bubble.ROWS; i++) {
        for (int j = 0; j < Bubble.COLS; j++) {
          if (Bubble.grid[i][j] == null || mark[i][j]) continue;
          remove(i, j, Bubbles.FALL);
          fallen++;
        }
      }
      Game.fallenBubbles += fallen;
      Game.droppedCount += fallen;
      Game.lostCount += fallen;
      gained += fallen * 20;
      Game.scoreDelta += gained;
      Game.scoreValue += gained;
      Game.redrawFlags |= 64;
      missCount = 0;
      if (Game.mode == 5) {
        bossHp = Math.max(0, bossHp - popped);
        Game.playSound(19);
      }
    } else if (++missCount >= MISS_LIMIT) {
      missCount = 0;
      Bubble.pushDown();
    }
    if (Game.mode == 5 && bossHp > 0 && ++bossShots % BOSS_SHOTS == 0) {
      Bubble.pushDown();
      Game.playSound(20);
    }
    checkEnd();
    showCount();
    Game.redrawRequested = true;
  }

  /** Marks the six neighbours of every marked bomb (a bomb marked so explodes too); the marked count. */
  static int explode(boolean[][] mark) {
    boolean[][] done = new boolean[Bubble.ROWS][Bubble.COLS];
    int n = 0;
    for (boolean more = true; more;) {
      more = false;
      n = 0;
      for (int i = 0; i < Bubble.ROWS; i++) {
        for (int j = 0; j < Bubble.COLS; j++) {
          if (!mark[i][j]) continue;
          n++;
          if ((Bubble.grid[i][j].flags & Bubble.BOMB) == 0 || done[i][j]) continue;
          done[i][j] = true;
          more = true;
          Game.bombExplosions++;
          int[] nb = Bubble.neighbours(i, j);
          for (int k = 0; k < nb.length; k += 2) {
            int row = nb[k], col = nb[k + 1];
            if (Bubble.isCell(row, col) && Bubble.grid[row][col] != null) mark[row][col] = true;
          }
        }
      }
    }
    return n;
  }

  /** Takes the bubble off cell (i, j) as a pop or a fall (a freed balloon floats away). */
  static void remove(int i, int j, int kind) {
    Bubble b = Bubble.grid[i][j];
    Bubble.grid[i][j] = null;
    if ((b.flags & Bubble.BALLOON) != 0) {
      Game.balloonHits++;
      if (kind == Bubbles.FALL) kind = Bubbles.FLOAT;
    }
    if ((b.flags & Bubble.TARGET) != 0) Game.powerupCount++;
    Bubbles.add(Bubble.cellX(i, j), Bubble.cellY(i), b.colour, kind);
  }

  /**
   * Won: type 5 when the boss has no hp left, type 4 when no target is left, the others when the
   * board (and type 7's reserve) is empty; survival never. An empty board that is not won gets a
   * new row. Lost: a bubble past the dead line.
   */
  static void checkEnd() {
    int m = Game.mode, left = Bubble.count();
    boolean cleared = left == 0 && Bubble.reserveNext >= Bubble.reserve.length;
    boolean won = m == 5 ? bossHp <= 0 : m != 2 && (cleared || m == 4 && Game.powerupCount >= Game.targetCount);
    if (!won && left == 0) {
      if (m == 2) newRow();
      else Bubble.pushDown();
      left = Bubble.count();
    }
    if (m != 2) Game.progress = Math.max(0, Math.min(100, 100 - left * 100 / Math.max(1, Bubble.startCount)));
    if (won) {
      end(true);
    } else if (Bubble.lowestRow() >= Bubble.deadRow()) {
      end(false);
    } else {
      if (!Bubble.hasColour(currentColour)) currentColour = Bubble.randomPresentColour();
      if (!Bubble.hasColour(nextColour)) nextColour = Bubble.randomPresentColour();
    }
  }
}
