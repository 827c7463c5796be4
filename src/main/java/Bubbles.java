import javax.microedition.lcdui.Graphics;

/** The bubbles that are popping or falling off the board; they animate while they are drawn. */
public class Bubbles {
  static final int MAX = 128;
  static int count;
  static int[] x = new int[MAX], y = new int[MAX], vy = new int[MAX], colour = new int[MAX];
  static int[] age = new int[MAX];
  static boolean[] falling = new boolean[MAX];
  static long lastDraw;

  public static void clear() {
    count = 0;
    lastDraw = 0;
  }

  /** Starts a popping (falling false) or falling bubble at (px, py). */
  static void add(int px, int py, int c, boolean fall) {
    if (count >= MAX) return;
    x[count] = px;
    y[count] = py;
    vy[count] = fall ? -Engine.randomRange(0, 120) : 0;
    colour[count] = c;
    age[count] = 0;
    falling[count] = fall;
    count++;
  }

  public static void drawAll() {
    long now = System.currentTimeMillis();
    int dt = lastDraw == 0 ? 0 : (int) Math.min(100, now - lastDraw);
    lastDraw = now;
    Graphics g = Engine.gfx;
    for (int i = 0; i < count; i++) {
      age[i] += dt;
      if (falling[i]) {
        vy[i] += dt * 2;
        y[i] += vy[i] * dt / 1000;
      }
      if (falling[i] ? y[i] > Engine.height + Bubble.RADIUS : age[i] > 250) {
        count--;
        x[i] = x[count];
        y[i] = y[count];
        vy[i] = vy[count];
        colour[i] = colour[count];
        age[i] = age[count];
        falling[i] = falling[count];
        i--;
        continue;
      }
      if (g == null) continue;
      if (falling[i]) {
        GameLoop.drawBubble(g, x[i], y[i], colour[i], Bubble.RADIUS);
      } else {
        int r = Bubble.RADIUS + age[i] / 25;
        g.setColor(GameLoop.rgb(colour[i]));
        g.drawArc(x[i] - r, y[i] - r, 2 * r, 2 * r, 0, 360);
        g.drawArc(x[i] - r + 3, y[i] - r + 3, 2 * r - 6, 2 * r - 6, 0, 360);
      }
    }
  }
}
