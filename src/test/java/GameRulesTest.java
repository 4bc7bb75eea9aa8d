/*
 * Drives the game's GameCanvas and GameObject statics directly, with no emulator, on a 10 x 6 tile
 * map that level() writes into the canvas before each test. Some tests step the player with
 * frames(), which calls update then draw. Others pack object records with script(), hand them to
 * clearLevel and loadLevel through loadScript(), and then read back sprites, tiles, save bytes and
 * GameObject statics. Private members are reached through setStatic and invoke; the rest are
 * assigned directly. The tests share static state, so level() resets the map, the input masks, the
 * sound and the invincible and companion flags each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the levels, run frame by frame on a map that the test builds: collision,
 * damage and death, the checkpoint's record and restore, and the score and unlock bookkeeping.
 */
public class GameRulesTest {
 // A 10 x 6 map: floor on row 5 with a hole at column 8, a wall at column 6 on rows 3 and 4,
 // a ladder at column 3 on rows 2 to 4, and spikes at column 9 on row 4.
 private static final String[] MAP = {
  "..........",
  "..........",
  "...2......",
  "...2..1...",
  "...2..1..3",
  "11111111.1"};

 /**
  * The body under test: level() makes a fresh one for each test and registers it as
  * GameCanvas.player, and frames() steps only this object.
  */
 private GameObject player;

 static void setStatic(String name, Object value) throws Exception {
  Field f = GameCanvas.class.getDeclaredField(name);
  f.setAccessible(true);
  f.set(null, value);
 }

 /**
  * Matches a GameCanvas static by name and argument count only, then calls it. With two overloads
  * of equal arity, the first one that getDeclaredMethods lists wins; no match throws
  * NoSuchMethodException.
  */
 static Object invoke(String name, Object... args) throws Exception {
  for (Method m : GameCanvas.class.getDeclaredMethods()) {
   if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
    m.setAccessible(true);
    return m.invoke(null, args);
   }
  }
  throw new NoSuchMethodException(name);
 }

 /**
  * The values fill the front of a 20-entry record and the rest stay 0. More than 20 values throw
  * ArrayIndexOutOfBoundsException, and values outside the short range wrap.
  */
 static short[] record(int... values) {
  short[] ss = new short[20];
  for (int k = 0; k < values.length; k++) {
   ss[k] = (short) values[k];
  }
  return ss;
 }

 @Before
 public void level() throws Exception {
  // Row-major: cell (col, row) is tiles[row * 10 + col], so k / 10 picks the string and k % 10 the
  // character. A '.' becomes 0 and a digit becomes its value; the '2' at row 2, column 3 lands in
  // tiles[23].
  byte[] tiles = new byte[60];
  for (int k = 0; k < 60; k++) {
   tiles[k] = (byte) (MAP[k / 10].charAt(k % 10) == '.' ? 0 : MAP[k / 10].charAt(k % 10) - '0');
  }
  setStatic("tileData", tiles);
  setStatic("mapWidth", 10);
  setStatic("mapHeight", 6);
  // With 24-pixel cells, the map is 10 x 24 = 240 pixels wide and 6 x 24 = 144 high.
  GameCanvas.mapPixelHeight = 144;
  GameCanvas.mapPixelWidth = 240;
  GameCanvas.banks = new SpriteBank[42];
  GameCanvas.bgmOn = false;
  GameCanvas.soundOn = false;
  // Both input masks start empty, so no key state from an earlier test carries into this one.
  GameCanvas.keysDownCum = 0;
  GameCanvas.prevKeys = 0;
  GameObject.invincible = false;
  GameObject.companionMode = false;
  player = new GameObject(record(0, 60, 0));
  player.health = 57;
  GameCanvas.player = player;
 }

 /**
  * Only the player advances; any other sprite moves only when a test calls its update itself.
  */
 private void frames(int n) {
  // As the game loop does: objects update, then draw, which runs their animations.
  for (int k = 0; k < n; k++) {
   player.update();
   player.draw();
  }
 }

 @Test
 public void bodiesLandOnCellsAndLadderTopsAndFallOutBelowTheMap() {
  // The body starts at y 0 and falls onto the row-5 floor, whose top is 5 x 24 = 120.
  frames(20);
  assertEquals(120, player.posY);
  assertTrue(player.onGround);
  // A ladder's top cell holds a body that comes from above.
  player.posX = 3 * 24 + 12;
  // Column 3's centre is 3 x 24 + 12 = 84. Dropped from y 10, the body stops at 48, the top of the
  // ladder's first cell on row 2.
  player.posY = 10;
  frames(8);
  assertEquals(48, player.posY);
  // The hole in the floor leads out of the map: a fall ends in the prompt of state 13.
  player.posX = 8 * 24 + 12;
  frames(20);
  // The fall passes through state 121 first; gameState changes one frame later.
  assertEquals(121, player.state);
  frames(1);
  assertEquals(13, GameCanvas.gameState);
 }

 @Test
 public void wallsAndTheMapsSidesStopAWalk() {
  frames(20);
  // Held mask 8192 walks right until the body is stopped at 135, nine pixels short of the wall's
  // left edge at 6 x 24 = 144. Mask 4096 then walks left until it stops at x 8.
  GameCanvas.keysDownCum = 8192;
  frames(20);
  assertEquals(6 * 24 - 8 - 1, player.posX);
  GameCanvas.keysDownCum = 4096;
  frames(40);
  assertEquals(8, player.posX);
 }

 @Test
 public void damageDrainsAPointAFrameAndGuardOrInvincibleBlocksIt() {
  frames(20);
  // The blow comes from the right and queues 10 points with a flash of 6. Health then drops one
  // point per frame: 57 reads 54 after 3 frames and stops at 47 once all 10 points are drained.
  player.damage(10, player.posX + 20);
  assertEquals(10, player.pendingDamage);
  assertEquals(6, GameCanvas.flashTimer);
  frames(3);
  assertEquals(54, player.health);
  frames(20);
  assertEquals(47, player.health);
  // Guarding toward the blow blocks it; from behind it lands.
  player.setState(66);
  player.facingLeft = false;
  player.damage(5, player.posX + 20);
  assertEquals(0, player.pendingDamage);
  player.setState(66);
  player.damage(5, player.posX - 20);
  assertEquals(5, player.pendingDamage);
  player.pendingDamage = 0;
  // In state 4 there is no guard, so only the invincible flag keeps the queue at 0.
  player.setState(4);
  GameObject.invincible = true;
  player.damage(5, player.posX + 20);
  assertEquals(0, player.pendingDamage);
 }

 @Test
 public void healthGoneEndsInStateTwelveAndSpikesInThirteen() {
  frames(20);
  // Zero health reaches state 121 within two frames, and the next frame sets gameState 12. A fresh
  // body at x 228 falls onto the spikes in column 9 (x 216 to 240) and ends in 13 instead.
  player.health = 0;
  frames(2);
  assertEquals(121, player.state);
  frames(1);
  assertEquals(12, GameCanvas.gameState);
  player = new GameObject(record(0, 228, 0));
  player.health = 57;
  GameCanvas.player = player;
  frames(20);
  assertEquals(121, player.state);
  frames(1);
  assertEquals(13, GameCanvas.gameState);
 }

 /**
  * Each record becomes a count byte followed by that many little-endian shorts, the layout these
  * tests feed to loadLevel through scriptBytes. A nine-value record takes 19 bytes, so 400 bytes
  * hold 21 of them.
  */
 private static byte[] script(int[]... records) {
  ByteBuffer out = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN);
  for (int[] r : records) {
   out.put((byte) r.length);
   for (int v : r) {
    out.putShort((short) v);
   }
  }
  // Only the bytes written are copied, so the script ends where the last record ends.
  byte[] bytes = new byte[out.position()];
  System.arraycopy(out.array(), 0, bytes, 0, bytes.length);
  return bytes;
 }

 private static int count(int type) {
  int n = 0;
  // Only the first spriteCount slots are scanned, and null slots are skipped.
  for (int k = 0; k < GameCanvas.spriteCount; k++) {
   if (GameCanvas.sprites[k] != null && GameCanvas.sprites[k].type == type) {
    n++;
   }
  }
  return n;
 }

 /**
  * Builds a level from the records as a fresh load does.
  */
 private static void loadScript(int[]... records) throws Exception {
  setStatic("scriptBytes", script(records));
  // After the load, the type-0 record is GameCanvas.player and not a sprite, so the first other
  // record lands in slot 0.
  GameCanvas.player = null;
  invoke("clearLevel");
  invoke("loadLevel", false);
 }

 @Test
 public void checkpointKeepsWhatWasTakenBeforeItAcrossARestore() throws Exception {
  // The records are the player, a gem at x 100, a checkpoint (type 14) at 130 and a gem at 160.
  // The gems and the checkpoint fill slots 0 to 2.
  loadScript(new int[] {0, 60, 120, 0, 0, 0, 0, 0, 0}, new int[] {10, 100, 120, 0, 0, 0, 0, 0, 0},
   new int[] {14, 130, 110, 0, 0, 0, 0, 0, 0}, new int[] {10, 160, 120, 0, 0, 0, 0, 0, 0});
  assertEquals(2, count(10));
  GameObject firstGem = GameCanvas.sprites[0];
  GameObject checkpoint = GameCanvas.sprites[1];
  GameObject secondGem = GameCanvas.sprites[2];
  GameCanvas.removeSprite(firstGem);
  GameCanvas.player.health = 57;
  GameCanvas.player.posX = 130;
  // The checkpoint records after the first gem was taken: byte 0 becomes 1 and byte 2 holds the
  // player's x of 130.
  checkpoint.update();
  assertEquals(1, GameObject.checkpointData[0]);
  assertEquals(130, GameObject.checkpointData[2] & 0xff);
  GameCanvas.removeSprite(secondGem);
  invoke("clearLevel");
  invoke("loadLevel", true);
  // Only the 160 gem returns, even though it was removed after the record was made. It sits in
  // slot 1, and the checkpoint in slot 0 has counter 1.
  assertEquals(1, count(10));
  assertEquals(160, GameCanvas.sprites[1].posX);
  assertEquals(1, GameCanvas.sprites[0].counter);
  // A fresh load brings every object back.
  invoke("clearLevel");
  invoke("loadLevel", false);
  assertEquals(2, count(10));
 }

 @Test
 public void resultsKeepTheBestScoreAndFinishingAWorldUnlocksTheNext() throws Exception {
  GameCanvas.saveData = new byte[512];
  GameCanvas.currentWorld = 0;
  GameCanvas.selectedLevel = 6;
  GameCanvas.stats = new int[] {10, 0, 200000, 4, 0};
  GameCanvas.frameCounter = 1;
  invoke("drawResultsScreen");
  // 200 + (10 + 4) * 50 + 100 for under three minutes.
  assertEquals(1000, (short) (Short) invoke("readShort", GameCanvas.saveData, 36 + 12));
  // After level 6 of world 0, bytes 9 and 6 read 7 and byte 4 becomes 1. Byte 5 stays 0 until
  // world 1's last level is finished.
  assertEquals(7, GameCanvas.saveData[9]);
  assertEquals(7, GameCanvas.saveData[6]);
  assertEquals(1, GameCanvas.saveData[4]);
  assertEquals(0, GameCanvas.saveData[5]);
  // A lower score leaves the best; world 2's last level opens world 3.
  GameCanvas.selectedLevel = 6;
  // This run has no counts and a time of 700000, past the three-minute bonus, so it scores 200,
  // below the stored 1000.
  GameCanvas.stats = new int[] {0, 0, 700000, 0, 0};
  GameCanvas.frameCounter = 1;
  invoke("drawResultsScreen");
  assertEquals(1000, (short) (Short) invoke("readShort", GameCanvas.saveData, 36 + 12));
  GameCanvas.currentWorld = 1;
  GameCanvas.selectedLevel = 6;
  GameCanvas.frameCounter = 1;
  invoke("drawResultsScreen");
  // Byte 5 becomes 1, while byte 13 (12 + 1) stays 0.
  assertEquals(1, GameCanvas.saveData[5]);
  assertFalse(GameCanvas.saveData[12 + 1] != 0);
 }

 /**
  * The table has 256 steps scaled by 1024, so index 0 holds 0 and index 64 holds 1024. level()
  * does not set it, and the aim code reads it.
  */
 private static void sines() {
  GameCanvas.sinTable = new int[256];
  for (int k = 0; k < 256; k++) {
   GameCanvas.sinTable[k] = (int) Math.round(Math.sin(2 * Math.PI * k / 256) * 1024);
  }
 }

 @Test
 public void aimLineRunsFromTheHandAtTheAngleFromStraightUp() {
  sines();
  GameObject c = new GameObject(record(2, 100, 120));
  GameCanvas.companion = c;
  GameObject.companionMode = true;
  c.onGround = true;
  c.setState(32);
  GameObject.aimAngle = 90;
  c.update();
  // At angle 90 the line is level: it starts 10 past the companion's x of 100 and runs 150 out, to
  // x 260.
  assertEquals(110, GameObject.aimStartX);
  assertEquals(260, GameObject.aimEndX);
  assertEquals(GameObject.aimStartY, GameObject.aimEndY);
  // Up turns the line toward straight up; facing left mirrors it.
  GameCanvas.prevKeys = 16384;
  c.facingLeft = true;
  GameCanvas.keysDownCum = 4096;
  c.update();
  // One update with Up moves the angle from 90 to 85. Facing left, the line starts at 90 and ends
  // 149 to the left and 10 pixels up.
  assertEquals(85, GameObject.aimAngle);
  assertEquals(90 - 149, GameObject.aimEndX);
  assertEquals(GameObject.aimStartY - 10, GameObject.aimEndY);
 }

 @Test
 public void aThrowOpensTheSwitchsGateForGoodAndARestoreOpensItAgain() throws Exception {
  sines();
  // The switch (type 49) sits at 210, 72, and its record carries 30, which the gate's record (type
  // 34) also carries. The gate stands in column 5 (132 / 24) and fills cells (5, 3) and (5, 4)
  // with tile 1. The checkpoint is at x 40.
  loadScript(new int[] {0, 30, 120, 0, 0, 0, 0, 0, 0}, new int[] {49, 210, 72, 30, 0, 0, 0, 0, 0},
   new int[] {34, 132, 120, 31, 0, 30, 2, 0, 0}, new int[] {14, 40, 110, 0, 0, 0, 0, 0, 0});
  assertEquals(1, GameCanvas.getTile(5, 3));
  GameObject sw = GameCanvas.sprites[0];
  GameObject gate = GameCanvas.sprites[1];
  gate.update();
  // A projectile flying into the switch's box.
  GameCanvas.player.spawn(0, 42, 200, 60);
  // spawn leaves its new object in lastSpawned, and addSprite puts that object in play. One update
  // at velX 8 hits the switch, which sets its counter to 1 and clears both gate cells.
  GameObject shot = GameObject.lastSpawned;
  shot.velX = 8;
  GameCanvas.addSprite(shot);
  shot.update();
  assertEquals(1, sw.counter);
  assertEquals(0, GameCanvas.getTile(5, 3));
  assertEquals(0, GameCanvas.getTile(5, 4));
  GameCanvas.player.health = 57;
  GameCanvas.player.posX = 40;
  // The checkpoint, in slot 2, records while the switch stands hit.
  GameCanvas.sprites[2].update();
  // The gate stands closed again when the level is rebuilt; the restored switch opens it.
  invoke("clearLevel");
  invoke("loadLevel", true);
  assertEquals(1, GameCanvas.getTile(5, 4));
  GameCanvas.sprites[0].update();
  assertEquals(0, GameCanvas.getTile(5, 4));
  invoke("clearLevel");
  invoke("loadLevel", false);
  // After a fresh load the switch is unhit, so updating it leaves the gate closed.
  GameCanvas.sprites[0].update();
  assertEquals(1, GameCanvas.getTile(5, 4));
 }

 @Test
 public void anAnimationsFlagKeysSetAndClearTheFlagsInTheMasksHighShort() throws Exception {
  loadScript(new int[] {0, 60, 120, 0, 0, 0, 0, 0, 0}, new int[] {10, 100, 120, 5, 0, 0, 0, 0, 0});
  GameObject gem = GameCanvas.sprites[0];
  // One animation, one track on object 5: at tick 0 set, at tick 1 clear 0x180 (hidden, frozen).
  invoke("loadAnimTable", (Object) new byte[] {1, 0, 0, 1, 0, 0, 2, 0, 5, 0, 2, 0,
   0, 0, 1, 23, 0, 0, (byte) 0x80, 1, 1, 0, 1, 24, 0, 0, (byte) 0x80, 1});
  // Each stepAnims call advances one tick. The first sets 0x180 on the gem, whose record's fourth
  // value is 5, and the second clears it; bit 0x1 stays clear throughout.
  invoke("startAnim", 0);
  invoke("stepAnims");
  assertEquals(0x180, gem.flags & 0x181);
  invoke("stepAnims");
  assertEquals(0, gem.flags & 0x181);
 }

 @Test
 public void leverOpensItsGateForTheEventsTimeThenItCloses() throws Exception {
  // The lever (type 29) carries 40, and so does the gate record, which stands in column 5.
  loadScript(new int[] {0, 60, 120, 0, 0, 0, 0, 0, 0}, new int[] {29, 36, 120, 40, 0, 0, 0, 0, 0},
   new int[] {34, 132, 120, 41, 0, 40, 2, 0, 0});
  GameObject lever = GameCanvas.sprites[0];
  GameObject gate = GameCanvas.sprites[1];
  lever.pullLever();
  assertTrue(GameObject.eventActive);
  assertEquals(0, GameCanvas.getTile(5, 4));
  // After 79 ticks of updateTimers and a gate update, the gate is still open. The 80th tick ends
  // the event and fills both cells again.
  for (int k = 0; k < 79; k++) {
   GameObject.updateTimers();
   gate.update();
  }
  assertEquals(0, GameCanvas.getTile(5, 3));
  GameObject.updateTimers();
  gate.update();
  assertFalse(GameObject.eventActive);
  assertEquals(1, GameCanvas.getTile(5, 3));
  assertEquals(1, GameCanvas.getTile(5, 4));
 }

 @Test
 public void arenaWallsStandUntilNoEnemyIsLeftInside() throws Exception {
  // The zone (type 37) is at 48, 0 and its record carries 1, 120 and 144. The soldier (type 18)
  // stands at 132.
  loadScript(new int[] {0, 108, 120, 0, 0, 0, 0, 0, 0}, new int[] {37, 48, 0, 0, 1, 120, 144, 0, 0},
   new int[] {18, 132, 120, 5, 0, 0, 0, 0, 0});
  GameObject zone = GameCanvas.sprites[0];
  GameObject soldier = GameCanvas.sprites[1];
  // The first update makes the zone the camera focus and puts tile 20 in columns 1, 2, 7 and 8 of
  // row 3.
  zone.update();
  assertTrue(GameCanvas.cameraFocus == zone);
  for (int col : new int[] {1, 2, 7, 8}) {
   assertEquals(20, GameCanvas.getTile(col, 3));
  }
  zone.update();
  assertEquals(20, GameCanvas.getTile(2, 3));
  GameCanvas.removeSprite(soldier);
  // With the soldier gone, the walls go back to 0 and the camera is released, while the floor at
  // (1, 5) stays. Later updates do not take the camera again.
  zone.update();
  assertTrue(GameCanvas.cameraFocus == null);
  assertEquals(0, GameCanvas.getTile(2, 3));
  assertEquals(1, GameCanvas.getTile(1, 5));
  zone.update();
  assertTrue(GameCanvas.cameraFocus == null);
 }

 @Test
 public void enemiesAndBossesTakeTheirWorldsHealth() {
  // Each world adds 10 to type 18, 5 to type 26 and 30 to each of the other three; types 38 and 50
  // are also told apart by their fifth value.
  int[][] expected = {{20, 10, 80, 100, 140}, {30, 15, 110, 130, 170}, {40, 20, 140, 160, 200}};
  for (int world = 0; world < 3; world++) {
   GameCanvas.currentWorld = world;
   int[] health = {new GameObject(record(18)).health, new GameObject(record(26)).health, new GameObject(record(38, 0, 0, 0, 0)).health,
    new GameObject(record(38, 0, 0, 0, 1)).health, new GameObject(record(50, 0, 0, 0, 1)).health};
   for (int k = 0; k < 5; k++) {
    assertEquals(expected[world][k], health[k]);
   }
  }
  // currentWorld is set back to 0 because objects made by other tests read it.
  GameCanvas.currentWorld = 0;
 }

 @Test
 public void aThrownCratesSpeedFollowsThePowerMeter() {
  frames(20);
  GameObject crate = new GameObject(record(30, 80, 120));
  GameCanvas.sprites[0] = crate;
  GameCanvas.spriteCount = 1;
  // Held mask 256 picks up the crate, which stands 20 pixels right of the player's landing x of
  // 60.
  GameCanvas.keysDownCum = 256;
  frames(1);
  assertTrue(GameObject.carrying);
  GameCanvas.keysDownCum = 0;
  // The meter swings 40 a frame between -400 and 400.
  GameObject.throwStep = 40;
  for (int k = 0; k < 11; k++) {
   GameObject.updateGlobals();
  }
  // Starting from 0 with a step of 40, eleven steps end at 400 - 40 = 360.
  assertEquals(400 - 40, GameObject.throwPower);
  GameCanvas.prevKeys = 65536;
  frames(1);
  assertFalse(GameObject.carrying);
  assertEquals(70, player.state);
  // Mask 65536 in prevKeys throws: the player enters state 70, and the crate's velX becomes 4 +
  // 360 / 40 = 13 by integer division.
  assertEquals(4 + 360 / 40, crate.velX);
  // spriteCount is cleared so that later tests do not count the crate in slot 0.
  GameCanvas.spriteCount = 0;
 }
}
