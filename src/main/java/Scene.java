/** Per-frame scene work: the level map's update and the level's background layers. */
public class Scene {
  public static void update() {}

  public static void prepareFrame() {}

  /** The play field: a dark panel with the dead line. */
  public static void drawBackdrop() {
    javax.microedition.lcdui.Graphics g = Engine.gfx;
    if (g == null) return;
    g.setColor(0x0C1428);
    g.fillRect(Bubble.LEFT, 30, Bubble.RIGHT - Bubble.LEFT, Engine.height - 30);
    g.setColor(0x602020);
    g.fillRect(Bubble.LEFT, GameLoop.FIRE_LINE, Bubble.RIGHT - Bubble.LEFT, 1);
  }

  public static void drawLayer(int layer) {}

  public static void reset() {}
}
