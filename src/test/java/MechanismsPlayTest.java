import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Levels 4 to 6 of a world as a person plays them: the lever and its timed gate, the crate, the
 * keeper's arena and the locked exit; the climb ahead of the fire with its camera zones and the
 * closing box; guarding, the captain and his last words.
 */
public class MechanismsPlayTest {
 static final int UP = -1, DOWN = -2, RIGHT = -4, FIVE = 53, THREE = 51;

 @BeforeClass
 public static void start() throws Exception {
  Emulator.start();
  Emulator.toMainMenu();
 }

 private static int tile(int col, int row) throws Exception {
  return (Integer) Emulator.call("GameCanvas", "getTile", col, row);
 }

 @Test
 public void armouryLeverCrateArenaAndLockedExit() throws Exception {
  Emulator.playLevel(0, 3);
  Object p = Emulator.player();
  // Holding attack at the lever fills the gauge and opens the gate for a time.
  Emulator.place(8, 9);
  Emulator.hold(FIVE, 2000);
  assertEquals(true, Emulator.get("GameObject", "eventActive"));
  assertEquals(0, tile(12, 8));
  Emulator.hold(RIGHT, 1500);
  Emulator.waitState(21, 1);
  Emulator.keys(FIVE);
  assertTrue(Emulator.integer(p, "posX") > 12 * 24 + 12);
  Emulator.waitFor("GameObject", "eventTimer", 0, 10);
  Emulator.sleep(300);
  assertEquals(1, tile(12, 8));
  // The crate: picked up, thrown at the wall, climbed on, and over the wall.
  Emulator.place(13, 9);
  Emulator.set(p, "facingLeft", false);
  Emulator.keys(DOWN);
  assertEquals(true, Emulator.get("GameObject", "carrying"));
  Emulator.keys(FIVE);
  Emulator.sleep(1500);
  Object crate = Emulator.objects(30).get(0);
  assertEquals(16 * 24 - 13, Emulator.integer(crate, "posX"));
  Emulator.place(15, 6);
  Emulator.sleep(600);
  assertEquals(216, Emulator.integer(p, "posY"));
  for (int k = 0; k < 3 && Emulator.integer(p, "posX") <= 16 * 24; k++) {
   if (k > 0) {
    Emulator.place(15, 6);
    Emulator.sleep(600);
   }
   Emulator.press(RIGHT);
   Emulator.keys(THREE);
   Emulator.sleep(1000);
   Emulator.release(RIGHT);
  }
  assertTrue(Emulator.integer(p, "posX") > 16 * 24);
  // The arena walls the keeper in; the exit stays locked until he falls.
  Emulator.place(23, 9);
  assertNotNull(Emulator.get("GameCanvas", "cameraFocus"));
  assertEquals(20, tile(20, 9));
  assertEquals(true, Emulator.get("GameObject", "bossTriggered"));
  Object keeper = Emulator.objects(38).get(0);
  Emulator.set(keeper, "health", 1);
  Emulator.set(keeper, "posX", 23 * 24 + 40);
  Emulator.set(p, "facingLeft", false);
  Emulator.place(41, 9);
  assertEquals(8, Emulator.state());
  Emulator.place(23, 9);
  for (int k = 0; k < 8 && !Emulator.objects(38).isEmpty(); k++) {
   Emulator.keys(FIVE);
  }
  Emulator.sleep(500);
  assertNull(Emulator.get("GameCanvas", "cameraFocus"));
  assertEquals(0, tile(20, 9));
  Emulator.place(41, 9);
  Emulator.waitState(15, 2);
 }

 @Test
 public void towerClimbAheadOfTheFireToTheClosingBox() throws Exception {
  Emulator.playLevel(0, 4);
  Object p = Emulator.player();
  Object zone = Emulator.get("GameCanvas", "cameraFocus");
  assertEquals(0, Emulator.integer(zone, "focusMode"));
  // Up the first ladder: the fire starts to rise and the view is pinned to it.
  Emulator.place(8, 37);
  for (int k = 0; k < 25 && Emulator.state() != 21; k++) {
   Emulator.hold(UP, 300);
  }
  Emulator.pressUntil(FIVE, 8);
  for (int k = 0; k < 15 && Emulator.get("GameObject", "scrollAnchor") == null; k++) {
   Emulator.hold(UP, 300);
  }
  Object fire = Emulator.get("GameObject", "scrollAnchor");
  assertNotNull(fire);
  int cameraY = Emulator.integer("GameCanvas", "cameraY");
  assertTrue(Math.abs(cameraY - (Emulator.integer(fire, "posY") - 320)) <= 12);
  // Touching it ends in the death prompt.
  Emulator.set(p, "posY", Emulator.integer(fire, "posY") - 30);
  Emulator.waitState(12, 5);
  Emulator.pressUntil(-6, 8);
  // At the top, once the fire stops below it, the second zone holds the camera's x; the exit
  // shows its box, then the results.
  Emulator.place(2, 5);
  for (int k = 0; k < 400 && Emulator.get("GameObject", "scrollAnchor") != null; k++) {
   Emulator.sleep(50);
  }
  assertNull(Emulator.get("GameObject", "scrollAnchor"));
  assertEquals(2, Emulator.integer(Emulator.get("GameCanvas", "cameraFocus"), "focusMode"));
  Emulator.hold(RIGHT, 1000);
  Emulator.waitState(21, 2);
  assertEquals(5, Emulator.integer("GameCanvas", "messageMode"));
  Emulator.pressUntil(FIVE, 15);
 }

 @Test
 public void barracksGuardStaggersAndTheCaptainsFallLeadsToResults() throws Exception {
  Emulator.playLevel(0, 5);
  Object p = Emulator.player();
  assertNotNull(Emulator.get("GameCanvas", "companion"));
  Object soldier = Emulator.objects(18).get(0);
  Emulator.place(9, 9);
  Emulator.set(soldier, "posX", 9 * 24 + 40);
  Emulator.set(p, "facingLeft", false);
  boolean staggered = false;
  for (int k = 0; k < 3 && !staggered; k++) {
   Emulator.press(DOWN);
   staggered = Emulator.reaches(soldier, "state", 5, 1000);
   Emulator.release(DOWN);
  }
  assertTrue(staggered);
  // The captain wakes with his bar; beaten, he speaks, then the results.
  Emulator.place(34, 9);
  Object captain = Emulator.objects(38).get(0);
  assertEquals(true, Emulator.get(captain, "showHealth"));
  assertEquals(100, Emulator.integer(captain, "health"));
  Emulator.set(captain, "health", 2);
  Emulator.set(captain, "posX", 34 * 24 + 44);
  for (int k = 0; k < 20 && Emulator.state() == 8; k++) {
   Emulator.set(p, "facingLeft", Emulator.integer(captain, "posX") < Emulator.integer(p, "posX"));
   Emulator.keys(FIVE);
  }
  Emulator.waitState(21, 3);
  assertEquals(3, Emulator.integer("GameCanvas", "messageMode"));
  for (int k = 0; k < 10 && Emulator.state() == 21; k++) {
   Emulator.keys(FIVE);
  }
  Emulator.waitState(15, 2);
 }
}
