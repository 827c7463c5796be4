/*
 * Checks menu navigation, option toggles, profile reset and the main menu's support and external
 * items through GameHarness, reading Game.menuItems by id through menu() and indexOf(). Which ids
 * appear, and which label an option shows, depends on settings, progress and the current level.
 * One test swaps the MicroEmulator behind MIDletBridge for a reflective proxy and restores the
 * real one in a finally block, so later code sees the real emulator again.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Menus, options, reset, and the support and marketing items. */
public class MenuTest extends GameHarness {


  @Test
  public void keysAndTapsMoveTheSelectionAndChooseWhatTheItemSays() {
    GameHarness.fresh();
    int n = Game.menuItemCount;
    // Key 14 moves down one item. Two presses of key 8 from item 1 reach n-1, so key 8 steps up
    // and wraps from the top.
    GameHarness.press(14);
    assertEquals(1, Game.selectedIndex);
    GameHarness.press(8);
    GameHarness.press(8);
    assertEquals(n - 1, Game.selectedIndex);
    GameHarness.choose(130);
    assertEquals(Game.SCREEN_OPTIONS, Game.currentScreen);
    // The options menu lists sound, vibration, story and reset as ids 139, 137, 142 and 141.
    assertArrayEquals(new int[] {139, 137, 142, 141}, GameHarness.menu());
    // the back soft key (right box) returns to the main menu
    GameHarness.frame();
    GameHarness.tap(220, 380);
    GameHarness.frame();
    assertEquals(Game.SCREEN_MAIN, Game.currentScreen);
    // a tap on an item chooses it
    GameHarness.frame();
    int i = GameHarness.indexOf(130);
    // itemPositions holds x and y pairs, so item i sits at indices 2i and 2i+1.
    GameHarness.tap(Game.itemPositions[2 * i], Game.itemPositions[2 * i + 1]);
    assertEquals(Game.SCREEN_OPTIONS, Game.currentScreen);
  }

  @Test
  public void hiddenItemsFollowProgressAndTheLevel() {
    GameHarness.fresh();
    Game.selectedWorld = 0;
    Game.levelStars[0][0] = 0;
    Game.showScreen(Game.SCREEN_MAIN);
    // With world 0 selected and level 0 at zero stars, the main menu has these seven items, and
    // menuItemCount must match the built array's length.
    assertArrayEquals(new int[] {158, 136, 43, 130, 44, 47, 131}, GameHarness.menu());
    assertEquals(Game.menuItemCount, Game.menuItems.length);
    // quit level only inside a story level: not in survival (mode 2) nor in a replay
    Game.showScreen(Game.SCREEN_PAUSE);
    assertTrue(GameHarness.indexOf(175) >= 0);
    Game.replayMode = true;
    Game.showScreen(Game.SCREEN_PAUSE);
    assertEquals(-1, GameHarness.indexOf(175));
    Game.replayMode = false;
    Game.mode = 2;
    Game.showScreen(Game.SCREEN_PAUSE);
    assertEquals(-1, GameHarness.indexOf(175));
    Game.mode = 0;
  }

  @Test
  public void optionsToggleTheirSettingAndLabelAndStoryOffIsSavedAndSkipsTheIntro() {
    GameHarness.fresh();
    Game.showScreen(Game.SCREEN_OPTIONS);
    GameHarness.frame();
    // Each toggle replaces its id in place with the opposite label: 139 becomes 140 at index 0,
    // 137 becomes 138 at index 1 and 142 becomes 143 at index 2. Choosing 140 turns sound back on.
    GameHarness.choose(139);
    assertFalse(Game.soundEnabled);
    assertEquals(0, GameHarness.indexOf(140));
    GameHarness.choose(137);
    assertFalse(Game.vibrationEnabled);
    assertEquals(1, GameHarness.indexOf(138));
    GameHarness.choose(140);
    assertTrue(Game.soundEnabled);
    assertEquals(0, GameHarness.indexOf(139));
    GameHarness.choose(142);
    assertFalse(Game.gameIsStoryEnabled);
    assertEquals(2, GameHarness.indexOf(143));
    // Story is forced back on before the reload, which proves that the off value was saved.
    Game.gameIsStoryEnabled = true;
    ResourceLoader.resetProgress();
    ResourceLoader.loadProgress();
    assertFalse(Game.gameIsStoryEnabled);
    // labels on entry follow the settings
    Game.showScreen(Game.SCREEN_OPTIONS);
    assertArrayEquals(new int[] {139, 138, 143, 141}, GameHarness.menu());
    // story off: the level's intro lines are skipped
    GameHarness.playFromMap(0, 0);
    // With story off, no dialog opens in the first four frames, and the flow reaches state 4 or
    // later.
    for (int i = 0; i < 4; i++) {
      GameHarness.frame();
      assertFalse(Game.isDialogOpen());
    }
    assertTrue(Game.tickState >= 4);
  }

  @Test
  public void resetRestoresAFreshProfileAndSavesIt() {
    GameHarness.fresh();
    Game.selectedWorld = 2;
    Game.setLastWorldUnlocked(2);
    Game.levelStars[1][3] = 2;
    Game.achievements[4] = 1;
    Game.collectedItems[1] = 1;
    Game.savedPoints = 900;
    Game.playCount = 3;
    // A profile with progress in the world, unlock, stars, achievements, items, points and games
    // played is saved before the reset.
    ResourceLoader.saveProgress();
    Game.showScreen(Game.SCREEN_OPTIONS);
    GameHarness.frame();
    GameHarness.choose(141);
    // asked first: back keeps the profile, yes resets it
    assertEquals(Game.SCREEN_CONFIRM_RESET, Game.currentScreen);
    GameHarness.frame();
    // Key 72 backs out of the confirmation to options without resetting.
    GameHarness.press(72);
    assertEquals(Game.SCREEN_OPTIONS, Game.currentScreen);
    GameHarness.frame();
    GameHarness.choose(141);
    GameHarness.frame();
    // Yes (147) resets the profile and returns to a main menu that again offers item 28.
    GameHarness.choose(147);
    assertEquals(Game.SCREEN_MAIN, Game.currentScreen);
    assertTrue(GameHarness.indexOf(28) >= 0);
    // These fields are changed before the reload, so the fresh values can only come from storage.
    Game.selectedWorld = 5;
    Game.savedPoints = 1;
    ResourceLoader.loadProgress();
    assertEquals(-1, Game.selectedWorld);
    assertEquals(0, Game.getLastWorldUnlocked());
    assertEquals(-1, Game.levelStars[1][3]);
    assertEquals(0, Game.achievements[4]);
    assertEquals(0, Game.collectedItems[1]);
    assertEquals(0, Game.savedPoints);
    assertEquals("games played", 0, GameScreen.getStat(0));
  }

  @Test
  public void supportOpensItsUrlAndMarketingItemsRunOnTheStandIn() {
    GameHarness.fresh();
    // url[0] is what the proxy returns for URL-SUPPORT, and url[1] records what platformRequest
    // received.
    final String[] url = {"http://localhost:8080/support", null};
    final MicroEmulator real = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
        new Class[] {MicroEmulator.class}, new InvocationHandler() {
          public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            if (m.getName().equals("getAppProperty") && "URL-SUPPORT".equals(a[0])) return url[0];
            if (m.getName().equals("platformRequest")) {
              url[1] = (String) a[0];
              return false;
            }
            // Every other call is passed on to the real emulator.
            return m.invoke(real, a);
          }
        }));
    try {
      Game.showScreen(Game.SCREEN_MAIN);
      GameHarness.frame();
      GameHarness.choose(159);
      // Choosing support passes the property's value to platformRequest unchanged.
      assertEquals(url[0], url[1]);
      // With the property set to "0", the support item is left out of the main menu.
      url[0] = "0";
      Game.showScreen(Game.SCREEN_MAIN);
      assertEquals(-1, GameHarness.indexOf(159));
    } finally {
      MIDletBridge.setMicroEmulator(real);
    }
    Game.showScreen(Game.SCREEN_MAIN);
    GameHarness.frame();
    GameHarness.choose(44);
    GameHarness.choose(47);
    // Items 44 and 47 have been chosen, and a reload reads moreGamesVisited as true. The flag is
    // then cleared and saved, so later loads start from false.
    Game.moreGamesVisited = false;
    ResourceLoader.loadProgress();
    assertTrue(Game.moreGamesVisited);
    Game.moreGamesVisited = false;
    ResourceLoader.saveProgress();
  }
}
