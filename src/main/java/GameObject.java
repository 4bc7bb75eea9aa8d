import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level, the HUD pieces, the dialog face and the upgrade spark. An object's
 * states are the animation indices of its bank.
 */
final class GameObject {
 static Graphics graphics;
 /**
  * Bank index per object type; -1 for types that draw nothing.
  */
 static final int[] typeToBank = {0, -1, 7, -1, -1, -1, -1, -1, -1, 19, 4, 5, 8, -1, 9, 10, -1, -1, 1, -1, -1, -1, 11,
  -1, -1, -1, 3, -1, -1, 13, 14, -1, -1, -1, 15, -1, -1, -1, 16, -1, 12, 12, 12, 12, -1, -1, -1, -1, -1, 17, 18};
 static final int[] enemyMaxHp = {20, 30, 40};
 static final int[] bossMaxHp = {80, 110, 140};
 static final int[] bossMaxHpAlt = {100, 130, 160};
 static final int[] finalBossMaxHp = {140, 170, 200};
 /**
  * Layout in GameCanvas: a non-zero short at 0 marks it valid, then x, y, facing, defeated
  * enemies, gems and seconds as shorts, stars and coins as bytes.
  */
 static byte[] checkpointData = new byte[16];
 static GameObject target;
 static GameObject lastSpawned;
 static GameObject carriedObject;
 static GameObject scrollAnchor;
 static boolean companionMode;
 static boolean invincible;
 static boolean freeCamera;
 static boolean bossTriggered;
 static boolean exitTriggered;
 static boolean carrying;
 static boolean eventActive;
 static int eventTimer;
 static int eventArgA;
 static int eventArgB;
 static int eventArgC;
 static int gaugeValue;
 static int hitFlashTimer;
 static int aimAngle;
 static int aimStartX;
 static int aimStartY;
 static int aimEndX;
 static int aimEndY;
 static int aimFrame;
 static int tick;
 static int totalCollectibles;
 static int loadCounter;
 static int objectCounter;

 SpriteBank bank;
 GameObject child;
 GameObject linked;
 GameObject platform;
 int type;
 int variant;
 int id;
 int state;
 int frame;
 int posX;
 int posY;
 int velX;
 int velY;
 int accelX;
 int accelY;
 int anchorX;
 int health;
 int pendingDamage;
 int counter;
 int flags;
 int depth;
 int distance;
 int idleTicks;
 int reaction;
 int recordIndex = -98;
 int focusMode;
 int[] cameraRect;
 int[] rect = new int[4];
 int[] bounds = new int[4];
 boolean facingLeft;
 boolean climbing;
 boolean showHealth;
 boolean scripted;
 /**
  * Record values p1 to p4.
  */
 int[] params = new int[4];
 private int holdTicks;
 private boolean animDone;

 GameObject() {
 }

 /**
  * A script record: type, x, y, id, variant, p1 to p4.
  */
 GameObject(short[] ss) {
  type = ss[0];
  posX = ss[1];
  posY = ss[2];
  id = ss[3];
  variant = ss[4];
  for (int k = 0; k < 4; k++) {
   params[k] = ss[5 + k];
  }
  if (type >= 0 && type < typeToBank.length && typeToBank[type] != -1) {
   bank = GameCanvas.getBank(typeToBank[type]);
  }
  anchorX = posX;
 }

 /**
  * Starts animation s from its first entry.
  */
 void setState(int s) {
  state = s;
  frame = 0;
  holdTicks = 0;
  animDone = false;
 }

 private boolean hasAnim() {
  return bank != null && bank.seqLength != null && state >= 0 && state < bank.seqLength.length && bank.frameCount(state) > 0;
 }

 /**
  * Advances the animation one tick and moves by dx, dy. Once the last entry's hold has run, the
  * animation is done; the next tick starts it over.
  */
 void animate(int dx, int dy) {
  posX += dx;
  posY += dy;
  if (!hasAnim()) {
   animDone = true;
   return;
  }
  if (++holdTicks < bank.getSeqFrame(state, frame)) {
   return;
  }
  holdTicks = 0;
  if (frame + 1 < bank.frameCount(state)) {
   frame++;
  } else if (animDone) {
   frame = 0;
  } else {
   animDone = true;
  }
 }

 boolean isAnimDone() {
  return animDone;
 }

 private void paintAt(int x, int y) {
  if (hasAnim() && frame < bank.frameCount(state)) {
   bank.paintAnimFrame(graphics, state, frame, x, y, facingLeft ? 1 : 0, 0, 0);
  }
 }

 /**
  * Paints the current frame at screen position (posX, posY).
  */
 void render() {
  paintAt(posX, posY);
 }

 /**
  * Animates, then paints at the world position under the 47-pixel HUD.
  */
 void draw() {
  animate(0, 0);
  if ((flags & 0x80) == 0) {
   paintAt(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY + 47);
  }
 }

 /**
  * rect becomes the world box of the current frame's first collision rect.
  */
 void updateRect() {
  if (hasAnim() && frame < bank.frameCount(state)) {
   bank.computeSeqRect(rect, state, frame, 0, facingLeft ? 1 : 0, -posX, -posY);
  } else {
   rect[0] = posX;
   rect[1] = posY;
   rect[2] = posX;
   rect[3] = posY;
  }
 }

 /**
  * True while rect overlaps the camera; idleTicks counts the checks made off screen.
  */
 boolean checkVisible() {
  updateRect();
  int[] cam = GameCanvas.cameraBounds;
  if (rect[2] >= cam[0] && rect[0] <= cam[2] && rect[3] >= cam[1] && rect[1] <= cam[3]) {
   idleTicks = 0;
   return true;
  }
  idleTicks++;
  return false;
 }

 void updateBounds() {
  updateRect();
  System.arraycopy(rect, 0, bounds, 0, 4);
 }

 void resetView() {
  anchorX = posX;
  updateBounds();
 }

 void resetPhysics() {
  velX = 0;
  velY = 0;
  accelX = 0;
  accelY = 0;
  climbing = false;
  platform = null;
 }

 void computeDistance() {
  GameObject from = companionMode ? GameCanvas.companion : GameCanvas.player;
  distance = GameCanvas.approxHypot(posX - from.posX, posY - from.posY);
 }

 boolean isTargetable() {
  return health > 0;
 }

 boolean isNearby() {
  return false;
 }

 void update() {
 }

 void moveTo(int x, int y) {
  posX = x;
  posY = y;
 }

 /**
  * Makes an object of the type at x, y and leaves it in lastSpawned.
  */
 void spawn(int spawnVariant, int spawnType, int x, int y) {
  short[] ss = new short[9];
  ss[0] = (short) spawnType;
  ss[1] = (short) x;
  ss[2] = (short) y;
  ss[4] = (short) spawnVariant;
  lastSpawned = new GameObject(ss);
  lastSpawned.setState(0);
 }

 void dispose() {
  bank = null;
  child = null;
 }

 static boolean handleSpecialRecord(short[] ss, boolean restore) {
  return false;
 }

 static void resetGlobals() {
  target = null;
  lastSpawned = null;
  scrollAnchor = null;
 }

 static void resetLevelState() {
 }

 static void updateGlobals() {
 }

 static void updateTimers() {
 }

 static void drawOverlays() {
 }

 static void clearInputState() {
 }

 static boolean isScrollLocked() {
  return scrollAnchor != null;
 }
}
