/*
 * Checks the list, help, statistics and pause screens. Each is opened with Game.showScreen and
 * drawn for one frame, then driven with keys and taps through GameHarness. Results are read from
 * Game fields, from rows of the current screen layout, which change as the selection moves, and
 * from pixels of the rendered screen. The last three tests play real levels to exercise the
 * statistics and the pause and interruption flow.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Achievements and items, help, statistics, pause, quit and interruption. */
public class ListsTest extends GameHarness {


  @Test
  public void achievementAndItemListsPageOneEntryAtATimeAndShowWhatIsEarned() {
    GameHarness.fresh();
    Game.achievements[1] = 1;
    Game.showScreen(Game.SCREEN_ACHIEVEMENTS);
    GameHarness.frame();
    // rows is the current layout of the list. Column 9 reads 0 in row 9 and 1 in row 10 on the
    // first entry. Row 9 turns 1 after one step, and row 10 turns 0 on the last entry.
    short[][] rows = Game.screenLayouts[Game.currentLayout];
    assertEquals(25, Game.menuItemCount);
    assertEquals(0, Game.previewSprite.animIndex);
    assertEquals(0, rows[9][9]);
    assertEquals(1, rows[10][9]);
    assertEquals("1", Game.pageLabel);
    // The pixel at row 9's position is read into slot 0 before a step right and into slot 1 after
    // it, so the two differ once the previous arrow is drawn.
    int[] arrow = new int[2];
    GameHarness.screen.getRGB(arrow, 0, 1, rows[9][1], rows[9][2], 1, 1);
    GameHarness.press(4);
    assertEquals(1, Game.menuIndex);
    assertEquals(1, Game.previewSprite.animIndex);
    assertEquals(1, rows[9][9]);
    GameHarness.screen.getRGB(arrow, 1, 1, rows[9][1], rows[9][2], 1, 1);
    assertTrue("the previous arrow is drawn", arrow[0] != arrow[1]);
    assertEquals("2", Game.pageLabel);
    // A tap at (40,320) steps back to entry 0.
    GameHarness.tap(40, 320);
    assertEquals(0, Game.menuIndex);
    // Thirty presses of key 4 stop at entry 24, the last of the 25 entries, because the list does
    // not wrap.
    for (int i = 0; i < 30; i++) GameHarness.press(4);
    assertEquals(24, Game.menuIndex);
    assertEquals(0, rows[10][9]);
    // With item 2 collected, stepping to entry 2 switches the option sprite's sheet palette from 0
    // to 1.
    Game.collectedItems[2] = 1;
    Game.showScreen(Game.SCREEN_ITEMS);
    GameHarness.frame();
    assertEquals(15, Game.menuItemCount);
    assertEquals(0, Game.optionSprite.sheet.getPalette());
    GameHarness.press(4);
    GameHarness.press(4);
    assertEquals(2, Game.optionSprite.animIndex);
    assertEquals(1, Game.optionSprite.sheet.getPalette());
  }

  @Test
  public void helpPagesTurnWithKeysAndTapsAndShowTheirCount() {
    GameHarness.fresh();
    Game.showScreen(Game.SCREEN_HELP);
    GameHarness.frame();
    int n = Game.helpPageCount;
    assertTrue(n > 1);
    // The page label is "/ " followed by the page count. Key 3 on page 0 stays on page 0.
    assertEquals("/ " + n, Game.pageLabel);
    GameHarness.press(3);
    assertEquals(0, Game.menuIndex);
    // Key code 54 is the character '6'. It is pressed, held for one frame and then released.
    Engine.instance.keyPressed(54);
    GameHarness.frame();
    Engine.instance.keyReleased(54);
    assertEquals("digit 6 turns forward", 1, Game.menuIndex);
    GameHarness.press(3);
    assertEquals(0, Game.menuIndex);
    // A tap in the middle of the screen also turns forward.
    GameHarness.tap(200, 200);
    assertEquals(1, Game.menuIndex);
    // n presses of key 4 stop at the last page, n-1.
    for (int i = 0; i < n; i++) GameHarness.press(4);
    assertEquals(n - 1, Game.menuIndex);
  }

  @Test
  public void everyStatisticChangesWithRealPlay() {
    GameHarness.fresh();
    // These counters are zeroed first, so each statistic can register a change from play.
    Game.playCount = Game.totalWins = Game.lossCount = Game.bestCombo = Game.bestScore = 0;
    Game.shotsFired = Game.bubblesPopped = Game.powerupsUsed = Game.highestLevel = 0;
    int[] before = new int[15];
    // Statistics 0 to 14 are snapshotted before any play.
    for (int i = 0; i < 15; i++) before[i] = GameScreen.getStat(i);
    // level 2 of world 1 won by clearing the board (a bomb set off) after more than a second
    GameHarness.playFromMap(0, 1);
    GameHarness.toPlay();
    GameHarness.frames(25);
    Bubble.resetState();
    // a bomb in the pop is a power-up set off
    GameHarness.popPair(Bubble.BOMB, 0);
    GameHarness.leaveLevel();
    // level 1 lost, a bonus level won
    GameHarness.playFromMap(0, 0);
    GameHarness.finish(false);
    // campaignMode 0 with playLevel(8, 0) starts bonus level 0 of world 8 directly.
    Game.campaignMode = 0;
    Game.playLevel(8, 0);
    GameHarness.finish(true);
    List<Integer> unchanged = new ArrayList<Integer>();
    // Any statistic index whose value still equals its snapshot is collected, and the list must be
    // empty.
    for (int i = 0; i < 15; i++) if (GameScreen.getStat(i) == before[i]) unchanged.add(i);
    assertEquals("statistics that did not change", "[]", unchanged.toString());
    assertEquals("the highest story level won", 2, GameScreen.getStat(14));
    // accuracy is the share of shots that popped, whatever the size of the pops
    Game.shotsFired = 4;
    Game.poppingShots = 1;
    Game.bubblesPopped = 12;
    // Example: 1 popping shot out of 4 fired gives 25, whatever the 12 bubbles popped.
    assertEquals(25, GameScreen.getStat(7));
    // the statistics backdrop is translucent over the screen behind it
    Game.showScreen(Game.SCREEN_STATS);
    GameHarness.frame();
    int[] px = new int[1];
    GameHarness.screen.getRGB(px, 0, 1, 5, 200, 1, 1);
    // The pixel at (5,200) must not be opaque blue, yet its blue channel stays above 0x80, which
    // shows the backdrop blended over the screen behind it.
    assertTrue(Integer.toHexString(px[0]), px[0] != 0xFF0000FF && (px[0] & 0xFF) > 0x80);
  }

  @Test
  public void backKeyPausesResumeReturnsToPlayAndQuitLeavesTheLevel() {
    GameHarness.fresh();
    GameHarness.playFromMap(0, 0);
    // The fire key is pressed until tickState reaches 3. Key -7 is then held for two frames.
    for (int i = 0; i < 400 && Game.tickState < 3; i++) GameHarness.press(5);
    Engine.instance.keyPressed(-7);
    GameHarness.frames(2);
    Engine.instance.keyReleased(-7);
    assertEquals("the soft key in the countdown starts play", 9, Game.tickState);
    // playCount is kept here so the test can show that quitting from pause adds no game played.
    int plays = Game.playCount;
    // Key 72 opens the pause menu, which offers item 175.
    GameHarness.press(72);
    assertEquals(Game.SCREEN_PAUSE, Game.currentScreen);
    assertTrue(GameHarness.indexOf(175) >= 0);
    GameHarness.frame();
    // Item 176 returns to play in state 9. A tap at (220,380) then pauses again.
    GameHarness.choose(176);
    GameHarness.frame();
    assertEquals(Game.SCREEN_GAME, Game.currentScreen);
    assertEquals(9, Game.tickState);
    GameHarness.tap(220, 380);
    assertEquals(Game.SCREEN_PAUSE, Game.currentScreen);
    GameHarness.frame();
    GameHarness.choose(175);
    // The quit flow gets up to 300 frames to reach the main menu.
    for (int i = 0; i < 300 && Game.currentScreen != Game.SCREEN_MAIN; i++) GameHarness.frame();
    assertEquals("quit from the pause menu reaches the main menu", Game.SCREEN_MAIN, Game.currentScreen);
    assertEquals(plays, Game.playCount);
  }

  @Test
  public void anInterruptionWhileTheResultShowsResumesTheFlowAtStateEleven() {
    GameHarness.fresh();
    GameHarness.playFromMap(0, 0);
    GameHarness.toPlay();
    // Holding key 50 for a frame with a scoreDelta of 50 leads toward the results, and dialogs are
    // dismissed until state 21.
    Game.scoreDelta = 50;
    Engine.keyHeld[50] = true;
    GameHarness.frame();
    Engine.keyHeld[50] = false;
    for (int i = 0; i < 400 && Game.tickState != 21; i++) {
      if (Game.isDialogOpen()) GameHarness.press(5);
      else GameHarness.frame();
    }
    int total = Game.savedPoints;
    // pauseApp while state 21 shows makes the flow resume at state 11 within 20 frames.
    BubbleMidlet.instance.pauseApp();
    for (int i = 0; i < 20 && Game.tickState != 11; i++) GameHarness.frame();
    assertEquals(11, Game.tickState);
    GameHarness.leaveLevel();
    assertEquals(Game.SCREEN_LEVELMAP, Game.currentScreen);
    assertEquals("resuming adds nothing to the total", total, Game.savedPoints);
    // hidden during play, the level waits in the pause menu with its clock stopped
    GameHarness.playFromMap(0, 0);
    GameHarness.toPlay();
    BubbleMidlet.instance.pauseApp();
    GameHarness.frame();
    // levelTime is read after one frame and must stay the same over 10 more frames.
    int time = Game.levelTime;
    GameHarness.frames(10);
    assertEquals(Game.SCREEN_PAUSE, Game.currentScreen);
    assertEquals(time, Game.levelTime);
    assertFalse(Game.interrupted);
  }
}
