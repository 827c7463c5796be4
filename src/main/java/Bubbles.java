import javax.microedition.lcdui.Graphics;

/** The bubbles that are popping, falling off the board or floating away; they animate as drawn. */
public class Bubbles {
  static final int MAX = 128;
  /** kind: a pop (a ring that widens), a bubble falling off, a balloon floating up. */
  static final int POP = 0, FALL = 1, FLOAT = 2;
  static int count;
  static int[] x = new int[MAX], y = new int[MAX], vy = new int[MAX], colour = new int[MAX];
  static int[] age = new int[MAX], kind = new int[MAX];
  static long lastDraw;

  public static void clear() {
    count = 0;
    lastDraw = 0;
  }

  /** Starts an animation of kind k for a bubble of colour c at (px, py). */
  static void add(int px, int py, int c, int k) {
    if (count >= MAX) return;
    x[count] = px;
    y[count] = py;
    vy[count] = k == FALL ? -Engine.randomRange(0, 120) : k == FLOAT ? -60 : 0;
    colour[count] = c;
    age[count] = 0;
    kind[count] = k;
    count++;
  }

  public static void drawAll() {
    long now = System.currentTimeMillis();
    int dt = lastDraw == 0 ? 0 : (int) Math.min(100, now - lastDraw);
    lastDraw = now;
    Graphics g = Engine.gfx;
    for (int i = 0; i < count; i++) {
      age[i] += dt;
      if (kind[i] == FALL) vy[i] += dt * 2;
      if (kind[i] == FLOAT) vy[i] -= dt / 4;
      y[i] += vy[i] * dt / 1000;
      boolean gone = kind[i] == POP ? age[i] > 250
          : kind[i] == FALL ? y[i] > Engine.height + Bubble.RADIUS : y[i] < -2 * Bubble.RADIUS;
      if (gone) {
        count--;
        x[i] = x[count];
        y[i] = y[count];
        vy[i] = vy[count];
        colour[i] = colour[count];
        age[i] = age[count];
        kind[i] = kind[count];
        i--;
        continue;
      }
      if (kind[i] == POP) {
        int r = Bubble.RADIUS + age[i] / 25;
        g.setColor(GameLoop.rgb(colour[i]));
        g.drawArc(x[i] - r, y[i] - r, 2 * r, 2 * r, 0, 360);
        g.drawArc(x[i] - r + 3, y[i] - r + 3, 2 * r - 6, 2 * r - 6, 0, 360);
      } else {
        GameLoop.drawBubble(g, x[i], y[i], colour[i], Bubble.RADIUS);
        if (kind[i] == FLOAT) GameLoop.drawTail(g, x[i], y[i]);
      }
    }
  }
}
