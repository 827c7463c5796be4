import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode (in-memory record store), waits for the
 * start-up loads, then stops the engine's loop so that tests drive frames themselves.
 */
public class GameHarness {
  static Image screen;

  /** Each test class (a subclass) boots the game once and leaves a fresh profile behind. */
  @org.junit.BeforeClass
  public static void bootOnce() throws Exception {
    boot();
  }

  @org.junit.AfterClass
  public static void leaveFresh() {
    fresh();
  }

  static synchronized void boot() throws Exception {
    if (Game.started) return;
    System.setProperty("java.awt.headless", "true");
    Thread t = new Thread(new Runnable() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "400", "--rms", "memory", "--appclassloader", "system", "BubbleMidlet"});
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
    Engine.frameTime = Engine.FRAME_MS;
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

  /** A fresh saved profile on the main menu: no level, dialog, pending scene or input left over. */
  static void fresh() {
    for (int i = 0; i < Engine.keyHeld.length; i++) Engine.keyHeld[i] = Engine.keyPressed[i] = false;
    Engine.pointerDown = Engine.pointerReleased = false;
    Game.dialogActive = Game.dialogShown = Game.actionQueued = Game.softKeyPending = false;
    Game.interrupted = Game.replayMode = false;
    Game.pendingScene = Game.nextState = Game.trailLength = -1;
    Game.mode = Game.tickState = Game.originScene = Game.currentWorld = 0;
    Game.soundEnabled = Game.vibrationEnabled = Game.gameIsStoryEnabled = true;
    ResourceLoader.resetProgress();
    ResourceLoader.saveProgress();
    Game.showScreen(Game.SCREEN_MAIN);
    frame();
  }

  /** Opens the level map of world with the walker on level (unlocked up to it) and confirms it. */
  static void playFromMap(int world, int level) {
    Game.campaignMode = 1;
    if (Game.getLastWorldUnlocked() < world) Game.setLastWorldUnlocked(world);
    if (Game.getLastWorldUnlocked() == world && Game.lastLevelInWorldUnlocked < level) {
      Game.lastLevelInWorldUnlocked = Game.lastLevelInWorldToUnlock = level;
    }
    Game.currentWorld = Game.selectedWorld = world;
    Game.selectedLevels[world] = level;
    Game.trailLength = -1;
    Game.enterScene(9);
    frame();
    press(5);
  }

  /** Frames (closing dialogs) until the level plays (state 9). */
  static void toPlay() {
    for (int i = 0; i < 400 && Game.tickState != 9; i++) {
      if (Game.isDialogOpen()) press(5);
      else frame();
    }
  }

  /**
   * A pair of colour 0 at row 0, columns 4 and 5 (flags left and right), then colour 0 fired
   * straight up; waits until the shot has stuck.
   */
  static void popPair(int left, int right) {
    int[] flags = {left, right};
    for (int c = 4; c < 6; c++) {
      Bubble.grid[0][c] = Bubble.create();
      Bubble.grid[0][c].flags = flags[c - 4];
    }
    GameLoop.currentColour = 0;
    GameLoop.aimAngle = 90;
    press(5);
    for (int i = 0; i < 100 && GameLoop.shotActive; i++) frame();
  }

  /** The level states, dialog texts and their speaker icons seen by the last leaveLevel. */
  static java.util.List<Integer> states = new java.util.ArrayList<Integer>();
  static java.util.List<Integer> dialogs = new java.util.ArrayList<Integer>();
  static java.util.List<Integer> speakers = new java.util.ArrayList<Integer>();
  /** The open dialog's speaker icon, -1 for none. */
  static int speaker() {
    return Game.dialogKind == 3 ? Game.getDialogIcon().animIndex : -1;
  }

  /** The result page rows (labels, values) last shown. */
  static String[] labels, values;

  /** From play, key '2' (win) or '3' (loss) held for a frame, then leaveLevel. */
  static void finish(boolean win) {
    toPlay();
    int key = win ? 50 : 51;
    Engine.keyHeld[key] = true;
    frame();
    Engine.keyHeld[key] = false;
    leaveLevel();
  }

  /** Confirms (every other frame) each dialog and page until the level's screen closes or the ending (state 25) shows. */
  static void leaveLevel() {
    states.clear();
    dialogs.clear();
    speakers.clear();
    labels = values = null;
    for (int i = 0; i < 3000 && Game.currentScreen == Game.SCREEN_GAME && Game.tickState != 25; i++) {
      if (states.isEmpty() || states.get(states.size() - 1) != Game.tickState) states.add(Game.tickState);
      if (Game.isDialogOpen() && (dialogs.isEmpty() || dialogs.get(dialogs.size() - 1) != Game.dialogId)) {
        dialogs.add(Game.dialogId);
        speakers.add(speaker());
      }
      if (Game.resultLabels != null) {
        labels = Game.resultLabels;
        values = Game.resultValues;
      }
      if (i % 2 == 0) press(5);
      else frame();
    }
  }
}
