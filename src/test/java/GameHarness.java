import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode (in-memory record store), waits for the
 * start-up loads, then stops the engine's loop so that tests drive frames themselves.
 */
public class GameHarness {
  static Image screen;

  static synchronized void boot() throws Exception {
    if (Game.started) return;
    System.setProperty("java.awt.headless", "true");
    Thread t = new Thread(new Runnable() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BubbleMidlet"});
      }
    });
    t.setDaemon(true);
    t.start();
    for (int i = 0; i < 400 && !Game.started; i++) Thread.sleep(50);
    if (!Game.started) throw new IllegalStateException("the game did not start");
    Engine.running = false;
    Thread.sleep(300);
    Engine.width = 240;
    Engine.height = 400;
    Engine.frameTime = 45;
    screen = Image.createImage(240, 400);
  }

  /** One frame as the engine runs it: logic, paint into an off-screen image, input reset. */
  static void frame() {
    Engine.beginFrame();
    Game.update();
    Engine.gfx = screen.getGraphics();
    Game.paint();
    Engine.clearInput();
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) frame();
  }

  static void press(int code) {
    Engine.keyPressed[code] = true;
    frame();
  }

  /** A tap: press, then release at x, y on the next frame. */
  static void tap(int x, int y) {
    Engine.pointerDown = true;
    Engine.pointerX = Engine.pressX = x;
    Engine.pointerY = Engine.pressY = y;
    frame();
    Engine.pointerDown = false;
    Engine.pointerReleased = true;
    frame();
  }

  /** The text ids of the current menu, flag bits removed. */
  static int[] menu() {
    int[] ids = new int[Game.menuItemCount];
    for (int i = 0; i < ids.length; i++) ids[i] = Game.menuItemIds[i] & 0xfffffff;
    return ids;
  }

  static int indexOf(int id) {
    int[] ids = menu();
    for (int i = 0; i < ids.length; i++) if (ids[i] == id) return i;
    return -1;
  }

  /** Chooses menu item id by moving the selection with the down key and confirming. */
  static void choose(int id) {
    int i = indexOf(id);
    if (i < 0) throw new IllegalStateException("no item " + id);
    while (Game.selectedIndex != i) press(14);
    press(5);
  }
}
