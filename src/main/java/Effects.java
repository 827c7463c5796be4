/**
 * The registry of effect instances. An effect is an animated sprite placed on screen that starts
 * after a delay and belongs to a drawing layer.
 */
public class Effects {
  public static Effects[] instances = new Effects[32];

  private Sprite sprite;
  private int layer;
  private int delay;
  private boolean visible;
  private boolean started;

  private Effects(Font sheet, int x, int y, int layer, int anim, int delay, int loops) {
    sprite = new Sprite(sheet, x, y);
    sprite.setAnimation(anim, loops);
    this.layer = layer;
    this.delay = delay;
    visible = true;
    started = delay <= 0;
  }

  /**
   * Puts a new effect in the first free slot and returns it, or null when all slots are used. It
   * shows animation anim of sheet at x,y after delay ms, playing it loops times (-1 forever).
   * speed is not used.
   */
  public static Effects createEffect(Font sheet, int x, int y, int layer, int anim, int delay, int speed, int loops) {
    for (int i = 0; i < instances.length; i++) {
      if (instances[i] == null) {
        Effects e = new Effects(sheet, x, y, layer, anim, delay, loops);
        instances[i] = e;
        return e;
      }
    }
    return null;
  }

  public static void release(Effects e) {
    if (e == null)
      return;
    for (int i = 0; i < instances.length; i++)
      if (instances[i] == e)
        instances[i] = null;
  }

  public static void unload(int layer) {
    for (int i = 0; i < instances.length; i++)
      if (instances[i] != null && instances[i].layer == layer)
        instances[i] = null;
  }

  public static void setPosition(Effects e, int x, int y) {
    if (e == null)
      return;
    e.sprite.posX = x;
    e.sprite.posY = y;
  }

  public static void setVisible(Effects e, boolean v) {
    if (e != null)
      e.visible = v;
  }

  /** Paints every visible, started effect of the given layer (layer 0 counts as 1). Ticks nothing. */
  public static void drawLayer(int layer) {
    if (layer == 0)
      layer = 1;
    for (int i = 0; i < instances.length; i++) {
      Effects e = instances[i];
      if (e == null)
        continue;
      int effectLayer = e.layer == 0 ? 1 : e.layer;
      if (effectLayer == layer)
        e.draw();
    }
  }

  /** Advances by Engine.frameTime ms: the delay first, then the animation. */
  public void tick() {
    int dt = Engine.frameTime;
    if (!started) {
      delay -= dt;
      if (delay > 0)
        return;
      started = true;
      delay = 0;
      return;
    }
    sprite.update(dt);
  }

  public void draw() {
    if (visible && started)
      sprite.paint();
  }
}
