import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 3 of a world as a person plays it: the companion follows, the scene that holds the world,
 * the swap and its HUD sequence, the aim and the throw that opens the switch's gate, the exit.
 */
public class CompanionPlayTest {
 static final int UP = -1, RIGHT = -4, FIVE = 53, ZERO = 48;

 @Test
 public void gardensWithTheCompanionFromStartToExit() throws Exception {
  Emulator.start();
  Emulator.toMainMenu();
  Emulator.playLevel(0, 2);
  Object p = Emulator.player();
  Object c = Emulator.get("GameCanvas", "companion");
  assertSame(c, Emulator.get("GameCanvas", "escortTarget"));
  int cx = Emulator.integer(c, "posX");
  // Walking on, the companion follows; the scene stops both and talks.
  Emulator.hold(RIGHT, 1500);
  assertTrue(Emulator.integer(c, "posX") > cx + 40);
  Emulator.waitState(21, 4);
  assertEquals(true, Emulator.get("GameCanvas", "cutsceneSkip"));
  for (int k = 0; k < 30 && Emulator.state() == 21; k++) {
   Emulator.keys(FIVE);
  }
  Emulator.waitState(8, 2);
  Emulator.sleep(1000);
  assertEquals(false, Emulator.get("GameCanvas", "cutsceneSkip"));
  // The swap: its HUD sequence holds at 7 until 5, then control is the companion's.
  Emulator.keys(ZERO);
  assertEquals(true, Emulator.get("GameObject", "companionMode"));
  Emulator.waitFor("GameCanvas", "cutsceneTimer", 7, 4);
  Emulator.sleep(300);
  assertEquals(7, Emulator.integer("GameCanvas", "cutsceneTimer"));
  Emulator.keys(FIVE);
  Emulator.waitFor("GameCanvas", "cutsceneTimer", 0, 2);
  Emulator.set(c, "posX", 22 * 24 + 12);
  Emulator.set(c, "facingLeft", false);
  Emulator.call("GameCanvas", "resetCamera");
  Emulator.sleep(400);
  // Aim up the line to the switch on the ledge and throw.
  Emulator.keys(FIVE);
  assertEquals(32, Emulator.integer(c, "state"));
  Emulator.keys(UP, UP, UP, UP);
  assertEquals(40, Emulator.integer("GameObject", "aimAngle"));
  Emulator.keys(FIVE);
  Emulator.sleep(1500);
  Object sw = Emulator.objects(49).get(0);
  assertEquals(1, Emulator.integer(sw, "counter"));
  assertEquals(0, Emulator.call("GameCanvas", "getTile", 30, 8));
  // Back to the prince, through the open gate to the exit.
  Emulator.keys(ZERO);
  Emulator.waitFor("GameCanvas", "cutsceneTimer", 7, 4);
  Emulator.keys(FIVE);
  Emulator.waitFor("GameCanvas", "cutsceneTimer", 0, 2);
  assertEquals(false, Emulator.get("GameObject", "companionMode"));
  Emulator.place(28, 9);
  Emulator.hold(RIGHT, 4000);
  Emulator.waitState(15, 2);
 }
}
