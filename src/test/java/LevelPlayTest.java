/*
 * Plays the game in MicroEmulator through Emulator, started once for the whole class and taken to
 * the main menu. The tests press and hold keys and write fields such as position and health on
 * live objects. Each test starts a level with playLevel, which frees any level left running first.
 * The emulator, the save bytes and the game's statics persist from test to test. Results are read
 * back from gameState, the stats array, save bytes and GameObject statics. Waits are bounded loops
 * that press again, because a single press can be missed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A level played as a person plays it, from its loading screen to the results.
 */
public class LevelPlayTest {
 /**
  * The negative values are the device key codes these tests use for up, left, right and fire; 53
  * is the character code of the 5 key.
  */
 static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, FIVE = 53;

 @BeforeClass
 public static void start() throws Exception {
  Emulator.start();
  Emulator.toMainMenu();
 }

 private static int stat(int k) throws Exception {
  // The stats array is read afresh on every call, not kept.
  return ((int[]) Emulator.get("GameCanvas", "stats"))[k];
 }

 @Test
 public void firstLevelFromIntroToResults() throws Exception {
  Emulator.playLevel(0, 0);
  Object p = Emulator.player();
  int x = Emulator.integer(p, "posX");
  // A held direction walks, then runs; the first hint box stops the world until 5.
  Emulator.hold(RIGHT, 1500);
  assertEquals(21, Emulator.state());
  assertEquals(0, Emulator.integer("GameCanvas", "messageMode"));
  Emulator.pressUntil(FIVE, 8);
  assertTrue(Emulator.integer(p, "posX") > x + 20);
  // Short holds repeat, at most 16 times, until stats[3] reaches 3.
  for (int k = 0; k < 16 && stat(3) < 3; k++) {
   Emulator.hold(RIGHT, 300);
  }
  assertEquals(3, stat(3));
  // A jump leaves the ground and comes back to it.
  int y = Emulator.integer(p, "posY");
  // A press is tried up to three times. The jump counts once posY drops below the start; the body
  // must then return to that y within 3 s.
  boolean jumped = false;
  for (int k = 0; k < 3 && !jumped; k++) {
   Emulator.press(UP);
   Emulator.sleep(250);
   jumped = Emulator.integer(p, "posY") < y;
   Emulator.release(UP);
  }
  assertTrue(jumped);
  assertTrue(Emulator.reaches(p, "posY", y, 3000));
  // The soldier falls to the attacks, made facing it.
  Emulator.place(15, 9);
  for (int k = 0; k < 16 && stat(0) == 0; k++) {
   Object soldier = Emulator.get("GameObject", "target");
   if (soldier != null) {
    Emulator.set(p, "facingLeft", Emulator.integer(soldier, "posX") < Emulator.integer(p, "posX"));
   }
   Emulator.keys(FIVE);
  }
  assertEquals(1, stat(0));
  // Up the ladder to the wall's top.
  Emulator.place(23, 9);
  // At the top of the ladder in column 23, the feet rest at 96, the floor line of row 3.
  for (int k = 0; k < 25 && Emulator.integer(p, "posY") != 96; k++) {
   Emulator.hold(UP, 300);
  }
  assertEquals(96, Emulator.integer(p, "posY"));
  // The potion heals and the bar fills up to it, the checkpoint says so.
  Emulator.set(p, "health", 20);
  Emulator.place(18, 3);
  assertEquals(57, Emulator.integer(p, "health"));
  Emulator.waitFor("GameCanvas", "barDrainTimer", 0, 6);
  Emulator.place(26, 3);
  assertEquals(1, ((byte[]) Emulator.get("GameObject", "checkpointData"))[0]);
  assertNotNull(Emulator.get("GameCanvas", "toastText"));
  // Reaching cell (34, 3) opens the results in state 15. After 4 s, selectedLevel is 1 and the
  // score bytes at 36 and 37 are no longer both 0.
  Emulator.place(34, 3);
  Emulator.waitState(15, 2);
  Emulator.sleep(4000);
  assertEquals(1, Emulator.integer("GameCanvas", "selectedLevel"));
  assertTrue(Emulator.save()[36] != 0 || Emulator.save()[37] != 0);
  Emulator.pressUntil(-6, 9);
 }

 @Test
 public void thirdStarRunsTheUpgradeAndLengthensTheBar() throws Exception {
  // With save byte 12 at 2, the star taken here makes starsEarned 3. That runs state 17 and raises
  // both barMaxWidth and health from 57 to 69.
  Emulator.save()[12] = 2;
  Emulator.playLevel(0, 1);
  assertEquals(57, Emulator.integer("GameCanvas", "barMaxWidth"));
  // On the block beside the star, then a step onto it.
  Emulator.place(17, 7);
  for (int k = 0; k < 6 && Emulator.state() != 17; k++) {
   Emulator.hold(RIGHT, 200);
  }
  Emulator.waitState(17, 1);
  Emulator.waitState(8, 10);
  assertEquals(69, Emulator.integer("GameCanvas", "barMaxWidth"));
  assertEquals(69, Emulator.integer(Emulator.player(), "health"));
  assertEquals(3, Emulator.integer("GameCanvas", "starsEarned"));
 }

 @Test
 public void pauseMenuResumesRestartsShowsOptionsAndHelpAndQuits() throws Exception {
  Emulator.playLevel(0, 0);
  Emulator.pressUntil(-6, 14);
  Emulator.pressUntil(FIVE, 8);
  Emulator.pressUntil(-6, 14);
  // The player is moved to column 8, at x 204; the restart confirmed below puts it back at the
  // level's start x of 60.
  Emulator.place(8, 9);
  Emulator.keys(-2, FIVE);
  assertEquals(true, Emulator.get("GameCanvas", "infoOpen"));
  Emulator.pressUntil(-6, 8);
  assertEquals(60, Emulator.integer(Emulator.player(), "posX"));
  Emulator.pressUntil(-6, 14);
  // From the pause menu, the third item opens menuId 6. -7 returns, and the next item opens menuId
  // 7. From there, 5 leads to state 5 and -7 back to the pause menu.
  Emulator.keys(-2, -2, FIVE);
  assertEquals(6, Emulator.integer("GameCanvas", "menuId"));
  Emulator.keys(-7, -2, FIVE);
  assertEquals(7, Emulator.integer("GameCanvas", "menuId"));
  Emulator.pressUntil(FIVE, 5);
  Emulator.pressUntil(-7, 14);
  Emulator.keys(-7, -2, FIVE);
  assertEquals(true, Emulator.get("GameCanvas", "infoOpen"));
  // The confirmation opened from the pause menu's third item ends in the main menu, state 2.
  Emulator.pressUntil(-6, 2);
 }

 @Test
 public void hostPauseAndResumeComeBackToTheDrawnPauseMenuAndPlayGoesOn() throws Exception {
  Emulator.playLevel(0, 0);
  // The host's pause and resume bring the game back in pause state 14, not in play.
  MIDletBridge.getMIDletAccess().pauseApp();
  Emulator.sleep(1000);
  MIDletBridge.getMIDletAccess().startApp();
  Emulator.waitState(14, 2);
  // The loop draws the pause menu frame after frame.
  for (int k = 0; k < 40 && Emulator.integer("GameCanvas", "frameCounter") < 5; k++) {
   Emulator.sleep(50);
  }
  assertTrue(Emulator.integer("GameCanvas", "frameCounter") >= 5);
  Emulator.pressUntil(FIVE, 8);
  Object p = Emulator.player();
  int x = Emulator.integer(p, "posX");
  Emulator.hold(RIGHT, 500);
  assertTrue(Emulator.integer(p, "posX") > x);
 }

 @Test
 public void deathPromptRestoresTheCheckpointOrReturnsToTheMenu() throws Exception {
  Emulator.playLevel(0, 0);
  Object p = Emulator.player();
  // Placing the player at cell (26, 3) sets the checkpoint with stats[3] at 1, and cell (29, 3)
  // raises it to 2; three type-10 objects are then left.
  Emulator.place(7, 9);
  Emulator.place(26, 3);
  assertEquals(1, stat(3));
  Emulator.place(29, 3);
  assertEquals(2, stat(3));
  assertEquals(3, Emulator.objects(10).size());
  // Health gone: the dying run, then the prompt; yes goes on from the checkpoint.
  Emulator.set(p, "health", 0);
  Emulator.waitState(12, 5);
  Emulator.pressUntil(-6, 8);
  p = Emulator.player();
  byte[] checkpoint = (byte[]) Emulator.get("GameObject", "checkpointData");
  // Bytes 2 and 3 of checkpointData hold x in little-endian order, and the revived player stands
  // within one 24-pixel cell of it. stats[3] goes back to 1, stats[1] becomes 1, and the object
  // taken after the checkpoint returns, making four.
  assertTrue(Math.abs((checkpoint[2] & 0xff | (checkpoint[3] & 0xff) << 8) - Emulator.integer(p, "posX")) <= 24);
  assertEquals(1, stat(3));
  assertEquals(1, stat(1));
  assertEquals(4, Emulator.objects(10).size());
  // No at the prompt returns to the main menu. (Spikes and falls: GameRulesTest.)
  Emulator.set(p, "health", 0);
  Emulator.waitState(12, 5);
  Emulator.pressUntil(-7, 2);
 }

 @Test
 public void lastLevelUnlocksTheNextWorldAndContinueResumesProgress() throws Exception {
  Emulator.playLevel(0, 6);
  Emulator.place(19, 9);
  // The boss (type 50) gets health 3 and stands 40 pixels to the player's right, so the 5 presses
  // hit it until play leaves state 8.
  Object boss = Emulator.objects(50).get(0);
  Emulator.set(boss, "health", 3);
  Emulator.set(Emulator.player(), "facingLeft", false);
  Emulator.set(boss, "posX", 19 * 24 + 40);
  for (int k = 0; k < 8 && Emulator.state() == 8; k++) {
   Emulator.keys(FIVE);
  }
  // The closing scene: its dialogue, then the results.
  Emulator.waitState(21, 5);
  for (int k = 0; k < 20 && Emulator.state() == 21; k++) {
   Emulator.keys(FIVE);
  }
  Emulator.waitState(15, 3);
  Emulator.sleep(500);
  // Byte 4 becomes 1 and byte 9 becomes 7, and the results then lead through state 27 to the main
  // menu.
  assertEquals(1, Emulator.save()[4]);
  assertEquals(7, Emulator.save()[9]);
  Emulator.pressUntil(-6, 27);
  Emulator.pressUntil(-7, 2);
  // World 2 is open now; its first level finished, Continue starts the next.
  Emulator.keys(FIVE, -2, FIVE);
  Emulator.waitState(20, 2);
  assertEquals(1, Emulator.integer("GameCanvas", "currentWorld"));
  Emulator.pressUntil(-6, 9);
  Emulator.finishLoading();
  Emulator.place(34, 3);
  Emulator.waitState(15, 2);
  Emulator.sleep(500);
  // Finishing world 1's first level sets bytes 3 and 10 to 1.
  assertEquals(1, Emulator.save()[3]);
  assertEquals(1, Emulator.save()[10]);
  Emulator.pressUntil(-6, 9);
  Emulator.finishLoading();
  // The pause menu's item two places up ends the level into the main menu with menuId 3. There, 5
  // starts at selectedLevel 1.
  Emulator.keys(-6, -1, -1, FIVE, -6);
  Emulator.waitState(2, 3);
  assertEquals(3, Emulator.integer("GameCanvas", "menuId"));
  Emulator.pressUntil(FIVE, 20);
  assertEquals(1, Emulator.integer("GameCanvas", "selectedLevel"));
  Emulator.pressUntil(-7, 2);
 }

 @Test
 public void cheatSequencesUnlockLevelsAndMakeInvincibleAndFree() throws Exception {
  Emulator.playLevel(0, 0);
  Emulator.keys(-6, -1, -1, FIVE, -6);
  Emulator.waitState(2, 3);
  // Typed at the main menu, the digit sequences 1006 and 7409 set allLevelsUnlocked and
  // invincible.
  Emulator.keys(49, 48, 48, 54);
  assertEquals(true, Emulator.get("GameCanvas", "allLevelsUnlocked"));
  Emulator.keys(55, 52, 48, 57);
  assertEquals(true, Emulator.get("GameObject", "invincible"));
  Emulator.playLevel(0, 0);
  Object p = Emulator.player();
  // Invincible: a soldier's blows take nothing.
  Emulator.place(16, 9);
  Emulator.sleep(3000);
  assertEquals(57, Emulator.integer(p, "health"));
  Emulator.pressUntil(-6, 14);
  // In the pause menu, 6, 7, 3 and * set debugEnabled. In play, * toggles freeCamera, and with it
  // a held Up lifts the player more than 40 pixels.
  Emulator.keys(54, 55, 51, 42);
  assertEquals(true, Emulator.get("GameCanvas", "debugEnabled"));
  Emulator.pressUntil(FIVE, 8);
  Emulator.keys(42);
  assertEquals(true, Emulator.get("GameObject", "freeCamera"));
  int y = Emulator.integer(p, "posY");
  Emulator.hold(UP, 800);
  assertTrue(Emulator.integer(p, "posY") < y - 40);
  // freeCamera is toggled off and invincible is cleared, since both persist into the tests that
  // follow.
  Emulator.keys(42);
  Emulator.set("GameObject", "invincible", false);
 }
}
