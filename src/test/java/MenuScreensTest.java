/*
 * Drives the running game through its main menu with the same key codes and taps a person would
 * use, and checks the GameCanvas fields each screen changes. The emulator is started once for the
 * whole class. Every test begins at menu cursor 0 and must end back in state 2, which home checks
 * after each test. open depends on that: it counts DOWN presses from 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every menu screen, reached from the main menu by keys (and touch) as a person would, and left
 * again with back.
 */
public class MenuScreensTest {
 private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, SOFT_LEFT = -6, BACK = -7;

 @BeforeClass
 public static void start() throws Exception {
  Emulator.start();
  Emulator.toMainMenu();
 }

 private static int cursor() throws Exception {
  return Emulator.integer("GameCanvas", "menuCursor");
 }

 /**
  * Presses DOWN item times from cursor 0, then checks the cursor before FIRE, so a wrong starting
  * position fails here rather than opening the wrong screen.
  */
 private static void open(int item) throws Exception {
  for (int k = 0; k < item; k++) {
   Emulator.keys(DOWN);
  }
  assertEquals(item, cursor());
  Emulator.keys(FIRE);
 }

 @After
 public void home() throws Exception {
  assertEquals(2, Emulator.state());
  // Rewinds the cursor to 0 for the next test's open, whichever entry the last test left it on.
  while (cursor() != 0) {
   Emulator.keys(UP);
  }
 }

 @Test
 public void mainMenuMovesByKeysAndByItsArrows() throws Exception {
  Emulator.keys(DOWN, DOWN);
  assertEquals(2, cursor());
  // 2, 1, 0 and then 8: UP at the top wraps to the last of nine entries.
  Emulator.keys(UP, UP, UP);
  assertEquals(8, cursor());
  // The arrow above the menu and the one below it.
  Emulator.tap(120, 275);
  assertEquals(0, cursor());
  Emulator.tap(120, 80);
  assertEquals(8, cursor());
 }

 @Test
 public void storeAndExtraOfferOpenOnTheStandInAndClose() throws Exception {
  assertEquals(0, Emulator.save()[0]);
  open(2);
  Emulator.waitState(7, 2);
  // Opening the store ends the new-offer marker.
  assertEquals(1, Emulator.save()[0]);
  Emulator.keys(FIRE, BACK);
  Emulator.waitState(2, 2);
  // The cursor is still 2 after the store closes, so one DOWN opens entry 3.
  Emulator.keys(DOWN, FIRE);
  Emulator.waitState(7, 2);
  Emulator.pressUntil(BACK, 2);
 }

 @Test
 public void newGameLocksWorldsAndScrollsTheLevelIntro() throws Exception {
  open(0);
  assertEquals(4, Emulator.integer("GameCanvas", "menuId"));
  // The second world is locked, so FIRE on it leaves menuId at 4.
  Emulator.keys(DOWN, FIRE);
  assertEquals(4, Emulator.integer("GameCanvas", "menuId"));
  Emulator.keys(UP, FIRE);
  Emulator.waitState(20, 2);
  assertEquals(0, Emulator.integer("GameCanvas", "selectedLevel"));
  // The same time scrolls several times as far while down is held.
  Emulator.set("GameCanvas", "scrollPos", 288);
  Emulator.sleep(600);
  int slow = 288 - Emulator.integer("GameCanvas", "scrollPos");
  Emulator.set("GameCanvas", "scrollPos", 288);
  Emulator.hold(DOWN, 600);
  int fast = 288 - Emulator.integer("GameCanvas", "scrollPos");
  // For example, slow 5 needs fast above 15. The slow > 3 floor stops a stalled scroll from
  // passing.
  assertTrue(slow + " then " + fast, slow > 3 && fast > 3 * slow);
  Emulator.pressUntil(BACK, 2);
  Emulator.keys(BACK);
 }

 @Test
 public void selectLevelListsLockedLevelsDisabled() throws Exception {
  open(1);
  Emulator.keys(FIRE);
  assertEquals(2, Emulator.integer("GameCanvas", "menuId"));
  assertEquals(1, Emulator.integer("GameCanvas", "unlockedCount"));
  assertEquals(true, Emulator.call("SoftKeyMenu", "isOptionEnabled", 0));
  assertEquals(false, Emulator.call("SoftKeyMenu", "isOptionEnabled", 1));
  Emulator.keys(DOWN);
  // Only option 0 is enabled, so DOWN finds no other option and the cursor stays at 0.
  assertEquals(0, cursor());
  Emulator.keys(BACK, BACK);
 }

 @Test
 public void optionsTurnMusicAndSoundAndResetProgress() throws Exception {
  open(5);
  assertEquals(5, Emulator.integer("GameCanvas", "menuId"));
  boolean music = (Boolean) Emulator.get("GameCanvas", "bgmOn");
  Emulator.keys(music ? RIGHT : LEFT, FIRE);
  assertEquals(!music, Emulator.get("GameCanvas", "bgmOn"));
  Emulator.keys(DOWN, FIRE);
  assertEquals(false, Emulator.get("GameCanvas", "soundOn"));
  // Back saves the sound flag; reading the record store again gives it back.
  Emulator.keys(BACK);
  // Clearing the byte first shows that saveGame writes it again rather than leaving an old value.
  Emulator.save()[2] = 0;
  Emulator.call("GameCanvas", "saveGame", false);
  assertEquals(1, Emulator.save()[2]);
  // Called by hand because this test goes on to open options a second time.
  home();
  open(5);
  // Seeded non-zero so that confirming the reset with SOFT_LEFT visibly sets it back to 0.
  Emulator.save()[6] = 3;
  Emulator.keys(DOWN, DOWN, FIRE);
  assertEquals(true, Emulator.get("GameCanvas", "infoOpen"));
  Emulator.keys(SOFT_LEFT);
  assertEquals(0, Emulator.save()[6]);
  assertEquals(true, Emulator.get("GameCanvas", "soundOn"));
  Emulator.keys(BACK);
 }

 @Test
 public void highScoresSwitchWorldsBothWays() throws Exception {
  open(4);
  Emulator.waitState(4, 2);
  Emulator.keys(RIGHT);
  assertEquals(1, Emulator.integer("GameCanvas", "scoreWorld"));
  Emulator.keys(LEFT, LEFT);
  // From world 1, LEFT reaches 0 and then wraps to 2.
  assertEquals(2, Emulator.integer("GameCanvas", "scoreWorld"));
  Emulator.pressUntil(BACK, 2);
 }

 @Test
 public void helpPagesWrapInBothTopics() throws Exception {
  open(6);
  assertEquals(7, Emulator.integer("GameCanvas", "menuId"));
  Emulator.pressUntil(FIRE, 5);
  Emulator.keys(LEFT);
  // LEFT on the first page wraps to the first topic's last page, 11. In the second topic it wraps
  // to 5.
  assertEquals(11, cursor());
  Emulator.keys(RIGHT);
  assertEquals(0, cursor());
  Emulator.pressUntil(BACK, 2);
  Emulator.keys(DOWN, FIRE);
  Emulator.waitState(5, 2);
  assertEquals(1, Emulator.integer("GameCanvas", "menuSubIndex"));
  Emulator.keys(LEFT);
  assertEquals(5, cursor());
  Emulator.pressUntil(BACK, 2);
  Emulator.keys(BACK);
 }

 @Test
 public void aboutShowsTheVersionInTheCredits() throws Exception {
  open(7);
  Emulator.waitState(6, 2);
  String credits = ((String[][]) Emulator.get("GameCanvas", "textTables"))[1][0];
  // The credits must contain the version from the midlet.version system property, between a space
  // and '^'.
  assertTrue(credits, credits.contains(" " + System.getProperty("midlet.version") + "^"));
  assertFalse(credits.contains("X.X.X"));
  Emulator.pressUntil(BACK, 2);
 }
}
