import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level, the HUD pieces, the dialog face and the upgrade spark. An object's
 * states are the animation indices of its bank. Positions are world pixels: a character's is its
 * feet, centred; an invisible rect's is its top-left corner, with p1 and p2 its size.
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
 /**
  * The throw strength shown by the power meter while a crate is carried, -400 to 400.
  */
 static int throwPower;
 static int throwStep = 40;
 /**
  * Animation that record 100 starts on the first frame of play, or -1.
  */
 static int introAnim = -1;

 // Object types.
 static final int PLAYER = 0, COMPANION = 2, HAZARD = 9, GEM = 10, STAR = 11, POTION = 12, CHECKPOINT = 14, EXIT = 15,
  SOLDIER = 18, PLATFORM = 22, CREATURE = 26, LEVER = 29, CRATE = 30, GATE = 34, MESSAGE = 35, TRIGGER = 36, ZONE = 37,
  BOSS = 38, SLASH = 40, SPARK = 41, PROJECTILE = 42, EFFECT = 43, SWITCH = 49, FINAL_BOSS = 50;
 // Key masks of GameCanvas.
 static final int LEFT_KEYS = 16 | 128 | 4096, RIGHT_KEYS = 64 | 512 | 8192, UP_KEYS = 4 | 16384, JUMP_LEFT = 2,
  JUMP_RIGHT = 8, ATTACK_KEYS = 32 | 65536, DOWN_KEYS = 256 | 32768, SWAP_KEY = 1;
 static final int GRAVITY = 2, MAX_FALL = 14, JUMP_SPEED = -15, WALK = 5, RUN = 9, CLIMB = 5;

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
 boolean onGround;
 /**
  * Record values p1 to p4.
  */
 int[] params = new int[4];
 private int holdTicks;
 private boolean animDone;
 private int halfWidth;
 private int height;
 private int deathState = 12;
 private boolean hitDone;
 private boolean comboQueued;
 private boolean hitSomething;
 private int startX;
 private int startY;
 private boolean openForGood;

 GameObject() {
 }

 /**
  * A script record: type, x, y, id, variant, p1 to p4.
  */
 GameObject(short[] record) {
  type = record[0];
  posX = record[1];
  posY = record[2];
  id = record[3];
  variant = record[4];
  for (int k = 0; k < 4; k++) {
   params[k] = record[5 + k];
  }
  if (type >= 0 && type < typeToBank.length && typeToBank[type] != -1) {
   bank = GameCanvas.getBank(typeToBank[type]);
  }
  startX = posX;
  startY = posY;
  anchorX = posX;
  objectCounter++;
  loadCounter++;
  depth = 1;
  switch (type) {
   case PLAYER:
    halfWidth = 8;
    height = 40;
    setState(4);
    depth = 2;
    break;
   case COMPANION:
    halfWidth = 8;
    height = 36;
    health = 150;
    setState(7);
    depth = 2;
    // It keeps up with the player even out of view.
    flags |= 0x10;
    break;
   case SOLDIER:
    halfWidth = 9;
    height = 40;
    health = enemyMaxHp[GameCanvas.currentWorld];
    break;
   case CREATURE:
    halfWidth = 10;
    height = 20;
    health = enemyMaxHp[GameCanvas.currentWorld] / 2;
    break;
   case BOSS:
   case FINAL_BOSS:
    halfWidth = 16;
    height = 56;
    health = type == FINAL_BOSS ? finalBossMaxHp[GameCanvas.currentWorld]
     : variant == 0 ? bossMaxHp[GameCanvas.currentWorld] : bossMaxHpAlt[GameCanvas.currentWorld];
    break;
   case CRATE:
    halfWidth = 12;
    height = 24;
    break;
   case SWITCH:
    halfWidth = 8;
    height = 16;
    depth = 0;
    break;
   case GEM:
    totalCollectibles++;
    break;
   case GATE:
    // A gate stands closed on its cells until its lever or switch opens it.
    setGateTiles(1);
    depth = 0;
    break;
   case ZONE:
    // A zone must see the hero leave it, in view or not.
    flags |= 0x10;
    focusMode = variant;
    cameraRect = new int[] {posX, posY, posX + params[2], posY + params[3]};
    break;
   case HAZARD:
    flags |= 0x10;
    break;
   case EXIT:
    setState(variant == 1 ? 1 : 0);
    depth = 0;
    break;
   default:
    depth = type == CHECKPOINT || type == PLATFORM || type == LEVER ? 0 : 1;
    break;
  }
 }

 // ---------------------------------------------------------------- drawing

 /**
  * Starts animation s from its first entry.
  */
 void setState(int s) {
  state = s;
  frame = 0;
  holdTicks = 0;
  animDone = false;
 }

 /**
  * Starts animation s unless it is already running.
  */
 private void go(int s) {
  if (state != s) {
   setState(s);
  }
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
  if (++holdTicks < bank.getSeqHold(state, frame)) {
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
  * rect becomes the world box of the current frame's first collision rect, or the record's rect
  * for the invisible types.
  */
 void updateRect() {
  if (type == MESSAGE || type == TRIGGER || type == ZONE) {
   rect[0] = posX;
   rect[1] = posY;
   rect[2] = posX + params[0];
   rect[3] = posY + params[1];
  } else if (hasAnim() && frame < bank.frameCount(state)) {
   bank.computeSeqRect(rect, state, frame, 0, facingLeft ? 1 : 0, -posX, -posY);
  } else {
   rect[0] = posX - halfWidth;
   rect[1] = posY - height;
   rect[2] = posX + halfWidth;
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
  child = null;
  pendingDamage = 0;
 }

 private boolean overlaps(GameObject o) {
  updateRect();
  o.updateRect();
  return rect[0] < o.rect[2] && o.rect[0] < rect[2] && rect[1] < o.rect[3] && o.rect[1] < rect[3];
 }

 // ---------------------------------------------------------------- tiles and bodies

 /**
  * Collision value of the cell at world point (x, y). Outside the map reads as wall, except below
  * it, where a body falls out.
  */
 static int tileAt(int x, int y) {
  if (y >= GameCanvas.mapPixelHeight) {
   return 0;
  }
  return GameCanvas.getTile(x < 0 ? -1 : x / 24, y < 0 ? -1 : y / 24);
 }

 static boolean isSolid(int tile) {
  return tile == 1 || tile == 20;
 }

 /**
  * A body can stand at y on a solid cell, or on a ladder's top cell when it comes from above.
  */
 private boolean floorAt(int x, int y, int fromY) {
  int tile = tileAt(x, y);
  int top = y - (y % 24 + 24) % 24;
  return isSolid(tile) || tile == 2 && !climbing && fromY <= top && tileAt(x, top - 1) != 2;
 }

 /**
  * Moves by velX, velY against solid cells and standing surfaces, and sets onGround.
  */
 private void moveBody() {
  if (velX != 0) {
   int nx = posX + velX;
   int edge = velX > 0 ? nx + halfWidth : nx - halfWidth;
   for (int y = posY - height + 2; y < posY; y += 12) {
    if (isSolid(tileAt(edge, y)) || isSolid(tileAt(edge, posY - 1))) {
     nx = velX > 0 ? edge - (edge % 24) - halfWidth - 1 : edge < 0 ? halfWidth : edge - (edge % 24) + 24 + halfWidth;
     velX = 0;
     break;
    }
   }
   posX = nx;
  }
  onGround = false;
  platform = null;
  int ny = posY + velY;
  if (velY >= 0) {
   if (floorAt(posX - halfWidth + 1, ny, posY) || floorAt(posX + halfWidth - 1, ny, posY)) {
    ny -= (ny % 24 + 24) % 24;
    velY = 0;
    onGround = true;
   } else {
    GameObject on = standingSurface(ny);
    if (on != null) {
     on.updateRect();
     ny = on.rect[1];
     velY = 0;
     onGround = true;
    }
   }
  } else if (isSolid(tileAt(posX, ny - height))) {
   ny = ny - height - (ny - height) % 24 + 24 + height;
   velY = 0;
  }
  posY = ny;
  if (!onGround && velY < MAX_FALL) {
   velY += GRAVITY;
  }
 }

 /**
  * A moving platform or a resting crate whose top the body's feet cross while falling to ny.
  */
 private GameObject standingSurface(int ny) {
  for (int idx = 0; idx < GameCanvas.spriteCount; idx++) {
   GameObject o = GameCanvas.sprites[idx];
   if (o != null && o != this && (o.type == PLATFORM || o.type == CRATE && o != carriedObject && o.velX == 0 && o.velY == 0)) {
    o.updateRect();
    if (posX + halfWidth > o.rect[0] && posX - halfWidth < o.rect[2] && posY <= o.rect[1] + 2 && ny >= o.rect[1]) {
     platform = o;
     return o;
    }
   }
  }
  return null;
 }

 // ---------------------------------------------------------------- the frame

 void update() {
  switch (type) {
   case PLAYER:
    updatePlayer();
    break;
   case COMPANION:
    updateCompanion();
    break;
   case SOLDIER:
   case CREATURE:
   case BOSS:
   case FINAL_BOSS:
    updateEnemy();
    break;
   case GEM:
   case STAR:
   case POTION:
    if (touchedByHero()) {
     collect();
    }
    break;
   case CHECKPOINT:
    if (counter == 0 && touchedByHero()) {
     reachCheckpoint();
    }
    break;
   case EXIT:
    updateExit();
    break;
   case PLATFORM:
    updatePlatform();
    break;
   case MESSAGE:
    if (counter == 0 && touchedByHero()) {
     counter = 1;
     if (GameCanvas.setMessage(variant, 3, params[2], params[2])) {
      GameCanvas.setGameState(21);
     }
    }
    break;
   case TRIGGER:
    if (counter == 0 && touchedByHero()) {
     counter = 1;
     startScene(params[2], variant == 1);
    }
    break;
   case ZONE:
    updateZone();
    break;
   case GATE:
    updateGate();
    break;
   case LEVER:
    go(eventActive && eventArgA == id ? 1 : 0);
    break;
   case SWITCH:
    updateSwitch();
    break;
   case CRATE:
    updateCrate();
    break;
   case HAZARD:
    updateHazard();
    break;
   case SLASH:
    break;
   case PROJECTILE:
    updateProjectile();
    break;
   default:
    // Sparks and scene effects last one run of their animation, unless a scene drives them.
    if (type == SPARK && animDone) {
     GameCanvas.removeSprite(this);
    }
    break;
  }
  scripted = false;
 }

 /**
  * The character under the player's control.
  */
 static GameObject hero() {
  return companionMode && GameCanvas.companion != null ? GameCanvas.companion : GameCanvas.player;
 }

 private boolean touchedByHero() {
  GameObject hero = hero();
  return hero != null && hero.health > 0 && overlaps(hero);
 }

 // ---------------------------------------------------------------- player

 private void updatePlayer() {
  anchorX = posX;
  drainDamage();
  if (state == 121) {
   velX = 0;
   moveBody();
   if (animDone) {
    GameCanvas.setGameState(deathState);
   }
   return;
  }
  if (posY - height > GameCanvas.mapPixelHeight) {
   die(13);
   return;
  }
  if (health <= 0 && pendingDamage <= 0) {
   die(12);
   return;
  }
  if (freeCamera) {
   fly();
   return;
  }
  if (companionMode || scripted || GameCanvas.cutsceneSkip) {
   velX = 0;
   moveBody();
   go(onGround ? 4 : 11);
   return;
  }
  if (onGround && (tileAt(posX, posY) == 3 || tileAt(posX, posY - 1) == 3)) {
   die(13);
   return;
  }
  if (state == 75) {
   moveBody();
   if (animDone && onGround) {
    velX = 0;
    setState(4);
   }
   return;
  }
  if (climbing) {
   updateClimb();
   return;
  }
  if (state == 8 || state >= 82 && state <= 84) {
   updateAttack();
   return;
  }
  if (state == 70) {
   standUntilDone(4);
   return;
  }
  boolean left = GameCanvas.isKeyDown(LEFT_KEYS);
  boolean right = GameCanvas.isKeyDown(RIGHT_KEYS);
  boolean down = GameCanvas.isKeyDown(DOWN_KEYS);
  linked = nearby(LEVER, 24, 24);
  // Up at a ladder climbs; down on a ladder's top climbs down.
  if (GameCanvas.isKeyDown(UP_KEYS) && (tileAt(posX, posY - 1) == 2 || tileAt(posX, posY - 20) == 2) && !carrying) {
   startClimb(91);
   return;
  }
  if (down && onGround && tileAt(posX, posY + 1) == 2 && !carrying) {
   startClimb(92);
   posY += CLIMB;
   return;
  }
  if (GameCanvas.isKeyJustPressed(ATTACK_KEYS)) {
   if (carrying) {
    throwCrate();
    return;
   }
   if (linked == null) {
    setState(8);
    velX = 0;
    hitDone = false;
    comboQueued = false;
    hitSomething = false;
    spawn(0, SLASH, posX, posY);
    child = lastSpawned;
    lastSpawned = null;
    child.facingLeft = facingLeft;
    GameCanvas.playSound(10);
    return;
   }
  }
  if (linked != null && GameCanvas.isKeyDown(ATTACK_KEYS) && !eventActive) {
   // Holding attack at a lever fills the gauge; full, it opens the gate for a time.
   gaugeValue += 3;
   if (gaugeValue >= 40) {
    gaugeValue = 0;
    linked.pullLever();
   }
  }
  if (down && onGround && !carrying) {
   GameObject crate = nearby(CRATE, 34, 12);
   if (crate != null) {
    carrying = true;
    carriedObject = crate;
    crate.flags |= 0x10;
    throwPower = 0;
    setState(68);
    return;
   }
  }
  if (onGround && (GameCanvas.isKeyJustPressed(UP_KEYS | JUMP_LEFT | JUMP_RIGHT))) {
   velY = JUMP_SPEED;
   if (GameCanvas.isKeyJustPressed(JUMP_LEFT)) {
    facingLeft = true;
    velX = -WALK;
   } else if (GameCanvas.isKeyJustPressed(JUMP_RIGHT)) {
    facingLeft = false;
    velX = WALK;
   }
   onGround = false;
   setState(10);
   GameCanvas.playSound(11);
  }
  if (down && onGround && !carrying) {
   velX = 0;
   go(66);
   moveBody();
   return;
  }
  // A held direction starts as a walk and becomes a run.
  int speed = GameCanvas.tapCount > 4 ? RUN : WALK;
  if (carrying) {
   speed = WALK - 2;
  }
  if (left != right) {
   facingLeft = left;
   velX = left ? -speed : speed;
  } else if (onGround) {
   velX = 0;
  }
  // Letting go of jump while rising makes a short hop.
  if (velY < 0 && (GameCanvas.keysReleasedPrev & UP_KEYS) != 0) {
   velY /= 2;
  }
  boolean wasInAir = !onGround;
  moveBody();
  if (!onGround) {
   go(velY < 0 ? 10 : 11);
  } else if (wasInAir && state == 11) {
   setState(9);
  } else if (state != 9 || animDone) {
   go(carrying ? velX != 0 ? 69 : 68 : velX != 0 ? 5 : 4);
  }
 }

 /**
  * Stands while the animation runs, then goes to the next state.
  */
 private void standUntilDone(int next) {
  velX = 0;
  moveBody();
  if (animDone) {
   setState(next);
  }
 }

 private void fly() {
  velX = GameCanvas.isKeyDown(LEFT_KEYS) ? -8 : GameCanvas.isKeyDown(RIGHT_KEYS) ? 8 : 0;
  velY = GameCanvas.isKeyDown(UP_KEYS) ? -8 : GameCanvas.isKeyDown(DOWN_KEYS) ? 8 : 0;
  if (velX != 0) {
   facingLeft = velX < 0;
  }
  posX += velX;
  posY += velY;
  go(velX != 0 ? 5 : 4);
 }

 private void startClimb(int s) {
  climbing = true;
  velX = 0;
  velY = 0;
  posX = posX - posX % 24 + 12;
  setState(s);
 }

 private void updateClimb() {
  if (GameCanvas.isKeyJustPressed(JUMP_LEFT | JUMP_RIGHT)) {
   climbing = false;
   facingLeft = GameCanvas.isKeyJustPressed(JUMP_LEFT);
   velX = facingLeft ? -WALK : WALK;
   velY = JUMP_SPEED / 2;
   setState(10);
   return;
  }
  if (GameCanvas.isKeyDown(UP_KEYS)) {
   go(91);
   posY -= CLIMB;
   // Past the ladder's top the hero steps off onto it.
   if (tileAt(posX, posY - 1) != 2) {
    posY = posY - 1 - (posY - 1) % 24 + 24;
    climbing = false;
    onGround = true;
    setState(4);
   }
  } else if (GameCanvas.isKeyDown(DOWN_KEYS)) {
   go(92);
   posY += CLIMB;
   if (isSolid(tileAt(posX, posY))) {
    posY -= posY % 24;
    climbing = false;
    onGround = true;
    setState(4);
   } else if (tileAt(posX, posY - 1) != 2 && tileAt(posX, posY - 20) != 2) {
    climbing = false;
    setState(11);
   }
  }
 }

 /**
  * The attack and its combo: attack again during a hit that landed continues with 82, 83, 84.
  */
 private void updateAttack() {
  if (child != null) {
   child.posX = posX;
   child.posY = posY;
   child.facingLeft = facingLeft;
  }
  if (!hitDone) {
   hitDone = true;
   int damage = state == 8 ? 5 : state == 82 ? 4 : state == 83 ? 6 : 10;
   hitSomething = hitEnemies(damage, state == 84 ? 10 : 3);
  }
  if (GameCanvas.isKeyJustPressed(ATTACK_KEYS)) {
   comboQueued = true;
  }
  moveBody();
  if (animDone) {
   if (comboQueued && hitSomething && state != 84 && target != null && target.health > 0) {
    setState(state == 8 ? 82 : state + 1);
    hitDone = false;
    comboQueued = false;
    if (child != null) {
     child.setState(0);
    }
   } else {
    child = null;
    setState(4);
   }
  }
 }

 /**
  * Hurts every enemy that the blade's reach in front of the hero touches.
  */
 private boolean hitEnemies(int damage, int knock) {
  int x0 = facingLeft ? posX - 38 : posX;
  int x1 = facingLeft ? posX : posX + 38;
  boolean hit = false;
  for (int idx = 0; idx < GameCanvas.spriteCount; idx++) {
   GameObject o = GameCanvas.sprites[idx];
   if (o != null && o.isEnemy() && o.health > 0 && o.state != 4) {
    o.updateRect();
    if (o.rect[0] < x1 && o.rect[2] > x0 && o.rect[1] < posY - 6 && o.rect[3] > posY - 36) {
     o.hurt(damage, facingLeft ? -knock : knock);
     hit = true;
    }
   }
  }
  return hit;
 }

 private boolean isEnemy() {
  return type == SOLDIER || type == CREATURE || type == BOSS || type == FINAL_BOSS;
 }

 /**
  * Damage goes to pendingDamage and drains a point a frame from health. A guard facing the blow
  * blocks it, and so does invincible.
  */
 void damage(int amount, int fromX) {
  if (invincible && this == GameCanvas.player || health <= 0 || state == 121 || state == 23 || state == 75 || state == 17) {
   return;
  }
  if (state == 66 && (fromX < posX) == facingLeft) {
   return;
  }
  pendingDamage += amount;
  GameCanvas.flashTimer = 6;
  GameCanvas.needsRedraw = true;
  climbing = false;
  child = null;
  velX = fromX < posX ? 6 : -6;
  velY = -6;
  setState(type == COMPANION ? 17 : 75);
  GameCanvas.playSound(14);
  if (this == GameCanvas.player && carrying) {
   dropCrate();
  }
 }

 private void drainDamage() {
  if (pendingDamage > 0) {
   pendingDamage--;
   health--;
   GameCanvas.needsRedraw = true;
  }
 }

 /**
  * Dying, then the death prompt: state 13 after spikes or a fall, otherwise 12.
  */
 private void die(int prompt) {
  deathState = prompt;
  health = 0;
  pendingDamage = 0;
  climbing = false;
  child = null;
  velX = 0;
  if (carrying) {
   dropCrate();
  }
  setState(type == COMPANION ? 23 : 121);
  GameCanvas.playSound(15);
 }

 // ---------------------------------------------------------------- crates, levers, switches, gates

 /**
  * The first object of the type within reachX and reachY of this one.
  */
 private GameObject nearby(int kind, int reachX, int reachY) {
  for (int idx = 0; idx < GameCanvas.spriteCount; idx++) {
   GameObject o = GameCanvas.sprites[idx];
   if (o != null && o.type == kind && Math.abs(o.posX - posX) < reachX && Math.abs(o.posY - posY) < reachY) {
    return o;
   }
  }
  return null;
 }

 /**
  * The power meter swings while a crate is carried; its value at the throw is the strength.
  */
 private void throwCrate() {
  GameObject crate = carriedObject;
  int strength = Math.abs(throwPower);
  dropCrate();
  crate.velX = (facingLeft ? -1 : 1) * (4 + strength / 40);
  crate.velY = -8;
  crate.counter = 1;
  setState(70);
  GameCanvas.playSound(16);
 }

 private void dropCrate() {
  if (carriedObject != null) {
   carriedObject.flags &= ~0x10;
   carriedObject.velY = 0;
  }
  carrying = false;
  carriedObject = null;
 }

 private void updateCrate() {
  if (this == carriedObject) {
   GameObject p = GameCanvas.player;
   posX = p.posX;
   posY = p.posY - 40;
   velX = 0;
   velY = 0;
   return;
  }
  if (counter == 1) {
   // Thrown: flies until it lands, hurting enemies on the way.
   for (int idx = 0; idx < GameCanvas.spriteCount; idx++) {
    GameObject o = GameCanvas.sprites[idx];
    if (o != null && o.isEnemy() && o.health > 0 && o.state != 4 && overlaps(o)) {
     o.hurt(12, velX > 0 ? 8 : -8);
     velX = 0;
    }
   }
  }
  moveBody();
  if (onGround) {
   velX = 0;
   counter = 0;
  }
 }

 void pullLever() {
  GameObject gate = linkedGate();
  if (gate == null) {
   return;
  }
  eventActive = true;
  eventTimer = 80;
  eventArgA = id;
  eventArgB = gate.id;
  eventArgC = 80;
  gate.openGate(false);
  GameCanvas.playSound(17);
 }

 private GameObject linkedGate() {
  for (int idx = 0; idx < GameCanvas.spriteCount; idx++) {
   GameObject o = GameCanvas.sprites[idx];
   if (o != null && o.type == GATE && o.params[0] == id) {
    return o;
   }
  }
  return null;
 }

 private void updateSwitch() {
  if (counter == 0) {
   GameObject hero = hero();
   if (hero != null && overlaps(hero) && hero.onGround) {
    flipSwitch();
   }
  } else {
   // After a restore from a checkpoint the switch opens its gate again.
   GameObject gate = linkedGate();
   if (gate != null && isSolid(tileAt(gate.posX, gate.posY - 1))) {
    gate.openGate(true);
   }
   go(1);
  }
 }

 void flipSwitch() {
  counter = 1;
  flags |= 0x10;
  setState(1);
  GameObject gate = linkedGate();
  if (gate != null) {
   gate.openGate(true);
  }
  GameCanvas.playSound(17);
 }

 /**
  * The gate's cells: its column, p2 rows up from its feet.
  */
 private void setGateTiles(int value) {
  int col = posX / 24;
  int bottom = (posY - 1) / 24;
  for (int row = bottom - params[1] + 1; row <= bottom; row++) {
   if (value == 0 && !openForGood) {
    GameCanvas.pushTileUndo(col, row, 0);
   } else {
    GameCanvas.setTileRaw(col, row, value);
   }
  }
 }

 /**
  * A switch opens for good; a lever's gate opens for the event's time.
  */
 void openGate(boolean forGood) {
  openForGood = forGood;
  setGateTiles(0);
  setState(1);
 }

 private void updateGate() {
  if (linked == null) {
   linked = GameCanvas.findSpriteById(params[0]);
  }
  if (state == 1 && linked != null && linked.type == LEVER && !(eventActive && eventArgB == id)) {
   setGateTiles(1);
   setState(0);
  }
 }

 // ---------------------------------------------------------------- pick-ups, checkpoint, exit

 private void collect() {
  GameObject hero = GameCanvas.player;
  switch (type) {
   case GEM:
    GameCanvas.addStat(3);
    GameCanvas.needsRedraw = true;
    GameCanvas.playSound(18);
    break;
   case STAR:
    GameCanvas.starsEarned++;
    GameCanvas.sparkSprite.setState(GameCanvas.upgradeStep);
    GameCanvas.playSound(19);
    GameCanvas.setGameState(17);
    break;
   default:
    int before = hero.health;
    hero.health = Math.min(GameCanvas.barMaxWidth, hero.health + 40);
    GameCanvas.barDrainTimer = hero.health - before;
    GameCanvas.needsRedraw = true;
    GameCanvas.playSound(20);
    break;
  }
  GameCanvas.removeSprite(this);
 }

 /**
  * Stores the hero's place and the state of every live object with a record. Records of objects
  * removed before this point are marked -99, which loadLevel skips on a restore.
  */
 private void reachCheckpoint() {
  counter = 1;
  setState(1);
  GameObject p = GameCanvas.player;
  GameCanvas.writeShort(checkpointData, 0, (short) 1);
  GameCanvas.writeShort(checkpointData, 2, (short) p.posX);
  GameCanvas.writeShort(checkpointData, 4, (short) p.posY);
  GameCanvas.writeShort(checkpointData, 6, (short) (p.facingLeft ? 1 : 0));
  GameCanvas.writeShort(checkpointData, 8, (short) GameCanvas.stats[0]);
  GameCanvas.writeShort(checkpointData, 10, (short) GameCanvas.stats[3]);
  GameCanvas.writeShort(checkpointData, 12, (short) (GameCanvas.stats[2] / 1000));
  GameCanvas.writeByte(checkpointData, 14, GameCanvas.starsEarned);
  GameCanvas.writeByte(checkpointData, 15, GameCanvas.coinsEarned);
  for (int idx = 0; idx < GameCanvas.spriteCount; idx++) {
   GameObject o = GameCanvas.sprites[idx];
   if (o != null && o.recordIndex >= 0) {
    GameCanvas.saveSprite(o, o.recordIndex);
   }
  }
  for (int idx = 0; idx < GameCanvas.maxSprites; idx++) {
   if (GameCanvas.spriteRecordFlags[idx] == -99) {
    GameCanvas.spriteRecords[idx * 14] = -99;
   }
  }
  GameCanvas.toastText = "Checkpoint";
  GameCanvas.toastTimer = 20;
  GameCanvas.needsRedraw = true;
  GameCanvas.playSound(21);
 }

 private static boolean bossAlive() {
  for (int idx = 0; idx < GameCanvas.spriteCount; idx++) {
   GameObject o = GameCanvas.sprites[idx];
   if (o != null && (o.type == BOSS || o.type == FINAL_BOSS) && o.health > 0) {
    return true;
   }
  }
  return false;
 }

 /**
  * Variant 1 stays locked while the level's boss stands; variant 2 shows a closing box first.
  */
 private void updateExit() {
  if (variant == 1) {
   go(bossAlive() ? 1 : 0);
  }
  if (exitTriggered || state == 1 || GameCanvas.player.state == 121 || !overlaps(GameCanvas.player)) {
   return;
  }
  exitTriggered = true;
  GameCanvas.playSound(22);
  if (variant == 2) {
   GameCanvas.setMessage(5, 3, params[2], params[2]);
   GameCanvas.setGameState(21);
   return;
  }
  GameCanvas.freeLevelBanks();
  GameCanvas.setGameState(15);
 }

 // ---------------------------------------------------------------- platforms, zones, hazard

 /**
  * Moves back and forth over p1 px, horizontally (variant 0) or vertically (variant 1), carrying
  * what stands on it.
  */
 private void updatePlatform() {
  int speed = params[1] != 0 ? params[1] : 3;
  if (counter == 0) {
   counter = 1;
  }
  int dx = variant == 0 ? speed * counter : 0;
  int dy = variant == 1 ? speed * counter : 0;
  int offset = variant == 0 ? posX + dx - startX : posY + dy - startY;
  if (offset > params[0] || offset < 0) {
   counter = -counter;
   dx = -dx;
   dy = -dy;
  }
  posX += dx;
  posY += dy;
  GameObject[] riders = {GameCanvas.player, GameCanvas.companion};
  for (int k = 0; k < 2; k++) {
   if (riders[k] != null && riders[k].platform == this && riders[k].onGround) {
    riders[k].posX += dx;
    riders[k].posY = posY;
   }
  }
 }

 /**
  * A camera zone focuses the camera while the hero is inside. Mode 1, an arena, walls the rect in
  * and opens once no enemy is left inside.
  */
 private void updateZone() {
  updateRect();
  GameObject hero = hero();
  // An arena takes the hero only well inside, clear of the walls that it builds.
  int margin = focusMode == 1 ? 48 : 0;
  boolean inside = hero.posX > rect[0] + margin && hero.posX < rect[2] - margin && hero.posY > rect[1] && hero.posY <= rect[3];
  if (GameCanvas.cameraFocus == this) {
   if (focusMode == 1) {
    if (!enemyInside()) {
     counter = 1;
     GameCanvas.clearCameraFocus();
    }
   } else if (!inside) {
    GameCanvas.clearCameraFocus();
   }
  } else if (inside && counter == 0 && GameCanvas.cameraFocus == null) {
   GameCanvas.setCameraFocus(this);
  }
 }

 private boolean enemyInside() {
  for (int idx = 0; idx < GameCanvas.spriteCount; idx++) {
   GameObject o = GameCanvas.sprites[idx];
   if (o != null && o.isEnemy() && o.health > 0 && o.posX > rect[0] && o.posX < rect[2] && o.posY > rect[1] && o.posY <= rect[3]) {
    return true;
   }
  }
  return false;
 }

 /**
  * Rises once the hero climbs above p1, keeping up with the hero, until it reaches p2; the view is
  * pinned to it meanwhile. Touching its surface kills.
  */
 private void updateHazard() {
  GameObject hero = GameCanvas.player;
  if (scrollAnchor != this && counter == 0 && hero.posY < params[0]) {
   counter = 1;
   scrollAnchor = this;
  }
  if (scrollAnchor == this) {
   // It keeps pace with a hero who climbs away, so the pinned view still shows the hero.
   int gap = posY - hero.posY - 220;
   posY -= Math.min(12, 1 + Math.max(0, gap / 4));
   if (posY <= params[1]) {
    posY = params[1];
    scrollAnchor = null;
    counter = 2;
   }
  }
  if (hero.state != 121 && hero.posY > posY - 60 && counter == 1) {
   hero.die(12);
  }
 }

 // ---------------------------------------------------------------- companion

 private void updateCompanion() {
  anchorX = posX;
  drainDamage();
  if (variant == 1) {
   GameCanvas.escortTarget = this;
  }
  if (state == 23) {
   velX = 0;
   moveBody();
   if (animDone) {
    GameCanvas.setGameState(12);
   }
   return;
  }
  if (health <= 0 && pendingDamage <= 0 || posY - height > GameCanvas.mapPixelHeight) {
   die(12);
   return;
  }
  if (state == 17) {
   moveBody();
   if (animDone && onGround) {
    velX = 0;
    setState(companionMode ? 11 : 7);
   }
   return;
  }
  if (scripted || GameCanvas.cutsceneSkip) {
   velX = 0;
   moveBody();
   return;
  }
  if (!companionMode) {
   follow();
   return;
  }
  if (state == 36) {
   standUntilDone(11);
   return;
  }
  boolean left = GameCanvas.isKeyDown(LEFT_KEYS);
  boolean right = GameCanvas.isKeyDown(RIGHT_KEYS);
  if (state >= 32 && state <= 35) {
   // Aiming: each press of up or down turns the line 5 degrees, left and right turn the
   // facing; attack again throws.
   if (GameCanvas.isKeyJustPressed(UP_KEYS) && aimAngle > 20) {
    aimAngle -= 5;
   } else if (GameCanvas.isKeyJustPressed(DOWN_KEYS) && aimAngle < 150) {
    aimAngle += 5;
   }
   if (left != right) {
    facingLeft = left;
   }
   aim();
   if (GameCanvas.isKeyJustPressed(ATTACK_KEYS)) {
    spawn(0, PROJECTILE, aimStartX, aimStartY);
    GameObject shot = lastSpawned;
    lastSpawned = null;
    shot.velX = (facingLeft ? -1 : 1) * GameCanvas.sinDegrees(aimAngle) * 14 / 1024;
    shot.velY = -GameCanvas.cosDegrees(aimAngle) * 14 / 1024;
    shot.facingLeft = facingLeft;
    shot.flags |= 0x10;
    GameCanvas.addSprite(shot);
    setState(36);
    GameCanvas.playSound(23);
   }
   return;
  }
  if (GameCanvas.isKeyJustPressed(ATTACK_KEYS) && onGround) {
   velX = 0;
   aimAngle = 60;
   aim();
   setState(32);
   return;
  }
  if (onGround && GameCanvas.isKeyJustPressed(UP_KEYS | JUMP_LEFT | JUMP_RIGHT)) {
   velY = JUMP_SPEED;
   onGround = false;
   setState(14);
  }
  if (left != right) {
   facingLeft = left;
   velX = left ? -WALK : WALK;
  } else if (onGround) {
   velX = 0;
  }
  moveBody();
  go(!onGround ? velY < 0 ? 14 : 15 : velX != 0 ? 12 : 11);
 }

 /**
  * The aim line starts at the hand and runs 150 px at aimAngle degrees from straight up.
  */
 private void aim() {
  aimStartX = posX + (facingLeft ? -10 : 10);
  aimStartY = posY - 24;
  aimEndX = aimStartX + (facingLeft ? -1 : 1) * GameCanvas.sinDegrees(aimAngle) * 150 / 1024;
  aimEndY = aimStartY - GameCanvas.cosDegrees(aimAngle) * 150 / 1024;
 }

 /**
  * Walks after the player and keeps close; far behind, it catches up at once.
  */
 private void follow() {
  GameObject p = GameCanvas.player;
  int dx = p.posX - posX;
  if (Math.abs(dx) > 260 || Math.abs(p.posY - posY) > 200 && p.onGround) {
   posX = p.posX - (p.facingLeft ? -24 : 24);
   posY = p.posY;
   velY = 0;
   dx = 0;
  }
  if (Math.abs(dx) > 40) {
   facingLeft = dx < 0;
   velX = dx < 0 ? -WALK : WALK;
  } else {
   velX = 0;
  }
  int before = posX;
  moveBody();
  if (velX == 0 && before == posX && Math.abs(dx) > 40 && onGround) {
   velY = JUMP_SPEED;
  }
  go(velX != 0 ? 6 : 7);
 }

 private void updateProjectile() {
  posX += velX;
  posY += velY;
  updateRect();
  boolean gone = isSolid(tileAt(posX, posY)) || posX < GameCanvas.cameraX - 100 || posX > GameCanvas.cameraX + 340
   || posY < GameCanvas.cameraY - 100 || posY > GameCanvas.cameraY + 380;
  for (int idx = 0; idx < GameCanvas.spriteCount && !gone; idx++) {
   GameObject o = GameCanvas.sprites[idx];
   if (o == null || o == this) {
    continue;
   }
   if (o.type == SWITCH && o.counter == 0 && overlaps(o)) {
    o.flipSwitch();
    gone = true;
   } else if (o.isEnemy() && o.health > 0 && o.state != 4 && overlaps(o)) {
    o.hurt(6, velX > 0 ? 4 : -4);
    gone = true;
   }
  }
  if (gone) {
   GameCanvas.removeSprite(this);
  }
 }

 // ---------------------------------------------------------------- enemies and bosses

 void computeDistance() {
  GameObject p = GameCanvas.player;
  distance = GameCanvas.approxHypot(posX - p.posX, posY - p.posY);
 }

 boolean isTargetable() {
  return health > 0 && state != 4;
 }

 /**
  * Close enough to the player for a guard to make it stagger.
  */
 boolean isNearby() {
  GameObject p = GameCanvas.player;
  return isEnemy() && health > 0 && state != 4 && Math.abs(posX - p.posX) < 60 && Math.abs(posY - p.posY) < 40;
 }

 void hurt(int amount, int knock) {
  if ((type == BOSS || type == FINAL_BOSS) && !showHealth) {
   wake();
  }
  health -= amount;
  showHealth = true;
  hitFlashTimer = 4;
  spawn(0, SPARK, (rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2);
  lastSpawned.setState(1);
  GameCanvas.addSprite(lastSpawned);
  lastSpawned = null;
  GameCanvas.playSound(12);
  if (health <= 0) {
   health = 0;
   velX = 0;
   setState(4);
   GameCanvas.addStat(0);
   return;
  }
  velX = type == BOSS || type == FINAL_BOSS ? 0 : knock;
  setState(3);
 }

 /**
  * A boss wakes: its bar shows and the boss music starts.
  */
 private void wake() {
  showHealth = true;
  bossTriggered = true;
  target = this;
  GameCanvas.bossMusic = 1;
  GameCanvas.playMusicIndex(4, 1);
 }

 private void updateEnemy() {
  boolean boss = type == BOSS || type == FINAL_BOSS;
  if (state == 4) {
   velX = 0;
   moveBody();
   if (animDone) {
    defeated();
   }
   return;
  }
  // The nearer of the two characters is the one attacked.
  GameObject victim = GameCanvas.player;
  GameObject c = GameCanvas.companion;
  if (c != null && c.health > 0 && (victim.health <= 0 || Math.abs(c.posX - posX) < Math.abs(victim.posX - posX))) {
   victim = c;
  }
  int dx = victim.posX - posX;
  int dy = victim.posY - posY;
  int reach = boss ? 48 : type == CREATURE ? 26 : 32;
  if (boss && !showHealth && Math.abs(dx) < 200 && Math.abs(dy) < 100) {
   wake();
  }
  if (boss && showHealth) {
   target = this;
  }
  if (reaction == -1) {
   reaction = 1;
   if (!boss || state != 6) {
    velX = 0;
    setState(5);
   }
  } else if (GameCanvas.player.state != 66 || !isNearby()) {
   reaction = 0;
  }
  switch (state) {
   case 3:
   case 5:
    moveBody();
    velX = velX * 2 / 3;
    if (animDone) {
     counter = GameCanvas.randomRange(4, 10);
     setState(0);
    }
    return;
   case 2:
    velX = 0;
    moveBody();
    if (animDone) {
     if (Math.abs(dx) <= reach + 8 && Math.abs(dy) < 40 && (dx < 0) == facingLeft && victim.health > 0) {
      victim.damage(boss ? 12 : type == CREATURE ? 5 : 8, posX);
     }
     counter = GameCanvas.randomRange(boss ? 6 : 8, boss ? 14 : 20);
     setState(0);
    }
    return;
   case 6:
    velX = 0;
    moveBody();
    if (animDone) {
     GameCanvas.shakeCamera(6, true);
     GameCanvas.playSound(24);
     if (victim.onGround && Math.abs(dx) < 120 && Math.abs(dy) < 40) {
      victim.damage(10, posX);
     }
     counter = GameCanvas.randomRange(8, 16);
     setState(0);
    }
    return;
   default:
    break;
  }
  boolean awake = Math.abs(dx) < 220 && Math.abs(dy) < 80 && victim.health > 0 && (!boss || showHealth);
  if (counter > 0) {
   counter--;
  }
  if (awake && Math.abs(dx) > reach) {
   facingLeft = dx < 0;
   int dir = facingLeft ? -1 : 1;
   velX = dir * (boss ? 3 : type == CREATURE ? 5 : 4);
   // No walking off a ledge.
   if (!floorAt(posX + dir * (halfWidth + 6), posY + 2, posY)) {
    velX = 0;
   }
   if (boss && counter == 0 && Math.abs(dx) < 140 && GameCanvas.randomRange(0, 4) == 0) {
    velX = 0;
    setState(6);
   } else {
    go(velX != 0 ? 1 : 0);
   }
  } else if (awake) {
   velX = 0;
   facingLeft = dx < 0;
   if (counter == 0) {
    setState(boss && GameCanvas.randomRange(0, 3) == 0 ? 6 : 2);
   } else {
    go(0);
   }
  } else {
   velX = 0;
   go(0);
  }
  moveBody();
 }

 /**
  * A defeated enemy leaves; bosses end their level's fight.
  */
 private void defeated() {
  GameCanvas.removeSprite(this);
  if (target == this) {
   target = null;
  }
  if (type == BOSS && variant == 1) {
   if (GameCanvas.setMessage(3, 4 + GameCanvas.selectedLevel, params[2], params[3])) {
    GameCanvas.setGameState(21);
   }
  } else if (type == FINAL_BOSS) {
   startScene(params[2], false);
  }
  if (type == BOSS || type == FINAL_BOSS) {
   GameCanvas.bossMusic = 0;
  }
 }

 // ---------------------------------------------------------------- scenes and effects

 /**
  * Starts the level animation of that id; hold stops both characters while it runs.
  */
 private static void startScene(int animId, boolean hold) {
  int idx = GameCanvas.findAnimIndex(animId);
  if (idx < 0) {
   return;
  }
  if (hold && GameCanvas.companion != null) {
   GameCanvas.cutsceneSkip = true;
  }
  GameCanvas.startAnim(idx);
 }

 /**
  * Walks there at once; the animation code moves the rest of the way itself.
  */
 void moveTo(int x, int y) {
  facingLeft = x < posX;
  posX = x;
  posY = y;
 }

 /**
  * Makes an object of the type at x, y and leaves it in lastSpawned.
  */
 void spawn(int spawnVariant, int spawnType, int x, int y) {
  short[] record = new short[9];
  record[0] = (short) spawnType;
  record[1] = (short) x;
  record[2] = (short) y;
  record[4] = (short) spawnVariant;
  lastSpawned = new GameObject(record);
  lastSpawned.id = -1;
  lastSpawned.setState(spawnType == SLASH ? 0 : spawnType == PROJECTILE ? 2 : 3);
  lastSpawned.depth = 3;
 }

 void dispose() {
  bank = null;
  child = null;
  linked = null;
  platform = null;
 }

 // ---------------------------------------------------------------- level-wide hooks

 /**
  * Record [100, anim id] starts that animation when a level is freshly loaded; other records are
  * objects.
  */
 static boolean handleSpecialRecord(short[] record, boolean restore) {
  if (record[0] != 100) {
   return false;
  }
  if (!restore) {
   introAnim = GameCanvas.findAnimIndex(record[1]);
  }
  return true;
 }

 static void resetGlobals() {
  target = null;
  lastSpawned = null;
  scrollAnchor = null;
  carriedObject = null;
  carrying = false;
  gaugeValue = 0;
  hitFlashTimer = 0;
  throwPower = 0;
 }

 static void resetLevelState() {
  introAnim = -1;
  companionMode = false;
  freeCamera = false;
 }

 /**
  * Once a frame after the objects: the intro animation's start, the swap to the companion and
  * back, and the power meter.
  */
 static void updateGlobals() {
  // The HUD is drawn again on the first frames of play after another screen.
  if (GameCanvas.frameCounter < 3) {
   GameCanvas.needsRedraw = true;
  }
  if (introAnim >= 0) {
   // The intro pans the camera, so the camera follows the animation until it ends.
   GameCanvas.cameraLocked = true;
   GameCanvas.startAnim(introAnim);
   introAnim = -1;
  }
  GameObject c = GameCanvas.companion;
  if (GameCanvas.isKeyJustPressed(SWAP_KEY) && c != null && c.health > 0 && c.state != 23 && GameCanvas.player.state != 121
   && GameCanvas.cutsceneTimer == 0) {
   companionMode = !companionMode;
   GameCanvas.cutsceneTimer = 27;
   GameCanvas.needsRedraw = true;
   c.velX = 0;
   c.setState(companionMode ? 11 : 7);
   GameCanvas.player.velX = 0;
  }
  if (carrying) {
   throwPower += throwStep;
   if (throwPower >= 400 || throwPower <= -400) {
    throwStep = -throwStep;
   }
  }
 }

 /**
  * The timed event: when its time is up, the lever's gate closes.
  */
 static void updateTimers() {
  if (eventActive && --eventTimer <= 0) {
   eventActive = false;
   eventTimer = 0;
  }
  if (gaugeValue > 0 && !GameCanvas.isKeyDown(ATTACK_KEYS)) {
   gaugeValue--;
  }
 }

 /**
  * The event's remaining time as a vertical gauge, and the power meter while a crate is carried.
  */
 static void drawOverlays() {
  if (eventActive && eventArgC > 0) {
   GameCanvas.drawGaugeBar(graphics, 226, 100, 40, eventTimer * 40 / eventArgC, 1);
  }
  if (carrying) {
   GameCanvas.drawPowerMeter(graphics, 120, 60, 40, throwPower);
  }
 }

 static void clearInputState() {
  gaugeValue = 0;
 }

 static boolean isScrollLocked() {
  return scrollAnchor != null;
 }
}
