/*
 * Drives whole levels through GameHarness and checks how Game's tickState moves from intro through
 * play to result, saving and the next screen. Each test starts with GameHarness.fresh() and
 * playFromMap(world, level), then advances with frame() or press(), answering each open dialog
 * with key 5 so the flow keeps moving. Board scenarios empty the grid with Bubble.resetState(),
 * place bubbles through put and fire through shoot, which waits until GameLoop.shotActive drops.
 * Saved progress is checked by calling resetProgress and then loadProgress, so the asserted values
 * are the ones read back after the reset.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Play, after a level, replay, ending. */
public class LevelTest extends GameHarness {


  @Test
  public void aLevelPlaysItsIntroAndCountdownAndAShotPopsAGroupAndDropsWhatHangs() {
    GameHarness.fresh();
    GameHarness.playFromMap(0, 0);
    // Flag 31 of soundFlags reads 7 before any frame has run, so this check reflects loading the
    // level alone.
    assertEquals("the level's sounds load", 7, Game.soundFlags[31]);
    List<Integer> states = new ArrayList<Integer>(), ids = new ArrayList<Integer>();
    // Runs at most 400 steps until state 9 and records each distinct state once, in the order
    // first seen. An open dialog has its id logged and is dismissed with key 5 instead of a frame,
    // so dialogs never stall the loop.
    for (int i = 0; i < 400 && Game.tickState != 9; i++) {
      if (!states.contains(Game.tickState)) states.add(Game.tickState);
      if (Game.isDialogOpen()) {
        ids.add(Game.dialogId);
        GameHarness.press(5);
      } else {
        GameHarness.frame();
      }
    }
    // Exactly two dialogs open before state 9, and their ids are 261 plus the level's two
    // introText indices.
    assertEquals(Arrays.asList(261 + Game.introText[0], 261 + Game.introText[1]), ids);
    // containsAll ignores order and extra states, so the check only demands that states 2, 3, 4,
    // 5, 7 and 8 were each passed through.
    assertTrue(states.toString(), states.containsAll(Arrays.asList(2, 3, 4, 5, 7, 8)));
    // two reds on the top row with a green hanging from them, a blue on its own
    Bubble.resetState();
    put(0, 0, 2);
    put(0, 4, 0);
    put(0, 5, 0);
    put(1, 5, 1);
    // The colour 0 shot joins the two colour 0 bubbles on row 0 and makes a group of three that
    // pops. The colour 1 bubble below them then has nothing holding it, so it falls.
    shoot(0);
    assertNull(Bubble.grid[0][4]);
    assertNull(Bubble.grid[0][5]);
    assertNull(Bubble.grid[1][5]);
    assertNotNull(Bubble.grid[0][0]);
    // Only the lone bubble at (0,0) remains: 3 are counted as popped (the two placed bubbles plus
    // the shot) and 1 as fallen.
    assertEquals(1, Bubble.count());
    assertEquals(3, Game.poppedCount);
    assertEquals(1, Game.fallenBubbles);
    assertTrue(Game.scoreValue > 0);
    // A board that still holds a bubble stays in state 9 after the shot.
    assertEquals(9, Game.tickState);
  }

  @Test
  public void anOverflowingBoardLoses() {
    GameHarness.fresh();
    GameHarness.playFromMap(0, 0);
    GameHarness.toPlay();
    Bubble.resetState();
    // rows 0-10 full: a shot that does not pop sticks past the dead line
    Game.tickState = 9;
    Game.levelWon = true;
    // Only cells that Bubble.isCell accepts are filled, all with colour 1, so a colour 0 shot
    // finds no match.
    for (int r = 0; r <= 10; r++) for (int c = 0; c < Bubble.COLS; c++) if (Bubble.isCell(r, c)) put(r, c, 1);
    shoot(0);
    // The loss also lands in state 10, the state the star test below enters for a win, but here
    // levelWon is false.
    assertEquals(10, Game.tickState);
    assertFalse(Game.levelWon);
  }

  @Test
  public void aWonLevelGivesStarsMoneyItsItemOutroAndResultsAndIsSaved() {
    GameHarness.fresh();
    // World 0 level 5 carries item 0 and is played on a fresh profile, so its stars and reward are
    // first-clear values.
    GameHarness.playFromMap(0, 5);
    assertEquals(0, Game.levelItem);
    int reward = Game.levelReward;
    GameHarness.finish(true);
    // GameHarness.states and GameHarness.dialogs hold what finish passed through; the listed
    // states need only appear, in any order.
    assertTrue(GameHarness.states.toString(), GameHarness.states.containsAll(Arrays.asList(10, 12, 13, 15, 16, 17, 19, 21, 23)));
    // The first three dialogs are id 165, then the two win lines, each 261 plus a winText index.
    assertEquals(Arrays.asList(165, 261 + Game.winText[0], 261 + Game.winText[1]), GameHarness.dialogs.subList(0, 3));
    // each win line shows its own speaker (1 and 2 in the level pack)
    assertEquals(Arrays.asList(SpeakerFrames.primaryFrames[Game.selectedSet], SpeakerFrames.secondaryFrames[Game.selectedSet]), GameHarness.speakers.subList(1, 3));
    assertEquals(Game.SCREEN_LEVELMAP, Game.currentScreen);
    // Two stars together with a savedPoints gain of the whole levelReward match the first row of
    // the case table in the next test.
    assertEquals(2, Game.levelStars[0][5]);
    assertEquals(1, Game.collectedItems[0]);
    assertEquals(reward, Game.savedPoints);
    assertEquals(Game.getText(502), GameHarness.labels[8]);
    assertEquals(String.valueOf(reward), GameHarness.values[8]);
    assertEquals(Game.getText(504), GameHarness.labels[10]);
    assertEquals(String.valueOf(reward), GameHarness.values[10]);
    assertTrue(Game.coinCount > 0);
    assertEquals(Game.coinCount, Game.coinsShown);
    // The reload after resetProgress shows that the win stored the stars, the item, itemShown, the
    // points and the next unlock.
    ResourceLoader.resetProgress();
    ResourceLoader.loadProgress();
    assertEquals(2, Game.levelStars[0][5]);
    assertEquals(1, Game.collectedItems[0]);
    assertTrue(Game.itemShown[0]);
    assertEquals(reward, Game.savedPoints);
    // Winning level 5 sets level 6 as the next level to unlock.
    assertEquals(6, Game.lastLevelInWorldToUnlock);
  }

  @Test
  public void starsFollowTheTimesMoneyPaysOnlyForImprovementAndTheItemShowsOnce() {
    GameHarness.fresh();
    GameHarness.playFromMap(0, 0);
    int gold = Game.goldTime, silver = Game.silverTime, reward = Game.levelReward;
    // level time, stars before, stars after, money paid
    int[][] cases = {{gold - 1, -1, 2, reward}, {gold - 1, 1, 2, reward >> 1}, {gold - 1, 2, 2, 0},
        {silver - 1, -1, 1, reward >> 1}, {silver - 1, 1, 1, 0}, {silver - 1, 2, 2, 0}, {silver, -1, 0, 0}};
    // Each case sets the time and the earlier stars, enters state 10 as a win and runs one tick,
    // then measures the money paid as the change in savedPoints. Example: goldTime-1 with one star
    // before gives two stars and reward>>1, the half that pays for the step from one star to two.
    // A time equal to silverTime earns nothing.
    for (int[] c : cases) {
      Game.levelTime = c[0];
      Game.levelStars[0][0] = c[1];
      Game.levelWon = true;
      Game.tickState = 10;
      int points = Game.savedPoints;
      ResourceLoader.updateStateMachineTick();
      assertEquals(Arrays.toString(c), c[2], Game.levelStars[0][0]);
      assertEquals(Arrays.toString(c), c[3], Game.savedPoints - points);
    }
    // With item 3 on the level, state 12 goes to 13 only for a win whose item has not been shown
    // yet. An item already shown (shown 1) or a loss (shown 2) goes straight to 16.
    Game.levelItem = 3;
    for (int shown = 0; shown < 3; shown++) {
      Game.itemShown[3] = shown == 1;
      Game.levelWon = shown < 2;
      Game.tickState = 12;
      ResourceLoader.updateStateMachineTick();
      assertEquals(shown == 0 ? 13 : 16, Game.tickState);
    }
  }

  @Test
  public void aLostLevelPlaysItsLoseLinesThenRetryGoesBackToTheLevelAndQuitToTheMenu() {
    // Runs twice: quit 0 answers the final choice with key 3, the left answer, and quit 1 with key
    // 4.
    for (int quit = 0; quit < 2; quit++) {
      GameHarness.fresh();
      GameHarness.playFromMap(0, 0);
      GameHarness.toPlay();
      // Holding key 51 for one frame of play leads to the lose lines; the key is released at once
      // so later frames see it up.
      Engine.keyHeld[51] = true;
      GameHarness.frame();
      Engine.keyHeld[51] = false;
      List<Integer> ids = new ArrayList<Integer>();
      List<Integer> speakers = new ArrayList<Integer>();
      // Stops once dialog 164 opens and leaves it open for the presses below. Every earlier dialog
      // is logged with its speaker and then dismissed.
      for (int i = 0; i < 400 && !(Game.isDialogOpen() && Game.dialogId == 164); i++) {
        if (Game.isDialogOpen()) {
          ids.add(Game.dialogId);
          speakers.add(GameHarness.speaker());
          GameHarness.press(5);
        } else {
          GameHarness.frame();
        }
      }
      assertEquals(Arrays.asList(261 + Game.loseText[0]), ids);
      // the lose line shows its own speaker (1 in the level pack)
      assertEquals(Arrays.asList(SpeakerFrames.primaryFrames[Game.selectedSet]), speakers);
      // State 22 is where the flow waits for that choice.
      assertEquals(22, Game.tickState);
      GameHarness.press(quit == 0 ? 3 : 4);
      GameHarness.press(5);
      GameHarness.frames(3);
      // The loss stores no stars, so level 0 stays at -1.
      assertEquals(-1, Game.levelStars[0][0]);
      if (quit == 1) {
        assertEquals(Game.SCREEN_MAIN, Game.currentScreen);
      } else {
        // The retry returns to the level map with level 0 still selected, so the fire key starts
        // it again.
        assertEquals(Game.SCREEN_LEVELMAP, Game.currentScreen);
        GameHarness.press(5);
        assertEquals(Game.SCREEN_GAME, Game.currentScreen);
        assertEquals(0, Game.currentLevel);
      }
    }
  }

  @Test
  public void aClearedLevelPlayedAgainIsAReplayThatSavesNothing() {
    GameHarness.fresh();
    // The saved profile has level 0 cleared with one star, level 1 selected and 500 points, so
    // playing level 0 from it counts as a replay.
    Game.selectedWorld = 0;
    Game.selectedLevels[0] = 1;
    Game.levelStars[0][0] = 1;
    Game.lastLevelInWorldUnlocked = Game.lastLevelInWorldToUnlock = 1;
    Game.savedPoints = 500;
    Game.currentLevel = 1;
    ResourceLoader.saveProgress();
    GameHarness.playFromMap(0, 0);
    assertTrue(Game.replayMode);
    GameHarness.frames(3);
    // The replay skips the intro lines, so no dialog is open after three frames.
    assertFalse(Game.isDialogOpen());
    GameHarness.finish(true);
    // A replay ends on the main menu and leaves the points, the selected world and the current
    // level unchanged.
    assertEquals(Game.SCREEN_MAIN, Game.currentScreen);
    assertEquals(500, Game.savedPoints);
    assertEquals(0, Game.selectedWorld);
    assertEquals("the level current before the replay", 1, Game.currentLevel);
    ResourceLoader.resetProgress();
    ResourceLoader.loadProgress();
    // The reload shows that the replay wrote nothing to storage.
    assertEquals(1, Game.levelStars[0][0]);
    assertEquals(1, Game.selectedLevels[0]);
    assertEquals(500, Game.savedPoints);
    // after the replay, settings are saved again
    Game.showScreen(Game.SCREEN_OPTIONS);
    GameHarness.frame();
    GameHarness.choose(142);
    Game.gameIsStoryEnabled = true;
    // Choosing 142 turns the story setting off. Forcing it back to true before the reload proves
    // that the off value was saved.
    ResourceLoader.loadProgress();
    assertFalse("the story setting chosen after a replay is saved", Game.gameIsStoryEnabled);
  }

  @Test
  public void winningTheLastBossShowsTheEndingUntilAKeyReturnsToTheMenu() {
    GameHarness.fresh();
    GameHarness.playFromMap(7, 10);
    GameHarness.finish(true);
    GameHarness.frames(3);
    // After beating world 7 level 10, the flow rests in state 25 on the game screen, showing text
    // 406 until the fire key goes to the main menu.
    assertEquals(25, Game.tickState);
    assertEquals(Game.SCREEN_GAME, Game.currentScreen);
    assertEquals(Game.getText(406), Game.dialogRawText);
    GameHarness.press(5);
    assertEquals(Game.SCREEN_MAIN, Game.currentScreen);
    ResourceLoader.resetProgress();
    ResourceLoader.loadProgress();
    // The ending still saves two stars for that level.
    assertEquals(2, Game.levelStars[7][10]);
  }

  /**
   * Writes a new bubble of the given colour straight into Bubble.grid at row r and column c,
   * replacing whatever the cell held.
   */
  private static void put(int r, int c, int colour) {
    Bubble b = Bubble.create();
    b.colour = colour;
    Bubble.grid[r][c] = b;
  }

  /** Fires colour straight up with the fire key and waits until the shot has stuck. */
  private static void shoot(int colour) {
    // An aim of 90 fires straight up. The shot must be active right after the press, and frames
    // then run until it stops, at most 100 of them.
    GameLoop.currentColour = colour;
    GameLoop.aimAngle = 90;
    GameHarness.press(5);
    assertTrue(GameLoop.shotActive);
    for (int i = 0; i < 100 && GameLoop.shotActive; i++) GameHarness.frame();
  }
}
