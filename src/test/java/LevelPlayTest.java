import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A level played as a person plays it, from its loading screen to the results.
 */
public class LevelPlayTest {
 static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, FIVE = 53;

 @BeforeClass
 public static void start() throws Exception {
  Emulator.start();
  Emulator.toMainMenu();
 }

 private static int stat(int k) throws Exception {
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
  Emulator.keys(FIVE);
  Emulator.waitState(8, 2);
  assertTrue(Emulator.integer(p, "posX") > x + 20);
  Emulator.hold(RIGHT, 1500);
  assertEquals("x " + Emulator.integer(p, "posX") + " state " + Emulator.state(), 3, stat(3));
  // A jump leaves the ground and comes back to it.
  int y = Emulator.integer(p, "posY");
  Emulator.keys(UP);
  assertTrue(Emulator.integer(p, "posY") < y);
  Emulator.sleep(1500);
  assertEquals(y, Emulator.integer(p, "posY"));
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
  Emulator.hold(UP, 2500);
  assertEquals(96, Emulator.integer(p, "posY"));
  // The potion heals, the checkpoint says so.
  Emulator.set(p, "health", 20);
  Emulator.place(18, 3);
  assertEquals(57, Emulator.integer(p, "health"));
  Emulator.place(26, 3);
  assertEquals(1, ((byte[]) Emulator.get("GameObject", "checkpointData"))[0]);
  assertNotNull(Emulator.get("GameCanvas", "toastText"));
  Emulator.place(34, 3);
  Emulator.waitState(15, 2);
  Emulator.sleep(4000);
  assertEquals(1, Emulator.integer("GameCanvas", "selectedLevel"));
  assertTrue(Emulator.save()[36] != 0 || Emulator.save()[37] != 0);
  Emulator.keys(-6);
  Emulator.waitState(9, 2);
 }
}
