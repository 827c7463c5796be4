/** Per-frame scene work: the level map's update and the level's background layers. */
public class Scene {
  /** Walk speed on the level map in pixels per second. */
  static final int WALK_SPEED = 90;
  static int stepTimer, exitTimer;

  /**
   * The level map, each frame: the walker entering from the map's edge, the dotted trail to a
   * newly opened level, the road out of a finished world, walking between levels along the road,
   * and confirm (or a tap on the walker's level) to play it.
   */
  public static void update() {
    for (int i = 0; i < Game.nodeSprites.length; i++) Game.nodeSprites[i].update(Engine.frameTime);
    Game.headSprite.update(Engine.frameTime);
    Game.trailSprite.update(Engine.frameTime);
    if (Game.trailLength >= 0) {
      // the trail grows one 8-pixel dot every 60 ms
      stepTimer += Engine.frameTime;
      while (stepTimer >= 60 && Game.trailLength >= 0) {
        stepTimer -= 60;
        Game.trailSprite.posX += Game.trailStepX;
        Game.trailSprite.posY += Game.trailStepY;
        if (++Game.trailLength > Game.trailSteps) trailDone();
      }
    } else if (Game.exitPhase == 1 || exitTimer > 0) {
      exitTimer -= Engine.frameTime;
      if (exitTimer <= 0) {
        exitTimer = 0;
        Game.exitPhase = 2;
        Game.originScene = 9;
        Game.showScreen(Game.SCREEN_WORLD);
        return;
      }
    } else if (Game.pathTarget != -1) {
      walk();
    } else {
      input();
    }
    Game.updateMapScroll();
    Game.headSprite.posX = Engine.toPixels(Game.headX) - Game.cameraX;
    Game.headSprite.posY = Engine.toPixels(Game.headY) - Game.cameraY;
  }

  /** The trail reached its end: a new level opened (the walker goes there) or the world is done. */
  static void trailDone() {
    Game.trailLength = -1;
    Game.pendingEvent = 5;
    if (Game.exitPhase == 1) {
      exitTimer = 600;
      return;
    }
    GameScreen.highlightNode(Game.cursorLevel);
    Game.playSound(17);
    Game.pathTarget = Game.cursorLevel;
  }

  /** The last level node the walker may reach in this world. */
  static int lastOpenNode() {
    if (Game.selectedWorld < Game.getLastWorldUnlocked()) return 11;
    return Math.min(11, Game.lastLevelInWorldUnlocked + 1);
  }

  static void input() {
    int node = Game.pathNode;
    int key = Game.getDirectionKey();
    int target = -1;
    if (key == 4 || key == 12 || key == 8) target = node + 1;
    if (key == 3 || key == 10 || key == 14) target = node - 1;
    boolean play = key == 5 || key == 11;
    int start = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    for (int i = 1; i < Game.nodeSprites.length; i++) {
      int x = Game.screenLayouts[Game.currentLayout][start + i][1] - Game.cameraX;
      int y = Game.screenLayouts[Game.currentLayout][start + i][2] - Game.cameraY;
      if (Game.isPointerRegionHit(x - 16, y - 16, 32, 32)) {
        if (i == node) play = true;
        else target = i;
      }
    }
    if (target >= 1 && target <= lastOpenNode()) {
      Game.pathTarget = target;
    } else if (play && node >= 1 && node <= lastOpenNode()) {
      Game.playLevel(Game.selectedWorld, node - 1);
    }
  }

  /** Moves the walker towards node pathTarget, one node at a time. */
  static void walk() {
    int next = Game.pathTarget > Game.pathNode ? Game.pathNode + 1 : Game.pathNode - 1;
    if (Game.pathNode < 1 || Game.pathNode == Game.pathTarget) next = Game.pathTarget;
    int tx = GameScreen.getNodeX(next) << 8, ty = GameScreen.getNodeY(next) << 8;
    int step = (WALK_SPEED << 8) * Engine.frameTime / 1000;
    int dx = tx - Game.headX, dy = ty - Game.headY;
    Game.headSprite.setAnimation(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 8 : 7) : (dy > 0 ? 6 : 5), -1);
    Game.headX += Math.max(-step, Math.min(step, dx));
    Game.headY += Math.max(-step, Math.min(step, dy));
    if (Game.headX == tx && Game.headY == ty) {
      Game.pathNode = next;
      if (next == Game.pathTarget) {
        Game.pathTarget = -1;
        Game.cursorLevel = next;
        Game.selectedLevels[Game.selectedWorld] = next - 1;
        GameScreen.updateHeadFrame();
        GameScreen.setSoftKeys(2, -1, false);
      }
    }
  }

  /** Advances the level's effects (the HUD indicators) by one frame before they are painted. */
  public static void prepareFrame() {
    for (int i = 0; i < Effects.instances.length; i++)
      if (Effects.instances[i] != null) Effects.instances[i].tick();
  }

  /** The play field: a dark panel with the dead line. */
  public static void drawBackdrop() {
    javax.microedition.lcdui.Graphics g = Engine.gfx;
    g.setColor(0x0C1428);
    g.fillRect(Bubble.LEFT, 30, Bubble.RIGHT - Bubble.LEFT, Engine.height - 30);
    g.setColor(0x602020);
    g.fillRect(Bubble.LEFT, GameLoop.FIRE_LINE, Bubble.RIGHT - Bubble.LEFT, 1);
  }

  /**
   * Layer 5 lies under the bubbles: the ground below the dead line and the shooter's stand.
   * Layer 1 lies over them: the two walls the shots bounce off.
   */
  public static void drawLayer(int layer) {
    javax.microedition.lcdui.Graphics g = Engine.gfx;
    if (layer == 5) {
      g.setColor(0xC8A050);
      g.fillRect(Bubble.LEFT, GameLoop.FIRE_LINE + 45, Bubble.RIGHT - Bubble.LEFT, Engine.height);
      g.setColor(0x808080);
      g.fillRect(GameLoop.GUN_X - 20, GameLoop.GUN_Y + 16, 40, 8);
    } else if (layer == 1) {
      g.setColor(0x5070A0);
      g.fillRect(Bubble.LEFT - 2, 30, 2, Engine.height - 30);
      g.fillRect(Bubble.RIGHT, 30, 2, Engine.height - 30);
    }
  }

  /** A new level starts with no effect of the last one left. */
  public static void reset() {
    for (int i = 0; i < Effects.instances.length; i++) Effects.instances[i] = null;
  }
}
