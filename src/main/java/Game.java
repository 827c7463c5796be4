import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state of the game, and the game's own logic that GameScreen and ResourceLoader call: the
 * byte readers, texts, input, screens and menus, dialogs, the world map and the level flow.
 */
public class Game {
  // ---- start-up, frame and input ----
  public static boolean started;
  public static boolean interrupted;
  public static int[] timers = new int[4];
  public static int forcedInput = 257;
  public static int inputFlags;
  public static int fireIdleTime, moveIdleTime, frameCount;
  public static boolean leftPressed, rightPressed, softKeyPending, touchHeld;
  public static int leftSoftKey = -1, rightSoftKey = -1;
  public static int nextState = -1, nextAction = -1, pendingEvent;
  public static boolean actionQueued, redrawRequested = true, waitingForInput;
  public static int redrawFlags;
  public static int dpadType;
  public static int cursorX, cursorY, dpadX, dpadY;
  public static Image overlay;
  public static Image[] overlayImages = new Image[2];
  public static int platformId;
  public static boolean badgeVisible, moreGamesVisited;

  // ---- resources ----
  public static Font[] fonts = new Font[64];
  public static Sprite[] sprites = new Sprite[64];
  public static short[][][] screenLayouts = new short[0][][];
  public static short[][][] layoutTemplates = new short[0][][];
  public static int[][] screenArgs = new int[0][];
  public static int[] screenLayoutIds = new int[0];
  public static String[] texts = new String[0];
  public static int readPos;
  public static int[] tempRect = new int[8];
  public static short[] tileIds, tileIds2, tileIds3, tileIds4;
  public static int[] valueTable;
  public static byte[] extraBytes;
  public static byte[] pathA, levelFlags2, pathC;
  public static byte[] tableA, tableB, tableC;
  public static byte[] soundTypes, soundFlags;
  public static int[] worldMusic = {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3};
  public static int[] bossMusic = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
  public static int numberFormat = 1;
  public static Image offscreenImage;
  public static Graphics offscreenGraphics;

  // ---- settings and saved progress ----
  public static boolean soundEnabled = true, vibrationEnabled = true, gameIsStoryEnabled = true;
  public static int selectedWorld = -1, selectedSet, selectedGender, campaignMode;
  public static int[] selectedLevels = new int[12];
  public static int[][] levelStars = new int[12][11];
  public static int lastWorldUnlocked, lastLevelInWorldUnlocked, lastLevelInWorldToUnlock;
  public static int[] achievements = new int[25];
  public static int[] collectedItems = new int[LevelCounts.itemCount];
  public static boolean[] itemShown = new boolean[LevelCounts.itemCount];
  public static int savedPoints, storyModeBurstBubbles, totalTimeSpent, totalFallenBubbles;
  public static int totalBalloonFree, totalShotBirds, fastestBossTime = -1, fastestLevelTime = -1;
  public static int highestSurvivalTime, highestSurvivalLevel;
  public static int playCount, totalWins, lossCount, bestCombo, bestScore, shotsFired, bubblesPopped;
  public static int powerupsUsed, highestLevel, poppingShots;

  // ---- scenes and screens ----
  public static int currentScene = -1, pendingScene = -1, targetScreen, transitionType, originScene;
  public static boolean switchRequested, switchLoaded, switchReady, menuPending;
  public static int currentLayout, currentScreen = -1, menuId, titleTextId;
  public static int[] menuItemIds = new int[32];
  public static int menuItemCount, selectedIndex, visibleCount = 32, scrollOffset;
  public static Sprite[] menuItems;
  public static int[] itemPositions;
  public static int[] itemTops, itemBottoms;
  public static int menuFontIndex = 4, itemLineHeight, itemSpacing;
  public static boolean selectionChanged;
  public static Sprite menuCursor;
  public static int fadeDirection, pendingTransition, targetAction;
  public static long transitionTimer, lastTick;
  public static String dialogRawText, pageLabel, statusText = "", titleText = "", modeLabel = "";
  public static byte[] levelNameBytes;
  public static int textX = 120, textY = 200;
  public static int scrollX, scrollY, cameraX, cameraY;
  public static int fillColor;

  // ---- option lists (layout 16), help (24), character select (13), grid (22) ----
  public static int menuIndex, descTextBase, optionBaseAnim, previewBaseAnim;
  public static int[] paletteIds;
  public static Sprite optionSprite, previewSprite;
  public static int helpTextBase, helpPageCount;
  public static int rangeStart, rangeEnd;
  public static int choiceRow, choiceCol;
  public static Sprite[] setIcons = new Sprite[12];
  public static int gridRow, gridCol, gridRows, gridCols, pageIndex, scrollSpeed;
  public static Sprite gridBackground, cursorSprite;
  public static Sprite[] levelSprites;
  public static String[] statsValues, statsLabels;
  public static boolean showPrevArrow, showNextArrow;

  // ---- world map (12) and level map (10) ----
  public static int moveState, fromX, fromY, moveToX, moveToY, previousWorld;
  public static int deltaX, deltaY, stepX, stepY, errorAcc, errorInc, errorDec;
  public static boolean vertical;
  public static Sprite playerIcon, worldIcon;
  public static int mapIntro, mapTransition, currentWorld, currentLevel;
  public static Sprite[] nodeSprites;
  public static Sprite headSprite, trailSprite, playerGhost;
  public static int headX, headY, pathPosX, pathPosY, pathNode, startNode, travelDirection = 1;
  public static int trailLength = -1, trailSteps, trailStepX, trailStepY;
  public static int entryMode, exitMode, entryPhase, exitPhase;
  public static int pathTarget, pathSource, pathStep, animState;
  public static int unlockState = -1, unlockPhase, cursorLevel, highlightedLevel = -1;
  public static int mapWidth, mapHeight;
  public static boolean cursorMoving, cursorArrived;

  // ---- dialogs ----
  public static boolean dialogActive, dialogShown, dialogDismissed, lockedFlag;
  public static int dialogKind, dialogId, dialogTime, dialogTextHeight, dialogChoice, dialogCountdown, dialogY;
  public static String dialogText, dialogSubText;
  public static Sprite dialogIcon;

  // ---- the level ----
  public static byte[] levelData;
  public static int levelIndex, levelStep, levelStart, mode, levelFlags, levelParamA, powerupA;
  public static boolean hasPowerup;
  public static int levelItem, goldTime, silverTime, levelReward, levelStyle, levelColors, levelSpeed;
  public static int[] weights = new int[22], baseWeights = new int[22], levelParams = new int[13];
  public static int levelSpecial;
  public static int introCount, introIndex, outroIndex, winCount, loseCount;
  public static int[] introText = new int[32], introSpeaker = new int[32], introSide = new int[32];
  public static int[] introMood = new int[32], introPose = new int[32], introEffect = new int[32];
  public static int[] winText = new int[32], winSpeaker = new int[32], winSide = new int[32];
  public static int[] winMood = new int[32], winEffect = new int[32];
  public static int[] loseText = new int[32], loseSpeaker = new int[32], loseSide = new int[32];
  public static int[] loseMood = new int[32], loseEffect = new int[32];
  public static int originX, originY, originZ, typeWeight, bubbleCount, slotCursor, shuffleCounter;
  public static byte[] bubbleTypes;
  public static int[] slotOrder, slotOrderB;
  public static int firstBubbleCount, firstBubbleCursor;
  public static int[] bubbleOrder = new int[256];
  public static int tickState, stateTimer, playMode, bossId = -1, levelTime;
  public static boolean levelWon, levelFinished, quitRequested, quitToMenu, replayMode;
  public static int replayWorld, replayLevel, replayPoints, endingStage, nextMusic;
  public static int earnedStars, previousStars, achievementIndex, resultTimer, blinkTimer;
  public static int resultPage, softkeyState, itemPopupX = 120, itemPopupY = 200;
  public static int itemPopupTime;
  public static Effects heroEffect, baseIndicator, timerIndicator, modeIndicator, resultAnim;
  public static int gunShotCount, balloonHits, balloonCount, totalBubblesBurst, comboCount;
  public static int bigComboCount, bombExplosions, reboundShots, shotBirds, fallenBubbles;
  public static int survivalLevel;
  public static int startBubbles, startRows, endlessRows, droppedCount, poppedCount, bonusCount;
  public static int lostCount, tripleCount, specialCount, fallingCount, clearedCount, powerupCount;
  public static int unlockedCount, bonusTotal, pauseTicks, aimTicks, levelBonus, chainCount;
  public static boolean hasBonus;
  public static int scoreDelta, scoreValue, progress, lifeCount, levelKind, dividerY = 28, bottomY;
  public static int targetCount = 1, rescuedCount, resultType, resultFrame;
  public static String[] resultLabels, resultValues;
  public static int[] resultRows;
  public static Sprite[] coinSprites = new Sprite[0];
  public static int coinCount, coinsShown, revealDelay, revealTimer;
  public static boolean skipReveal, showSkipHint;

  public static byte readByte(byte[] data) {
    return data[readPos++];
  }

  public static short readShort(byte[] data) {
    int v = (data[readPos++] & 0xff) << 8;
    return (short) (v | (data[readPos++] & 0xff));
  }

  public static int readInt(byte[] data) {
    int v = readShort(data) << 16;
    return v | (readShort(data) & 0xffff);
  }

  /** The text with id i, from the plain text resource; an unknown id gives "". */
  public static String getText(int i) {
    if (i < 0 || i >= texts.length || texts[i] == null) return "";
    return texts[i];
  }

  public static void drawTitle(String text) {
    ResourceLoader.drawNextTextRow(0, -1, text, true);
  }

  public static String formatTime(int seconds) {
    int s = seconds % 60;
    return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
  }

  /** Reads the plain text resource: one "id=text" line each, "\\n" for a line break. */
  static void loadTexts() {
    String[] t = new String[600];
    String all = readPlain("/texts.txt");
    int p = 0;
    while (p < all.length()) {
      int e = all.indexOf('\n', p);
      if (e < 0) e = all.length();
      String line = all.substring(p, e).trim();
      p = e + 1;
      int eq = line.indexOf('=');
      if (eq <= 0 || line.startsWith("#")) continue;
      int id = Integer.parseInt(line.substring(0, eq).trim());
      StringBuffer b = new StringBuffer();
      String v = line.substring(eq + 1);
      for (int i = 0; i < v.length(); i++) {
        if (v.charAt(i) == '\\' && i + 1 < v.length() && v.charAt(i + 1) == 'n') {
          b.append('\n');
          i++;
        } else {
          b.append(v.charAt(i));
        }
      }
      t[id] = b.toString();
    }
    texts = t;
  }

  static String readPlain(String name) {
    try {
      java.io.InputStream in = Game.class.getResourceAsStream(name);
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
      in.close();
      return new String(out.toByteArray(), "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  /** Direction and confirm codes in the order getDirectionKey reports them. */
  static final int[] DIRECTION_CODES = {5, 11, 3, 10, 4, 12, 8, 14};

  private static int takeKey(int[] codes) {
    for (int i = 0; i < codes.length; i++) {
      if (Engine.keyPressed[codes[i]]) {
        Engine.keyPressed[codes[i]] = false;
        return codes[i];
      }
    }
    return -1;
  }

  /** The direction or confirm key pressed this frame (consumed), or -1. */
  public static int getDirectionKey() {
    return takeKey(DIRECTION_CODES);
  }

  /** Like getDirectionKey; a finished tap counts as the confirm key 11 on a touch screen. */
  public static int getPressedKey() {
    int key = takeKey(DIRECTION_CODES);
    if (key == -1 && Engine.pointerReleased && !isDialogOpen()) key = 11;
    return key;
  }

  public static boolean isKeyHeld(int code) {
    return Engine.keyHeld[code];
  }

  public static boolean wasKeyPressed(int code) {
    return Engine.keyPressed[code];
  }

  /** Keys still down count as released until pressed again; presses already made stay. */
  public static void resetKeys() {
    for (int i = 0; i < Engine.keyHeld.length; i++) Engine.keyHeld[i] = false;
  }

  /** Drops every key and tap of this frame. */
  public static void resetInput(int mask) {
    resetKeys();
    for (int i = 0; i < Engine.keyPressed.length; i++) Engine.keyPressed[i] = false;
    Engine.pointerReleased = false;
  }

  /**
   * A dialog that the screen under it waits for: shown (dialogShown) and not yet closed. The
   * result pages set dialogActive alone and keep running.
   */
  static boolean isDialogOpen() {
    return dialogActive && dialogShown;
  }

  private static boolean inside(int px, int py, int x, int y, int w, int h) {
    return px >= x && py >= y && px < x + w && py < y + h;
  }

  public static boolean isPointerInside(int x, int y, int w, int h) {
    return Engine.pointerDown && inside(Engine.pointerX, Engine.pointerY, x, y, w, h);
  }

  /** A tap that began and ended inside the box, reported on the frame it ended. */
  public static boolean isPointerRegionHit(int x, int y, int w, int h) {
    return Engine.pointerReleased && inside(Engine.pointerX, Engine.pointerY, x, y, w, h)
        && inside(Engine.pressX, Engine.pressY, x, y, w, h);
  }

  public static boolean isPointerReleasedIn(int x, int y, int w, int h) {
    return Engine.pointerReleased && inside(Engine.pointerX, Engine.pointerY, x, y, w, h);
  }

  /** The phone hid the game (pauseApp or hideNotify); read once. */
  public static boolean isInterrupted() {
    boolean b = interrupted;
    interrupted = false;
    return b;
  }

  public static boolean isRedrawRequested() {
    return redrawRequested;
  }

  public static void clearRedrawRequest() {
    redrawRequested = false;
  }

  public static void setSoundType(int id, int type) {
    soundTypes[id] = (byte) type;
  }

  public static void setSoundFlags(int id, int flags) {
    soundFlags[id] = (byte) flags;
  }

  /** Plays sound id: music (type 1) loops, effects play once; silent with sound off. */
  public static void playSound(int id) {
    if (!soundEnabled || soundTypes == null || id < 0 || id >= soundTypes.length) return;
    Sprite.play(id, soundTypes[id] == 1 ? -1 : 1);
  }

  public static void vibrate(int ms) {
    if (vibrationEnabled) BubbleMidlet.vibrate(ms);
  }

  static final String SETTINGS_RECORD = "settings";

  public static int getLastWorldUnlocked() {
    return lastWorldUnlocked;
  }

  public static void setLastWorldUnlocked(int w) {
    lastWorldUnlocked = w;
  }

  public static int nextWorld(int w) {
    return w < 7 ? w + 1 : 7;
  }

  public static int getSaveSize() {
    return 214 + LevelCounts.itemCount + itemShown.length;
  }

  /** Levels cleared so far over all maps. */
  public static int getProgressCount() {
    int n = 0;
    for (int i = 0; i < levelStars.length; i++)
      for (int j = 0; j < levelStars[i].length; j++)
        if (levelStars[i][j] >= 0) n++;
    return n;
  }

  /** The settings and statistics that the progress record does not hold go in a second record. */
  public static void onProgressSaved() {
    int[] v = {soundEnabled ? 1 : 0, vibrationEnabled ? 1 : 0, playCount, totalWins, lossCount, bestCombo,
        bestScore, shotsFired, bubblesPopped, powerupsUsed, highestLevel, poppingShots};
    byte[] b = new byte[v.length * 4];
    for (int i = 0, p = 0; i < v.length; i++) p = Engine.putInt(b, p, v[i]);
    Engine.saveRecord(SETTINGS_RECORD, b);
  }

  public static void onProgressLoaded() {
    byte[] b = Engine.loadRecord(SETTINGS_RECORD);
    if (b == null || b.length < 48) return;
    soundEnabled = Engine.getInt(b, 0) != 0;
    vibrationEnabled = Engine.getInt(b, 4) != 0;
    playCount = Engine.getInt(b, 8);
    totalWins = Engine.getInt(b, 12);
    lossCount = Engine.getInt(b, 16);
    bestCombo = Engine.getInt(b, 20);
    bestScore = Engine.getInt(b, 24);
    shotsFired = Engine.getInt(b, 28);
    bubblesPopped = Engine.getInt(b, 32);
    powerupsUsed = Engine.getInt(b, 36);
    highestLevel = Engine.getInt(b, 40);
    poppingShots = Engine.getInt(b, 44);
  }

  public static void setFillColor(int argb) {
    fillColor = argb;
  }

  /** Fills the rectangle with the translucent fill colour (ARGB), blended over what is there. */
  public static void fillTranslucent(Graphics g, int x, int y, int w, int h) {
    if (w <= 0 || h <= 0) return;
    int[] row = new int[w];
    for (int i = 0; i < w; i++) row[i] = fillColor;
    // the host's drawRGB replaces pixels; an image with alpha is blended, and kept inside the clip
    Image line = Image.createRGBImage(row, w, 1, true);
    for (int r = 0; r < h; r++) g.drawImage(line, x, y + r, Graphics.TOP | Graphics.LEFT);
  }

  /** The alpha (0-255) of the fill colour. */
  public static void setFillAlpha(int alpha) {
    fillColor = alpha << 24 | fillColor & 0xffffff;
  }

  public static void drawOverlay(Image img, int state) {
    if (img != null) Engine.gfx.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public static int getViewWidth() {
    return Engine.width;
  }

  public static int getViewHeight() {
    return Engine.height;
  }

  /** The start-up loads, then the main menu. Called once from the engine's loop. */
  public static void init() {
    GameScreen.initMedia();
    ResourceLoader.loadStartupSounds();
    ResourceLoader.loadGameData();
    ResourceLoader.loadPathTables();
    GameScreen.loadTables();
    loadSheets();
    loadTexts();
    loadLayouts();
    ResourceLoader.resetProgress();
    ResourceLoader.loadProgress();
    ResourceLoader.prefetchSounds();
    ResourceLoader.createOffscreenBuffer(Engine.width, Engine.height);
    for (int t = 0; t < layoutTemplates.length; t++) ResourceLoader.loadLayoutSprites(t);
    overlay = Image.createRGBImage(new int[1], 1, 1, true);
    dialogIcon = new Sprite(fonts[59], 0, 0);
    try {
      platformId = Integer.parseInt(Engine.midlet.getAppProperty("Platform-Id"));
    } catch (Exception e) {
      platformId = 0;
    }
    originScene = 18;
    enterScene(18);
    started = true;
  }

  /** One frame of logic: dialogs first, then the level flow, the screen and queued actions. */
  public static void update() {
    if (!started) return;
    leftPressed = Engine.keyHeld[18];
    rightPressed = Engine.keyHeld[72];
    if (isDialogOpen()) {
      updateDialog();
    } else {
      if (currentScreen == SCREEN_GAME) updateLevel();
      if (!isDialogOpen() && currentScreen >= 0) {
        keysToTaps();
        GameScreen.updateState();
        // event 5: a map has shown an unlock (its walk or trail is over), which is now kept
        if (pendingEvent == 5) {
          pendingEvent = 0;
          ResourceLoader.saveProgress();
        }
        if (currentScreen == SCREEN_GRID) updateGrid();
        // the statistics panel opens from the centre over 300 ms (GameScreen.drawStatsPanel)
        if (currentScreen == SCREEN_STATS && transitionTimer < 300) transitionTimer += Engine.frameTime;
      }
    }
    handleSoftKeys();
    // a committed scene change queues its action again: both run in this frame
    for (int i = 0; i < 4 && actionQueued; i++) {
      actionQueued = false;
      runAction(nextAction);
    }
  }

  /** Paints the screen layout, the level HUD, dialogs and the soft keys. */
  public static void paint() {
    Graphics g = Engine.gfx;
    if (!started || g == null) return;
    Engine.setClip(0, 0, Engine.width, Engine.height);
    g.setColor(0x102040);
    g.fillRect(0, 0, Engine.width, Engine.height);
    if (currentScreen == SCREEN_GAME) {
      // the canvas keeps nothing between paints, so every region of the HUD is drawn each frame
      redrawRequested = true;
      ResourceLoader.drawScreenLayout(0);
      GameScreen.drawScreen(true, false, 0);
      if (tickState == 13 && fonts[29] != null) {
        // the item found rises from the board while its popup runs
        fonts[29].drawFrame(g, levelItem, itemPopupX, itemPopupY - itemPopupTime / 30, 0, 0, 0);
      }
    } else if (currentScreen >= 0) {
      ResourceLoader.drawScreenLayout(0);
      int type = screenLayouts[currentLayout][0][1];
      if (type == 10 || type == 12 || type == 13) {
        // the title, and on the character select its hint
        int y = ResourceLoader.drawNextTextRow(0, -1, getText(titleTextId), true);
        if (type == 13) ResourceLoader.drawNextTextRow(0, y, getText(173), false);
      }
      if (currentScreen == SCREEN_STATS) drawStatistics();
    }
    if (isDialogOpen()) drawDialog(g);
    GameScreen.drawControls();
  }

  // Screen ids: the index of screenArgs and screenLayoutIds (see /layouts.txt).
  static final int SCREEN_MAIN = 0, SCREEN_PAUSE = 2, SCREEN_OPTIONS = 5, SCREEN_EXTRAS = 6;
  static final int SCREEN_ACHIEVEMENTS = 11, SCREEN_ITEMS = 12, SCREEN_CHARACTER = 13, SCREEN_STATS = 15;
  static final int SCREEN_WORLD = 16, SCREEN_LEVELMAP = 17, SCREEN_GAME = 20, SCREEN_GRID = 22;
  static final int SCREEN_HELP = 24, SCREEN_CONFIRM_RESET = 14, SCREEN_CONFIRM_NEW = 19;

  /**
   * Actions queued by GameScreen.queueAction. Action 4 changes the scene: a pending scene is
   * committed by ResourceLoader.commitPendingSwitch, which queues action 4 again, and that second
   * run enters the new scene.
   */
  static void runAction(int action) {
    if (action >= ACTION_SCREEN) showScreen(action - ACTION_SCREEN);
    if (action != 4) return;
    if (pendingScene != -1) {
      switchRequested = true;
      switchLoaded = true;
      switchReady = true;
      ResourceLoader.commitPendingSwitch();
    } else {
      enterScene(currentScene);
    }
  }

  /** Actions from ACTION_SCREEN on open the screen action - ACTION_SCREEN. */
  static final int ACTION_SCREEN = 100;

  /** From a menu: fades the menu out (GameScreen.updateState case 20), then opens the screen. */
  static void openScreen(int screen) {
    pendingTransition = 4;
    targetAction = ACTION_SCREEN + screen;
  }

  /** Scenes 6 and 18 are the main menu, 9 the level map, 28 the bonus grid; others are screens. */
  static void enterScene(int scene) {
    currentScene = scene;
    replayMode = false;
    if (scene == 6 || scene == 18) showScreen(SCREEN_MAIN);
    else if (scene == 29) playSurvival();
    else if (scene == 9) {
      travelDirection = -1;
      showLevelMap();
    }
    else if (scene == 28) showScreen(SCREEN_GRID);
    else showScreen(scene);
  }

  /** Leaves the current screen and opens the given one with its layout. */
  static void showScreen(int screen) {
    if (currentScreen >= 0) {
      ResourceLoader.exitScreen();
      ResourceLoader.unloadScreenSprites(currentLayout);
    }
    GameScreen.setSoftKeys(-1, -1, false);
    dpadType = 0;
    currentScreen = screen;
    ResourceLoader.loadScreenSprites(screenLayoutIds[screen]);
    ResourceLoader.initScreen(screen, screenLayoutIds[screen]);
    redrawRequested = true;
    dialogActive = false;
    resetInput(0);
  }

  /** Fills the menu of the screen from its arguments: the title text, then the item text ids. */
  public static void setupScreen(int screen, int[] args, int visible, boolean scroll, int layout) {
    currentLayout = layout;
    menuId = screen;
    titleTextId = args.length > 0 ? args[0] : -1;
    menuItemCount = args.length > 1 ? args.length - 1 : 0;
    menuItemIds = new int[menuItemCount + 1];
    for (int k = 0; k < menuItemCount; k++) menuItemIds[k] = args[k + 1];
    visibleCount = visible;
    selectedIndex = 0;
    scrollOffset = 0;
    menuIndex = 0;
  }

  public static void resetMenu() {
    selectedIndex = 0;
    scrollOffset = 0;
    fadeDirection = 1;
    pendingTransition = 0;
    transitionTimer = 0L;
  }

  public static Sprite getMenuCursor() {
    return menuCursor;
  }

  public static void setMenuCursor(Sprite s) {
    menuCursor = s;
  }

  public static int[] getItemTops() {
    return itemTops;
  }

  public static void setItemTops(int[] t) {
    itemTops = t;
  }

  public static int[] getItemBottoms() {
    return itemBottoms;
  }

  public static void setItemBottoms(int[] b) {
    itemBottoms = b;
  }

  /** The fade of the menu layer: a pending transition fades out, then GameScreen runs it. */
  public static void updateTransition() {
    if (pendingTransition != 0 && fadeDirection == 0) redrawRequested = true;
  }

  /**
   * The level: the soft keys, a tap on the pause box or the phone hiding the game during play open
   * the pause menu (its quit item then holds key 72 for the play state), then the level flow runs.
   */
  static void updateLevel() {
    if (tickState == 9 && !quitHeld && (isInterrupted() || Engine.keyPressed[72]
        || Engine.keyPressed[18] || isPointerRegionHit(203, Engine.height - 50, 37, 50))) {
      Engine.keyHeld[72] = false;
      resetInput(0);
      showScreen(SCREEN_PAUSE);
      return;
    }
    // what the level flow draws outside paint (the darkened frame behind the results) goes to
    // the off-screen image
    Graphics keep = Engine.gfx;
    Engine.gfx = offscreenGraphics;
    int before = tickState;
    ResourceLoader.updateStateMachineTick();
    Engine.gfx = keep;
    if (before == 10 && tickState == 11) {
      // the totals as scoring leaves them, before the result pages add to them
      resultPoints = savedPoints;
      resultDelta = scoreDelta;
    }
    if (quitHeld) {
      // the quit item's key 72 was seen by the play state
      quitHeld = false;
      Engine.keyHeld[72] = false;
    }
    if (nextState == 11) {
      // the phone hid the game while the flow waited: it resumes at state 11, over the level's
      // background again
      nextState = -1;
      tickState = 11;
      resultTimer = 100;
      // the pages are built again from the same totals
      savedPoints = resultPoints;
      scoreDelta = resultDelta;
      if (resultLabels != null) GameScreen.clearResultScreen();
      drawLevelBackground();
    }
  }

  /**
   * Keys on screens that GameScreen.updateState reads by touch alone: a direction key becomes a
   * tap on the box of that direction (world map, character select); confirm there and the
   * soft key (character select) act as the screen's confirm.
   */
  static void keysToTaps() {
    int type = screenLayouts[currentLayout][0][1];
    if (type == 12 && moveState == 0) {
      int key = getDirectionKey();
      int x = dpadX, y = dpadY;
      if (key == 8) y -= 40;
      else if (key == 14) y += 35;
      else if (key == 3 || key == 10) x -= 40;
      else if (key == 4 || key == 12) x += 32;
      else if (key == 5 || key == 11 || isPointerRegionHit(dpadX - 10, dpadY - 12, 24, 24)
          || isPointerRegionHit(fromX - 20, fromY - 20, 40, 40)) {
        openLevelMap();
        return;
      }
      if (x != dpadX || y != dpadY) fakeTap(x, y, false);
    } else if (type == 13) {
      int key = getDirectionKey();
      if (key == 3 || key == 10) fakeTap(60, 160, true);
      if (key == 4 || key == 12) fakeTap(180, 160, true);
      if (key == 5 || key == 11 || softKeyPending) {
        softKeyPending = false;
        selectedSet = choiceRow;
        selectedGender = choiceCol;
        ResourceLoader.saveProgress();
        originScene = 0;
        showScreen(SCREEN_WORLD);
      }
    } else if (type == 22 && (Engine.keyPressed[5] || Engine.keyPressed[11])) {
      Engine.keyPressed[5] = Engine.keyPressed[11] = false;
      forcedInput = 11;
    } else if (type == 16) {
      if (isPointerRegionHit(0, 290, 80, 60)) Engine.keyPressed[3] = true;
      if (isPointerRegionHit(160, 290, 80, 60)) Engine.keyPressed[4] = true;
    }
  }

  /**
   * The bonus grid after its update: confirm (a key, or a finished tap on a cell, which
   * GameScreen.updateState turns into forced input 11) starts the selected cell's bonus level
   * when its row is open. Cell n is level n % 10 of the bonus world 8 + n / 10.
   */
  static void updateGrid() {
    int key = GameScreen.pollInput();
    forcedInput = 257;
    if (key != 11 && key != 5) return;
    if (GameScreen.getRowAchievement(gridRow) == 0) {
      playSound(13);
      return;
    }
    campaignMode = 0;
    originScene = 28;
    playLevel(8 + selectedIndex / 10, selectedIndex % 10);
  }

  /** Survival: the endless level of world 11; a retry comes back here through scene 29. */
  static void playSurvival() {
    campaignMode = 0;
    originScene = 29;
    playLevel(11, 0);
  }

  /** A tap at x, y for this frame: held (down) or finished (released). */
  static void fakeTap(int x, int y, boolean held) {
    Engine.pointerX = Engine.pressX = x;
    Engine.pointerY = Engine.pressY = y;
    if (held) Engine.pointerDown = true;
    else Engine.pointerReleased = true;
    fakePointer = held;
  }

  static boolean fakePointer;
  static int resultPoints, resultDelta;

  /**
   * Starts level of world: its header (ResourceLoader.loadLevelHeader), the per-level reset, its
   * body (reloadCurrentLevel) and music, then the level screen whose flow begins at state 0. A
   * level already cleared is a replay: nothing of it is saved.
   */
  static void playLevel(int world, int level) {
    replayWorld = currentWorld;
    replayLevel = currentLevel;
    replayPoints = savedPoints;
    currentWorld = world;
    currentLevel = level;
    replayMode = campaignMode != 0 && levelStars[world][level] >= 0;
    bossId = level == 10 ? world : -1;
    ResourceLoader.loadLevelHeader(level, world);
    GameScreen.resetState();
    // the chosen hero stands by the shooter; the level flow shows it when play starts
    heroEffect = Effects.createEffect(fonts[59], 212, 378, 1, SpeakerFrames.primaryFrames[selectedSet
        % SpeakerFrames.primaryFrames.length] + selectedGender, 0, 0, -1);
    Effects.setVisible(heroEffect, false);
    ResourceLoader.reloadCurrentLevel();
    Engine.openPack("/17");
    ResourceLoader.loadLevelSounds(5);
    if (bossId != -1) ResourceLoader.loadLevelSounds(6);
    Engine.closeResource();
    playSound(4 + (level == 10 ? bossMusic[world] : worldMusic[world]));
    introIndex = 0;
    outroIndex = 0;
    dialogDismissed = false;
    quitRequested = false;
    quitToMenu = false;
    levelWon = false;
    levelFinished = false;
    endingStage = 0;
    moneyEarned = -1;
    playMode = 0;
    levelTime = 0;
    for (int i = 0; i < timers.length; i++) timers[i] = 0;
    tickState = 0;
    interrupted = false;
    showScreen(SCREEN_GAME);
  }

  /**
   * The level map of currentWorld, the walker on the level played last; on a world with no level
   * chosen yet (-3 new, -2 idle) it walks in from the map's edge to its first level.
   */
  static void showLevelMap() {
    pathNode = Math.max(0, selectedLevels[currentWorld] + 1);
    pathTarget = -1;
    trailLength = -1;
    Scene.exitTimer = 0;
    showScreen(SCREEN_LEVELMAP);
    if (selectedLevels[selectedWorld] < 0) {
      pathNode = -1;
      pathTarget = startNode;
    }
  }

  /** Confirm on the world map: the level map of the world the walker stands on. */
  static void openLevelMap() {
    currentWorld = selectedIndex;
    selectedWorld = selectedIndex;
    travelDirection = -1;
    originScene = 0;
    showLevelMap();
  }

  /** Soft keys: a tap on the back box or the back key (18 / 72) leaves the screen. */
  static void handleSoftKeys() {
    if (fakePointer) {
      fakePointer = false;
      Engine.pointerDown = false;
    }
    if (!isDialogOpen() && currentScreen != SCREEN_GAME && Engine.keyPressed[72]) softKeyPending = true;
    if (softKeyPending || nextState == 18) {
      boolean home = nextState == 18;
      softKeyPending = false;
      nextState = -1;
      goBack(home);
    }
  }

  /** Back from the current screen: submenus return to their parent, the rest to the menu. */
  static void goBack(boolean home) {
    if (currentScreen == SCREEN_GAME || isDialogOpen()) return;
    if (currentScreen == SCREEN_PAUSE) {
      resumeLevel();
      return;
    }
    if (currentScreen == SCREEN_ACHIEVEMENTS || currentScreen == SCREEN_ITEMS || currentScreen == SCREEN_STATS
        || currentScreen == SCREEN_GRID) {
      showScreen(home ? SCREEN_MAIN : SCREEN_EXTRAS);
    } else if (currentScreen == SCREEN_CONFIRM_RESET) {
      showScreen(home ? SCREEN_MAIN : SCREEN_OPTIONS);
    } else if (currentScreen == SCREEN_LEVELMAP) {
      originScene = 9;
      showScreen(SCREEN_WORLD);
    } else if (currentScreen != SCREEN_MAIN) {
      showScreen(SCREEN_MAIN);
    }
  }

  private static int[] itemRect = new int[4];

  /** Menu input: up and down move the selection, a tap picks an item, confirm chooses it. */
  public static void processMenu() {
    if (screenLayouts[currentLayout][0][1] != 20) {
      // static screens (layout type 3): any confirm or tap goes back
      int key = getPressedKey();
      if (key == 5 || key == 11) goBack(false);
      return;
    }
    int oldIndex = selectedIndex;
    int key = getDirectionKey();
    if (menuItemCount > 0 && key == 8) selectedIndex = (selectedIndex + menuItemCount - 1) % menuItemCount;
    if (menuItemCount > 0 && key == 14) selectedIndex = (selectedIndex + 1) % menuItemCount;
    boolean chosen = key == 5 || key == 11;
    for (int i = 0; i < menuItemCount && menuItems != null; i++) {
      GameScreen.getItemBounds(i, itemRect, 0);
      if (isPointerInside(itemRect[0], itemRect[1], itemRect[2], itemRect[3])) selectedIndex = i;
      if (isPointerRegionHit(itemRect[0], itemRect[1], itemRect[2], itemRect[3])) {
        selectedIndex = i;
        chosen = true;
      }
    }
    if (oldIndex != selectedIndex) {
      selectionChanged = true;
      playSound(13);
    }
    if (chosen && menuItemCount > 0) {
      playSound(14);
      chooseItem(menuItemIds[selectedIndex] & 0xfffffff);
    }
  }

  /** Does what the chosen item's text says; items are text ids. */
  static void chooseItem(int id) {
    switch (id) {
      case 136: // new game over a saved profile: asked first (menu 19)
        openScreen(SCREEN_CONFIRM_NEW);
        break;
      case 28: // new game, first time
      case 149: // yes, start again
        ResourceLoader.resetProgress();
        ResourceLoader.saveProgress();
        campaignMode = 1;
        originScene = 0;
        openScreen(SCREEN_CHARACTER);
        break;
      case 158: // continue
        campaignMode = 1;
        originScene = 0;
        currentWorld = selectedWorld;
        openScreen(SCREEN_WORLD);
        break;
      case 43:
        openScreen(SCREEN_EXTRAS);
        break;
      case 130:
        openScreen(SCREEN_OPTIONS);
        break;
      case 139:
      case 140:
        soundEnabled = !soundEnabled;
        GameScreen.replaceItem(id, id == 139 ? 140 : 139);
        if (!soundEnabled) Sprite.stopAll();
        ResourceLoader.saveProgress();
        break;
      case 137:
      case 138:
        vibrationEnabled = !vibrationEnabled;
        GameScreen.replaceItem(id, id == 137 ? 138 : 137);
        vibrate(200);
        ResourceLoader.saveProgress();
        break;
      case 142:
      case 143:
        gameIsStoryEnabled = !gameIsStoryEnabled;
        GameScreen.replaceItem(id, id == 142 ? 143 : 142);
        ResourceLoader.saveProgress();
        break;
      case 141: // reset progress: asked first (menu 14)
        openScreen(SCREEN_CONFIRM_RESET);
        break;
      case 147: // yes, reset
        ResourceLoader.resetProgress();
        ResourceLoader.saveProgress();
        openScreen(SCREEN_MAIN);
        break;
      case 132:
        openScreen(SCREEN_ACHIEVEMENTS);
        break;
      case 133:
        openScreen(SCREEN_ITEMS);
        break;
      case 134:
        openScreen(SCREEN_STATS);
        break;
      case 135:
        openScreen(SCREEN_HELP);
        break;
      case 144:
        openScreen(SCREEN_GRID);
        break;
      case 145: // survival
        playSurvival();
        break;
      case 159: // customer support
        BubbleMidlet.openUrl(GameScreen.supportUrl);
        break;
      case 44: // upsell, on the ad stand-in
        Overlay.openUpsell();
        break;
      case 47: // more games, on the ad stand-in
        moreGamesVisited = true;
        ResourceLoader.saveProgress();
        Overlay.openGetMore();
        break;
      case 176: // resume the level
        resumeLevel();
        break;
      case 175: // quit the level: the play state quits on key 72
        resumeLevel();
        Engine.keyHeld[72] = true;
        quitHeld = true;
        break;
      case 131:
        BubbleMidlet.exit();
        break;
      default:
        break;
    }
  }

  static boolean quitHeld;

  /** Back from the pause menu to the level as it was, its pause soft key shown again. */
  static void resumeLevel() {
    showScreen(SCREEN_GAME);
    if (tickState >= 3 && tickState < 10) GameScreen.setSoftKeys(-2, -1, false);
  }

  public static int getDialogFontIndex() {
    return 3;
  }

  /** The icon sprite of the dialog box (a speaker or an item). */
  public static Sprite getDialogIcon() {
    if (dialogIcon == null) dialogIcon = new Sprite(fonts[59], 0, 0);
    return dialogIcon;
  }

  public static void setDialogLayout(int l) {
  }

  public static void showPopupText(int id) {
    ResourceLoader.showTextDialog(id, 2, 200);
    dialogShown = true;
  }

  /**
   * A dialog stops the screen under it until it is closed: confirm or a tap closes it (a choice
   * dialog answers 0 for its left half, 1 for its right half or the back key), the back key on a
   * story line skips the rest (dialogChoice 3), and an achievement popup closes by itself.
   */
  static void updateDialog() {
    if (dialogIcon != null) dialogIcon.update(Engine.frameTime);
    if (dialogKind == 6) {
      dialogCountdown -= Engine.frameTime;
      if (dialogCountdown > 0 && !Engine.pointerReleased && getDirectionKey() == -1) return;
    } else {
      boolean back = Engine.keyPressed[72] || Engine.keyPressed[18];
      int key = getDirectionKey();
      boolean tap = Engine.pointerReleased;
      if (dialogKind == 1) {
        if (key == 3 || key == 10) dialogChoice = 0;
        if (key == 4 || key == 12) dialogChoice = 1;
        if (tap) dialogChoice = Engine.pointerX < Engine.width / 2 ? 0 : 1;
        if (!(tap || back || key == 5 || key == 11)) return;
        if (back) dialogChoice = 1;
      } else {
        if (!(tap || back || key == 5 || key == 11)) return;
        if (back && dialogKind >= 2 && dialogKind <= 4) dialogChoice = 3;
      }
    }
    dialogActive = false;
    dialogShown = false;
    dialogDismissed = true;
    resetInput(32);
    redrawRequested = true;
  }

  static void drawDialog(Graphics g) {
    Font font = fonts[getDialogFontIndex()];
    if (font == null) return;
    Engine.setClip(0, 0, Engine.width, Engine.height);
    String text = dialogKind == 6 ? dialogRawText : dialogText;
    if (text == null) text = "";
    font.measureText(text, null);
    int height = Font.measuredHeight + 24;
    if (dialogSubText != null && dialogKind == 5) {
      font.measureText(dialogSubText, null);
      height += Font.measuredHeight + 6;
    }
    boolean icon = dialogKind >= 3 && dialogKind <= 5;
    if (icon) height += 40;
    int y = dialogKind == 6 ? 40 : Engine.height - height - 60;
    setFillColor(0xDD000000);
    fillTranslucent(g, 0, y, Engine.width, height);
    ResourceLoader.drawFrame(2, y + 2, Engine.width - 5, height - 4);
    int textTop = y + 12;
    if (icon) {
      dialogIcon.posX = Engine.width / 2;
      dialogIcon.posY = y + 30;
      dialogIcon.paint();
      textTop += 40;
    }
    font.setPalette(0);
    font.drawString(g, text, Engine.width / 2, textTop, Graphics.TOP | Graphics.HCENTER);
    if (dialogSubText != null && dialogKind == 5) {
      font.measureText(text, null);
      font.drawString(g, dialogSubText, Engine.width / 2, textTop + Font.measuredHeight + 6, Graphics.TOP | Graphics.HCENTER);
    }
    if (dialogKind == 1) {
      font.setPalette(dialogChoice == 0 ? 1 : 0);
      font.drawText(g, getText(160), Engine.width / 4, y + height - 12, Graphics.HCENTER | Graphics.VCENTER, true);
      font.setPalette(dialogChoice == 1 ? 1 : 0);
      font.drawText(g, getText(161), Engine.width * 3 / 4, y + height - 12, Graphics.HCENTER | Graphics.VCENTER, true);
    }
  }

  static void drawStatistics() {
    if (transitionTimer > 300) transitionTimer = 300;
    GameScreen.drawStatsPanel(0xCC000000, 0);
    ResourceLoader.drawNextTextRow(0, -1, getText(134), true);
    Engine.setClip(0, 0, Engine.width, Engine.height);
    for (int i = 0; i <= 14; i++) {
      ResourceLoader.drawTextLine(16, 50 + i * 22, getText(180 + i), 2, 2, Graphics.LEFT, 0);
      ResourceLoader.drawTextLine(224, 50 + i * 22, String.valueOf(GameScreen.getStat(i)), 2, 2, Graphics.RIGHT, 1);
    }
  }

  public static int getAverageScore() {
    return playCount == 0 ? 0 : savedPoints / playCount;
  }

  public static int getAccuracy() {
    return shotsFired == 0 ? 0 : poppingShots * 100 / shotsFired;
  }

  /** Total play time in seconds. */
  public static int getPlayTime() {
    return totalTimeSpent / 1000;
  }

  /** Best level time in seconds, 0 before any. */
  public static int getBestTime() {
    return fastestLevelTime < 0 ? 0 : fastestLevelTime / 1000;
  }

  public static int getLevelsCleared() {
    return getProgressCount();
  }

  /** No locked palette state: sheets take their palettes as loaded. */
  public static int getLockedState() {
    return -1;
  }

  /** Loads every sprite sheet of the "/sheets" pack into fonts[], an empty entry leaves null. */
  static void loadSheets() {
    try {
      Engine.openPack("/sheets");
      for (int i = 0; i < fonts.length; i++) {
        if (Engine.readResource(i).length > 0) fonts[i] = ResourceLoader.loadSheet(i, 1, true, true);
      }
      Engine.closeResource();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads "/layouts.txt": "layout N" and "template N" start a table whose rows follow, one row of
   * numbers a line (missing fields are 0); "screen I L T A B ..." gives screen I its layout L,
   * title text T and items A, B, ....
   */
  static void loadLayouts() {
    java.util.Vector layouts = new java.util.Vector(), templates = new java.util.Vector();
    java.util.Vector screens = new java.util.Vector();
    java.util.Vector cur = null;
    String all = readPlain("/layouts.txt");
    int p = 0;
    while (p < all.length()) {
      int e = all.indexOf('\n', p);
      if (e < 0) e = all.length();
      String line = all.substring(p, e);
      p = e + 1;
      int c = line.indexOf('#');
      if (c >= 0) line = line.substring(0, c);
      line = line.trim();
      if (line.length() == 0) continue;
      int[] n = numbers(line);
      if (line.startsWith("layout") || line.startsWith("template")) {
        java.util.Vector t = line.startsWith("layout") ? layouts : templates;
        while (t.size() <= n[0]) t.addElement(new java.util.Vector());
        cur = (java.util.Vector) t.elementAt(n[0]);
      } else if (line.startsWith("screen")) {
        while (screens.size() <= n[0]) screens.addElement(null);
        screens.setElementAt(n, n[0]);
      } else if (cur != null) {
        short[] row = new short[16];
        for (int i = 0; i < n.length && i < 16; i++) row[i] = (short) n[i];
        cur.addElement(row);
      }
    }
    screenLayouts = table(layouts);
    layoutTemplates = table(templates);
    screenArgs = new int[screens.size()][];
    screenLayoutIds = new int[screens.size()];
    for (int i = 0; i < screens.size(); i++) {
      int[] n = (int[]) screens.elementAt(i);
      if (n == null) n = new int[] {i, 0, -1};
      screenLayoutIds[i] = n[1];
      screenArgs[i] = new int[n.length - 2];
      System.arraycopy(n, 2, screenArgs[i], 0, n.length - 2);
    }
  }

  private static short[][][] table(java.util.Vector v) {
    short[][][] t = new short[v.size()][][];
    for (int i = 0; i < t.length; i++) {
      java.util.Vector rows = (java.util.Vector) v.elementAt(i);
      t[i] = new short[rows.size()][];
      rows.copyInto(t[i]);
    }
    return t;
  }

  /** The integers of a line, skipping its leading word. */
  private static int[] numbers(String line) {
    java.util.Vector v = new java.util.Vector();
    int i = 0;
    while (i < line.length()) {
      while (i < line.length() && line.charAt(i) == ' ') i++;
      int j = i;
      while (j < line.length() && line.charAt(j) != ' ') j++;
      String w = line.substring(i, j);
      if (w.length() > 0 && (Character.isDigit(w.charAt(w.length() - 1)))) v.addElement(Integer.valueOf(w));
      i = j;
    }
    int[] r = new int[v.size()];
    for (int k = 0; k < r.length; k++) r[k] = ((Integer) v.elementAt(k)).intValue();
    return r;
  }

  public static void onSelectionChanged() {
    selectionChanged = true;
    playSound(13);
  }

  /** Help pages: two texts a page from text 300 on; the count is taken from the text table. */
  public static void initHelp(int screen) {
    helpTextBase = 300;
    helpPageCount = 0;
    while (getText(helpTextBase + (helpPageCount << 1)).length() > 0) helpPageCount++;
    menuIndex = 0;
    GameScreen.setSoftKeys(2, -1, false);
  }

  /** Turns the help pages with left/right, taps on the screen's halves, and confirm. */
  public static void updateHelp() {
    int key = getDirectionKey();
    boolean next = key == 4 || key == 12 || key == 5 || key == 11;
    boolean prev = key == 3 || key == 10;
    if (Engine.pointerReleased && Engine.pointerY < Engine.height - 60) {
      if (Engine.pointerX < Engine.width / 2) prev = true;
      else next = true;
    }
    if (next && menuIndex < helpPageCount - 1) menuIndex++;
    if (prev && menuIndex > 0) menuIndex--;
  }

  /** The two lists of layout 19 show menuItemIds[rangeStart .. rangeEnd - 1]. */
  public static void refreshList() {
    if (rangeEnd > menuItemCount) rangeEnd = menuItemCount;
    if (selectedIndex < rangeStart || selectedIndex >= rangeEnd) selectedIndex = rangeStart;
  }

  public static void scrollTo(int x, int y) {
    scrollX = x;
    scrollY = y;
  }

  /** The bonus grid's page button. */
  public static void drawGridOverlay() {
    Font sheet = fonts[31];
    if (sheet == null) return;
    sheet.drawFrame(Engine.gfx, showNextArrow || showPrevArrow ? 48 : 47, 105, 340, 0, 0, 0);
    GameScreen.drawArrow(120, 355, gridRow + (gridRows >> 1) < gridRows ? 3 : 2, 5);
  }

  /**
   * The world map's intro lines (texts 261 + introText, said by introSpeaker): the first visit
   * has three, a newly opened world one of its own (text 284 + world).
   */
  public static void loadWorldMap() {
    boolean first = ResourceLoader.hasSelectedWorld() == 0;
    introCount = first ? 3 : 1;
    for (int i = 0; i < introCount; i++) {
      introText[i] = first ? i : 23 + currentWorld;
      introSpeaker[i] = i == 1 ? 0 : 1;
    }
    introIndex = 0;
    moveState = 0;
    dpadType = 21;
    dpadX = 120;
    dpadY = 330;
    GameScreen.setSoftKeys(2, -1, false);
  }

  /** Back on the map at the world that was played last. */
  public static void restoreMapPosition() {
    if (currentWorld >= 0 && currentWorld <= lastWorldUnlocked) selectedWorld = currentWorld;
    if (selectedWorld < 0) selectedWorld = 0;
  }

  public static void beginMove() {
  }

  /** The walker reached its node; a first visit then plays the intro lines. */
  public static void arriveAtNode() {
    moveState = 0;
    fromX = moveToX;
    fromY = moveToY;
    selectedIndex = selectedWorld;
    ResourceLoader.setCursorPosition(currentLayout, fromX, fromY);
    if (mapIntro == 1) {
      mapIntro = 0;
      introIndex = 0;
      dialogDismissed = false;
      moveState = 3;
    }
  }

  /** After the unlock animation the walker heads from the old world on to the newly opened one. */
  public static int getNextNode(int node) {
    return node < lastWorldUnlocked ? nextWorld(node) : node;
  }

  /** Keeps the level-map camera on the marker, inside the map (main-row fields 13 and 14). */
  public static void updateMapScroll() {
    int w = Math.max(mapWidth, Engine.width), h = Math.max(mapHeight, Engine.height);
    cameraX = Math.max(0, Math.min(w - Engine.width, Engine.toPixels(headX) - Engine.width / 2));
    cameraY = Math.max(0, Math.min(h - Engine.height, Engine.toPixels(headY) - Engine.height / 2));
  }

  public static void resetTrail() {
    trailLength = -1;
  }

  public static int moneyEarned = -1;

  public static void addMoney(int amount, boolean shown) {
    savedPoints += amount;
    if (shown) moneyEarned = (moneyEarned < 0 ? 0 : moneyEarned) + amount;
  }

  /** The money this level paid, or -1 when it paid none. */
  public static int getMoneyEarned() {
    return moneyEarned;
  }

  /** "World-level" into statusText, and as bytes for the HUD. */
  public static void buildLevelTitle() {
    statusText = (currentWorld + 1) + "-" + (currentLevel + 1);
    levelNameBytes = getText(240 + currentWorld).getBytes();
  }

  public static void setLevelLabel(int n) {
    titleText = String.valueOf(n);
    statusText = titleText;
    levelNameBytes = titleText.getBytes();
  }

  public static void setLifeCount(int lives) {
    lifeCount = lives;
    redrawFlags |= 128;
  }

  // level set-up and play (filled with the gameplay)
  public static void resetAimAngle() {
    GameLoop.aimAngle = 90;
  }

  public static void cancelShot() {
    GameLoop.shotActive = false;
  }

  public static void resetAim() {
    GameLoop.aimAngle = 90;
    GameLoop.shotActive = false;
  }

  public static void resetMissCount() {
    GameLoop.missCount = 0;
  }

  public static void resetBubbleOrder() {
    firstBubbleCursor = firstBubbleCount;
  }

  public static void clearSlots() {
  }

  public static void stopItemPopup() {
    itemPopupTime = 0;
  }

  public static void drawBubbles() {
    GameLoop.drawGame();
  }

  /** Dots under the field: the shots left before the board drops a row. */
  public static void drawEndlessHint() {
    Graphics g = Engine.gfx;
    if (g == null || tickState != 9) return;
    g.setColor(0xC0C0C0);
    for (int i = 0; i < GameLoop.MISS_LIMIT - GameLoop.missCount; i++) g.fillRect(160 + i * 8, 380, 4, 4);
  }

  /** An arrow from the next bubble to the shooter (tap the next bubble or press up to swap). */
  public static void drawSwapMarkers() {
    Graphics g = Engine.gfx;
    if (g == null || tickState != 9 || GameLoop.nextColour < 0) return;
    g.setColor(0xC0C0C0);
    g.drawLine(GameLoop.NEXT_X + 14, GameLoop.NEXT_Y - 4, GameLoop.GUN_X - 18, GameLoop.GUN_Y + 4);
  }

  public static void initGameplay() {
    scoreValue = 0;
    scoreDelta = 0;
    progress = 0;
    gunShotCount = 0;
    balloonHits = 0;
    balloonCount = 0;
    totalBubblesBurst = 0;
    comboCount = 0;
    bigComboCount = 0;
    bombExplosions = 0;
    reboundShots = 0;
    shotBirds = 0;
    fallenBubbles = 0;
    rescuedCount = 0;
    levelWon = false;
    levelFinished = false;
    achievementIndex = -1;
    GameLoop.missCount = 0;
    GameLoop.bestPop = 0;
    redrawFlags |= 64;
  }

  /** Loads the shooter: the first two shots from bubbleOrder. */
  public static void initLevel() {
    GameLoop.shotActive = false;
    GameLoop.missCount = 0;
    GameLoop.currentColour = nextShotColour();
    GameLoop.nextColour = nextShotColour();
    Bubble.startCount = Bubble.count();
    progress = 0;
  }

  /** The colour of the next shot: bubbleOrder back to front, then random colours on the board. */
  static int nextShotColour() {
    if (firstBubbleCursor > 0) {
      int c = bubbleOrder[--firstBubbleCursor];
      if (c >= 0 && c < Bubble.COLOURS) return c;
    }
    return Bubble.randomPresentColour();
  }


  public static void clearBubbleCell(int cell, int a, int b, int c, int d, int e, int f) {
    if (Bubble.isCell(cell / Bubble.COLS, cell % Bubble.COLS)) Bubble.grid[cell / Bubble.COLS][cell % Bubble.COLS] = null;
  }

  /** True for about 1.5 s after startItemPopup; counts down by Engine.frameTime per call. */
  public static boolean isItemPopupActive() {
    if (itemPopupTime <= 0) return false;
    itemPopupTime -= Engine.frameTime;
    return true;
  }

  /**
   * Type 3 body: the board, then the balloon cells (int count, then short cell indexes row * 8 +
   * col). The scene's water (GameScreen.drawScreen, mode 3) fills the strip under the shooter.
   */
  public static void loadBalloonLevel(byte[] data) {
    Bubble.loadLevel(data);
    balloonCount = Bubble.markCells(data, Bubble.BALLOON);
    bottomY = Engine.height - 14;
  }

  /** Type 7 body: the board, then byte count and count reserve rows of 8 bytes (-1 empty). */
  public static void loadEndlessLevel(byte[] data) {
    Bubble.loadLevel(data);
    Bubble.reserve = new byte[readByte(data) & 0xff][Bubble.COLS];
    for (int i = 0; i < Bubble.reserve.length; i++) {
      for (int c = 0; c < Bubble.COLS; c++) Bubble.reserve[i][c] = readByte(data);
    }
    GameLoop.showCount();
  }

  /** Type 6 body: the board, then the bomb cells (int count, then short cell indexes). */
  public static void loadBombLevel(byte[] data) {
    Bubble.loadLevel(data);
    Bubble.markCells(data, Bubble.BOMB);
    GameLoop.showCount();
  }

  public static void onItemCollected() {
    redrawRequested = true;
  }

  /** The level's static background goes to the off-screen image that drawScreen copies from. */
  public static void prepareGameView() {
    Bubbles.clear();
    drawLevelBackground();
  }

  static void drawLevelBackground() {
    Graphics g = offscreenGraphics;
    g.setClip(0, 0, Engine.width, Engine.height);
    g.setColor(0x1A2A4A);
    g.fillRect(0, 0, Engine.width, Engine.height);
    g.setColor(0x304878);
    g.fillRect(0, 0, Engine.width, 30);
    g.fillRect(4, 3, 34, 20);
    g.fillRect(50, 3, 50, 20);
    g.fillRect(102, 3, 62, 20);
    g.fillRect(192, 3, 44, 20);
    redrawRequested = true;
  }

  public static void releaseGameView() {
    Bubbles.clear();
  }

  public static void recordResult(boolean won) {
    playCount++;
    powerupsUsed += bombExplosions;
    if (won) {
      totalWins++;
      // story levels only, counted from 0 (getStat adds 1)
      if (campaignMode != 0) highestLevel = Math.max(highestLevel, currentWorld * 11 + currentLevel);
    } else {
      // losses are counted where the level is lost (GameLoop.end, or the forcing key in play)
      vibrate(300);
    }
    bestScore = Math.max(bestScore, scoreValue);
    bestCombo = Math.max(bestCombo, GameLoop.bestPop);
  }

  public static void setOutcome(int type, int frame) {
    resultType = type;
    resultFrame = frame;
    GameLoop.shotActive = false;
  }

  public static void startItemPopup(int x, int y, boolean b) {
    itemPopupX = x;
    itemPopupY = y;
    itemPopupTime = 1500;
  }

  public static void stopLevel() {
    GameLoop.shotActive = false;
    Sprite.stopAll();
  }

  public static void requestRedraw(boolean b) {
    redrawRequested = true;
  }
}
