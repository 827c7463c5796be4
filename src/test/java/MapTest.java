/*
 * Covers the path from the main menu through character select, the world map and a world's level
 * map into levels, using GameHarness keys, taps and frames. Saved state is written by saveProgress
 * or by a win, then cleared by resetProgress or by overwriting a field, then read back with
 * loadProgress, so only values that reached storage pass. Map movement takes several frames:
 * moveState, pathTarget and trailLength stay set while the walker moves, so the tests run frames
 * until they settle, through walk on the level map.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** New game and continue, character select, world map, level map. */
public class MapTest extends GameHarness {


  @Test
  public void newGameGoesToCharacterSelectAndContinueToTheSavedWorld() {
    GameHarness.fresh();
    // On a fresh profile, item 28 leads to character select.
    GameHarness.choose(28);
    assertEquals(Game.SCREEN_CHARACTER, Game.currentScreen);
    // a saved profile at world 2, as the next start loads it
    Game.selectedWorld = 2;
    // The profile is saved with world 2 selected and world 3 unlocked, then reset and reloaded.
    // This reloaded state is what continue (158) sees.
    Game.setLastWorldUnlocked(3);
    ResourceLoader.saveProgress();
    ResourceLoader.resetProgress();
    ResourceLoader.loadProgress();
    Game.showScreen(Game.SCREEN_MAIN);
    GameHarness.frame();
    GameHarness.choose(158);
    assertEquals(Game.SCREEN_WORLD, Game.currentScreen);
    // Continue opens the world map on world 2, with the walker at that world's x and not moving
    // (moveState 0).
    assertEquals(2, Game.selectedIndex);
    assertEquals(GameScreen.getWorldX(2), Game.fromX);
    assertEquals(0, Game.moveState);
    // new game over it starts a fresh profile
    Game.showScreen(Game.SCREEN_MAIN);
    GameHarness.frame();
    // New game (136) over saved progress asks first. Yes (149) goes to character select and saves
    // a profile with no world selected and world 0 as the last unlocked.
    GameHarness.choose(136);
    assertEquals(Game.SCREEN_CONFIRM_NEW, Game.currentScreen);
    GameHarness.frame();
    GameHarness.choose(149);
    assertEquals(Game.SCREEN_CHARACTER, Game.currentScreen);
    ResourceLoader.loadProgress();
    assertEquals(-1, Game.selectedWorld);
    assertEquals(0, Game.getLastWorldUnlocked());
  }

  @Test
  public void characterSelectFollowsTapsAndKeysAndSavesTheChoice() {
    GameHarness.fresh();
    Game.showScreen(Game.SCREEN_CHARACTER);
    GameHarness.frame();
    // Column 3 of layout row 0 gives the index of the cursor's row, and column 1 of that row is
    // the cursor's x.
    short[] cursor = Game.screenLayouts[Game.currentLayout][Game.screenLayouts[Game.currentLayout][0][3]];
    // A tap at x 180 selects column 1 and moves the cursor there. Key 3 then returns to column 0,
    // at x 60.
    GameHarness.tap(180, 160);
    assertEquals(1, Game.choiceCol);
    assertEquals(180, cursor[1]);
    GameHarness.press(3);
    assertEquals(0, Game.choiceCol);
    assertEquals(60, cursor[1]);
    // Key 4 then fire confirms column 1, stored as selectedGender 1 with set 0, and a reload
    // restores it after the field is cleared.
    GameHarness.press(4);
    GameHarness.press(5);
    assertEquals(Game.SCREEN_WORLD, Game.currentScreen);
    assertEquals(0, Game.selectedSet);
    assertEquals(1, Game.selectedGender);
    Game.selectedGender = 0;
    ResourceLoader.loadProgress();
    assertEquals(1, Game.selectedGender);
  }

  @Test
  public void worldMapWalksInPlaysTheIntroAndGoesToUnlockedWorldsOnly() {
    GameHarness.fresh();
    Game.showScreen(Game.SCREEN_WORLD);
    // Frames run until the first intro dialog opens, by which time the walker stands on world 0.
    for (int i = 0; i < 300 && !Game.isDialogOpen(); i++) GameHarness.frame();
    assertEquals(GameScreen.getWorldX(0), Game.fromX);
    assertEquals(GameScreen.getWorldY(0), Game.fromY);
    List<Integer> ids = new ArrayList<Integer>();
    // Each open dialog is logged, dismissed and followed by one frame. Ids 261 to 263 appear in
    // order, and the walker is then still.
    for (int i = 0; i < 10 && Game.isDialogOpen(); i++) {
      ids.add(Game.dialogId);
      GameHarness.press(5);
      GameHarness.frame();
    }
    assertEquals(Arrays.asList(261, 262, 263), ids);
    assertEquals(0, Game.moveState);
    // world 1 to the right is locked
    GameHarness.press(4);
    assertEquals(0, Game.moveState);
    assertEquals(0, Game.selectedWorld);
    Game.setLastWorldUnlocked(1);
    GameHarness.press(4);
    assertEquals(1, Game.selectedWorld);
    for (int i = 0; i < 300 && Game.moveState != 0; i++) GameHarness.frame();
    assertEquals(GameScreen.getWorldX(1), Game.fromX);
    assertEquals(GameScreen.getWorldY(1), Game.fromY);
    // Fire on the reached world opens its level map.
    GameHarness.press(5);
    assertEquals(Game.SCREEN_LEVELMAP, Game.currentScreen);
    assertEquals(1, Game.currentWorld);
  }

  @Test
  public void levelMapWalkerMovesBetweenOpenLevelsAndAWinOpensTheNextLevel() {
    GameHarness.fresh();
    Game.campaignMode = 1;
    Game.selectedWorld = 0;
    Game.selectedLevels[0] = 0;
    Game.lastLevelInWorldUnlocked = Game.lastLevelInWorldToUnlock = 1;
    Game.showScreen(Game.SCREEN_WORLD);
    GameHarness.press(5);
    assertEquals(Game.SCREEN_LEVELMAP, Game.currentScreen);
    // With level 0 selected and level 1 the last unlocked, the walker starts on path node 1, one
    // above the level index.
    assertEquals(1, Game.pathNode);
    GameHarness.press(4);
    walk();
    assertEquals(2, Game.pathNode);
    assertEquals(1, Game.selectedLevels[0]);
    // level 2 (node 3) is locked
    GameHarness.press(4);
    // Key 4 toward locked level 2 sets no path target.
    assertEquals(-1, Game.pathTarget);
    GameHarness.press(5);
    assertEquals(Game.SCREEN_GAME, Game.currentScreen);
    assertEquals(1, Game.currentLevel);
    // Winning level 1 returns to the level map and unlocks level 2. After walk, the walker stands
    // on node 3, which is level 2.
    GameHarness.finish(true);
    assertEquals(Game.SCREEN_LEVELMAP, Game.currentScreen);
    assertEquals(2, Game.lastLevelInWorldUnlocked);
    assertTrue(Game.trailLength >= 0);
    walk();
    assertEquals(3, Game.pathNode);
    assertEquals(2, Game.levelStars[0][1]);
    GameHarness.press(3);
    walk();
    // The node's layout row is the layout's first item index plus 3. The tap subtracts the camera
    // offset to turn the node's map position into a screen position.
    short[] node = Game.screenLayouts[Game.currentLayout][ResourceLoader.getFirstItemIndex(Game.currentLayout) + 3];
    GameHarness.tap(node[1] - Game.cameraX, node[2] - Game.cameraY);
    walk();
    assertEquals(Game.SCREEN_LEVELMAP, Game.currentScreen);
    assertEquals("a tap on level 3 walks there", 3, Game.pathNode);
    // The unlock is zeroed before the reload, so the value 2 can only come from storage.
    Game.lastLevelInWorldUnlocked = 0;
    ResourceLoader.loadProgress();
    assertEquals("the unlock shown is saved", 2, Game.lastLevelInWorldUnlocked);
  }

  @Test
  public void winningLevelTenOpensTheNextWorldAndTheWorldMapWalksThere() {
    GameHarness.fresh();
    // Winning world 0 level 10 unlocks world 1. Within 300 frames the flow moves on to the world
    // map, and world 1's intro opens with world 1 selected.
    GameHarness.playFromMap(0, 10);
    GameHarness.finish(true);
    assertEquals(Game.SCREEN_LEVELMAP, Game.currentScreen);
    assertEquals(1, Game.getLastWorldUnlocked());
    for (int i = 0; i < 300 && Game.currentScreen != Game.SCREEN_WORLD; i++) GameHarness.frame();
    assertEquals(Game.SCREEN_WORLD, Game.currentScreen);
    for (int i = 0; i < 300 && !Game.isDialogOpen(); i++) GameHarness.frame();
    assertEquals(261 + Game.introText[0], Game.dialogId);
    assertEquals(1, Game.selectedWorld);
    assertEquals(GameScreen.getWorldX(1), Game.fromX);
    // Fire is pressed until the walker stops, then once more to enter world 1.
    for (int i = 0; i < 20 && Game.moveState != 0; i++) GameHarness.press(5);
    GameHarness.press(5);
    assertEquals(Game.SCREEN_LEVELMAP, Game.currentScreen);
    assertEquals(1, Game.currentWorld);
    Game.setLastWorldUnlocked(0);
    ResourceLoader.loadProgress();
    assertEquals("the world opened is saved", 1, Game.getLastWorldUnlocked());
    assertEquals(1, Game.selectedWorld);
  }

  /** Frames until the level-map walker (and any trail before it) has stopped. */
  private static void walk() {
    // pathTarget -1 means no destination and a negative trailLength means no trail left. The loop
    // waits for both, capped at 300 frames.
    for (int i = 0; i < 300 && (Game.pathTarget != -1 || Game.trailLength >= 0); i++) GameHarness.frame();
  }
}
