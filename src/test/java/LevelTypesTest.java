import static org.junit.Assert.*;

import org.junit.Test;

/** Every level type, survival, the bonus grid. */
public class LevelTypesTest extends GameHarness {

  @Test
  public void everyLevelTypeLoadsItsOwnBlockAndCanBeWon() {
    // world 0: level 0 type 0, 3 balloons, 4 targets, 5 bombs (6), 6 reserve (7), 7 slots (8), 10 boss (5)
    int[][] levels = {{0, 0}, {3, 3}, {4, 4}, {5, 6}, {6, 7}, {7, 8}, {10, 5}};
    for (int[] lv : levels) {
      GameHarness.fresh();
      GameHarness.playFromMap(0, lv[0]);
      assertEquals(lv[1], Game.mode);
      assertEquals("type " + lv[1] + " stops at its trailer", Game.levelData.length, Game.readPos);
      if (lv[1] == 5) {
        assertEquals(0, Game.bossId);
        assertEquals("the boss sounds load", 15, Game.soundFlags[19]);
        GameLoop.bossHp = 1;
      }
      // the pop of a pair decides the level
      GameHarness.toPlay();
      Bubble.resetState();
      int flags = lv[1] == 4 ? Bubble.TARGET : 0;
      GameHarness.popPair(flags, flags);
      GameHarness.frame();
      assertTrue("type " + lv[1] + " won", Game.tickState >= 10);
      assertTrue(Game.levelWon);
    }
    // targets: bubbles left over do not keep a level whose targets are gone
    GameHarness.fresh();
    GameHarness.playFromMap(0, 4);
    GameHarness.toPlay();
    Bubble.resetState();
    Bubble.grid[3][0] = Bubble.create();
    Bubble.grid[3][0].colour = 1;
    Game.targetCount = 1;
    Game.powerupCount = 0;
    GameHarness.popPair(Bubble.TARGET, Bubble.TARGET);
    assertTrue(Game.levelWon);
  }

  @Test
  public void survivalRisesKeepsItsRecordsAndOffersARetry() {
    GameHarness.fresh();
    Game.showScreen(Game.SCREEN_EXTRAS);
    GameHarness.frame();
    GameHarness.choose(145);
    GameHarness.frames(3);
    assertEquals(2, Game.mode);
    assertEquals(11, Game.currentWorld);
    GameHarness.toPlay();
    // five new rows raise the survival level; an empty board never wins
    for (int i = 0; i < 5; i++) GameLoop.newRow();
    assertEquals(2, Game.survivalLevel);
    Bubble.resetState();
    GameHarness.frames(2);
    assertEquals(9, Game.tickState);
    Game.levelTime = 42000;
    GameHarness.finish(false);
    int record = Game.highestSurvivalTime;
    assertTrue(record >= 42000);
    assertEquals(2, Game.highestSurvivalLevel);
    assertEquals(Game.getText(505), GameHarness.labels[9]);
    assertTrue(GameHarness.states.contains(22));
    // the record is saved
    Game.highestSurvivalTime = 0;
    ResourceLoader.loadProgress();
    assertEquals(record, Game.highestSurvivalTime);
    // a retry (the choice's left answer) starts survival again, quit goes to the menu
    GameHarness.fresh();
    Game.showScreen(Game.SCREEN_EXTRAS);
    GameHarness.frame();
    GameHarness.choose(145);
    GameHarness.toPlay();
    Engine.keyHeld[51] = true;
    GameHarness.frame();
    Engine.keyHeld[51] = false;
    for (int i = 0; i < 3000 && Game.tickState != 22; i++) GameHarness.press(5);
    GameHarness.frames(2);
    GameHarness.press(3);
    GameHarness.press(5);
    GameHarness.frames(3);
    assertEquals(Game.SCREEN_GAME, Game.currentScreen);
    assertEquals(2, Game.mode);
    assertTrue(Game.tickState < 10);
  }

  @Test
  public void bonusGridRowsOpenWithTheirAchievementsAndCellsStartTheirLevels() {
    GameHarness.fresh();
    // beating the first boss earns achievement 16, which opens grid row 0: popup 462 says so
    GameHarness.playFromMap(0, 10);
    GameHarness.finish(true);
    assertEquals(1, Game.achievements[16]);
    assertTrue(GameHarness.dialogs.contains(462));
    assertTrue(GameScreen.getRowAchievement(0) != 0);
    assertEquals(0, GameScreen.getRowAchievement(1));
    Game.selectedIndex = 0;
    Game.showScreen(Game.SCREEN_GRID);
    GameHarness.frame();
    // right from the last cell of row 0 goes to the top row of the second page, and turns the page
    for (int i = 0; i < Game.gridCols; i++) GameHarness.press(4);
    GameHarness.frame();
    assertEquals(3, Game.gridRow);
    assertEquals(1, Game.pageIndex);
    GameHarness.press(3);
    // a locked row (row 1) refuses
    GameHarness.press(14);
    assertEquals(1, Game.gridRow);
    GameHarness.press(5);
    GameHarness.frame();
    assertEquals(Game.SCREEN_GRID, Game.currentScreen);
    // the page button turns to the second page
    GameHarness.tap(110, 345);
    assertEquals(1, Game.pageIndex);
    assertEquals(4, Game.gridRow);
    GameHarness.tap(110, 345);
    assertEquals(0, Game.pageIndex);
    // a tap on cell 2 of the open row starts level 2 of bonus world 8, which returns to the grid
    GameHarness.tap(120, 91);
    GameHarness.frame();
    assertEquals(Game.SCREEN_GAME, Game.currentScreen);
    assertEquals(8, Game.currentWorld);
    assertEquals(2, Game.currentLevel);
    GameHarness.finish(true);
    GameHarness.frames(2);
    assertEquals(Game.SCREEN_GRID, Game.currentScreen);
    assertTrue(Game.levelStars[8][2] >= 0);
  }
}
