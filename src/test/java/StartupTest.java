/*
 * Checks that start-up leaves resources loaded and the main menu open, and that saved progress
 * survives a save, reset and reload. The second test writes values, saves, resets, loads and
 * compares, then stores a fresh profile again so the saved record does not carry over to other
 * tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up and saved progress. */
public class StartupTest extends GameHarness {
  @Test
  public void startupLoadsEverythingAndOpensTheMainMenu() {
    assertNotNull(Game.fonts[19]);
    assertNotNull(Game.fonts[31]);
    assertNotNull(Game.tileIds);
    assertNotNull(Game.pathA);
    assertNotNull(Game.tableA);
    assertEquals("Continue", Game.getText(158));
    assertEquals(Game.SCREEN_MAIN, Game.currentScreen);
    assertEquals(20, Game.screenLayouts[Game.currentLayout][0][1]);
    // The menu checks below run after one harness frame; judging by the comments, indexOf gives -1
    // for a text id with no menu item.
    GameHarness.frame();
    // a fresh profile: no support URL, no world chosen, no progress
    assertEquals(-1, GameHarness.indexOf(159));
    assertEquals(-1, GameHarness.indexOf(158));
    assertEquals(-1, GameHarness.indexOf(43));
    assertTrue(GameHarness.indexOf(28) >= 0);
    assertEquals(Game.menuItemCount, Game.menuItems.length);
  }

  @Test
  public void savedProgressComesBackFieldByField() {
    // Resetting first means every field not set here holds its fresh value, which the asserts on
    // untouched slots rely on.
    ResourceLoader.resetProgress();
    Game.selectedWorld = 2;
    Game.selectedLevels[2] = 5;
    Game.setLastWorldUnlocked(3);
    Game.lastLevelInWorldUnlocked = 4;
    Game.lastLevelInWorldToUnlock = 5;
    Game.achievements[7] = 1;
    Game.levelStars[1][9] = 2;
    Game.savedPoints = 123456;
    Game.collectedItems[3] = 1;
    Game.storyModeBurstBubbles = 77;
    Game.totalTimeSpent = 90000;
    Game.fastestBossTime = 4321;
    Game.highestSurvivalTime = 8000;
    Game.highestSurvivalLevel = 9;
    Game.selectedSet = 1;
    Game.selectedGender = 1;
    Game.gameIsStoryEnabled = false;
    Game.soundEnabled = false;
    Game.itemShown[2] = true;
    Game.moreGamesVisited = true;
    ResourceLoader.saveProgress();
    ResourceLoader.resetProgress();
    // The flags are set opposite to the saved values, so the asserts only pass if loadProgress
    // restores them.
    Game.soundEnabled = true;
    Game.gameIsStoryEnabled = true;
    Game.moreGamesVisited = false;
    ResourceLoader.loadProgress();
    assertEquals(2, Game.selectedWorld);
    assertEquals(5, Game.selectedLevels[2]);
    // Untouched entries must come back as their fresh values (-3, -1), not as neighbouring saved
    // ones.
    assertEquals(-3, Game.selectedLevels[3]);
    assertEquals(3, Game.getLastWorldUnlocked());
    assertEquals(4, Game.lastLevelInWorldUnlocked);
    assertEquals(5, Game.lastLevelInWorldToUnlock);
    assertEquals(1, Game.achievements[7]);
    assertEquals(2, Game.levelStars[1][9]);
    assertEquals(-1, Game.levelStars[1][8]);
    assertEquals(123456, Game.savedPoints);
    assertEquals(1, Game.collectedItems[3]);
    assertEquals(77, Game.storyModeBurstBubbles);
    assertEquals(90000, Game.totalTimeSpent);
    assertEquals(4321, Game.fastestBossTime);
    assertEquals(-1, Game.fastestLevelTime);
    assertEquals(8000, Game.highestSurvivalTime);
    assertEquals(9, Game.highestSurvivalLevel);
    assertEquals(1, Game.selectedSet);
    assertEquals(1, Game.selectedGender);
    assertFalse(Game.gameIsStoryEnabled);
    assertFalse(Game.soundEnabled);
    assertTrue(Game.itemShown[2]);
    assertTrue(Game.moreGamesVisited);
    // Saving a fresh profile with the flags at their defaults leaves stored progress clean for
    // later tests.
    ResourceLoader.resetProgress();
    Game.soundEnabled = true;
    Game.gameIsStoryEnabled = true;
    Game.moreGamesVisited = false;
    ResourceLoader.saveProgress();
  }
}
