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
 static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, THREE = 51;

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
  climb(p, 8);
  Object fire = Emulator.get("GameObject", "scrollAnchor");
  assertNotNull(fire);
  int cameraY = Emulator.integer("GameCanvas", "cameraY");
  assertTrue(Math.abs(cameraY - (Emulator.integer(fire, "posY") - 320)) <= 12);
  // Touching it ends in the death prompt; yes starts the level again.
  Emulator.set(p, "posY", Emulator.integer(fire, "posY") - 30);
  Emulator.waitState(12, 5);
  Emulator.pressUntil(-6, 8);
  Emulator.waitForAnims();
  // Floor by floor, across to each ladder and up it, as a person climbs, ahead of the fire to the
  // top; a stop of 10 s halfway still leaves time. Once the fire stops below, the second zone holds
  // the camera's x; the exit shows its box, then the results.
  p = Emulator.player();
  for (int floor = 0; floor < 8; floor++) {
   climb(p, floor % 2 == 0 ? 8 : 1);
   if (floor == 3) {
    Emulator.sleep(10000);
   }
  }
  assertEquals(144, Emulator.integer(p, "posY"));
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

 /**
  * Walks to the ladder in the column and climbs it to the floor above, watching the prince as a
  * person does; a hint that stops the world is closed with 5.
  */
 private static void climb(Object p, int col) throws Exception {
  for (int k = 0; k < 5 && Emulator.integer(p, "posX") / 24 != col; k++) {
   int key = Emulator.integer(p, "posX") / 24 < col ? RIGHT : LEFT;
   Emulator.press(key);
   for (int t = 0; t < 150 && (Emulator.integer(p, "posX") / 24 - col) * (key == RIGHT ? 1 : -1) < 0; t++) {
    Emulator.sleep(10);
   }
   Emulator.release(key);
   Emulator.sleep(150);
  }
  int floor = Emulator.integer(p, "posY") - 96;
  for (int k = 0; k < 5 && Emulator.integer(p, "posY") != floor; k++) {
   Emulator.press(UP);
   for (int t = 0; t < 300 && Emulator.integer(p, "posY") != floor && Emulator.state() == 8; t++) {
    Emulator.sleep(10);
   }
   Emulator.release(UP);
   if (Emulator.state() == 21) {
    Emulator.pressUntil(FIVE, 8);
   }
  }
  assertEquals(floor, Emulator.integer(p, "posY"));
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
