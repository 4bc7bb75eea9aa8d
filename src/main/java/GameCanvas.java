/*
 * Runs the whole game on one MIDP canvas. The run() loop paces frames of at least 90 ms, and each
 * paint() dispatches on gameState to a screen routine that reads input, updates state and draws.
 * All state is static and shared: the sprite pool, a 24-pixel tile map drawn through a wrapping
 * offscreen buffer, the camera, cutscene tracks, the 512-byte save record and the music players.
 * Assets come from resource files holding an LZMA stream split into indexed blocks, read through
 * openResource, readBlock and closeResource. Key and pointer events are folded into bit masks that
 * advanceInputFrame publishes once per frame, and SoftKeyMenu callbacks are turned back into
 * synthetic key presses.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Painter so that SoftKeyMenu, given this instance in the constructor, calls back
 * drawItem to render entries and onMenuEvent to report selections.
 */
final class GameCanvas extends Canvas implements Runnable, Painter {
 static SpriteBank font;
 private static SpriteBank[] tileBanks = new SpriteBank[2];
 public static SpriteBank[] banks;
 private static Image backgroundImage;
 private static Image overlayImage;
 private static Random random;
 private static Graphics graphics;
 /**
  * When true, paint draws the SoftKeyMenu layer over the screen after the state routine.
  * setGameState turns it off for full-screen states and back on for a few of them.
  */
 public static boolean repaintEnabled = true;
 /**
  * Handshake with run(): it is cleared before repaint() and set at the end of paint, and run()
  * sleeps in 10 ms steps until it sees it set.
  */
 public static boolean frameDone;
 /**
  * Counts paint frames since the last drag. It stops at -1, and reaching 0 while pointerHeld is
  * set synthesizes a pointer release.
  */
 static int pointerHoldTimer = 8;
 static boolean pointerHeld = false;
 /**
  * Screen selector read by paint. 0 runs initGame, 1 the staged boot load, 8 gameplay, 9 the
  * staged level load, 14 the pause menu and 15 the results; 11 ends the run() loop.
  */
 public static int gameState;
 public static int previousState;
 public static int frameCounter;
 public static long frameStartTime;
 public static long frameElapsed;
 static long lastFrameTime = 0L;
 public static volatile boolean paused;
 public static int cameraX;
 public static int cameraY;
 public static int cameraTargetX;
 public static int cameraTargetY;
 public static int cameraVelX;
 public static int cameraVelY;
 public static int pendingCameraX;
 public static int pendingCameraY;
 public static int minCameraX;
 public static int maxCameraX;
 public static int minCameraY;
 public static int maxCameraY;
 public static int cameraMaxStepX;
 public static int lastTrackX;
 public static boolean cameraLocked;
 /**
  * World rectangle of the view as x0, y0, x1, y1, rewritten at the end of each updateCamera.
  */
 public static int[] cameraBounds = new int[4];
 /**
  * Bit flags passed to updateCamera. FLAG_RESET jumps straight to the target and clears the
  * limits, and FLAG_NOSMOOTH keeps the horizontal chase running even when the target is still.
  */
 public static int FLAG_FIRST = 1;
 public static int FLAG_RESET = 2;
 public static int FLAG_NOSMOOTH = 4;
 public static boolean cameraSnap = false;
 public static GameObject cameraTarget;
 public static int slowCameraYTimer;
 public static GameObject cameraFocus;
 /**
  * Pairs of old tile value and tile index written by pushTileUndo, so it holds at most 250 tile
  * changes. undoFlush pops them back into tileData.
  */
 static int[] undoStack = new int[500];
 static int undoTop = -1;
 static int shakeAmount;
 static boolean shakeVertical;
 private static boolean infoOpen;
 private static Image logoImage;
 private static SpriteBank tempSprites;
 private static int scoreWorld = 0;
 static int menuSubIndex = 0;
 public static int selectedLevel;
 public static int unlockedCount;
 public static boolean cutsceneSkip;
 public static boolean transitioning;
 public static byte flashTimer;
 public static boolean hasEnemyTarget;
 public static boolean debugEnabled;
 /**
  * Per-level counters. Index 0 adds to the score per unit, 1 is bumped on each checkpoint restart,
  * 2 accumulates gameplay milliseconds, and 3 is the collected count shown in the HUD and scored.
  */
 public static int[] stats = new int[5];
 /**
  * These five tables are indexed by currentWorld and feed the results score: a base, a per-unit
  * multiplier and a time bonus chosen by the play time.
  */
 private static final int[] scoreBaseByWorld = {200, 300, 500};
 private static final int[] scoreMultiplier = {50, 100, 150};
 private static final int[] timeBonusUnder3Min = {150, 200, 300};
 private static final int[] timeBonusUnder5Min = {100, 150, 200};
 private static final int[] timeBonusUnder10Min = {50, 100, 150};
 public static int currentWorld = 0;
 private static int menuId = 0;
 public static int menuCursor;
 /**
  * One row per menu id. Each value is both a text id in table 0 and the action code that
  * handleMenuInput switches on.
  */
 private static int[][] menuItems = {{1, 3, 31, 83, 5, 4, 6, 7, 8}, {11, 12, 4, 6, 0, 8}, {10},
  {2, 1, 3, 31, 83, 5, 4, 6, 7, 8}, {32, 33, 34}, {24, 80, 75}, {24, 80}, {44, 45}};
 /**
  * Title text id per menu id; -1 marks menu 1, whose dialog is built without a title.
  */
 private static int[] menuTitleKeys = {0, -1, 3, 0, 74, 4, 4, 6};
 /**
  * Three parallel stacks, eight entries deep, that pushMenuState and popMenuState use to return to
  * the previous screen, menu and cursor.
  */
 private static int[] stateStack = new int[8];
 private static int[] menuStack = new int[8];
 private static int[] cursorStack = new int[8];
 private static int stackTop = -1;
 static boolean levelSelectMode = false;
 static boolean soundOn = true;
 public static boolean showingMessage = false;
 public static GameObject leftHud;
 public static GameObject rightHud;
 public static GameObject coinHud;
 public static GameObject scoreHud;
 public static byte barMaxWidth = 57;
 public static int barFlashTimer;
 public static int barDrainTimer;
 public static int bossMusic;
 public static String toastText;
 public static int toastTimer;
 public static boolean needsRedraw;
 public static int reservedX = 0;
 public static int reservedY = 0;
 public static boolean spareFlag = false;
 public static int cutsceneTimer;
 public static int swapBannerX;
 public static GameObject sparkSprite;
 public static int barWidth;
 public static int upgradeStep;
 public static GameObject auxSprite;
 /**
  * Three entries per level, for seven levels. loadTileSheets takes the bank ids of the two tile
  * layers from here and their sheet numbers from levelTilePalettes.
  */
 static byte[] levelTileBanks = {0, 1, -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, 0, 1, -1, 4, 5, -1, 4, 5, -1};
 static byte[] levelTilePalettes = {0, 0, 0, 0, 0, 0, 1, 1, 0, 2, 2, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0};
 private static Image offscreen;
 private static Graphics offscreenGraphics;
 private static boolean fullRedraw;
 private static int viewTileX0;
 private static int viewTileY0;
 private static int viewTileX1;
 private static int viewTileY1;
 public static GameObject player;
 public static GameObject companion;
 public static GameObject escortTarget;
 /**
  * The sprite pool. Removed sprites leave null holes whose indices go into freeSlots for reuse, so
  * spriteCount only grows until clearLevel resets it.
  */
 public static int maxSprites = 200;
 public static GameObject[] sprites = new GameObject[maxSprites];
 public static int spriteCount;
 public static GameObject[] sortedSprites = new GameObject[maxSprites];
 public static int sortedCount;
 public static int[] freeSlots = new int[maxSprites];
 public static int freeSlotCount = 0;
 public static int maxEffects = 10;
 public static GameObject[] effects = new GameObject[maxEffects];
 public static int effectCount;
 /**
  * Fourteen bytes per script object, holding state, frame, x, y, counter and flags, so objects can
  * be restored on a checkpoint restart.
  */
 public static byte[] spriteRecords = new byte[maxSprites * 14];
 public static byte[] spriteRecordFlags = new byte[maxSprites];
 public static int lastSpriteRecord = -1;
 public static int lastSpriteRecordB = -1;
 private static byte[] scriptBytes;
 private static String[] levelPaths = {"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
 private static int[] bankNeeded = new int[42];
 /**
  * Bank ids that freeLevelBanks releases.
  */
 static final byte[] levelBankIds = {38, 28, 26, 23, 22, 16, 11, 7, 6};
 public static int starsEarned = 0;
 public static int coinsEarned = 0;
 public static int pendingAnim = -1;
 private static int mapWidth;
 private static int mapHeight;
 public static int mapPixelWidth;
 static int mapPixelHeight;
 /**
  * Two tile layers. tileSheetIdx holds one frame byte per cell and tileSheetAttr packs two
  * transform bits per cell; tileData is the separate layer read by getTile.
  */
 private static byte[][] tileSheetIdx = new byte[2][];
 private static byte[][] tileSheetAttr = new byte[2][];
 private static byte[] tileData;
 private static int tileCols;
 private static int tileRows;
 static int[] sinTable;
 /**
  * Indexed by block number in resource /10. Table 0 holds the UI strings, and tables 4 and up hold
  * one level's strings, loaded as 4 + selectedLevel.
  */
 private static String[][] textTables = new String[11][];
 /**
  * State of the single open resource: its path, the decompressed stream, the read position, the
  * block count and chunk layout, and the offset table of the current chunk.
  */
 private static String resourceBase;
 private static InputStream resourceStream;
 private static int resourcePos;
 private static short resourceCount;
 private static int[] resourceOffsets;
 private static short resourceChunks;
 private static short[] chunkOffsets;
 private static int currentChunk;
 private static byte[] skipBuffer;
 public static boolean allLevelsUnlocked = false;
 /**
  * Cutscene data from loadAnimTable: per animation its id, its tracks as byte arrays, a read
  * position per track, and a tick counter.
  */
 public static byte[][][] animTracks;
 public static short[] animIds;
 public static short[] animTicks;
 public static int[][] animPos;
 public static boolean animPaused;
 public static boolean animSkip;
 public static int animTarget;
 /**
  * Byte sizes of the operands of cutscene ops 100 to 107, indexed by op minus 100.
  */
 static final int[] animOpSizes = {6, 2, 2, 0, 2, 6, 2, 2};
 /**
  * The save record. Byte 0 is an option flag, 2 is 0 when sound is on, 3 the last world, 4 and 5
  * unlock worlds 1 and 2, 6+w the highest level reached, 9+w the level in progress, 12+w the
  * stars, and 15+w*7+l the coins. Shorts follow: best scores from 36, collectible totals per level
  * from 78, and collected counts from 92.
  */
 static byte[] saveData = new byte[512];
 /**
  * prevKeys holds the keys pressed during the previous frame, keysPressed collects presses during
  * the current one, keysDown the keys held now, and keysDownCum the keys down at any time this
  * frame.
  */
 static int prevKeys;
 static int keysPressed;
 static int keysHeld;
 static int keysDown;
 static int keysDownCum;
 static int tapCount;
 static int keysReleasedPrev;
 static int keysReleasedNow;
 static int idleFrames;
 static int[] comboHistory;
 /**
  * Each pattern is a sequence of four key masks. detectKeyCombo returns the index of the pattern
  * that matches the last four presses.
  */
 static final int[][] comboPatterns = {{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
 private static int scrollPos;
 public static int textAreaHeight;
 public static int textAreaBottom;
 public static Image textImage;
 public static Graphics textGraphics;
 static boolean textDirty;
 /**
  * Character offsets of wrapped line ends. Entry 0 is -1, so line k spans offsets[k]+1 up to
  * offsets[k+1].
  */
 public static int[] textLineOffsets = new int[400];
 public static int textLineCount;
 /**
  * Sound data loaded by initSound. Ids below 9 are music, gated by bgmOn; the rest are effects,
  * gated by soundOn.
  */
 public static byte[][] musicTracks = new byte[27][];
 public static Player[] players;
 public static int[] playerTracks;
 public static int currentTrack = -1;
 public static boolean bgmOn = true;
 public static int queuedTrack = -1;
 public static boolean pendingMusicStart = false;
 private static GameObject dialogSprite;
 public static int messageMode;
 static int messageFlag = 0;
 public static int messageIndex;
 public static int messageCount;
 public static String[] messageLines = new String[15];
 public static int[] messageSpeakers = new int[15];
 static int charsRevealed;
 static int revealWidth;
 public static boolean fastForward;
 /**
  * State of the LZMA range decoder used by decompress: the compressed input and its cursor, the
  * 32-bit range and code held in longs, the output buffer and the probability table.
  */
 static byte[] lzmaInput;
 static int lzmaInputLen;
 static long lzmaRange;
 static long lzmaCode;
 static byte[] lzmaOutput;
 static int lzmaInputPos;
 private static short[] lzmaProbs;
 public static boolean allowSpriteUpdates;
 static int pointerX;
 static int pointerY;
 static boolean pointerDown;
 static boolean pointerReleasedFlag;
 /**
  * Screen rectangle around the controlled character that handleTouchRegions uses to split the
  * screen into nine tap zones.
  */
 private int hitX1 = 0;
 private int hitX2 = 0;
 private int hitY1 = 0;
 private int hitY2 = 0;
 public static Object[] dialogArgs;
 private static int pendingDialog;

 static {
  pendingDialog = -1;
 }

 /**
  * The random generator is seeded from the clock, and state 0 makes the first paint run initGame.
  */
 GameCanvas() {
  paused = false;
  random = new Random(System.currentTimeMillis());
  gameState = 0;
  previousState = -1;
  frameCounter = 0;
  SoftKeyMenu.setRenderer(this);
 }

 /**
  * Keeps the queued track id in currentTrack before stopMusic resets queuedTrack to -1, so
  * returning from the pause menu to gameplay can restart it.
  */
 protected final void hideNotify() {
  if (paused) {
   return;
  }
  paused = true;
  int playing = queuedTrack;
  stopMusic();
  currentTrack = playing;
 }

 /**
  * On resume, gameplay moves to the pause menu. frameCounter is reset except in states 1, 9, 15
  * and 26, whose routines use it to schedule their steps.
  */
 protected final void showNotify() {
  if (!paused) {
   return;
  }
  paused = false;
  if (gameState == 8) {
   menuCursor = 0;
   setGameState(14);
  }
  if (gameState != 1 && gameState != 9 && gameState != 15 && gameState != 26) {
   frameCounter = 0;
  }
  if (gameState == 8 && (!hasActiveAnims() || !cutsceneSkip) && pendingAnim == -1) {
   menuCursor = 0;
   setGameState(14);
  }
  if (gameState == 23 || gameState == 14 || gameState == 2) {
   try {
    SoftKeyMenu.focusButton(1);
   } catch (Exception e) {
   }
  }
  needsRedraw = true;
  frameStartTime = System.currentTimeMillis();
  clearInput();
 }

 public final void paint(Graphics screen) {
  // pointerDragged rearms this timer at 8. Eight frames without a drag while the pointer is held
  // count as a release.
  if (pointerHoldTimer != -1) {
   pointerHoldTimer--;
  }
  if (pointerHoldTimer == 0 && pointerHeld) {
   pointerReleased(pointerX, pointerY);
  }
  if (paused) {
   return;
  }
  handleTouchRegions();
  // pendingAnim runs 0, 1, 2, 3 from resetPlayerStats and then returns to -1. keyPressed ignores
  // gameplay keys during those frames, and updateGameplay starts level music at 2.
  if (pendingAnim >= 0) {
   pendingAnim++;
  }
  if (pendingAnim > 2) {
   pendingAnim = -1;
  }
  try {
   graphics = screen;
   GameObject.graphics = screen;
   frameCounter++;
   System.out.println("s_gameState\t\t\t" + gameState);
   // Each case draws and handles input for one screen. Any exception is swallowed, so a failing
   // frame is skipped, and advanceInputFrame runs only when the routine finished.
   switch (gameState) {
    case 0:
     initGame();
     break;
    case 1:
     drawLogoScreen();
     break;
    case 2:
     drawMainMenu();
     break;
    case 4:
     drawHighScores();
     break;
    case 5:
     drawHelpScreen();
     break;
    case 6:
    case 20:
     drawTextScreen();
     break;
    case 7:
     drawStoreScreen();
     break;
    case 8:
     updateGameplay();
     // Draws a rounded button at the bottom centre labelled with text 86 in companion mode and 85
     // otherwise. handleTouchRegions maps taps inside this area to the 0 key.
     screen.setColor(200, 200, 200);
     screen.fillRoundRect(80, 292, 80, 24, 10, 10);
     screen.setColor(50, 50, 50);
     screen.fillRoundRect(82, 294, 76, 20, 10, 10);
     screen.setColor(200, 200, 200);
     if (GameObject.companionMode) {
      screen.drawString(getText(0, 86), 120, 312, 33);
      break;
     }
     screen.drawString(getText(0, 85), 120, 312, 33);
     break;
    case 9:
     updateLevelLoading();
     break;
    case 12:
    case 13:
     drawDeathPrompt();
     break;
    case 14:
     drawPauseMenu();
     break;
    case 15:
     drawResultsScreen();
     break;
    case 17:
     drawGameView();
     updateSparkSprite();
     break;
    case 18:
     drawTitleScreen();
     break;
    case 21:
     drawMessageScreen();
     font.currentSheet = 0;
     if (frameCounter % 10 < 5) {
      font.drawString(screen, getText(0, 9), 50, 95, 0);
     }
     break;
    case 23:
     drawMusicPrompt();
     break;
    case 24:
     drawTextScreen();
     break;
    case 26:
     drawIntroScreen();
     break;
    case 27:
     drawStorePrompt();
     break;
    default:
     break;
   }
   graphics = null;
   advanceInputFrame();
  } catch (Exception e) {
  }
  if (repaintEnabled) {
   SoftKeyMenu.paint(screen);
   int[] selPos;
   // While save byte 0 is still 0, a blinking marker from sequence 8 is drawn beside the selected
   // menu entry. setOption(0) clears it when the store is opened.
   if ((selPos = SoftKeyMenu.getSelectedValues()) != null && isOptionOn(0) && frameCounter % 10 < 5) {
    banks[2].drawSequence(screen, 8, selPos[0] - 23, selPos[1] - 3, 0, 0, 0);
   }
  }
  frameDone = true;
 }

 /**
  * Starts level music: id 4 when bossMusic is 1, 5 for level 2, 6 for levels 4 and 6. Other
  * levels get theirs from updateGameplay.
  */
 public static void startLevelMusic() {
  if (bossMusic == 1) {
   playMusicId(4);
   return;
  }
  switch (selectedLevel) {
   case 2:
    playMusicId(5);
    return;
   case 4:
   case 6:
    playMusicId(6);
    break;
   default:
    break;
  }
 }

 /**
  * Switches screens and applies each state's side effects: music starts and stops, text buffers,
  * menu reset, cache clearing and the SoftKeyMenu dialog. It always clears frameCounter and
  * records previousState.
  */
 public static void setGameState(int newState) {
  if (newState == 9) {
   repaintEnabled = true;
   stopMusic();
  } else if (newState != 12 && newState != 13) {
   if (newState == 15) {
    stopMusic();
   } else if (newState != 8 && newState != 21 || gameState != 9) {
    if (newState == 8 && previousState == 17) {
     newState = 17;
    }
   } else {
    startLevelMusic();
   }
  } else {
   stopMusic();
   playMusicByIndex(1, 1);
  }
  if (newState == 6 || newState == 20 || newState == 24) {
   createTextBuffer();
   scrollPos = textAreaBottom;
  }
  if (newState == 6) {
   String title = getText(1, 0);
   String appProperty = GloftPOPZ.instance.getAppProperty("MIDlet-Version");
   int versionAt;
   // The first X.X.X in the text is replaced with the MIDlet-Version application property. The
   // result is stored back into the table, so later visits find no placeholder.
   if ((versionAt = title.indexOf("X.X.X")) != -1) {
    textTables[1][0] = title.substring(0, versionAt) + " " + appProperty + title.substring(versionAt + 5);
   }
  }
  if (newState == 20) {
   repaintEnabled = false;
  }
  if (newState == 2) {
   if (textTables[1] == null) {
    try {
     openResource("/10");
     loadTextTable(1);
     closeResource();
    } catch (Exception e) {
     e.printStackTrace();
    }
   }
   // Save byte 9 plus the last world holds the level in progress. A value from 1 to 6 selects menu
   // 3, which adds a continue entry, and 0 or 7 selects menu 0.
   if (readByte(saveData, 9 + readByte(saveData, 3)) != 0 && readByte(saveData, 9 + readByte(saveData, 3)) < 7) {
    menuId = 3;
   } else {
    menuId = 0;
   }
   menuCursor = 0;
   resetMenuStack();
   // Coming back from another menu screen keeps the title music. From anywhere else the music
   // stops and pendingMusicStart makes the menu restart it.
   switch (gameState) {
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 18:
    case 19:
    case 20:
    case 30:
     break;
    default:
     stopMusic();
     pendingMusicStart = true;
     break;
   }
  }
  if (newState == 7) {
   backgroundImage = null;
   overlayImage = null;
   resetLevel();
   // Entering the store drops the level and the cached images of slots 1 and 2 to free memory.
   for (int idx = 0; idx < SpriteBank.imageCache[2].length; idx++) {
    SpriteBank.imageCache[2][idx] = null;
   }
   for (int idx = 0; idx < SpriteBank.imageCache[1].length; idx++) {
    SpriteBank.imageCache[1][idx] = null;
   }
   System.gc();
  }
  if (newState == 14 || newState == 7) {
   stopMusic();
  }
  if (newState == 14) {
   menuId = 1;
  }
  if (newState == 9) {
   resetStats();
   backgroundImage = null;
   overlayImage = null;
  }
  transitioning = false;
  if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16) {
   transitioning = true;
  }
  if (newState == 8 && currentTrack >= 0 && gameState == 14) {
   playMusicId(currentTrack);
  }
  // Input is kept only when leaving the message screen while its messageFlag key is held.
  // Otherwise the key press that caused the change would also act on the new screen.
  if (gameState != 21 || !isKeyDown(messageFlag)) {
   clearInput();
  }
  frameCounter = 0;
  previousState = gameState;
  gameState = newState;
  // These states render without the SoftKeyMenu dialog, so it is cleared and input dropped. The
  // next check turns the overlay back on for the states that still draw buttons over it.
  if (newState == 8 || newState == 21 || newState == 13 || newState == 12 || newState == 15 || newState == 16
   || newState == 9 || newState == 20 || newState == 12 || newState == 13 || newState == 27 || newState == 7) {
   showDialog(-1);
   repaintEnabled = false;
   clearInput();
  }
  if (newState == 8 || newState == 20 || newState == 12 || newState == 13 || newState == 27) {
   repaintEnabled = true;
  }
 }

 /**
  * Frame loop. Each pass asks for a repaint, waits until paint sets frameDone, then sleeps for the
  * rest of 90 ms. It leaves when gameState becomes 11 and then destroys the app.
  */
 public final void run() {
  setFullScreenMode(true);
  while (gameState != 11) {
   if (paused) {
    continue;
   }
   long now = System.currentTimeMillis();
   // A gap over 2000 ms since the last frame is treated like being hidden and shown: music stops
   // and gameplay drops into the pause menu.
   if (lastFrameTime != 0L && now - lastFrameTime > 2000L) {
    hideNotify();
    showNotify();
    lastFrameTime = 0L;
   }
   lastFrameTime = System.currentTimeMillis();
   if (!paused) {
    System.out.println("slow here");
    frameStartTime = System.currentTimeMillis();
    frameDone = false;
    repaint();
    serviceRepaints();
    while (!frameDone) {
     try {
      Thread.sleep(10L);
     } catch (Exception e) {
     }
    }
    frameElapsed = System.currentTimeMillis() - frameStartTime;
    // Pads each frame to 90 ms. A frame that took 30 ms sleeps another 60, and a frame over 90 ms
    // or with a clock step backwards is not padded.
    if (frameElapsed >= 0L && frameElapsed < 90L) {
     try {
      Thread.sleep(90L - frameElapsed);
     } catch (Exception e) {
     }
    }
    // Play time for the results screen: the whole frame duration, padding included, is added to
    // stats[2] only during gameplay without a cutscene, and gaps of 3 s or more are ignored.
    long delta;
    if (gameState == 8 && !hasActiveAnims() && System.currentTimeMillis() > frameStartTime
     && (delta = System.currentTimeMillis() - frameStartTime) < 3000L) {
     stats[2] = (int) (stats[2] + delta);
    }
   }
  }
  GloftPOPZ.instance.destroyApp(true);
 }

 private static void setClipRect(int x, int y, int w, int h) {
  graphics.setClip(x, y, w, h);
 }

 /**
  * Zeroes the camera and lets updateCamera with FLAG_RESET place it on the target at once.
  */
 private static void resetCamera() {
  cameraY = 0;
  cameraX = 0;
  cameraTargetY = 0;
  cameraTargetX = 0;
  cameraVelY = 0;
  cameraVelX = 0;
  cameraLocked = false;
  cameraMaxStepX = 0;
  updateCamera(FLAG_RESET);
 }

 /**
  * Moves the camera for one frame. The view is 240 x 273 world pixels, drawn under the 47-pixel
  * HUD. The camera chases cameraTarget (the companion in companion mode, otherwise the player) at
  * no more than cameraMaxStepX px horizontally and 28 px vertically (7 during slowCameraYTimer)
  * per frame. It is then clamped to the map and any limits, and the shake is added.
  */
 private static void updateCamera(int flags) {
  boolean lockCam = GameObject.isScrollLocked();
  // A reset also drops any focus object and pending target, so the camera lands on the character
  // itself.
  if ((flags & FLAG_RESET) != 0) {
   player.resetView();
   cameraFocus = null;
   pendingCameraY = 0;
   pendingCameraX = 0;
  }
  if (GameObject.companionMode) {
   cameraTarget = companion;
  } else {
   cameraTarget = player;
  }
  // Per-frame speed caps. The horizontal one is only the ceiling for the ramped limit kept in
  // cameraMaxStepX.
  int maxSpeedX = 28;
  int maxSpeedY = 28;
  if (!cameraLocked) {
   int lockX = 0;
   int lockY = 0;
   // Nonzero for the states in which the horizontal chase keeps running even while the target's
   // velX is 0. These are special player and companion states, a visible type-38 target within
   // 180, and riding a type-22 platform.
   int lockedPan = cameraTarget == player && (cameraTarget.state == 27 || cameraTarget.state == 28 || cameraTarget.state == 29
    || GameObject.target != null && GameObject.target.type == 38 && GameObject.target.health > 0
    && GameObject.target.checkVisible() && GameObject.target.distance <= 180 || cameraTarget.state == 48
    || cameraTarget.state == 49 || cameraTarget.state == 50 || cameraTarget.state == 86 || cameraTarget.state == 119
    || cameraTarget.state == 68 || cameraTarget.state == 69 || cameraTarget.state == 70 || cameraTarget.state == 125
    || cameraTarget.state == 124 || cameraTarget.state == 71
    || cameraTarget.platform != null && cameraTarget.platform.type == 22)
    || cameraTarget == companion && (cameraTarget.state == 6 || cameraTarget.state == 11 || cameraTarget.state == 12
    || cameraTarget.state == 14 || cameraTarget.state == 15 || cameraTarget.state == 16 || cameraTarget.state == 17
    || cameraTarget.state == 23 || cameraTarget.state == 24 || cameraTarget.state == 25) ? 1 : 0;
   // Focus mode 0 keeps the target at the screen offset given by cameraRect[2..3] minus the focus
   // position on both axes. Mode 2 does the same per axis when that offset exceeds 1, locks the
   // axis in place when it is exactly 1, and leaves the axis free otherwise.
   if (cameraFocus != null && cameraFocus.cameraRect != null) {
    switch (cameraFocus.focusMode) {
     case 0:
      cameraTargetX = cameraTarget.posX - (cameraFocus.cameraRect[2] - cameraFocus.posX);
      cameraTargetY = cameraTarget.posY - (cameraFocus.cameraRect[3] - cameraFocus.posY);
      lockedPan = 1;
      lockY = 1;
      lockX = 1;
      break;
     case 2: {
      int dxFocus = cameraFocus.cameraRect[2] - cameraFocus.posX;
      int dyFocus = cameraFocus.cameraRect[3] - cameraFocus.posY;
      if (dxFocus == 1) {
       lockX = 1;
      } else if (dxFocus > 1) {
       cameraTargetX = cameraTarget.posX - dxFocus;
       lockX = 1;
      }
      if (dyFocus == 1) {
       lockY = 1;
       break;
      }
      if (dyFocus > 1) {
       cameraTargetY = cameraTarget.posY - dyFocus;
       lockY = 1;
      }
      break;
     }
     default:
      break;
    }
   }
   if (lockCam) {
    lockY = 1;
   }
   // A pending position set from outside wins for one frame and is then consumed; 0 means none is
   // pending.
   if (pendingCameraX != 0) {
    cameraTargetX = pendingCameraX;
    pendingCameraX = 0;
   } else if (lockX == 0) {
    int targetX;
    // With a visible escort of variant 1, the view centres on the midpoint between escort and
    // target.
    if (escortTarget != null && escortTarget.variant == 1 && escortTarget.checkVisible()) {
     targetX = (escortTarget.posX + cameraTarget.posX) / 2 - 120;
     cameraTargetX = targetX;
    } else if (cameraTarget == player && (cameraTarget.state == 27 || cameraTarget.state == 28 || cameraTarget.state == 29
     || cameraTarget.state >= 93 && cameraTarget.state <= 96 || cameraTarget.state == 91 || cameraTarget.state == 92
     || cameraTarget.state == 86 || cameraTarget.state == 119)) {
     targetX = cameraTarget.posX - 120;
     cameraTargetX = targetX;
    } else if (cameraTarget.platform != null && cameraTarget.platform.type == 22) {
     targetX = cameraTarget.posX - 120 + (cameraTarget.facingLeft ? -24 : 24);
     cameraTargetX = targetX;
    } else if (GameObject.target != null && GameObject.target.type == 38 && GameObject.target.health > 0
     && GameObject.target.checkVisible() && GameObject.target.distance <= 180) {
     cameraTargetX = (cameraTarget.posX + GameObject.target.posX - 240) / 2;
     maxSpeedX = 14;
    } else {
     // The default leads the view in the facing direction. Facing left puts the target at screen x
     // 180 with 180 px ahead, facing right puts it at x 60. Some companion states centre on both
     // characters instead.
     targetX = companion != null && (companion.state == 9 || companion.state == 6 || companion.state == 8
      || companion.state == 7 || companion.state == 13 || companion.state == 18)
      ? (cameraTarget.posX + companion.posX - 240) / 2
      : cameraTarget.facingLeft ? cameraTarget.posX - 180 : cameraTarget.posX - 60;
     cameraTargetX = targetX;
    }
   }
   if (pendingCameraY != 0) {
    cameraTargetY = pendingCameraY;
    pendingCameraY = 0;
    // A pending vertical move while the player is not moving vertically is eased at 7 px per frame
    // for the next 10 frames.
    if (cameraTarget == player && cameraTarget.velY == 0) {
     slowCameraYTimer = 10;
    }
   } else if (lockY == 0) {
    if (!cameraTarget.climbing && (!hasActiveAnims() || !cutsceneSkip)) {
     cameraTarget.updateBounds();
    }
    // States 48 and 91 to 96 centre vertically (273 / 2 = 136), and the states of the final else
    // put the target 182 px down. In the remaining states no new target is set here, so the view
    // stays put until the margin check below pushes it.
    if (!cameraTarget.climbing && (flags & FLAG_RESET) == 0) {
     if (cameraTarget.state == 48) {
      cameraTargetY = cameraTarget.posY - 136;
     } else if (cameraTarget.state != 75 && cameraTarget.state != 76 && cameraTarget.state != 9
      && (cameraTarget.state < 4 || cameraTarget.state > 8)
      && (cameraTarget.platform == null || cameraTarget.platform.type != 22)) {
      if (companion != null && (companion.state == 9 || companion.state == 6 || companion.state == 8
       || companion.state == 7 || companion.state == 13 || companion.state == 18)) {
       cameraTargetY = (cameraTarget.posY + companion.posY - 273) / 2;
      } else if (cameraTarget.state >= 93 && cameraTarget.state <= 96 || cameraTarget.state == 91
       || cameraTarget.state == 92) {
       cameraTargetY = cameraTarget.posY - 136;
      } else if (cameraTarget == companion && cameraTarget.state == 28) {
       cameraTargetY = cameraTarget.posY - 136;
      } else if (cameraTarget == player && (cameraTarget.state == 112 || cameraTarget.state == 113)) {
       // States 112 and 113 keep the target's bounds at least 96 px from the top and bottom of the
       // view.
       if (cameraTarget.bounds[1] < cameraTargetY + 96) {
        cameraTargetY = cameraTarget.bounds[1] - 96;
       } else if (cameraTarget.bounds[3] > cameraTargetY + 273 - 96) {
        cameraTargetY = cameraTarget.bounds[3] + 96 - 273;
       }
      }
     } else {
      cameraTargetY = cameraTarget.posY - 182;
     }
    } else {
     cameraTargetY = cameraTarget.posY - 183;
    }
    // Keeps bounds at least 48 px inside the view. For example, with cameraTargetY 100 and
    // bounds[3] at 340, 340 exceeds 100 + 225, so the target becomes 340 + 48 - 273 = 115.
    if (cameraTarget != companion || cameraTarget.state != 28) {
     if (cameraTarget.bounds[1] < cameraTargetY + 48) {
      cameraTargetY = cameraTarget.bounds[1] - 48;
     } else if (cameraTarget.bounds[3] > cameraTargetY + 273 - 48) {
      cameraTargetY = cameraTarget.bounds[3] + 48 - 273;
     }
    }
   }
   // Focus mode 1 keeps the whole 240 x 273 view inside the focus rectangle.
   if (cameraFocus != null && cameraFocus.rect != null && cameraFocus.focusMode == 1) {
    int bx0 = cameraFocus.rect[0];
    int by0 = cameraFocus.rect[1];
    int bx1 = cameraFocus.rect[2];
    int by1 = cameraFocus.rect[3];
    if (cameraTargetX < bx0) {
     cameraTargetX = bx0;
    } else if (cameraTargetX + 240 > bx1) {
     cameraTargetX = bx1 - 240;
    }
    if (cameraTargetY < by0) {
     cameraTargetY = by0;
    } else if (cameraTargetY + 273 > by1) {
     cameraTargetY = by1 - 273;
    }
   }
   // Snap mode ends as soon as the target's anchor moves and lies outside the current view
   // horizontally.
   if (cameraSnap && lastTrackX != cameraTarget.anchorX && (cameraTarget.anchorX < cameraX
    || cameraTarget.anchorX > cameraX + 240)) {
    cameraSnap = false;
   }
   // cameraMaxStepX holds the current horizontal speed limit. It is full in snap mode, grows by
   // one per frame while the target's anchorX keeps changing, and drops to half the cap (14 with the
   // default 28) when the target stands still.
   if (cameraSnap) {
    cameraMaxStepX = maxSpeedX;
   } else if (lastTrackX != cameraTarget.anchorX) {
    if (cameraMaxStepX < maxSpeedX) {
     cameraMaxStepX++;
    }
   } else {
    cameraMaxStepX = maxSpeedX / 2;
   }
   lastTrackX = cameraTarget.anchorX;
   // A reset jumps straight to the target and clears the extra min and max limits, whose value 0
   // means unset.
   if ((flags & FLAG_RESET) != 0) {
    cameraX = cameraTargetX;
    cameraY = cameraTargetY;
    cameraVelX = 0;
    cameraVelY = 0;
    maxCameraY = 0;
    maxCameraX = 0;
    minCameraY = 0;
    minCameraX = 0;
   } else {
    // Horizontal motion stops while the target is not moving, unless a special state,
    // FLAG_NOSMOOTH, snap mode or a companion state needs the chase.
    if (cameraTarget.velX == 0 && (flags & FLAG_NOSMOOTH) == 0 && lockedPan == 0 && !cameraSnap
     && (companion == null || companion.state != 9 && companion.state != 6 && companion.state != 8
     && companion.state != 7 && companion.state != 13 && companion.state != 18)) {
     cameraVelX = 0;
    } else {
     cameraVelX = dampCameraDelta(cameraTargetX - cameraX, cameraMaxStepX);
    }
    if (slowCameraYTimer > 0) {
     maxSpeedY = 7;
     slowCameraYTimer--;
    }
    cameraVelY = dampCameraDelta(cameraTargetY - cameraY, maxSpeedY);
    cameraX += cameraVelX;
    cameraY += cameraVelY;
   }
   // With scroll lock on, the view's top sits 320 px above the anchor object and ignores easing.
   if (lockCam) {
    cameraY = cameraTargetY = GameObject.scrollAnchor.posY - 320;
   }
  }
  if (GameObject.freeCamera) {
   cameraX = cameraTarget.posX - 120;
   cameraY = cameraTarget.posY - 136;
  }
  // Map clamp. A 960-pixel-wide map allows cameraX from 0 to 720, and a map smaller than the view
  // ends at 0 because the lower bound is tested first.
  if (cameraX < 0) {
   cameraX = 0;
   cameraVelX = 0;
  } else if (cameraX > mapPixelWidth - 240) {
   cameraX = mapPixelWidth - 240;
   cameraVelX = 0;
  }
  if (cameraY < 0) {
   cameraY = 0;
   cameraVelY = 0;
  } else if (cameraY > mapPixelHeight - 273) {
   cameraY = mapPixelHeight - 273;
   cameraVelY = 0;
  }
  // During the HUD swap sequence the view centres on the target horizontally. Otherwise the min
  // and max limits apply, each only when positive and only outside cutscenes.
  if (cutsceneTimer > 0) {
   cameraX = cameraTarget.posX - 120;
   cameraY = cameraTargetY;
   cameraVelX = 0;
  } else if (!hasActiveAnims()) {
   if (minCameraX > 0 && cameraX < minCameraX) {
    cameraX = minCameraX;
    cameraVelX = 0;
   } else if (maxCameraX > 0 && cameraX > maxCameraX - 240) {
    cameraX = maxCameraX - 240;
    cameraVelX = 0;
   }
   if (minCameraY > 0 && cameraY < minCameraY) {
    cameraY = minCameraY;
    cameraVelY = 0;
   } else if (maxCameraY > 0 && cameraY > maxCameraY - 273) {
    cameraY = maxCameraY - 273;
    cameraVelY = 0;
   }
  }
  if (gameState == 21) {
   cameraVelX = 0;
   cameraVelY = 0;
  }
  // Both shake modes move cameraY. The vertical mode alternates between +amount and -amount every
  // frame and does not decay here. The other decays by one each frame with the sign from parity,
  // so an amount of 3 gives -3, +2, -1.
  if (shakeAmount > 0) {
   if (shakeVertical) {
    int shakeOff;
    if (frameCounter % 2 >= 1) {
     shakeOff = shakeAmount;
    } else {
     shakeOff = -shakeAmount;
    }
    cameraY += shakeOff;
   } else {
    int shakeOff = shakeAmount;
    if ((shakeAmount & 1) != 0) {
     shakeOff = -shakeOff;
    }
    cameraY += shakeOff;
    shakeAmount--;
   }
  }
  cameraBounds[0] = cameraX;
  cameraBounds[1] = cameraY;
  cameraBounds[2] = cameraX + 240;
  cameraBounds[3] = cameraY + 273;
 }

 /**
  * Moves half the remaining distance, capped at maxStep either way. A gap of 100 with cap 14 gives
  * 14, a gap of 9 gives 4, and a gap of 1 gives 0, so the camera can stop one pixel short.
  */
 private static int dampCameraDelta(int delta, int maxStep) {
  int step;
  if ((step = delta / 2) > maxStep) {
   step = maxStep;
  } else if (step < -maxStep) {
   step = -maxStep;
  }
  return step;
 }

 /**
  * For focus mode 1, the rectangle is converted to tiles and walls of tile 20, the value getTile
  * reports outside the map, are written two tiles thick on each edge. The old tiles are saved for
  * clearCameraFocus. An edge coordinate that maps to tile 0 skips that pair of walls.
  */
 public static void setCameraFocus(GameObject focusTarget) {
  cameraFocus = focusTarget;
  if (cameraFocus.focusMode == 1) {
   int x0 = cameraFocus.rect[0] / 24;
   int y0 = cameraFocus.rect[1] / 24;
   int x1 = cameraFocus.rect[2] / 24;
   int y1 = cameraFocus.rect[3] / 24;
   if (x0 != 0 && x1 != 0) {
    for (int row = y0; row < y1; row++) {
     pushTileUndo(x0, row, 20);
     pushTileUndo(x0 - 1, row, 20);
     pushTileUndo(x1, row, 20);
     pushTileUndo(x1 + 1, row, 20);
    }
   }
   if (y0 != 0 && y1 != 0) {
    for (int col = x0; col < x1; col++) {
     pushTileUndo(col, y0, 20);
     pushTileUndo(col, y0 - 1, 20);
     pushTileUndo(col, y1, 20);
     pushTileUndo(col, y1 + 1, 20);
    }
   }
  }
 }

 /**
  * Restores the tiles that setCameraFocus replaced. Callers must only use this while a focus is
  * set.
  */
 public static void clearCameraFocus() {
  if (cameraFocus.focusMode == 1) {
   undoFlush();
  }
  cameraFocus = null;
 }

 /**
  * Writes a tile and saves its old value and index for undoFlush. Only the upper end of the index
  * is checked.
  */
 static void pushTileUndo(int x, int y, int value) {
  int idx;
  if ((idx = x + y * mapWidth) >= tileData.length) {
   return;
  }
  undoStack[++undoTop] = tileData[idx];
  undoStack[++undoTop] = idx;
  tileData[idx] = (byte) value;
 }

 /**
  * Pops index and value pairs in reverse order, so a tile written twice ends up with its first
  * saved value.
  */
 private static void undoFlush() {
  while (undoTop > 0) {
   int idx = undoStack[undoTop--];
   tileData[idx] = (byte) undoStack[undoTop--];
  }
 }

 /**
  * Writes a tile without recording it, so undoFlush will not restore it.
  */
 static void setTileRaw(int x, int y, int value) {
  int idx;
  if ((idx = x + y * mapWidth) >= tileData.length) {
   return;
  }
  tileData[idx] = (byte) value;
 }

 static void shakeCamera(int amount, boolean vertical) {
  shakeVertical = vertical;
  shakeAmount = Math.abs(amount);
 }

 /**
  * Confirmation box. Its text depends on which entry of the main or pause menu is selected, and on
  * showingMessage for the world restart question.
  */
 private static void drawInfoPanel() {
  graphics.setColor(0);
  graphics.fillRect(0, 130, 239, 59);
  graphics.setColor(16777215);
  graphics.drawRect(0, 130, 239, 59);
  String text;
  if (gameState == 2 && menuCursor == 7) {
   text = getText(0, 14);
  } else if (gameState == 2 && menuCursor == 2) {
   text = getText(0, 29);
  } else if (gameState == 14 && menuCursor == 1) {
   text = getText(0, 30);
  } else if (gameState == 14 && menuCursor == 4) {
   text = getText(0, 28);
  } else if (gameState == 14 && menuCursor == 5) {
   text = getText(0, 14);
  } else if (showingMessage) {
   text = getText(0, 42);
  } else {
   text = getText(0, 13);
  }
  font.drawString(graphics, text, 120, 160, 3);
 }

 /**
  * Boot loader spread over 50 frames, one step per frame number. Frame 1 reads the save and the
  * sine table, 11 the font, 16 the sounds, 21 text tables 0 to 3, 36 UI bank 2 and its cache, and
  * 43 the dialog sprite; at 50 it moves to state 26.
  */
 private static void drawLogoScreen() throws Exception {
  graphics.setClip(0, 0, 240, 320);
  graphics.setColor(0);
  graphics.fillRect(0, 0, 240, 320);
  try {
   if (logoImage == null) {
    logoImage = Image.createImage("/logo.png");
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
  graphics.setColor(16777215);
  graphics.fillRect(0, 0, 240, 320);
  graphics.drawImage(logoImage, 120, 106, 3);
  drawProgressBar(frameCounter, 50);
  if (frameCounter == 1) {
   saveGame(false);
   soundOn = readByte(saveData, 2) == 0;
   loadSinTable();
  } else if (frameCounter == 11) {
   loadFont();
  } else if (frameCounter == 16) {
   initSound();
  } else if (frameCounter == 21) {
   openResource("/10");
   loadTextTable(3);
   loadTextTable(0);
   loadTextTable(1);
   loadTextTable(2);
   closeResource();
  } else if (frameCounter == 36) {
   openResource("/2");
   banks[2] = loadBank(2);
   closeResource();
   banks[2].setCacheSlot(2);
   SpriteBank.initCache(2, 5);
  } else if (frameCounter != 41 && frameCounter != 42) {
   if (frameCounter == 43) {
    createDialogSprite();
   } else if (frameCounter >= 50) {
    logoImage = null;
    setGameState(26);
   }
  }
  System.gc();
 }

 /**
  * Shows three captions for 20 frames each, the first drawn with the logo, then frees the buffer
  * and moves to the music prompt.
  */
 private static void drawIntroScreen() {
  graphics.setClip(0, 0, 240, 320);
  try {
   if (logoImage == null) {
    logoImage = Image.createImage("/u.png");
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
  graphics.setColor(0);
  graphics.fillRect(0, 0, 240, 320);
  if (frameCounter < 20) {
   createFullBuffer();
   drawCenteredText(graphics, getText(0, 38), 120, 240);
   graphics.drawImage(logoImage, 120, 106, 3);
   return;
  }
  if (frameCounter < 40) {
   drawCenteredText(graphics, getText(0, 39), 120, 160);
   return;
  }
  if (frameCounter < 60) {
   drawCenteredText(graphics, getText(0, 40), 120, 160);
   return;
  }
  freeFullBuffer();
  setGameState(23);
  showDialog(-1);
  logoImage = null;
 }

 /**
  * Loads the background from bank 1, image idx, and on the title state also an overlay from bank
  * 2. The temporary banks are released and only the built images are kept.
  */
 private static void loadIntroAssets(int idx) {
  try {
   openResource("/1");
   tempSprites = loadBank(1);
   tempSprites.buildImages(idx, 0, -1, -1);
   backgroundImage = tempSprites.images[idx][0];
   tempSprites = loadBank(2);
   tempSprites.buildImages(0, 0, -1, -1);
   if (gameState == 18) {
    overlayImage = tempSprites.images[0][0];
   }
   tempSprites.reset();
   tempSprites = null;
   closeResource();
   return;
  } catch (Exception e) {
   e.printStackTrace();
   return;
  }
 }

 private static void drawTitleScreen() {
  graphics.setClip(0, 0, 240, 320);
  if (backgroundImage == null) {
   loadIntroAssets(0);
  }
  graphics.drawImage(backgroundImage, 0, 0, 0);
  if (overlayImage != null) {
   graphics.drawImage(overlayImage, 120, 15, 17);
  }
  drawSelectionBar(164, 0);
  if (frameCounter % 10 < 5) {
   font.drawString(graphics, getText(0, 9), 120, 160, 17);
  }
  font.drawParagraph(graphics, getText(0, 41), 120, 300, 3);
  if (pendingMusicStart) {
   pendingMusicStart = false;
   playMusicByIndex(0, 1);
  }
  // 65568 combines the bits of key code -5 and the 5 key, so either one starts the menu.
  if (isKeyJustPressed(65568)) {
   setGameState(2);
  }
 }

 private static void drawMusicPrompt() {
  graphics.setClip(0, 0, 240, 320);
  graphics.setColor(0);
  graphics.fillRect(0, 0, 240, 320);
  // 131072 is the bit of key code -7 and 262144 that of -6. Both go to the title screen, choosing
  // music off or on.
  if (isKeyJustPressed(131072)) {
   bgmOn = false;
   setGameState(18);
   repaintEnabled = false;
   return;
  }
  if (isKeyJustPressed(262144)) {
   bgmOn = true;
   setGameState(18);
   pendingMusicStart = true;
   repaintEnabled = false;
  }
 }

 private static void drawDeathPrompt() {
  graphics.setColor(0);
  graphics.fillRect(0, 0, 240, 320);
  font.drawString(graphics, getText(0, 43), 120, 106, 3);
  font.drawWrapped(graphics, getText(0, 30), 120, 160, 210, 3);
  // Key -7 abandons the level and returns to the menu, while key -6 restarts from the last
  // checkpoint.
  if (isKeyJustPressed(131072)) {
   stopMusic();
   resetLevel();
   setGameState(2);
   return;
  }
  if (isKeyJustPressed(262144)) {
   stopMusic();
   startLevel(true);
  }
 }

 /**
  * scoreWorld selects the world in the best-score table.
  */
 private static void drawHighScores() {
  graphics.setClip(0, 0, 240, 320);
  graphics.drawImage(backgroundImage, 0, 0, 0);
  banks[2].paintAnimFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
  SoftKeyMenu.paint(graphics);
  repaintEnabled = false;
  font.drawString(graphics, getText(0, 32 + scoreWorld), 120, 30, 3);
  for (int idx = 0; idx < 7; idx++) {
   font.drawString(graphics, getMenuText(2, 0) + " " + (menuCursor + idx + 1),
    30, 56 + idx * 18, 20);
   // Best-score offset 36 + world * 14 + level * 2. World 1, level 2 reads the short at 54.
   font.drawString(graphics, "" + readShort(saveData, 36 + scoreWorld * 7 * 2 + (menuCursor + idx) * 2),
    210, 56 + idx * 18, 24);
  }
  if (isKeyJustPressed(16388)) {
   if (menuCursor > 0) {
    menuCursor--;
    return;
   }
  } else if (isKeyJustPressed(33024)) {
   if (menuCursor < -1) {
    menuCursor++;
    return;
   }
  } else {
   if (isKeyJustPressed(8256)) {
    scoreWorld = ++scoreWorld % 3;
    return;
   }
   if (isKeyJustPressed(4112)) {
    scoreWorld--;
    if (scoreWorld < 0) {
     scoreWorld = 2;
     return;
    }
   } else if (isKeyJustPressed(131072)) {
    popMenuState();
   }
  }
 }

 /**
  * Two help topics with 12 or 6 pages. The cursor picks the page text from 46 or 58 upwards and
  * wraps around at both ends.
  */
 private static void drawHelpScreen() {
  int count = menuSubIndex == 0 ? 12 : 6;
  String title = getText(0, (menuSubIndex == 0 ? 46 : 58) + menuCursor);
  graphics.setClip(0, 0, 240, 320);
  if (previousState == 14) {
   graphics.setColor(0);
   graphics.fillRect(0, 0, 240, 320);
  } else {
   graphics.drawImage(backgroundImage, 0, 0, 0);
  }
  banks[2].paintAnimFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
  int lines = font.countLines(title, 230);
  int y1 = 160 - (lines + 1) * font.lineHeight() / 2;
  int blockH = lines * font.lineHeight() + 31;
  graphics.setColor(0);
  graphics.fillRect(0, y1 - 5, 240, blockH);
  graphics.setColor(3306690);
  graphics.fillRect(0, y1 - 7, 240, 1);
  graphics.setColor(5100522);
  graphics.fillRect(0, y1 - 6, 240, 1);
  graphics.setColor(3306690);
  graphics.fillRect(0, y1 + 13, 240, 1);
  graphics.setColor(5100522);
  graphics.fillRect(0, y1 + 14, 240, 1);
  graphics.setColor(5100522);
  graphics.fillRect(0, y1 + blockH - 6, 240, 1);
  graphics.setColor(3306690);
  graphics.fillRect(0, y1 + blockH - 5, 240, 1);
  SoftKeyMenu.paint(graphics);
  repaintEnabled = false;
  font.drawParagraph(graphics, getText(0, menuSubIndex == 0 ? 44 : 45), 120, y1, 17);
  y1 += 22;
  font.drawWrapped(graphics, title, 120, y1, 230, 17);
  font.drawParagraph(graphics, (menuCursor + 1) + " / " + count, 120, 291, 17);
  if (isKeyJustPressed(131072)) {
   frameCounter = 0;
   popMenuState();
   return;
  }
  if (isKeyJustPressed(4112)) {
   menuCursor--;
   if (menuCursor < 0) {
    menuCursor = count - 1;
    return;
   }
  } else if (isKeyJustPressed(8256)) {
   menuCursor++;
   if (menuCursor >= count) {
    menuCursor = 0;
   }
  }
 }

 private static void drawStorePrompt() {
  graphics.setClip(0, 0, 240, 320);
  graphics.setColor(0);
  graphics.fillRect(0, 0, 240, 320);
  font.drawParagraph(graphics, getText(0, 64), 120, 40, 3);
  if (isKeyJustPressed(327712)) {
   if (PlatformBilling.isAvailable()) {
    setGameState(7);
    if (getText(0, 84).equals("RU")) {
     PlatformBilling.open(" ", 0);
    } else {
     PlatformBilling.open(getText(0, 26) + "...", 0);
    }
   } else {
    setGameState(2);
   }
  }
  if (isKeyJustPressed(131072)) {
   setGameState(2);
  }
 }

 /**
  * Turns the key just pressed into an action code for PlatformBilling.update. When that reports
  * the store closed, it returns to the menu if it was entered from the prompt, otherwise to the
  * saved menu state.
  */
 private static void drawStoreScreen() {
  int act = 0;
  if (isKeyJustPressed(16388)) {
   act = 21;
  } else if (isKeyJustPressed(33024)) {
   act = 32;
  } else if (isKeyJustPressed(4112)) {
   act = 23;
  } else if (isKeyJustPressed(8256)) {
   act = 24;
  } else if (isKeyJustPressed(131072)) {
   act = 26;
  } else if (isKeyJustPressed(327712)) {
   act = 25;
  }
  if (PlatformBilling.update(act)) {
   if (previousState == 27) {
    setGameState(2);
    return;
   }
   popMenuState();
   return;
  }
  PlatformBilling.paint(graphics);
 }

 /**
  * The key combos toggle unlocking all levels, invincibility and debug mode. The menu background
  * is drawn only when frameCounter is 1, and any key resets the counter, so the next frame redraws
  * it.
  */
 private static void drawPauseMenu() {
  int combo;
  if ((combo = detectKeyCombo()) == 0) {
   allLevelsUnlocked = !allLevelsUnlocked;
  } else if (combo == 1) {
   GameObject.invincible = !GameObject.invincible;
  } else if (combo == 2) {
   debugEnabled = !debugEnabled;
  }
  if (frameCounter == 1) {
   graphics.setClip(0, 0, 240, 320);
   graphics.setColor(0);
   graphics.fillRect(0, 0, 240, 320);
   banks[2].paintAnimFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
   showMenu(menuId);
   if (infoOpen) {
    drawInfoPanel();
   }
  }
  if (anyKeyPressed()) {
   frameCounter = 0;
  }
  if (!infoOpen) {
   moveMenuCursor(menuItems[menuId].length);
  }
  handleMenuInput(menuId);
 }

 /**
  * Draws the world under the 47-pixel HUD. Visible sprites, and those forced by flags 0x10 or
  * 0x100, are depth-sorted with effects during cutscenes and the player. Health bars and the
  * aiming line are drawn afterwards.
  */
 private static void drawSprites() {
  setClipRect(0, 47, 240, 273);
  sortedCount = 0;
  for (int idx = 0; idx < spriteCount; idx++) {
   GameObject sprite;
   // Types 33 to 37 are never drawn from the pool.
   if (sprites[idx] != null && ((sprite = sprites[idx]).checkVisible() || (sprite.flags & 0x10) != 0 || (sprite.flags & 0x100) != 0)
    && sprite.type != 33 && sprite.type != 34 && sprite.type != 35 && sprite.type != 36 && sprite.type != 37) {
    insertSorted(sprite);
   }
  }
  if (hasActiveAnims()) {
   for (int idx = 0; idx < effectCount; idx++) {
    GameObject sprite;
    if (effects[idx] != null && (sprite = effects[idx]).checkVisible() && (sprite.flags & 0x80) == 0) {
     insertSorted(sprite);
    }
   }
  }
  if ((player.flags & 0x80) == 0) {
   insertSorted(player);
  }
  for (int idx = 0; idx < sortedCount; idx++) {
   // With allowSpriteUpdates set, sprites of negative depth are skipped.
   if (!allowSpriteUpdates || sortedSprites[idx].depth > -1) {
    GameObject sprite;
    (sprite = sortedSprites[idx]).draw();
    if (sprite.child != null && sprite.child.checkVisible() && (sprite.child.flags & 0x80) == 0) {
     sprite.child.draw();
    }
   }
  }
  for (int idx = 0; idx < sortedCount; idx++) {
   GameObject sprite;
   if (((sprite = sortedSprites[idx]).type == 18 || sprite.type == 26 || sprite.type == 38
    || sprite.type == 50 && sprite.variant != 0 && sprite.variant != 2) && sprite.showHealth && sprite.health > 0) {
    drawEnemyHealth(sprite);
   }
  }
  // In companion states 32 to 36 an aiming path is drawn. cameraY is lowered by 47 for the
  // duration so world coordinates land below the HUD, then restored.
  if (companion != null && companion.state >= 32 && companion.state <= 36) {
   graphics.setColor(16777215);
   cameraY -= 47;
   graphics.drawLine(GameObject.aimStartX - cameraX, GameObject.aimStartY - cameraY,
    GameObject.aimEndX - cameraX, GameObject.aimEndY - cameraY);
   int dirSign = GameObject.aimEndX - GameObject.aimStartX > 0 ? 0 : 1;
   // Dots every 16 px from 8 px past the start toward the end. Each is raised by the horizontal
   // distance times cos/sin of the aim angle, computed doubled and then halved with rounding away
   // from zero.
   for (int stepX = GameObject.aimStartX + 8 * (dirSign != 0 ? -1 : 1);
    dirSign == 0 && stepX < GameObject.aimEndX || dirSign != 0 && stepX > GameObject.aimEndX;
    stepX += 16 * (dirSign != 0 ? -1 : 1)) {
    int sy;
    int off;
    if ((sy = 2 * (stepX - GameObject.aimStartX) * cosDegrees(GameObject.aimAngle) / sinDegrees(GameObject.aimAngle)
     * (dirSign != 0 ? -1 : 1)) >= 0) {
     off = (sy + 1) / 2;
    } else {
     off = (sy - 1) / 2;
    }
    int drawY = GameObject.aimStartY - off;
    companion.bank.paintAnimFrame(graphics, 39, GameObject.aimFrame, stepX - cameraX, drawY - cameraY, 0, 0, 0);
   }
   cameraY += 47;
   GameObject.aimFrame++;
   if (GameObject.aimFrame >= companion.bank.frameCount(39)) {
    GameObject.aimFrame = 0;
   }
  }
  if (GameObject.hitFlashTimer > 0) {
   GameObject.hitFlashTimer--;
  }
  // The gauge sits 22 px above the target, above the linked object, or above the player, in that
  // order, and is centred between player and target when there is one.
  if (GameObject.gaugeValue > 0 && !hasActiveAnims()) {
   int hx;
   int hy;
   if (GameObject.target != null) {
    hx = (player.posX + GameObject.target.posX) / 2;
    hy = GameObject.target.rect[1] - 22;
   } else if (player.linked != null) {
    hx = player.linked.posX;
    hy = player.linked.rect[1] - 22;
   } else {
    hx = player.posX;
    hy = player.rect[1] - 22;
   }
   drawGaugeBar(graphics, hx - cameraX, hy - cameraY, 40, GameObject.gaugeValue, 0);
  }
 }

 /**
  * Insertion by depth. Equal depths keep insertion order because the scan passes entries with
  * depth <= the new one, and later entries draw on top.
  */
 private static void insertSorted(GameObject sprite) {
  int pos;
  for (pos = 0; pos < sortedCount && sortedSprites[pos].depth <= sprite.depth; pos++) {
  }
  for (int k = sortedCount; k > pos; k--) {
   sortedSprites[k] = sortedSprites[k - 1];
  }
  sortedSprites[pos] = sprite;
  sortedCount++;
 }

 /**
  * Chooses the nearest targetable type-18 or type-26 sprite within 100 px vertically. A current
  * type-38 target is kept, as is any target while the player is in states 82 to 84.
  */
 private static void updateSprites() {
  if ((GameObject.target == null || GameObject.target.type != 38)
   && (GameObject.target == null || player.state != 82 && player.state != 83 && player.state != 84)) {
   GameObject.target = null;
   for (int idx = 0; idx < spriteCount; idx++) {
    if (sprites[idx] != null && (sprites[idx].type == 18 || sprites[idx].type == 26) && sprites[idx].checkVisible()
     && sprites[idx].posY < player.posY + 100 && sprites[idx].posY > player.posY - 100 && sprites[idx].isTargetable()) {
     if (GameObject.target == null) {
      GameObject.target = sprites[idx];
     } else {
      GameObject.target.computeDistance();
      sprites[idx].computeDistance();
      if (sprites[idx].distance < GameObject.target.distance) {
       GameObject.target = sprites[idx];
      }
     }
    }
   }
  }
  player.update();
  if (player.linked != null) {
   player.linked.update();
  }
  if (player.child != null) {
   player.child.update();
  }
  for (int idx = 0; idx < spriteCount; idx++) {
   // Sprites with flag 0x100 are not updated. The others update while idleTicks is under 2 and
   // flag 0x20 is clear, or always with flag 0x10; type 9 always updates.
   if (sprites[idx] != null && (sprites[idx].flags & 0x100) == 0
    && (sprites[idx].idleTicks < 2 && (sprites[idx].flags & 0x20) == 0 || (sprites[idx].flags & 0x10) != 0)
    || sprites[idx] != null && sprites[idx].type == 9) {
    sprites[idx].update();
    if (sprites[idx] != null && sprites[idx].child != null) {
     sprites[idx].child.update();
    }
   }
  }
 }

 /**
  * During cutscenes only these types keep running, so scripted scenes can still move them.
  */
 private static void updateActiveSprites() {
  for (int idx = 0; idx < spriteCount; idx++) {
   GameObject sprite;
   if ((sprite = sprites[idx]) != null && (sprite.flags & 0x100) == 0
    && (sprite.idleTicks < 2 && (sprite.flags & 0x20) == 0 || (sprite.flags & 0x10) != 0)
    && (sprite.type == 15 || sprite.type == 22 || sprite.type == 49 || sprite.type == 29 || sprite.type == 30
    || sprite.type == 34 && sprite.linked != null && sprite.linked.type == 29 || sprite.type == 14 || sprite.type == 28 || sprite.type == 42)) {
    sprite.update();
   }
  }
 }

 /**
  * One gameplay frame: flag targets, advance cutscenes, update the world or only scripted types,
  * update the camera, then draw. Key -6 opens the pause menu unless a cutscene is being skipped.
  */
 private static void updateGameplay() {
  if (pendingAnim == 2 && (selectedLevel == 0 || selectedLevel == 1 || selectedLevel == 3 || selectedLevel == 5)) {
   playMusicByIndex(3, 1);
  }
  try {
   if (debugEnabled && isKeyJustPressed(2048)) {
    GameObject.freeCamera = !GameObject.freeCamera;
   }
   hasEnemyTarget = false;
   for (int idx = 0; idx < spriteCount; idx++) {
    GameObject sprite;
    if ((sprite = sprites[idx]) != null && sprite.isNearby() && player.state == 66) {
     hasEnemyTarget = true;
     if (sprite.reaction == 0) {
      sprite.reaction = -1;
     }
    }
   }
   if (hasActiveAnims()) {
    stepAnims();
   }
   if (!cutsceneSkip && cutsceneTimer == 0) {
    updateSprites();
    GameObject.updateGlobals();
    GameObject.updateTimers();
    GameObject.tick++;
   } else {
    updateActiveSprites();
   }
   // A skip request runs every remaining cutscene step inside this frame until none is active or
   // the skip is cleared.
   if (animSkip) {
    while (hasActiveAnims() && animSkip) {
     stepAnims();
     updateActiveSprites();
    }
    animSkip = false;
   }
   updateCamera(FLAG_FIRST);
   drawGameView();
   if (isKeyJustPressed(262144) && !cutsceneSkip) {
    menuCursor = 0;
    setGameState(14);
   }
   return;
  } catch (Exception e) {
   System.out.println("--Err --- " + e);
   e.printStackTrace();
   return;
  }
 }

 private static void drawGameView() {
  updateTileView(cameraX, cameraY);
  drawSprites();
  GameObject.drawOverlays();
  if (!hasActiveAnims() || !cutsceneSkip || needsRedraw) {
   drawHudBar();
   if (pendingAnim == -1 && !cutsceneSkip && gameState != 21 && gameState != 17 && (!hasActiveAnims() || !cutsceneSkip)) {
    banks[2].drawSequence(graphics, 15, 20, 318, 0, 0, 0);
   }
  }
  // Called for its side effect: it clears cutsceneSkip once no track is running.
  hasActiveAnims();
  if (flashTimer > 0) {
   drawFlash();
   flashTimer--;
  }
 }

 /**
  * Red bars of flashTimer pixels on all four edges of the play area, which shrink as the timer
  * counts down.
  */
 private static void drawFlash() {
  graphics.setClip(0, 0, 240, 320);
  graphics.setColor(16711680);
  graphics.fillRect(0, 47, 240, flashTimer);
  graphics.fillRect(0, 320 - flashTimer, 240, flashTimer);
  graphics.fillRect(0, 47, flashTimer, 273);
  graphics.fillRect(240 - flashTimer, 47, flashTimer, 273);
 }

 public static void addStat(int idx) {
  stats[idx]++;
 }

 private static void resetStats() {
  for (int idx = 0; idx < 5; idx++) {
   stats[idx] = 0;
  }
 }

 /**
  * On the first frame the score is computed and saved. With stats 4, 10 and 170 s in world 0, the
  * score is 200 + 4*50 + 10*50 + 150 = 1050. Later frames reveal one row every 10 frames.
  */
 private static void drawResultsScreen() {
  if (frameCounter == 1) {
   resetLevel();
   int score = scoreBaseByWorld[currentWorld] + stats[0] * scoreMultiplier[currentWorld]
    + stats[3] * scoreMultiplier[currentWorld];
   int timeSec = stats[2] / 1000;
   int timeBonus = 0;
   if (timeSec < 180) {
    timeBonus = timeBonusUnder3Min[currentWorld];
   } else if (timeSec < 300) {
    timeBonus = timeBonusUnder5Min[currentWorld];
   } else if (timeSec < 600) {
    timeBonus = timeBonusUnder10Min[currentWorld];
   }
   int total = score + timeBonus;
   if (total > readShort(saveData, 36 + currentWorld * 7 * 2 + selectedLevel * 2)) {
    writeShort(saveData, 36 + currentWorld * 7 * 2 + selectedLevel * 2, (short) total);
   }
   // The collectible total is stored per level only, at 78 + level * 2, without the world.
   writeShort(saveData, 78 + selectedLevel * 2, (short) GameObject.totalCollectibles);
   int collected;
   if ((collected = stats[3]) > readShort(saveData, 92 + currentWorld * 7 * 2 + selectedLevel * 2)) {
    writeShort(saveData, 92 + currentWorld * 7 * 2 + selectedLevel * 2, (short) collected);
   }
   writeByte(saveData, 12 + currentWorld, starsEarned);
   writeByte(saveData, 15 + currentWorld * 7 + selectedLevel, coinsEarned);
   // Advances to the next level and saves it as the level in progress. The highest level reached
   // is raised, and finishing all seven levels unlocks the next world for worlds 0 and 1.
   selectedLevel++;
   writeByte(saveData, 3, currentWorld);
   writeByte(saveData, 9 + currentWorld, selectedLevel);
   if (readByte(saveData, 6 + currentWorld) < selectedLevel) {
    writeByte(saveData, 6 + currentWorld, selectedLevel);
   }
   if (selectedLevel >= 7) {
    if (currentWorld == 0) {
     writeByte(saveData, 4, 1);
    } else if (currentWorld == 1) {
     writeByte(saveData, 5, 1);
    }
   }
   saveGame(true);
  }
  if (backgroundImage == null) {
   loadIntroAssets(0);
   playMusicByIndex(2, 1);
   return;
  }
  graphics.drawImage(backgroundImage, 0, 0, 0);
  banks[2].paintAnimFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
  font.currentSheet = 0;
  for (int idx = 0; idx < 4; idx++) {
   if (frameCounter > 10 * idx) {
    font.drawString(graphics, getText(0, 65 + idx), 30, 100 + 20 * idx, 6);
   }
  }
  int total = scoreBaseByWorld[currentWorld];
  int defeated = stats[0];
  if (frameCounter > 0) {
   font.drawString(graphics, "" + defeated, 210, 100, 10);
   total += defeated * scoreMultiplier[currentWorld];
  }
  if (frameCounter > 10) {
   int restarts = stats[1];
   font.drawString(graphics, "" + restarts, 210, 120, 10);
  }
  if (frameCounter > 20) {
   int gems = stats[3];
   font.drawString(graphics, gems + "/" + GameObject.totalCollectibles, 210, 140, 10);
   total += gems * scoreMultiplier[currentWorld];
  }
  if (frameCounter > 30) {
   int timeSec = stats[2] / 1000;
   int timeBonus = 0;
   if (timeSec < 180) {
    timeBonus = timeBonusUnder3Min[currentWorld];
   } else if (timeSec < 300) {
    timeBonus = timeBonusUnder5Min[currentWorld];
   } else if (timeSec < 600) {
    timeBonus = timeBonusUnder10Min[currentWorld];
   }
   // Formats minutes and seconds: 125 s becomes 2'05".
   String timeText = timeSec / 60 + "'";
   int secs;
   if ((secs = timeSec % 60) < 0) {
    secs = -secs;
   }
   if (secs < 10) {
    timeText = timeText + "0";
   }
   font.drawString(graphics, timeText + secs + "\"", 211, 160, 10);
   total += timeBonus;
  }
  font.drawString(graphics, getText(0, 70), 30, 220, 6);
  font.drawString(graphics, "" + total, 210, 220, 10);
  if (frameCounter % 10 < 5) {
   font.drawString(graphics, getText(0, 9), 120, 280, 17);
  }
  if (isKeyJustPressed(262144)) {
   // Continue goes to the next level while levels remain. After the last one it goes to the store
   // prompt when the store is available, otherwise to the menu.
   if (selectedLevel < 7) {
    setGameState(9);
    return;
   }
   if (PlatformBilling.isAvailable()) {
    setGameState(27);
    return;
   }
   setGameState(2);
   return;
  }
  if (isKeyJustPressed(131072)) {
   stopMusic();
   menuCursor = 0;
   if (!PlatformBilling.isAvailable() || selectedLevel >= 7) {
    setGameState(2);
   }
  }
 }

 /**
  * A 2-pixel bar 120 px wide: value 25 of 50 fills 60 px. The percentage is hidden on the boot
  * screen.
  */
 private static void drawProgressBar(int value, int max) {
  graphics.setClip(60, 265, 120, 55);
  graphics.setColor(4737096);
  graphics.fillRect(60, 265, 120, 2);
  if (value > 0) {
   graphics.setColor(16711680);
   graphics.fillRect(60, 265, value * 120 / max, 2);
  }
  if (gameState != 1) {
   font.drawString(graphics, "" + value * 100 / max + "%", 120, 275, 17);
  }
 }

 private static void drawLoadingScreen() {
  graphics.setClip(0, 0, 240, 320);
  graphics.setColor(0);
  graphics.fillRect(0, 0, 240, 320);
  font.drawString(graphics, getText(0, 10) + " " + (selectedLevel + 1), 120, 106, 17);
  font.drawParagraph(graphics, getText(2, 0 + selectedLevel), 120, 160, 17);
  if (frameCounter <= 71) {
   drawProgressBar(frameCounter, 71);
   return;
  }
  if (frameCounter % 10 < 5) {
   font.drawString(graphics, getText(0, 9), 120, 265, 17);
  }
 }

 /**
  * loadStageAssets runs one step per frame using frameCounter as the step number and returns true
  * from step 71. The level then starts on the next confirm key.
  */
 private static void updateLevelLoading() {
  drawLoadingScreen();
  if (loadStageAssets(frameCounter) && isKeyJustPressed(65568)) {
   writeShort(GameObject.checkpointData, 0, (short) 0);
   resetPlayerStats();
   resetCamera();
   createHudSprites();
   setGameState(8);
   needsRedraw = true;
  }
  System.gc();
 }

 private static void drawMainMenu() {
  int combo;
  if ((combo = detectKeyCombo()) == 0) {
   allLevelsUnlocked = !allLevelsUnlocked;
  } else if (combo == 1) {
   GameObject.invincible = !GameObject.invincible;
  }
  graphics.setClip(0, 0, 240, 320);
  if (backgroundImage == null) {
   loadIntroAssets(0);
  }
  graphics.drawImage(backgroundImage, 0, 0, 0);
  banks[2].paintAnimFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
  showMenu(menuId);
  if (infoOpen) {
   drawInfoPanel();
  } else {
   // The level list (menu 2) has only unlockedCount entries, not its row length.
   moveMenuCursor(menuId == 2 ? unlockedCount : menuItems[menuId].length);
   if (showingMessage) {
    showingMessage = false;
   }
  }
  if (pendingMusicStart) {
   pendingMusicStart = false;
   playMusicByIndex(0, 1);
  }
  handleMenuInput(menuId);
 }

 /**
  * Saves the current screen, menu and cursor and resets the cursor. The stacks hold eight levels.
  */
 private static void pushMenuState() {
  stackTop++;
  stateStack[stackTop] = gameState;
  menuStack[stackTop] = menuId;
  cursorStack[stackTop] = menuCursor;
  menuCursor = 0;
 }

 /**
  * Sets gameState directly rather than through setGameState, so none of the entry side effects
  * run. The level list's unlockedCount is refreshed from the save.
  */
 private static void popMenuState() {
  gameState = stateStack[stackTop];
  menuId = menuStack[stackTop];
  menuCursor = cursorStack[stackTop];
  stackTop--;
  if (menuId == 2 && unlockedCount < 7) {
   unlockedCount = readByte(saveData, 6 + currentWorld) + 1;
  }
 }

 private static void resetMenuStack() {
  stackTop = -1;
 }

 /**
  * Applies the selected entry. With the confirm box open, key -7 closes it and key -6 carries out
  * exit, restart, quit to menu, erase save or restart world. Otherwise -7 goes back and 327712
  * (-6, -5 or 5) activates the entry.
  */
 private static void handleMenuInput(int menu) {
  if (infoOpen) {
   if (isKeyJustPressed(131072)) {
    infoOpen = false;
    frameCounter = 0;
   } else if (isKeyJustPressed(262144)) {
    playSound(9);
    infoOpen = false;
    // Action 8 sets state 11 directly, which ends the run() loop.
    if (menuItems[menu][menuCursor] == 8) {
     stopMusic();
     gameState = 11;
    } else if (menuItems[menu][menuCursor] == 12) {
     startLevel(false);
    } else if (menuItems[menu][menuCursor] == 0) {
     resetLevel();
     setGameState(2);
    } else if (menuItems[menu][menuCursor] == 75) {
     resetSave();
    } else if (menuItems[menu][menuCursor] == 32 || menuItems[menu][menuCursor] == 33 || menuItems[menu][menuCursor] == 34) {
     // Restarting a world clears its level progress, stars, coins and collected counts before
     // starting level 0.
     pushMenuState();
     writeByte(saveData, 6 + currentWorld, 0);
     writeByte(saveData, 9 + currentWorld, 0);
     writeByte(saveData, 12 + currentWorld, 0);
     for (int idx = 0; idx < 7; idx++) {
      writeByte(saveData, 15 + currentWorld * 7 + idx, 0);
      writeShort(saveData, 92 + currentWorld * 7 * 2 + idx * 2, (short) 0);
     }
     saveGame(true);
     startLevelIntro(0);
    }
   }
  } else if (isKeyJustPressed(131072)) {
   // Going back pops the submenus 2, 4, 5, 6 and 7, and resumes play from the pause menu (1).
   // Leaving the option menus also saves the sound setting.
   if (menu != 2 && menu != 7 && menu != 5 && menu != 6 && menu != 4) {
    if (menu == 1) {
     setGameState(8);
     startLevelMusic();
    }
   } else {
    popMenuState();
    if (menu != 5 && menu != 4) {
     if (menu == 6) {
      writeByte(saveData, 2, soundOn ? 0 : 1);
      saveGame(true);
     }
    } else {
     writeByte(saveData, 2, soundOn ? 0 : 1);
     saveGame(true);
     if (readByte(saveData, 9 + readByte(saveData, 3)) != 0 && readByte(saveData, 9 + readByte(saveData, 3)) < 7) {
      menuId = 3;
     } else {
      menuId = 0;
      if (menu == 4) {
       menuCursor = 0;
      }
     }
     if (menu == 5) {
      playMusicByIndex(0, 1);
     }
    }
   }
  } else if (isKeyJustPressed(327712)) {
   // In the level list the cursor is the level number, and the level text screen starts for it.
   if (menu == 2) {
    playSound(9);
    int savedCursor = menuCursor;
    clearInput();
    pushMenuState();
    startLevelIntro(savedCursor);
    return;
   }
   System.out.println("s_menus[menuid][s_menuPos]: " + menuItems[menu][menuCursor]);
   switch (menuItems[menu][menuCursor]) {
    case 0:
     infoOpen = true;
     showDialog(-2);
     break;
    case 1:
     pushMenuState();
     menuCursor = 0;
     menuId = 4;
     levelSelectMode = false;
     break;
    case 2:
     pushMenuState();
     currentWorld = readByte(saveData, 3);
     startLevelIntro(readByte(saveData, 9 + currentWorld));
     break;
    case 3:
     pushMenuState();
     menuCursor = 0;
     menuId = 4;
     levelSelectMode = true;
     break;
    case 4:
     pushMenuState();
     menuCursor = 0;
     menuId = gameState == 14 ? 6 : 5;
     break;
    case 5:
     pushMenuState();
     setGameState(4);
     showDialog(-1);
     menuCursor = 0;
     scoreWorld = 0;
     break;
    case 6:
     pushMenuState();
     menuCursor = 0;
     menuId = 7;
     break;
    case 7:
     pushMenuState();
     setGameState(6);
     showDialog(-1);
     break;
    case 8:
     infoOpen = true;
     showDialog(-2);
     break;
    case 11:
     setGameState(8);
     break;
    case 12:
     infoOpen = true;
     showDialog(-2);
     break;
    case 24: {
     int sel;
     // Sub-option 0 of the toggle means on. Turning music on plays effect 12 as a sample, and
     // turning it off also clears the queued track.
     if ((sel = SoftKeyMenu.getSubOptionIndex(SoftKeyMenu.getSelectedIndex())) == 0 && !bgmOn) {
      bgmOn = true;
      playSound(12);
     } else if (sel != 0) {
      bgmOn = false;
     }
     frameCounter = 0;
     if (!bgmOn) {
      stopMusic();
      queuedTrack = -1;
     }
     break;
    }
    case 27:
    case 31:
    case 82:
     System.out.println("IGP.IsAvailable(): " + PlatformBilling.isAvailable());
     if (PlatformBilling.isAvailable()) {
      setOption(0);
      pushMenuState();
      setGameState(7);
      if (getText(0, 84).equals("RU")) {
       PlatformBilling.open(" ", 0);
       break;
      }
      PlatformBilling.open(getText(0, 26) + "...", 0);
     }
     break;
    case 32:
    case 33:
    case 34:
     // The cursor is the world index, and worlds 1 and 2 need their unlock byte. With
     // levelSelectMode the level list opens; otherwise a world with progress asks for confirmation
     // before starting over.
     currentWorld = menuCursor;
     if (currentWorld == 1 && readByte(saveData, 4) == 0) {
      return;
     }
     if (currentWorld == 2 && readByte(saveData, 5) == 0) {
      return;
     }
     if (levelSelectMode) {
      if (allLevelsUnlocked) {
       unlockedCount = 7;
      } else {
       unlockedCount = readByte(saveData, 6 + currentWorld) + 1;
       if (unlockedCount > 7) {
        unlockedCount = 7;
       }
      }
      pushMenuState();
      menuCursor = 0;
      menuId = 2;
      break;
     }
     if (readByte(saveData, 6 + currentWorld) > 0) {
      infoOpen = true;
      showingMessage = true;
      showDialog(-2);
      break;
     }
     pushMenuState();
     startLevelIntro(0);
     break;
    case 44:
    case 45:
     menuSubIndex = menuCursor;
     pushMenuState();
     setGameState(5);
     showDialog(-1);
     menuCursor = 0;
     break;
    case 75:
     infoOpen = true;
     showDialog(-2);
     break;
    case 80:
     soundOn = !soundOn;
     frameCounter = 0;
     break;
    case 83:
     if (PlatformBilling.hasExtraOffer()) {
      pushMenuState();
      setGameState(7);
      PlatformBilling.openExtraOffer();
     }
     break;
    default:
     break;
   }
  }
  needsRedraw = true;
 }

 /**
  * Drops intro images, stops music and opens the level's text screen (state 20). Confirming there
  * starts the staged load.
  */
 private static void startLevelIntro(int level) {
  backgroundImage = null;
  overlayImage = null;
  selectedLevel = level;
  stopMusic();
  setGameState(20);
 }

 /**
  * Allocates the 42 bank slots used by every later load, sets up the store for a 240 x 320 screen
  * and starts the boot load.
  */
 private static void initGame() throws Exception {
  banks = new SpriteBank[42];
  PlatformBilling.init(GloftPOPZ.instance, GloftPOPZ.gameScreen, 240, 320);
  setGameState(1);
 }

 /**
  * The four HUD pieces are type -100 objects animated from UI bank 2. The coin piece starts at x
  * 273 and slides to 197 when companion mode is shown.
  */
 private static void createHudSprites() {
  leftHud = new GameObject();
  leftHud.type = -100;
  leftHud.bank = banks[2];
  leftHud.setState(7);
  leftHud.posX = 0;
  leftHud.posY = 0;
  rightHud = new GameObject();
  rightHud.type = -100;
  rightHud.bank = banks[2];
  rightHud.setState(8);
  rightHud.posX = 96;
  rightHud.posY = 80;
  coinHud = new GameObject();
  coinHud.type = -100;
  coinHud.bank = banks[2];
  coinHud.setState(14);
  coinHud.posX = 273;
  coinHud.posY = 278;
  scoreHud = new GameObject();
  scoreHud.type = -100;
  scoreHud.bank = banks[2];
  scoreHud.setState(13);
  scoreHud.posX = 176;
  scoreHud.posY = 259;
  createSparkSprite();
  needsRedraw = true;
 }

 /**
  * Shows the toast in the bottom strip. A positive timer counts down and clears the text at 0, and
  * a negative timer keeps it shown.
  */
 private static void drawToast() {
  if (toastText != null && toastTimer != 0) {
   graphics.setColor(0);
   graphics.fillRect(0, 280, 240, 40);
   font.drawParagraph(graphics, toastText, 120, 282, 17);
   if (toastTimer > 0) {
    toastTimer--;
   }
   if (toastTimer == 0) {
    toastText = null;
   }
   needsRedraw = true;
  }
 }

 /**
  * Redraws the HUD only when needsRedraw is set or the swap sequence is running; otherwise only
  * the companion coin HUD animates. needsRedraw stays set while the bar fills, flashes or drains,
  * and is cleared once the bar shows the health.
  */
 private static void drawHudBar() {
  if (cutsceneTimer <= 0 && !needsRedraw) {
   if (GameObject.companionMode) {
    coinHud.animate(0, 0);
    coinHud.render();
   }
   return;
  }
  int hudOffsetY = 0;
  graphics.setClip(0, 0, 240, 47);
  graphics.setColor(741499);
  graphics.fillRect(0, 5, 240, 17);
  graphics.setColor(741499);
  graphics.fillRect(0, 0, 240, 5);
  graphics.fillRect(0, 22, 240, 25);
  graphics.setClip(0, 0, 240, 320);
  boolean companionBar;
  if (cutsceneTimer > 0) {
   // The swap sequence counts from 27 and holds at 7 until a confirm key sets it to 6. The banner
   // starts at x 300 and moves 30 px per frame outside the 20 to 7 window, while the coin piece
   // slides 4 px per frame above 7.
   if (cutsceneTimer == 27) {
    swapBannerX = 300;
   }
   if (cutsceneTimer != 7) {
    cutsceneTimer--;
   }
   if (GameObject.companionMode) {
    rightHud.setState(9);
    if (cutsceneTimer > 7) {
     coinHud.posX -= 4;
    }
   } else {
    rightHud.setState(8);
    if (cutsceneTimer > 7) {
     coinHud.posX += 4;
    }
   }
   drawDialogBox(0, 102, 240, 48);
   if (cutsceneTimer > 20 || cutsceneTimer < 7) {
    swapBannerX -= 30;
   }
   font.drawString(graphics, getText(0, GameObject.companionMode ? 72 : 73), swapBannerX, 120, 17);
   if (cutsceneTimer <= 20 && cutsceneTimer >= 7 && frameCounter % 4 != 0) {
    font.currentSheet = 0;
    font.drawWrapped(graphics, getText(0, 37), 120, 270, 240, 0, 0, 17, 0);
    font.currentSheet = 0;
   }
   if (cutsceneTimer == 17) {
    if (GameObject.companionMode) {
     leftHud.setState(12);
    } else {
     leftHud.setState(7);
    }
   }
   // HUD offset: from 27 to 18 it slides up, (22 - 27) * 5 = -25 at 22, and from 17 to 8 it comes
   // back, (12 - 7) * -5 = -25 at 12. At 17 it reaches -50, the frame in which the left icon
   // changes and the bar owner flips.
   if (cutsceneTimer > 17) {
    hudOffsetY = (cutsceneTimer - 27) * 5;
   } else if (cutsceneTimer > 7) {
    hudOffsetY = (cutsceneTimer - 7) * -5;
   } else {
    hudOffsetY = 0;
   }
   if (cutsceneTimer < 22 && isKeyJustPressed(65568)) {
    if (cutsceneTimer >= 6) {
     cutsceneTimer = 6;
    }
    if (GameObject.companionMode) {
     coinHud.posX = 197;
     coinHud.posY = 278;
     leftHud.setState(12);
    } else {
     leftHud.setState(7);
    }
   }
   if (cutsceneTimer >= 17) {
    companionBar = !GameObject.companionMode;
   } else {
    companionBar = GameObject.companionMode;
   }
  } else {
   companionBar = GameObject.companionMode;
   if (GameObject.companionMode) {
    coinHud.posX = 197;
    coinHud.posY = 278;
   } else {
    coinHud.posX = 273;
    coinHud.posY = 278;
   }
  }
  leftHud.posY += hudOffsetY;
  leftHud.animate(0, 0);
  leftHud.render();
  leftHud.posY -= hudOffsetY;
  coinHud.animate(0, 0);
  coinHud.render();
  if (companionBar) {
   needsRedraw = false;
   graphics.setColor(0);
   graphics.fillRect(45, 20 + hudOffsetY, 71, 4);
   // Companion health maps onto 71 px: 75 gives 35. Any positive health shows at least one pixel.
   int barW = companion.health <= 0 ? 0 : companion.health * 71 / 150 == 0 ? 1 : companion.health * 71 / 150;
   graphics.setColor(15289387);
   graphics.fillRect(45, 20 + hudOffsetY, barW, 1);
   graphics.setColor(16751710);
   graphics.fillRect(45, 20 + hudOffsetY + 1, barW, 1);
   graphics.setColor(9188641);
   graphics.fillRect(45, 20 + hudOffsetY + 2, barW, 1);
   graphics.setColor(14896935);
   graphics.fillRect(45, 20 + hudOffsetY + 3, barW, 1);
  } else {
   graphics.setColor(0);
   graphics.fillRect(48, 21 + hudOffsetY, barMaxWidth, 4);
   // While flashing, the bar shows health + 12 - barFlashTimer and so grows by one unit a frame.
   // While draining it shows health - barDrainTimer and so rises back to the current health. Each
   // row uses barWidth / barMaxWidth as its scale.
   if (barFlashTimer > 0) {
    graphics.setColor(15289387);
    graphics.fillRect(48, 21 + hudOffsetY, (player.health + 12 - barFlashTimer) * barWidth / barMaxWidth, 1);
    graphics.setColor(16751710);
    graphics.fillRect(48, 21 + hudOffsetY + 1, (player.health + 12 - barFlashTimer) * barWidth / barMaxWidth, 1);
    graphics.setColor(9188641);
    graphics.fillRect(48, 21 + hudOffsetY + 2, (player.health + 12 - barFlashTimer) * barWidth / barMaxWidth, 1);
    graphics.setColor(14896935);
    graphics.fillRect(48, 21 + hudOffsetY + 3, (player.health + 12 - barFlashTimer) * barWidth / barMaxWidth, 1);
    barFlashTimer--;
   } else if (barDrainTimer > 0) {
    graphics.setColor(15289387);
    graphics.fillRect(48, 21 + hudOffsetY, (player.health - barDrainTimer) * barWidth / barMaxWidth, 1);
    graphics.setColor(16751710);
    graphics.fillRect(48, 21 + hudOffsetY + 1, (player.health - barDrainTimer) * barWidth / barMaxWidth, 1);
    graphics.setColor(9188641);
    graphics.fillRect(48, 21 + hudOffsetY + 2, (player.health - barDrainTimer) * barWidth / barMaxWidth, 1);
    graphics.setColor(14896935);
    graphics.fillRect(48, 21 + hudOffsetY + 3, (player.health - barDrainTimer) * barWidth / barMaxWidth, 1);
    barDrainTimer--;
   } else {
    if (player.pendingDamage <= 0 && barFlashTimer <= 0 && barDrainTimer <= 0) {
     needsRedraw = false;
    }
    int barW = player.health <= 0 ? 0 : player.health * barWidth / barMaxWidth == 0 ? 1 : player.health * barWidth / barMaxWidth;
    graphics.setColor(15289387);
    graphics.fillRect(48, 21 + hudOffsetY, barW, 1);
    graphics.setColor(16751710);
    graphics.fillRect(48, 21 + hudOffsetY + 1, barW, 1);
    graphics.setColor(9188641);
    graphics.fillRect(48, 21 + hudOffsetY + 2, barW, 1);
    graphics.setColor(14896935);
    graphics.fillRect(48, 21 + hudOffsetY + 3, barW, 1);
   }
  }
  drawToast();
  graphics.setClip(0, 0, 240, 320);
  font.drawString(graphics, "" + stats[3], 209, 25 + hudOffsetY, 20);
  if (spareFlag) {
   spareFlag = false;
   needsRedraw = false;
  }
 }

 /**
  * The spark uses bank 6, which loadStageAssets loads at step 55.
  */
 private static void createSparkSprite() {
  sparkSprite = new GameObject();
  sparkSprite.bank = getBank(6);
 }

 /**
  * The spark sits at the screen centre in world coordinates. When a state 0 to 2 animation ends it
  * moves to 6 + upgradeStep and advances the step. When a state 6 to 8 animation ends it moves to
  * 3 + upgradeStep, whose end returns to gameplay.
  */
 private static void updateSparkSprite() {
  sparkSprite.posX = 120 + cameraX;
  sparkSprite.posY = 160 + cameraY;
  sparkSprite.draw();
  switch (sparkSprite.state) {
   case 0:
   case 1:
   case 2:
    if (sparkSprite.isAnimDone()) {
     sparkSprite.setState(6 + upgradeStep);
     upgradeStep++;
     return;
    }
    break;
   case 3:
   case 4:
   case 5:
    if (sparkSprite.isAnimDone()) {
     setGameState(8);
    }
    break;
   case 6:
   case 7:
   case 8:
    if (sparkSprite.isAnimDone()) {
     // At step 3 the bar maximum grows by 12 (never past 105) with a 12-frame flash, and step 88
     // marks the refill phase. That phase draws lines from the spark to the bar end, widening
     // barWidth each frame until the flash ends, then fills health and resets the step.
     if (upgradeStep == 3) {
      if (barMaxWidth <= 93) {
       barMaxWidth += 12;
       barFlashTimer = 12;
      }
      upgradeStep = 88;
      return;
     }
     if (upgradeStep == 88) {
      needsRedraw = true;
      graphics.setColor(16305415);
      graphics.drawLine(sparkSprite.rect[0] - cameraX, sparkSprite.rect[1] - cameraY,
       46 + (player.health + 12 - barFlashTimer) * barWidth / barMaxWidth, 23);
      graphics.setColor(15963916);
      graphics.drawLine(sparkSprite.rect[0] - 1 - cameraX, sparkSprite.rect[1] - cameraY,
       45 + (player.health + 12 - barFlashTimer) * barWidth / barMaxWidth, 23);
      graphics.drawLine(sparkSprite.rect[0] + 1 - cameraX, sparkSprite.rect[1] - cameraY,
       47 + (player.health + 12 - barFlashTimer) * barWidth / barMaxWidth, 23);
      if (barFlashTimer <= 0) {
       player.health = barMaxWidth;
       upgradeStep = 0;
       return;
      }
      barWidth++;
      return;
     }
     sparkSprite.setState(3 + upgradeStep);
     return;
    }
    break;
   default:
    break;
  }
 }

 /**
  * Type 18 gets a 30 x 3 bar 50 px above it, bosses a 200 x 5 bar at the bottom, and type 26 none.
  * Above half health it is green, otherwise it alternates two colours every 4 frames.
  */
 private static void drawEnemyHealth(GameObject sprite) {
  int x = 0;
  int w = 0;
  int h = 0;
  int maxHp = 0;
  int y = 0;
  if (sprite.type == 18) {
   w = 30;
   h = 3;
   x = sprite.posX - cameraX - 15;
   maxHp = GameObject.enemyMaxHp[currentWorld];
   y = sprite.posY - 50 - cameraY;
  } else {
   if (sprite.type == 26) {
    return;
   }
   if (sprite.type == 38) {
    w = 200;
    h = 5;
    x = 20;
    if (sprite.variant == 0) {
     maxHp = GameObject.bossMaxHp[currentWorld];
    } else {
     maxHp = GameObject.bossMaxHpAlt[currentWorld];
    }
    y = 295;
   } else if (sprite.type == 50) {
    w = 200;
    h = 5;
    x = 20;
    maxHp = GameObject.finalBossMaxHp[currentWorld];
    y = 295;
   }
  }
  graphics.setColor(16777215);
  graphics.drawRect(x, y, w + 1, h);
  int fillW = sprite.health * w / maxHp;
  int fillColor;
  if (sprite.health > maxHp >> 1) {
   fillColor = 65280;
  } else {
   fillColor = frameCounter / 4 % 2 == 0 ? 8978312 : 16746632;
  }
  graphics.setColor(fillColor);
  graphics.fillRect(x + 1, y + 1, fillW, h - 1);
 }

 /**
  * Called with stages 0 to 3. Stage 0 reads the two tile banks from /11, stage 1 closes the file
  * and forces a full redraw, stage 2 builds the images and frees the raw data, and stage 3 only
  * collects garbage.
  */
 private static void loadTileSheets(int stage) throws Exception {
  if (stage == 0) {
   openResource("/11");
   // levelTileBanks and levelTilePalettes hold three entries per level; only the first two are
   // read here.
   tileBanks[0] = loadBank(levelTileBanks[selectedLevel * 3 + 0]);
   tileBanks[1] = loadBank(levelTileBanks[selectedLevel * 3 + 1]);
  } else if (stage == 1) {
   fullRedraw = true;
   closeResource();
  } else if (stage == 2) {
   byte palette0 = levelTilePalettes[selectedLevel * 3 + 0];
   tileBanks[0].currentSheet = palette0;
   tileBanks[0].buildImages(palette0, 0, -1, -1);
   tileBanks[0].freeRawData();
   byte palette1 = levelTilePalettes[selectedLevel * 3 + 1];
   tileBanks[1].currentSheet = palette1;
   tileBanks[1].buildImages(palette1, 0, -1, -1);
   tileBanks[1].freeRawData();
  }
  System.gc();
 }

 private static void collectGarbage() {
  System.gc();
 }

 /**
  * 264 x 312 is 11 x 13 tiles, enough for a 240 x 273 view at any sub-tile offset. It is used as a
  * wrapping buffer so scrolling only redraws new tile rows and columns.
  */
 private static void createOffscreen() {
  if (offscreen == null) {
   offscreen = Image.createImage(264, 312);
  }
  if (offscreenGraphics == null) {
   offscreenGraphics = offscreen.getGraphics();
  }
  fullRedraw = true;
 }

 /**
  * Finds the visible tile range, draws only the columns and rows that came into view, and falls
  * back to a full redraw when the new range does not overlap the old one. At px 100 the range is
  * columns 4 to 14.
  */
 private static void updateTileView(int px, int py) {
  // Shifting a negative py down by one tile makes the division round toward minus infinity: -10
  // becomes -34 / 24 = -1.
  if (py < 0) {
   py -= 24;
  }
  int tx0;
  int tx1 = tx0 = px / 24;
  int tx2;
  int tx3 = tx2 = (px + 240 - 1) / 24;
  int ty0 = py / 24;
  int ty1 = (py + 273 - 1) / 24;
  if (py < 0) {
   py += 24;
  }
  if (tx0 < 0) {
   tx0 = 0;
   tx1 = 0;
  } else if (tx0 > tileCols - 1) {
   tx1 = tx0 = tileCols - 1;
  }
  if (ty0 < 0) {
   ty0 = 0;
  } else if (ty0 > tileRows - 1) {
   ty0 = tileRows - 1;
  }
  if (!fullRedraw && (tx0 != viewTileX0 || tx2 != viewTileX1)) {
   if (tx2 >= viewTileX0 && tx0 <= viewTileX1) {
    if (tx0 < viewTileX0) {
     // The vertical pass below uses tx1 to tx3, narrowed to the old column range, so corner tiles
     // already drawn by the horizontal pass are not drawn twice.
     tx1 = viewTileX0;
     drawTileRegion(tx0, ty0, viewTileX0 - 1, ty1);
    } else if (tx2 > viewTileX1) {
     tx3 = viewTileX1;
     drawTileRegion(viewTileX1 + 1, ty0, tx2, ty1);
    }
   } else {
    fullRedraw = true;
   }
  }
  if (!fullRedraw && (ty0 != viewTileY0 || ty1 != viewTileY1)) {
   if (ty1 >= viewTileY0 && ty0 <= viewTileY1) {
    if (ty0 < viewTileY0) {
     drawTileRegion(tx1, ty0, tx3, viewTileY0 - 1);
    } else if (ty1 > viewTileY1) {
     drawTileRegion(tx1, viewTileY1 + 1, tx3, ty1);
    }
   } else {
    fullRedraw = true;
   }
  }
  if (fullRedraw) {
   fullRedraw = false;
   drawTileRegion(tx0, ty0, tx2, ty1);
  }
  viewTileX0 = tx0;
  viewTileY0 = ty0;
  viewTileX1 = tx2;
  viewTileY1 = ty1;
  drawWrappedView(px, py);
 }

 /**
  * Each tile goes to its wrapped cell in the buffer: column 12 lands at 12 % 11 = 1, x 24.
  */
 private static void drawTileRegion(int tx0, int ty0, int tx1, int ty1) {
  offscreenGraphics.setClip(0, 0, 264, 312);
  for (int row = ty0; row <= ty1; row++) {
   int ry = row % 13;
   for (int col = tx0; col <= tx1; col++) {
    int rx = col % 11;
    drawTile(offscreenGraphics, rx * 24, ry * 24, col + row * tileCols);
   }
  }
 }

 /**
  * Copies the view out of the wrapping buffer in up to four pieces. At vx 100 the left piece is
  * 164 px wide from buffer x 100 (100 + 164 = 264) and the right one 76 px from buffer x 0.
  */
 private static void drawWrappedView(int vx, int vy) {
  if (vy < 0) {
   vy = vy % 312 + 312;
  }
  int sx = vx % 264;
  int sy = vy % 312;
  int ex = (vx + 240) % 264;
  int ey = (vy + 273) % 312;
  if (ex > sx) {
   if (ey > sy) {
    blitRegion(sx, sy, 240, 273, 0, 47);
    return;
   }
   blitRegion(sx, sy, 240, 273 - ey, 0, 47);
   blitRegion(sx, 0, 240, ey, 0, 320 - ey);
   return;
  }
  if (ey > sy) {
   blitRegion(sx, sy, 240 - ex, 273, 0, 47);
   blitRegion(0, sy, ex, 273, 240 - ex, 47);
   return;
  }
  blitRegion(sx, sy, 240 - ex, 273 - ey, 0, 47);
  blitRegion(sx, 0, 240 - ex, ey, 0, 320 - ey);
  blitRegion(0, sy, ex, 273 - ey, 240 - ex, 47);
  blitRegion(0, 0, ex, ey, 240 - ex, 320 - ey);
 }

 /**
  * Clips to the destination rectangle and draws the whole buffer shifted so that (sx, sy) lands on
  * (dx, dy).
  */
 private static void blitRegion(int sx, int sy, int w, int h, int dx, int dy) {
  setClipRect(dx, dy, w, h);
  graphics.drawImage(offscreen, dx - sx, dy - sy, 0);
 }

 /**
  * Draws layer 1 and then layer 0 over it; frame 255 means no tile. For tile 5 the transform comes
  * from bits 5 and 4 of attribute byte 1. An index outside layer 1 stops both layers.
  */
 private static void drawTile(Graphics g, int x, int y, int tileIdx) {
  for (int sheet = 1; sheet >= 0; sheet--) {
   if (tileIdx < 0 || tileIdx >= tileSheetIdx[sheet].length) {
    return;
   }
   if ((tileSheetIdx[sheet][tileIdx] & 0xff) != 255) {
    int transform = 0;
    int idx = tileSheetIdx[sheet][tileIdx] & 0xff;
    int attrByte = tileSheetAttr[sheet][tileIdx >> 2] & 0xff;
    // two flip bits per tile, four tiles per attribute byte
    int attrBits = attrByte >> ((3 - (tileIdx & 3)) << 1) & 3;
    if (attrBits != 0) {
     if ((attrBits & 1) != 0) {
      transform = 1;
     }
     if ((attrBits & 2) != 0) {
      transform |= 2;
     }
    }
    tileBanks[sheet].drawFrame(g, idx, x, y, transform);
   }
  }
 }

 /**
  * recordIndex -98 marks an object not created from the level script. Freed slots are reused
  * last-in first-out, and a full pool drops the sprite.
  */
 public static void addSprite(GameObject sprite) {
  sprite.recordIndex = -98;
  if (freeSlotCount > 0) {
   sprites[freeSlots[--freeSlotCount]] = sprite;
   return;
  }
  if (spriteCount >= maxSprites) {
   return;
  }
  sprites[spriteCount++] = sprite;
 }

 /**
  * Marks the object's script record as removed, disposes it and frees the slot. spriteCount stays,
  * so loops must skip null entries.
  */
 public static void removeSprite(GameObject sprite) {
  if (sprite == null) {
   return;
  }
  for (int idx = 0; idx < spriteCount; idx++) {
   if (sprites[idx] == sprite) {
    if (sprite.recordIndex != -98) {
     spriteRecordFlags[sprite.recordIndex] = -99;
    }
    sprites[idx].dispose();
    sprites[idx] = null;
    freeSlots[freeSlotCount++] = idx;
    return;
   }
  }
 }

 /**
  * The player lives outside the pool, so it is checked first.
  */
 public static GameObject findSpriteById(int id) {
  if (player != null && player.id == id) {
   return player;
  }
  for (int idx = 0; idx < spriteCount; idx++) {
   if (sprites[idx] != null && sprites[idx].id == id) {
    return sprites[idx];
   }
  }
  return null;
 }

 private static void addEffect(GameObject sprite) {
  if (effectCount >= maxEffects) {
   return;
  }
  effects[effectCount++] = sprite;
 }

 private static void clearEffects() {
  for (int idx = 0; idx < effectCount; idx++) {
   effects[idx] = null;
  }
  effectCount = 0;
 }

 private static GameObject findEffectById(int id) {
  for (int idx = 0; idx < effectCount; idx++) {
   if (effects[idx] != null && effects[idx].id == id) {
    return effects[idx];
   }
  }
  return null;
 }

 /**
  * Record layout: state and frame as single bytes, x and y as little-endian shorts, then counter
  * and flags as 32-bit ints.
  */
 public static void saveSprite(GameObject sprite, int idx) {
  spriteRecords[idx * 14] = (byte) sprite.state;
  spriteRecords[idx * 14 + 1] = (byte) sprite.frame;
  writeShort(spriteRecords, idx * 14 + 2, (short) sprite.posX);
  writeShort(spriteRecords, idx * 14 + 4, (short) sprite.posY);
  writeInt(spriteRecords, idx * 14 + 6, sprite.counter);
  writeInt(spriteRecords, idx * 14 + 10, sprite.flags);
 }

 private static void loadSprite(GameObject sprite, int idx) {
  sprite.state = spriteRecords[idx * 14];
  sprite.frame = spriteRecords[idx * 14 + 1];
  sprite.posX = readShort(spriteRecords, idx * 14 + 2);
  sprite.posY = readShort(spriteRecords, idx * 14 + 4);
  sprite.counter = readInt(spriteRecords, idx * 14 + 6);
  sprite.flags = readInt(spriteRecords, idx * 14 + 10);
 }

 /**
  * Builds the level objects from the script. It restarts the stars and coins from the checkpoint
  * or the save and rebuilds each object in script order. On a restore each object takes its saved
  * record, so removed and moved objects come back as they were.
  */
 private static void loadLevel(boolean restore) {
  GameObject.loadCounter = 0;
  if (restore && readShort(GameObject.checkpointData, 0) != 0) {
   starsEarned = readByte(GameObject.checkpointData, 14);
   coinsEarned = readByte(GameObject.checkpointData, 15);
  } else {
   starsEarned = readByte(saveData, 12 + currentWorld);
   coinsEarned = readByte(saveData, 15 + currentWorld * 7 + selectedLevel);
  }
  // A script record is a count byte followed by that many little-endian shorts. More than 20
  // values would overflow record.
  short[] record = new short[20];
  int pos = 0;
  GameObject.resetGlobals();
  GameObject.objectCounter = 0;
  if (!restore) {
   GameObject.resetLevelState();
   for (int idx = 0; idx < maxSprites; idx++) {
    spriteRecordFlags[idx] = 0;
   }
   lastSpriteRecord = -1;
   lastSpriteRecordB = -1;
  }
  int recIdx = 0;
  GameObject.totalCollectibles = 0;
  while (pos < scriptBytes.length) {
   byte argCount = scriptBytes[pos++];
   for (int k = 0; k < argCount; k++) {
    record[k] = (short) ((scriptBytes[pos++] & 0xff) + (scriptBytes[pos++] << 8));
   }
   // Records that handleSpecialRecord consumes create no object and take no record index.
   if (GameObject.handleSpecialRecord(record, restore)) {
    continue;
   }
   GameObject sprite;
   if ((sprite = new GameObject(record)).type != 0) {
    sprite.recordIndex = recIdx++;
    if (restore && sprite.type != 49) {
     // A restored record whose first byte is -99 is skipped, so that object stays gone.
     if (spriteRecords[(recIdx - 1) * 14] == -99) {
      continue;
     }
     loadSprite(sprite, recIdx - 1);
     if (sprite.type == 30) {
      sprite.counter = 0;
     }
    } else {
     // Type 49 is always rebuilt fresh, but a nonzero saved counter comes back as counter 1 with
     // flag 0x10.
     if (sprite.type == 49 && restore && readInt(spriteRecords, (recIdx - 1) * 14 + 6) != 0) {
      sprite.counter = 1;
      sprite.flags |= 0x10;
     }
     saveSprite(sprite, recIdx - 1);
    }
   }
   // The first type-0 object becomes the player and is kept out of the pool. The first type-2
   // object becomes the companion.
   if (sprite.type == 0) {
    if (player == null) {
     player = sprite;
    }
    continue;
   }
   if (sprite.type == 2 && companion == null) {
    companion = sprite;
   }
   addSprite(sprite);
   sprites[spriteCount - 1].recordIndex = recIdx - 1;
  }
 }

 /**
  * Empties the pool and restores any tiles changed for a camera focus.
  */
 private static void clearLevel() {
  for (int idx = 0; idx < spriteCount; idx++) {
   if (sprites[idx] != null) {
    sprites[idx].dispose();
    sprites[idx] = null;
   }
  }
  spriteCount = 0;
  freeSlotCount = 0;
  player = null;
  companion = null;
  cameraFocus = null;
  toastText = null;
  undoFlush();
 }

 private static void loadFont() throws Exception {
  openResource("/1");
  font = loadBank(0);
  font.setCacheSlot(1);
  SpriteBank.initCache(1, 30);
  closeResource();
 }

 /**
  * Block 0 of the level file holds the object script and block 10 the cutscene data.
  */
 private static void loadLevelScript(int idx) throws Exception {
  openResource(levelPaths[idx]);
  byte[] objectScript = readBlock(0);
  byte[] animScript = readBlock(10);
  closeResource();
  scriptBytes = objectScript;
  loadAnimTable(animScript);
 }

 /**
  * Marks which sprite banks the script's object types need, so loadStageAssets loads only those.
  */
 private static void scanNeededBanks() {
  for (int idx = 0; idx < 42; idx++) {
   bankNeeded[idx] = 0;
  }
  short[] record = new short[20];
  int pos = 0;
  while (pos < scriptBytes.length) {
   byte argCount = scriptBytes[pos++];
   for (int k = 0; k < argCount; k++) {
    record[k] = (short) ((scriptBytes[pos++] & 0xff) + (scriptBytes[pos++] << 8));
   }
   if (record[0] < GameObject.typeToBank.length && GameObject.typeToBank[record[0]] != -1) {
    bankNeeded[GameObject.typeToBank[record[0]]] = 1;
   }
  }
 }

 public static void freeLevelBanks() {
  for (int idx = 0; idx < levelBankIds.length; idx++) {
   if (banks[levelBankIds[idx]] != null) {
    banks[levelBankIds[idx]].freeRawData();
    banks[levelBankIds[idx]] = null;
   }
  }
  for (int idx = 0; idx < SpriteBank.imageCache.length; idx++) {
   for (int k = 0; k < SpriteBank.imageCache[idx].length; k++) {
    SpriteBank.imageCache[idx][k] = null;
   }
  }
  System.gc();
 }

 /**
  * One loading step per frame, numbered by frameCounter. Steps 1 to 8 load text, buffer, map,
  * tiles and script, 9 opens /2, 10 to 51 load needed banks 0 to 41, and 55 to 67 load and build
  * fixed banks. Step 70 creates the objects and steps from 71 return true.
  */
 private static boolean loadStageAssets(int stage) {
  System.gc();
  try {
   if (stage == 1) {
    textTables[1] = null;
    openResource("/10");
    loadTextTable(3);
    loadTextTable(4 + selectedLevel);
    closeResource();
   } else if (stage == 2) {
    createOffscreen();
   } else if (stage == 3) {
    loadTileMap(selectedLevel);
   } else if (stage < 8) {
    loadTileSheets(stage - 4);
   } else if (stage == 8) {
    loadLevelScript(selectedLevel);
   } else if (stage == 9) {
    openResource("/2");
    scanNeededBanks();
   } else if (stage < 52) {
    int bankIdx;
    if ((bankIdx = stage - 10) != -1 && bankNeeded[bankIdx] == 1) {
     banks[bankIdx] = loadBank(bankIdx);
     if (bankIdx != 0 && bankIdx != 6 && bankIdx != 7) {
      banks[bankIdx].setCacheSlot(0);
     }
    }
   } else if (stage != 52 && stage != 53 && stage != 54) {
    if (stage == 55) {
     banks[6] = loadBank(6);
    } else if (stage != 56 && stage != 57) {
     if (stage == 58) {
      banks[12] = loadBank(12);
     } else if (stage == 59) {
      closeResource();
      SpriteBank.initCache(0, 60);
     } else if (stage != 60 && stage != 61) {
      if (stage == 62) {
       if (banks[0] != null) {
        banks[0].buildImages(0, 0, -1, -1);
        banks[0].freeRawData();
       }
      } else if (stage == 63) {
       if (banks[40] != null && (selectedLevel == 5 || selectedLevel == 6)) {
        banks[40].buildImages(0, 0, -1, -1);
        banks[40].freeRawData();
       }
       if (banks[33] != null && selectedLevel == 1) {
        banks[33].buildImages(0, 0, -1, -1);
        banks[33].freeRawData();
       }
      } else if (stage == 64) {
       banks[12].buildImages(0, 0, -1, -1);
       banks[12].freeRawData();
      } else if (stage != 65 && stage != 66) {
       if (stage == 67) {
        if (banks[28] != null && (selectedLevel == 4 || selectedLevel == 5 || selectedLevel == 6)) {
         banks[28].buildImages(0, 0, -1, -1);
         banks[28].freeRawData();
        }
       } else if (stage != 68) {
        if (stage == 70) {
         loadLevel(false);
         closeResource();
        } else if (stage >= 71) {
         return true;
        }
       }
      }
     }
    }
   }
   System.gc();
  } catch (Exception e) {
   e.printStackTrace();
  }
  return false;
 }

 /**
  * Releases everything a level holds except UI bank 2: objects, tiles, banks, caches, cutscenes,
  * level texts and camera limits.
  */
 private static void resetLevel() {
  clearLevel();
  scriptBytes = null;
  auxSprite = null;
  GameObject.resetGlobals();
  clearAnims();
  collectGarbage();
  clearTileMaps();
  GameObject.target = null;
  cameraFocus = null;
  pendingCameraY = 0;
  pendingCameraX = 0;
  bossMusic = 0;
  minCameraX = 0;
  maxCameraX = 0;
  minCameraY = 0;
  maxCameraY = 0;
  GameObject.eventActive = false;
  GameObject.eventTimer = 0;
  GameObject.eventArgA = 0;
  GameObject.eventArgB = 0;
  GameObject.eventArgC = 0;
  tileBanks[0] = null;
  tileBanks[1] = null;
  for (int idx = 0; idx < SpriteBank.imageCache[2].length; idx++) {
   SpriteBank.imageCache[2][idx] = null;
  }
  for (int idx = 0; idx < SpriteBank.imageCache[1].length; idx++) {
   SpriteBank.imageCache[1][idx] = null;
  }
  if (leftHud != null) {
   leftHud.bank = null;
   leftHud = null;
  }
  if (auxSprite != null) {
   auxSprite.bank = null;
   auxSprite = null;
  }
  for (int idx = 0; idx < 42; idx++) {
   if (banks[idx] != null && idx != 2) {
    banks[idx] = null;
   }
  }
  cameraVelX = 0;
  cameraVelY = 0;
  for (int idx = 0; idx < maxSprites; idx++) {
   if (sortedSprites[idx] != null) {
    sortedSprites[idx].bank = null;
    sortedSprites[idx] = null;
   }
  }
  for (int idx = 4; idx < 11; idx++) {
   clearTextTable(idx);
  }
  if (cameraTarget != null) {
   cameraTarget.bank = null;
  }
  cameraTarget = null;
  sparkSprite = null;
  GameObject.companionMode = false;
  cutsceneTimer = 0;
  escortTarget = null;
  SpriteBank.clearCache(0);
  System.gc();
 }

 /**
  * Starts or restarts the loaded level without reloading assets. On a restore the checkpoint gives
  * position at 2 and 4, facing at 6, stats at 8, 10 and 12 (seconds) and a restart is counted. A
  * fresh start clears the checkpoint flag at 0.
  */
 private static void startLevel(boolean restore) {
  GameObject.exitTriggered = false;
  GameObject.companionMode = false;
  GameObject.bossTriggered = false;
  stopMusic();
  clearLevel();
  loadLevel(restore);
  if (restore) {
   if (readShort(GameObject.checkpointData, 0) != 0) {
    player.posX = readShort(GameObject.checkpointData, 2);
    player.posY = readShort(GameObject.checkpointData, 4);
    player.resetPhysics();
    player.setState(0);
    player.facingLeft = readShort(GameObject.checkpointData, 6) == 1;
    stats[0] = readShort(GameObject.checkpointData, 8);
    stats[3] = readShort(GameObject.checkpointData, 10);
    stats[2] = readShort(GameObject.checkpointData, 12) * 1000;
   } else {
    resetStats();
   }
   addStat(1);
  } else {
   resetStats();
   writeShort(GameObject.checkpointData, 0, (short) 0);
  }
  resetPlayerStats();
  if (restore) {
   pendingAnim = -1;
  }
  GameObject.eventActive = false;
  GameObject.eventTimer = 0;
  GameObject.eventArgA = 0;
  GameObject.eventArgB = 0;
  GameObject.eventArgC = 0;
  minCameraX = 0;
  maxCameraX = 0;
  minCameraY = 0;
  maxCameraY = 0;
  resetAnimPointers();
  resetCamera();
  createHudSprites();
  flashTimer = 0;
  shakeAmount = 0;
  GameObject.target = null;
  cameraFocus = null;
  pendingCameraY = 0;
  pendingCameraX = 0;
  bossMusic = 0;
  cutsceneTimer = 0;
  escortTarget = null;
  setGameState(8);
  startLevelMusic();
 }

 /**
  * Each 3 stars add 12 to the bar maximum, and the remainder is the step of the next upgrade. With
  * 7 stars the maximum is 57 + 24 = 81 and upgradeStep is 1. Health is refilled.
  */
 private static void resetPlayerStats() {
  barMaxWidth = (byte) (57 + 12 * (starsEarned / 3));
  barWidth = barMaxWidth;
  upgradeStep = starsEarned % 3;
  player.health = barMaxWidth;
  barFlashTimer = 0;
  barDrainTimer = 0;
  pendingAnim = 0;
  GameObject.carrying = false;
  GameObject.carriedObject = null;
  GameObject.bossTriggered = false;
  GameObject.exitTriggered = false;
 }

 /**
  * The data block is followed by a block whose first two shorts give the map width and height.
  */
 private static byte[] readMapLayer(int idx) throws Exception {
  byte[] data = readBlock(idx);
  seekResource(idx + 1);
  mapWidth = readShortLE();
  mapHeight = readShortLE();
  return data;
 }

 private static byte[] readRaw(int idx) throws Exception {
  return readBlock(idx);
 }

 /**
  * The level file holds the map in block 1 and two tile layers with their frame blocks at 4 and 7
  * and attributes at 6 and 9. Cells of -1 in the map become 0.
  */
 private static void loadTileMap(int idx) throws Exception {
  openResource(levelPaths[idx]);
  tileData = readMapLayer(1);
  tileSheetIdx[0] = readMapLayer(4);
  tileSheetAttr[0] = readRaw(6);
  tileSheetIdx[1] = readMapLayer(7);
  tileSheetAttr[1] = readRaw(9);
  mapPixelWidth = mapWidth * 24;
  tileCols = mapWidth;
  tileRows = mapHeight;
  mapPixelHeight = mapHeight * 24;
  closeResource();
  for (int k = 0; k < tileData.length; k++) {
   if (tileData[k] == -1) {
    tileData[k] = 0;
   }
  }
  undoTop = -1;
 }

 private static void clearTileMaps() {
  tileSheetIdx[0] = null;
  tileSheetIdx[1] = null;
  tileSheetAttr[0] = null;
  tileSheetAttr[1] = null;
  tileData = null;
 }

 /**
  * Coordinates are in tiles. Cells left, right, above or below the map read as 20.
  */
 public static int getTile(int x, int y) {
  if (x >= 0 && x < mapWidth && y < mapHeight) {
   if (y < 0) {
    return 20;
   }
   return tileData[x + y * mapWidth];
  }
  return 20;
 }

 private static void loadSinTable() throws Exception {
  openResource("/12");
  seekResource(0);
  sinTable = new int[256];
  for (int idx = 0; idx < 256; idx++) {
   sinTable[idx] = readIntLE();
  }
  closeResource();
 }

 /**
  * 256 steps per full turn: 90 degrees gives index 64 and 45 gives 32. Negative angles are first
  * raised by 360.
  */
 public static int sinDegrees(int deg) {
  for (; deg < 0; deg += 360) {
  }
  return sinTable[deg % 360 * 256 / 360];
 }

 public static int cosDegrees(int deg) {
  return sinDegrees(90 - deg);
 }

 /**
  * Returns a value from lo up to hi - 1, for example lo 3, hi 7 gives 3 + r % 4. When hi equals lo
  * it returns hi.
  */
 public static int randomRange(int lo, int hi) {
  if (hi != lo) {
   int rnd;
   if ((rnd = random.nextInt()) < 0) {
    rnd *= -1;
   }
   return lo + rnd % (hi - lo);
  }
  return hi;
 }

 /**
  * Approximates the length as max + 3/8 of min using shifts. For (3, 4): 7 - 1 - 0 + 0 = 6,
  * against an exact 5.
  */
 public static int approxHypot(int a, int b) {
  if (a == 0 && b == 0) {
   return 0;
  }
  if (a < 0) {
   a = -a;
  }
  if (b < 0) {
   b = -b;
  }
  int small = a > b ? b : a;
  return a + b - (small >> 1) - (small >> 2) + (small >> 3);
 }

 private static SpriteBank loadBank(int idx) throws Exception {
  SpriteBank bank = new SpriteBank();
  bank.load(readBlock(idx), 0);
  return bank;
 }

 public static SpriteBank getBank(int idx) {
  return banks[idx];
 }

 private static void loadTextTable(int idx) throws Exception {
  parseTextTable(idx, readBlock(idx));
 }

 private static void clearTextTable(int idx) {
  unloadTextTable(idx);
 }

 /**
  * Block format: a 4-byte little-endian count, that many 2-byte lengths, then the string bytes in
  * order, each decoded with readUTF. Any read error leaves the table partly filled or unset.
  */
 private static void parseTextTable(int idx, byte[] bs) {
  if (bs == null) {
   return;
  }
  try {
   InputStream stream = new ByteArrayInputStream(bs);
   DataInputStream stream1 = new DataInputStream(stream);
   DataInputStream stream2 = null;
   int count;
   short[] lengths = new short[count = stream1.read() & 0xff | (stream1.read() & 0xff) << 8
    | ((stream1.read() & 0xff) << 16 | (stream1.read() & 0xff) << 24)];
   for (int k = 0; k < count; k++) {
    lengths[k] = (short) (stream1.read() & 0xff | (stream1.read() & 0xff) << 8);
   }
   textTables[idx] = new String[count];
   for (int k = 0; k < count; k++) {
    short len;
    byte[] raw = new byte[len = lengths[k]];
    byte[] utf = new byte[len + 2];
    stream1.read(raw, 0, len);
    // prefix the length so the bytes can be read back with readUTF
    utf[0] = (byte) (raw.length >> 8);
    utf[1] = (byte) raw.length;
    System.arraycopy(raw, 0, utf, 2, raw.length);
    stream = new ByteArrayInputStream(utf);
    stream2 = new DataInputStream(stream);
    textTables[idx][k] = stream2.readUTF();
   }
   stream1.close();
   stream.close();
   if (stream2 != null) {
    stream2.close();
   }
   return;
  } catch (Exception e) {
   return;
  }
 }

 private static void unloadTextTable(int idx) {
  textTables[idx] = null;
 }

 private static String getText(int table, int idx) {
  return textTables[table][idx];
 }

 /**
  * These helpers write and read little-endian values in place and return the index after the
  * written value.
  */
 static int writeByte(byte[] bs, int idx, int v) {
  bs[idx++] = (byte) v;
  return idx;
 }

 static int writeShort(byte[] bs, int idx, short s) {
  bs[idx++] = (byte) (s & 0xff);
  bs[idx++] = (byte) (s >>> 8 & 0xff);
  return idx;
 }

 private static int writeInt(byte[] bs, int idx, int v) {
  bs[idx++] = (byte) (v & 0xff);
  bs[idx++] = (byte) (v >>> 8 & 0xff);
  bs[idx++] = (byte) (v >>> 16 & 0xff);
  bs[idx++] = (byte) (v >>> 24 & 0xff);
  return idx;
 }

 static byte readByte(byte[] bs, int idx) {
  return bs[idx];
 }

 private static short readShort(byte[] bs, int idx) {
  return (short) (bs[idx++] & 0xff | (bs[idx] & 0xff) << 8);
 }

 private static int readInt(byte[] bs, int idx) {
  return bs[idx++] & 0xff | (bs[idx++] & 0xff) << 8 | (bs[idx++] & 0xff) << 16 | (bs[idx] & 0xff) << 24;
 }

 /**
  * Opening the path that is already current does nothing. closeResource keeps resourceBase, so a
  * later read reopens the stream through seekResource. The header gives the block count, chunk
  * count and the first block of each chunk.
  */
 private static void openResource(String path) throws Exception {
  if (resourceBase != null && path.compareTo(resourceBase) == 0) {
   return;
  }
  if (resourceStream != null) {
   closeResource();
  }
  resourceBase = path;
  resourceStream = openCompressed(resourceBase);
  resourceCount = (short) readShortLE();
  resourceChunks = (short) readShortLE();
  chunkOffsets = new short[resourceChunks];
  for (int k = 0; k < resourceChunks; k++) {
   chunkOffsets[k] = (short) readShortLE();
  }
  currentChunk = 0;
  readChunkTable();
 }

 /**
  * The block count of a chunk comes from the next chunk's first block, or from the total for the
  * last chunk. With starts 0 and 40 and 60 blocks, chunk 1 holds 20. count + 1 offsets give each
  * block's end.
  */
 private static void readChunkTable() throws Exception {
  int count;
  if (currentChunk == resourceChunks - 1) {
   count = resourceCount - chunkOffsets[currentChunk];
  } else {
   count = chunkOffsets[currentChunk + 1] - chunkOffsets[currentChunk];
  }
  resourceOffsets = new int[count + 1];
  for (int k = 0; k < count + 1; k++) {
   resourceOffsets[k] = readIntLE();
  }
 }

 private static void closeResource() throws Exception {
  if (resourceStream != null) {
   resourceStream.close();
   resourceStream = null;
  }
  resourcePos = 0;
  System.gc();
 }

 /**
  * Finds the chunk holding the block. Chunks after 0 live in files named path.N, and chunk 0 must
  * skip the header again after reopening. Each block starts with one byte that is skipped, so
  * offsets 100 and 150 give length 49.
  */
 private static int seekResource(int idx) throws Exception {
  int chunk;
  for (chunk = resourceChunks - 1; chunk >= 0 && chunkOffsets[chunk] > idx; chunk--) {
  }
  if (currentChunk != chunk) {
   currentChunk = chunk;
   closeResource();
   if (currentChunk == 0) {
    resourceStream = openCompressed(resourceBase);
    readShortLE();
    readShortLE();
    for (int k = 0; k < resourceChunks; k++) {
     readShortLE();
    }
   } else {
    resourceStream = openCompressed(resourceBase + "." + currentChunk);
   }
   readChunkTable();
  } else if (resourceStream == null) {
   if (currentChunk == 0) {
    resourceStream = openCompressed(resourceBase);
   } else {
    resourceStream = openCompressed(resourceBase + "." + currentChunk);
   }
  }
  int rel = idx - chunkOffsets[currentChunk];
  int off = resourceOffsets[rel];
  int len = resourceOffsets[rel + 1] - resourceOffsets[rel] - 1;
  seekTo(off);
  readUnsignedByte();
  return len;
 }

 /**
  * A block with no data (next offset equal to this one) returns null.
  */
 private static byte[] readBlock(int idx) throws Exception {
  int len;
  if ((len = seekResource(idx)) < 0) {
   return null;
  }
  byte[] bs;
  readFully(bs = new byte[len], 0, bs.length);
  return bs;
 }

 /**
  * The stream only moves forward, so seeking backwards reopens and decompresses the whole chunk
  * again.
  */
 private static void seekTo(int off) throws Exception {
  if (resourcePos == off) {
   return;
  }
  if (resourcePos > off) {
   closeResource();
   if (currentChunk == 0) {
    resourceStream = openCompressed(resourceBase);
   } else {
    resourceStream = openCompressed(resourceBase + "." + currentChunk);
   }
  } else {
   off -= resourcePos;
  }
  skipBytes(off);
 }

 private static void skipBytes(int n) throws Exception {
  if (n == 0) {
   return;
  }
  if (skipBuffer == null) {
   skipBuffer = new byte[256];
  }
  for (; n > 256; n -= 256) {
   readFully(skipBuffer, 0, 256);
  }
  if (n > 0) {
   readFully(skipBuffer, 0, n);
  }
 }

 private static int readUnsignedByte() throws Exception {
  int value;
  if ((value = resourceStream.read()) >= 0) {
   resourcePos++;
  }
  return value;
 }

 private static int readShortLE() throws Exception {
  return readUnsignedByte() & 0xff | (readUnsignedByte() & 0xff) << 8;
 }

 private static int readIntLE() throws Exception {
  return readUnsignedByte() & 0xff | (readUnsignedByte() & 0xff) << 8
   | ((readUnsignedByte() & 0xff) << 16 | (readUnsignedByte() & 0xff) << 24);
 }

 /**
  * resourcePos advances by the full length so later seeks stay in step with the stream.
  */
 private static int readFully(byte[] bs, int off, int len) throws Exception {
  int pos = off;
  int remaining = len;
  while (remaining > 0) {
   int read = resourceStream.read(bs, pos, remaining);
   remaining -= read;
   pos += read;
  }
  resourcePos += len;
  return len;
 }

 private static String getMenuText(int table, int idx) {
  return getText(0, menuItems[table][idx]);
 }

 /**
  * Rebuilds the SoftKeyMenu dialog only when another menu is showing and no confirm box is open.
  */
 private static void showMenu(int menu) {
  if (pendingDialog != menu && !infoOpen) {
   showDialog(menu);
   repaintEnabled = true;
  }
 }

 /**
  * Up is 16388 (key -1 or 2) and down 33024 (key -2 or 8). The level list and world list stop at
  * their ends, others wrap, and store entries are skipped when the store is unavailable.
  */
 private static void moveMenuCursor(int count) {
  if (count <= 0) {
   return;
  }
  if (isKeyJustPressed(16388)) {
   if (menuId != 2 && menuId != 4 || menuCursor > 0) {
    menuCursor += count - 1;
    menuCursor %= count;
    if ((menuId == 0 || menuId == 3) && !PlatformBilling.isAvailable() && (menuItems[menuId][menuCursor] == 31
     || menuItems[menuId][menuCursor] == 82 || menuItems[menuId][menuCursor] == 27)) {
     menuCursor += count - 1;
     menuCursor %= count;
    }
    playSound(25);
    return;
   }
   return;
  }
  if (isKeyJustPressed(33024)) {
   if (menuId == 2 && menuCursor >= unlockedCount - 1 || menuId == 4 && menuCursor >= menuItems[4].length - 1) {
    return;
   }
   menuCursor++;
   menuCursor %= count;
   if ((menuId == 0 || menuId == 3) && !PlatformBilling.isAvailable() && (menuItems[menuId][menuCursor] == 31
    || menuItems[menuId][menuCursor] == 82 || menuItems[menuId][menuCursor] == 27)) {
    menuCursor++;
    menuCursor %= count;
   }
   playSound(25);
  }
 }

 private static void drawSelectionBar(int y, int row) {
  graphics.setColor(3306690);
  graphics.fillRect(0, y + 18 * row - 8, 240, 18);
 }

 /**
  * Format: an animation count byte, then per animation an id, a track count and two ignored bytes.
  * Each track has a kind, a byte, an extra id for kinds 2 and 3, a key count, and keys of a start
  * tick, an op count and ops. This pass only measures each track so it can be copied out.
  */
 private static void loadAnimTable(byte[] bs) {
  if (bs == null) {
   return;
  }
  int pos = 0;
  pos++;
  short count;
  animTracks = new byte[count = bs[0]][][];
  animIds = new short[count];
  animPos = new int[count][];
  for (int a = 0; a < count; a++) {
   animIds[a] = (short) ((bs[pos] & 0xff) + ((bs[pos + 1] & 0xff) << 8));
   pos += 2;
   byte trackCount = bs[pos++];
   pos += 2;
   animTracks[a] = new byte[trackCount][];
   animPos[a] = new int[trackCount];
   for (int f = 0; f < trackCount; f++) {
    int trackStart = pos;
    byte kind = bs[pos++];
    pos++;
    switch (kind) {
     case 2:
      pos += 2;
      break;
     case 3:
      pos += 2;
      break;
     default:
      break;
    }
    short keyCount = (short) ((bs[pos] & 0xff) + ((bs[pos + 1] & 0xff) << 8));
    pos += 2;
    int opStart = pos;
    for (int t = 0; t < keyCount; t++) {
     pos += 2;
     byte opCount = bs[pos++];
     for (int o = 0; o < opCount; o++) {
      byte op;
      if ((op = bs[pos++]) >= 100) {
       pos += animCommandCost(op);
      } else {
       switch (op) {
        case 11:
        case 12:
        case 21:
        case 31:
        case 41:
         pos += 2;
         pos += 2;
         break;
        case 22:
         pos += 2;
         break;
        case 23:
        case 24:
        case 43:
        case 44:
         pos += 4;
         break;
        case 25:
         pos += 2;
         break;
        case 32:
        case 42:
         pos++;
         break;
        case 34:
        case 35:
        case 36:
         // Sprite commands 34, 35 and 36 take 4, 6 and 8 bytes: a sprite id plus one to three
         // values. Ops 37 to 39 take 2, 4 and 6.
         pos += ((op - 34) % 3 + 1 << 1) + 2;
         break;
        case 37:
        case 38:
        case 39:
         pos += (op - 34) % 3 + 1 << 1;
         break;
        default:
         break;
       }
      }
     }
    }
    int trackLen = pos - trackStart;
    animTracks[a][f] = new byte[trackLen + 2];
    animPos[a][f] = opStart - trackStart;
    System.arraycopy(bs, trackStart, animTracks[a][f], 0, trackLen);
    // the start offset is kept in the last two bytes for later rewinds
    animTracks[a][f][trackLen] = (byte) (animPos[a][f] & 0xff);
    animTracks[a][f][trackLen + 1] = (byte) (animPos[a][f] >> 8 & 0xff);
   }
  }
  // animTicks holds -1 while idle, a tick count from 0 while running, and -2 once finished.
  animTicks = new short[count];
  resetAnimPointers();
 }

 /**
  * Rewinds every track to its first key using the offset stored in its last two bytes.
  */
 private static void resetAnimPointers() {
  animPaused = false;
  animTarget = -1;
  if (animTicks != null) {
   for (int idx = 0; idx < animTicks.length; idx++) {
    animTicks[idx] = -1;
   }
  }
  if (animIds != null) {
   for (int idx = 0; idx < animIds.length; idx++) {
    byte[][] tracks = animTracks[idx];
    for (int f = 0; f < tracks.length; f++) {
     byte[] track = tracks[f];
     animPos[idx][f] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] & 0xff) << 8);
    }
   }
  }
 }

 private static void clearAnims() {
  animTracks = null;
  animIds = null;
  animTicks = null;
  animPos = null;
 }

 /**
  * Starts an animation at tick 0. With skipping on, input is cleared and both characters stop. A
  * pending chain to another animation is cancelled by setting animTarget to -2.
  */
 public static void startAnim(int idx) {
  if (cutsceneSkip) {
   cameraLocked = true;
   clearInput();
   player.accelX = 0;
   player.velX = 0;
   player.accelY = 0;
   player.velY = 0;
   companion.accelX = 0;
   companion.velX = 0;
   companion.accelY = 0;
   companion.velY = 0;
  }
  animTicks[idx] = 0;
  if (animTarget >= 0 && idx != animTarget) {
   animTarget = -2;
  }
  GameObject.gaugeValue = 0;
 }

 /**
  * Marks the animation finished (-2), unlocks the camera once none is running, and removes spawned
  * effects.
  */
 private static void finishAnim(int idx) {
  int allDone = 1;
  animTicks[idx] = -2;
  for (int k = 0; k < animTicks.length; k++) {
   if (animTicks[k] >= 0) {
    allDone = 0;
   }
  }
  if (allDone != 0) {
   cameraLocked = false;
  }
  clearEffects();
 }

 public static int findAnimIndex(int id) {
  for (int idx = 0; idx < animIds.length; idx++) {
   if (animIds[idx] == id) {
    return idx;
   }
  }
  return -1;
 }

 /**
  * Also clears cutsceneSkip whenever no animation is running or animations are paused.
  */
 private static boolean hasActiveAnims() {
  if (animPaused) {
   cutsceneSkip = false;
   return false;
  }
  if (animTicks != null) {
   for (int idx = 0; idx < animTicks.length; idx++) {
    if (animTicks[idx] >= 0) {
     return true;
    }
   }
  }
  cutsceneSkip = false;
  return false;
 }

 /**
  * Advances each running animation one tick. Per track it resolves the actor, applies the ops of
  * the current key, and moves the actor or camera toward the key's target. Keys whose start tick
  * is still ahead are read again each tick.
  */
 private static void stepAnims() {
  if (animPaused) {
   return;
  }
  cameraVelX = 0;
  cameraVelY = 0;
  GameObject commandTarget = null;
  if (isKeyJustPressed(131072)) {
   animSkip = true;
  }
  for (int a = 0; a < animIds.length; a++) {
   if (animTicks[a] >= 0) {
    int allDoneFlag = 1;
    byte[][] tracks = animTracks[a];
    short tick = animTicks[a]++;
    for (int f = 0; f < tracks.length; f++) {
     GameObject actor = null;
     byte[] track = tracks[f];
     if (animPos[a][f] < track.length - 2) {
      byte kind;
      switch (kind = track[0]) {
       case 2: {
        // Kind 2 tracks drive the pool sprite with the track's id. Kind 3 tracks spawn an effect
        // once, keyed by type, animation and track, and remove it when the track ends.
        actor = findSpriteById((track[2] & 0xff) + ((track[3] & 0xff) << 8));
        break;
       }
       case 3: {
        short spawnType;
        int effId;
        if ((actor = findEffectById(effId = ((spawnType = (short) ((track[2] & 0xff) + ((track[3] & 0xff) << 8))) << 16)
         + (a << 8) + f)) == null) {
         player.spawn(0, spawnType, 0, 200);
         actor = GameObject.lastSpawned;
         GameObject.lastSpawned = null;
         actor.id = effId;
         actor.facingLeft = false;
         addEffect(actor);
        }
        break;
       }
       default:
        break;
      }
      if (actor != null) {
       actor.scripted = true;
      }
      int pos = animPos[a][f];
      int tx = 0;
      int ty = 0;
      short endTick = -1;
      short startTick = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
      pos += 2;
      byte opCount = track[pos++];
      for (int o = 0; o < opCount; o++) {
       byte op;
       if ((op = track[pos++]) >= 100) {
        pos += execAnimOp(op, track, pos, tick, startTick);
       } else {
        switch (op) {
         case 11:
         case 12:
         case 21:
         case 31:
         case 41: {
          short argX = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
          pos += 2;
          short argY = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
          pos += 2;
          // Position ops set the target while the key's start tick is ahead. Op 12 treats the
          // target as a view centre, and ops 11 and 12 clamp to the map. Op 21 with x -1 keeps the
          // actor's current x.
          if (tick <= startTick) {
           if (op == 21 && argX == -1) {
            argX = (short) actor.posX;
           }
           tx = argX;
           ty = argY;
           if (op == 12) {
            tx -= 120;
            ty -= 136;
           }
           if (op == 11 || op == 12) {
            if (tx < 0) {
             tx = 0;
            } else if (tx > mapPixelWidth - 240) {
             tx = mapPixelWidth - 240;
            }
            if (ty < 0) {
             ty = 0;
            } else if (ty > mapPixelHeight - 273) {
             ty = mapPixelHeight - 273;
            }
           }
           endTick = startTick;
          }
          if (kind == 3 && tick == 0 && startTick == 0) {
           actor.posX = argX;
           actor.posY = argY;
          }
          continue;
         }
         case 22:
         case 32:
         case 42:
          if (startTick <= tick) {
           int arg = track[pos];
           if (op == 22) {
            arg = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
           }
           if (arg < 0) {
            arg += 256;
           }
           actor.setState(arg);
          }
          if (op == 22) {
           pos += 2;
           continue;
          }
          pos++;
          continue;
         case 23:
         case 43:
          if (startTick <= tick) {
           int mask = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)
            + ((track[pos + 2] & 0xff) << 16) + ((track[pos + 3] & 0xff) << 24);
           // The 32-bit operand's top half is the flag mask, and bit 0 of the flags sets the
           // facing.
           actor.flags |= mask >> 16;
           actor.facingLeft = (actor.flags & 1) != 0;
          }
          pos += 4;
          continue;
         case 24:
         case 44:
          if (startTick <= tick) {
           int mask = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)
            + ((track[pos + 2] & 0xff) << 16) + ((track[pos + 3] & 0xff) << 24);
           actor.flags &= ~(mask >> 16);
           actor.facingLeft = (actor.flags & 1) != 0;
          }
          pos += 4;
          continue;
         case 25:
          pos += 2;
          continue;
         case 34:
         case 35:
         case 36: {
          int spId = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
          pos += 2;
          commandTarget = findSpriteById(spId);
          break;
         }
         case 37:
         case 38:
         case 39:
          break;
         default:
          continue;
        }
        // The command id is read for every op from 34 to 39, but a command runs only on its start
        // tick and only for ops 37 to 39, since ops 34 to 36 set a sprite target that suppresses
        // it.
        int argCount = (op - 34) % 3 + 1;
        int commandId = -1;
        if (argCount >= 1) {
         commandId = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
         pos += 2;
        }
        if (argCount >= 2) {
         pos += 2;
        }
        if (argCount >= 3) {
         pos += 2;
        }
        if (commandTarget != null) {
         commandTarget = null;
        } else if (startTick == tick) {
         runAnimCommand(commandId, argCount);
        }
       }
      }
      // The read position passes a key only once its start tick has been reached.
      if (startTick == tick) {
       animPos[a][f] = pos;
      } else if (startTick < tick) {
       animPos[a][f] = pos;
      }
      if (animPos[a][f] < track.length - 2) {
       allDoneFlag = 0;
      } else if (kind == 3) {
       removeSprite(actor);
      }
      // Moves 1/(ticks left + 1) of the remaining distance so the target is reached at the start
      // tick. With 100 px left at tick 6 of 9, it moves 25. Kind 1 tracks move the camera.
      if (endTick >= 0) {
       if (kind == 1) {
        cameraVelX = (tx - cameraX) / (endTick - tick + 1);
        cameraX += cameraVelX;
        cameraVelY = (ty - cameraY) / (endTick - tick + 1);
        cameraY += cameraVelY;
       } else {
        actor.posX += (tx - actor.posX) / (endTick - tick + 1);
        actor.posY += (ty - actor.posY) / (endTick - tick + 1);
        actor.checkVisible();
       }
      }
     }
    }
    // A finished animation may chain to the one set by op 101 and rewind itself, unless skipping.
    if (allDoneFlag != 0) {
     finishAnim(a);
     if (animTarget >= 0 && !animSkip) {
      startAnim(animTarget);
      byte[][] rewind = animTracks[a];
      for (int f = 0; f < rewind.length; f++) {
       byte[] track = rewind[f];
       animPos[a][f] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] & 0xff) << 8);
      }
     }
    }
   }
  }
 }

 /**
  * Only command 3 with two values acts: it ends the level and opens the results screen.
  */
 private static void runAnimCommand(int commandId, int argCount) {
  if (argCount == 1) {
   return;
  }
  if (argCount == 2) {
   switch (commandId) {
    case 0:
     return;
    case 1:
     return;
    case 2:
     return;
    case 3:
     setGameState(15);
     break;
    default:
     break;
   }
  }
 }

 private static int animCommandCost(int op) {
  return animOpSizes[op - 100];
 }

 /**
  * Ops act only on their start tick but always return their operand size. 100 moves a sprite, 101
  * chains an animation and 102 plays sound. 103 stops music, 104 shakes and 105 opens a message.
  */
 private static int execAnimOp(int op, byte[] track, int pos, int tick, int startTick) {
  int cost = animCommandCost(op);
  if (tick != startTick) {
   return cost;
  }
  switch (op) {
   case 100: {
    short spriteId = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
    pos += 2;
    short moveX = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
    pos += 2;
    short moveY = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
    findSpriteById(spriteId).moveTo(moveX, moveY);
    break;
   }
   case 101: {
    short animId = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
    if (animTarget != -2) {
     animTarget = findAnimIndex(animId);
     break;
    }
    animTarget = -1;
    break;
   }
   case 102: {
    short soundId;
    // A negative id stops music, ids below 9 play as music and larger ids as effects.
    if ((soundId = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8))) < 0) {
     stopMusic();
     break;
    }
    if (soundId < 9) {
     playMusicId(soundId);
     break;
    }
    playSound(soundId);
    break;
   }
   case 103:
    stopMusic();
    break;
   case 104: {
    short amount = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
    shakeCamera(amount, true);
    break;
   }
   case 105: {
    short mode = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
    pos += 2;
    short from = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
    pos += 2;
    short to = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
    // Mode 1 shows a two-line banner from table 3. Other modes show dialogue from the level's own
    // table.
    if (mode == 1) {
     if (setMessage(8, 3, from, to)) {
      animSkip = false;
      setGameState(21);
     }
     break;
    }
    if (setMessage(2, 4 + selectedLevel, from, to)) {
     animSkip = false;
     setGameState(21);
    }
    break;
   }
   default:
    break;
  }
  return cost;
 }

 /**
  * Clears all progress but keeps bytes 0 and 1.
  */
 private static void resetSave() {
  byte first = readByte(saveData, 0);
  byte second = readByte(saveData, 1);
  saveData = new byte[512];
  writeByte(saveData, 0, first);
  writeByte(saveData, 1, second);
  saveGame(true);
  soundOn = true;
 }

 /**
  * Reads or writes record 1 as the whole 512-byte save. Reading with no record leaves the
  * defaults, and a first write adds the record. Errors are ignored.
  */
 public static void saveGame(boolean write) {
  try {
   RecordStore store;
   if ((store = RecordStore.openRecordStore("/pop.sav", true)).getNumRecords() <= 0) {
    if (!write) {
     store.closeRecordStore();
     return;
    }
    store.addRecord(saveData, 0, 512);
   } else if (write) {
    store.setRecord(1, saveData, 0, 512);
   } else {
    store.getRecord(1, saveData, 0);
   }
   store.closeRecordStore();
   return;
  } catch (Exception e) {
   return;
  }
 }

 private static boolean isOptionOn(int idx) {
  if (readByte(saveData, idx) == 0) {
   return true;
  }
  return false;
 }

 private static void setOption(int idx) {
  writeByte(saveData, idx, 1);
  saveGame(true);
 }

 /**
  * MIDP key codes 48 to 57 (the number keys) map to bits 0 to 9, star (42) to bit 11 and pound
  * (35) to bit 10. The negative device codes map to bits 12 to 18.
  */
 private static int keyToMask(int code) {
  switch (code) {
   case -7:
    return 131072;
   case -6:
    return 262144;
   case -5:
    return 65536;
   case -4:
    return 8192;
   case -3:
    return 4096;
   case -2:
    return 32768;
   case -1:
    return 16384;
   case 35:
    return 1024;
   case 42:
    return 2048;
   case 48:
    return 1;
   case 49:
    return 2;
   case 50:
    return 4;
   case 51:
    return 8;
   case 52:
    return 16;
   case 53:
    return 32;
   case 54:
    return 64;
   case 55:
    return 128;
   case 56:
    return 256;
   case 57:
    return 512;
   default:
    return 0;
  }
 }

 /**
  * Keeps the last four just-pressed masks and returns the index of the pattern they match, or -1.
  * A match clears the history.
  */
 private static int detectKeyCombo() {
  if (comboHistory == null) {
   comboHistory = new int[comboPatterns[0].length];
  }
  if (anyKeyPressed()) {
   for (int idx = 0; idx < comboHistory.length - 1; idx++) {
    comboHistory[idx] = comboHistory[idx + 1];
   }
   comboHistory[comboHistory.length - 1] = prevKeys;
   for (int p = 0; p < comboPatterns.length; p++) {
    int match = 1;
    for (int q = 0; q < comboPatterns[p].length; q++) {
     if (comboHistory[q] != comboPatterns[p][q]) {
      match = 0;
      break;
     }
    }
    if (match != 0) {
     comboHistory = null;
     return p;
    }
   }
  }
  return -1;
 }

 /**
  * Publishes the keys pressed during the frame as prevKeys, so each press is seen for exactly one
  * frame. tapCount restarts when the held set changes and then counts frames held.
  */
 private static void advanceInputFrame() {
  if (prevKeys != 0) {
   idleFrames = 0;
  }
  idleFrames++;
  if (keysDownCum != keysDown) {
   tapCount = -1;
  }
  if (keysDownCum != 0) {
   tapCount++;
  }
  keysDownCum = keysDown;
  prevKeys = keysPressed;
  keysReleasedPrev = keysReleasedNow;
  keysPressed = 0;
  keysReleasedNow = 0;
 }

 /**
  * Ignored during gameplay for the first frames after a level start. In player state 121 only key
  * -6 (bit 18) survives: -262145 is ~262144.
  */
 protected final void keyPressed(int code) {
  SoftKeyMenu.onKeyPressed(code);
  if (gameState == 8 && !hasActiveAnims() && pendingAnim != -1) {
   return;
  }
  keysPressed |= keyToMask(code);
  if (player != null && player.state == 121) {
   if (gameState == 8) {
    clearInputMask(-262145);
   }
   return;
  }
  // keysDownCum also records presses released within the same frame, so isKeyDown still sees a
  // quick tap.
  keysDownCum |= keysPressed;
  keysDown |= keysPressed;
  if (pointerReleasedFlag) {
   pointerX = -1;
   pointerY = -1;
  }
 }

 protected final void keyReleased(int code) {
  int mask = keyToMask(code);
  // On the death prompt, releasing 5 or key -5 clicks the selected button, at y 225 or 275.
  if (gameState == 12) {
   switch (mask) {
    case 32:
    case 65536: {
     int sel = SoftKeyMenu.getSelectedIndex();
     int y = 225;
     if (sel == 1) {
      y += 50;
     }
     SoftKeyMenu.onPointerReleased(122, y);
     break;
    }
    default:
     break;
   }
  }
  SoftKeyMenu.onKeyReleased(code);
  keysReleasedNow |= keyToMask(code);
  keysDown &= ~keysReleasedNow;
  if (pointerReleasedFlag) {
   pointerX = -1;
   pointerY = -1;
  }
 }

 public static boolean isKeyDown(int mask) {
  if ((keysDownCum & mask) != 0) {
   return true;
  }
  return false;
 }

 public static boolean isKeyJustPressed(int mask) {
  if ((prevKeys & mask) != 0) {
   return true;
  }
  return false;
 }

 private static boolean anyKeyPressed() {
  if (prevKeys != 0) {
   return true;
  }
  return false;
 }

 public static void clearInput() {
  keysDown = 0;
  keysDownCum = 0;
  prevKeys = 0;
  keysReleasedPrev = 0;
  keysPressed = 0;
  keysReleasedNow = 0;
  keysHeld = 0;
  GameObject.clearInputState();
 }

 public static void clearInputMask(int mask) {
  keysDown &= ~mask;
  keysDownCum &= ~mask;
  prevKeys &= ~mask;
  keysReleasedPrev &= ~mask;
  keysPressed &= ~mask;
  keysReleasedNow &= ~mask;
  keysHeld &= ~mask;
 }

 /**
  * Scrolls the text up one pixel per frame, four more while down is held, and restarts from the
  * bottom at the end.
  */
 private static void drawTextScreen() {
  graphics.setClip(0, 0, 240, 320);
  graphics.setColor(0);
  graphics.fillRect(0, 0, 240, 320);
  graphics.setClip(0, 0, 240, 280);
  graphics.setClip(0, 22, 240, textAreaHeight);
  String text = "222";
  if (gameState == 6) {
   text = getText(1, 0);
  } else if (gameState == 20) {
   text = getText(2, 7 + selectedLevel);
  }
  boolean done = drawScrollingText(graphics, text, scrollPos, 22, textAreaHeight);
  scrollPos--;
  if (done) {
   scrollPos = textAreaBottom;
  }
  SpriteBank.clipStart = -1;
  SpriteBank.clipEnd = -1;
  font.currentSheet = 0;
  graphics.setClip(0, 0, 240, 320);
  banks[2].paintAnimFrame(graphics, 23, frameCounter % banks[2].frameCount(23), 120, 295, 0, 0, 0);
  if (isKeyJustPressed(262144) && gameState == 20) {
   setGameState(9);
   freeTextBuffer();
   return;
  }
  if (isKeyJustPressed(327712) && gameState == 24) {
   setGameState(27);
   freeTextBuffer();
   return;
  }
  if (isKeyDown(33024)) {
   scrollPos -= 4;
   return;
  }
  if (isKeyJustPressed(131072) && gameState != 24) {
   popMenuState();
   clearInput();
   freeTextBuffer();
   if (gameState == 15) {
    setGameState(2);
    menuId = 3;
   }
  }
 }

 /**
  * The text area is 266 px tall from y 22, and the buffer reaches its bottom at 288.
  */
 private static void createTextBuffer() {
  textAreaHeight = 266;
  textAreaBottom = 22 + textAreaHeight;
  textImage = Image.createImage(240, textAreaBottom);
  textGraphics = textImage.getGraphics();
  textDirty = true;
 }

 private static void freeTextBuffer() {
  textImage = null;
  textGraphics = null;
  System.gc();
 }

 /**
  * Lines are 14 px. The buffer acts as a ring of (266 / 14 + 1) * 14 = 280 px, and each call draws
  * one line and copies the ring. It returns true once the scroll passes every line plus a screen
  * of blank space.
  */
 private static boolean drawScrollingText(Graphics g, String str, int scrollOffset, int top, int bottom) {
  int bufferH = (textAreaHeight / 14 + 1) * 14;
  if (textDirty) {
   wrapText(str);
   textDirty = false;
  }
  int line;
  if ((line = (textAreaBottom - scrollOffset) / 14) >= textLineCount + textAreaBottom / 14) {
   return true;
  }
  int lineY = line * 14 % bufferH;
  textGraphics.setColor(0);
  textGraphics.fillRect(0, lineY, 240, 14);
  SpriteBank.setTextRange(textLineOffsets[line] + 1, textLineOffsets[line + 1]);
  font.drawString(textGraphics, str, 120, lineY + 2, 17);
  int drawY = (scrollOffset - top) % bufferH;
  g.drawImage(textImage, 0, drawY + top, 20);
  if (drawY + bufferH < bottom) {
   g.drawImage(textImage, 0, drawY + top + bufferH, 20);
  }
  return false;
 }

 private static void createFullBuffer() {
  textImage = Image.createImage(240, 320);
  textGraphics = textImage.getGraphics();
 }

 private static void drawCenteredText(Graphics g, String str, int x, int y) {
  textGraphics.setColor(0);
  textGraphics.fillRect(0, 0, 240, 320);
  font.drawParagraph(textGraphics, str, x, y, 3);
  g.drawImage(textImage, 0, 0, 0);
 }

 private static void freeFullBuffer() {
  textImage = null;
  textGraphics = null;
  System.gc();
 }

 /**
  * Breaks at '^' and, once a line passes 25 characters, back at the last space. A line with no
  * space is cut at 25 plus its length.
  */
 private static void wrapText(String str) {
  int lineCount = 0;
  int lineLen = 0;
  int len = str.length();
  int[] breaks = new int[200];
  for (int idx = 0; idx < textLineOffsets.length; idx++) {
   textLineOffsets[idx] = 0;
  }
  textLineOffsets[0] = -1;
  textLineCount = 0;
  for (int idx = 0; idx < len; idx++) {
   if (str.charAt(idx) == '^' && lineLen <= 25) {
    breaks[lineCount++] = idx;
    textLineOffsets[lineCount] = idx;
    lineLen = 0;
   } else {
    if ((str.charAt(idx) == '^' || str.charAt(idx) == ' ' || idx == len - 1) && lineLen > 25) {
     do {
      idx--;
     } while (str.charAt(idx) != ' ' && idx > (lineCount > 0 ? breaks[lineCount - 1] : 0));
     if (idx == (lineCount > 0 ? breaks[lineCount - 1] : 0)) {
      idx = (lineCount > 0 ? breaks[lineCount - 1] : 0) + lineLen;
     }
     breaks[lineCount++] = idx;
     textLineOffsets[lineCount] = idx;
     lineLen = 0;
     continue;
    }
    lineLen++;
   }
  }
  breaks[lineCount++] = len;
  textLineOffsets[lineCount] = str.length();
  textLineCount = lineCount;
 }

 /**
  * Music (ids below 9) uses player 0 and effects player 1.
  */
 private static int playerSlot(int id) {
  if (id < 9) {
   return 0;
  }
  return 1;
 }

 private static void initSound() {
  players = new Player[4];
  playerTracks = new int[4];
  for (int idx = 0; idx < 4; idx++) {
   players[idx] = null;
   playerTracks[idx] = -1;
  }
  try {
   openResource("/13");
   for (int idx = 0; idx < 27; idx++) {
    musicTracks[idx] = readBlock(idx);
   }
   closeResource();
  } catch (Exception e) {
   e.printStackTrace();
  }
  System.gc();
 }

 /**
  * Reuses the slot when it already holds this track. Otherwise it closes the old player and
  * creates one whose content type comes from the first four bytes: wav, midi, or amr when neither
  * matches.
  */
 private static void preparePlayer(int id) {
  try {
   if (id == -1) {
    return;
   }
   int slot = playerSlot(id);
   if (playerTracks[slot] != id || playerTracks[slot] == -1) {
    if (players[slot] != null) {
     players[slot].close();
     players[slot] = null;
    }
    if (musicTracks[id][0] == 82 && musicTracks[id][1] == 73 && musicTracks[id][2] == 70 && musicTracks[id][3] == 70) {
     players[slot] = Manager.createPlayer(new ByteArrayInputStream(musicTracks[id]), "audio/x-wav");
    } else if (musicTracks[id][0] == 77 && musicTracks[id][1] == 84 && musicTracks[id][2] == 104 && musicTracks[id][3] == 100) {
     players[slot] = Manager.createPlayer(new ByteArrayInputStream(musicTracks[id]), "audio/midi");
    } else {
     players[slot] = Manager.createPlayer(new ByteArrayInputStream(musicTracks[id]), "audio/amr");
    }
    players[slot].realize();
    System.gc();
   }
   return;
  } catch (Exception e) {
   e.printStackTrace();
   return;
  }
 }

 /**
  * True while a music track is queued and its player is in the MMAPI STARTED state (400).
  */
 private static boolean isPlaying() {
  boolean playing = false;
  int slot = playerSlot(queuedTrack);
  if (queuedTrack != -1 && slot != -1 && queuedTrack < 9 && players[slot].getState() == 400) {
   playing = true;
  }
  return playing;
 }

 /**
  * Music plays only while bgmOn is set, sound effects while soundOn is. An effect is dropped while
  * music plays, and a track already started is left alone. Otherwise every player is stopped
  * before this one starts.
  */
 private static void playTrack(int track, int loops) {
  final int slot;
  if ((slot = playerSlot(track)) == -1) {
   return;
  }
  if (track != -1 && (track < 9 ? bgmOn : soundOn)) {
   if (isPlaying() && track >= 9) {
    return;
   }
   // State 400 is STARTED and 200 REALIZED.
   if (players[slot] != null && players[slot].getState() == 400 && track == playerTracks[slot]) {
    return;
   }
   stopAllPlayers();
   preparePlayer(track);
   try {
    if (players[slot].getState() == 200) {
     players[slot].prefetch();
    }
    players[slot].setLoopCount(loops);
    new Thread() {
     private final int playerIndex;

     {
      playerIndex = slot;
     }

     public final void run() {
      try {
       players[playerIndex].start();
       return;
      } catch (Exception e) {
       return;
      }
     }
    }.start();
    playerTracks[slot] = track;
    queuedTrack = track;
    return;
   } catch (Exception e) {
    return;
   }
  }
 }

 public static void playSound(int id) {
  System.out.println("id is " + id);
  playMusic(id);
 }

 public static void playMusicIndex(int idx, int loops) {
  System.out.println("index is " + idx);
  playTrack(idx, loops);
 }

 public static void playMusicId(int id) {
  System.out.println("music id is " + id);
  playMusic(id);
 }

 private static void playMusicByIndex(int idx, int loops) {
  System.out.println("music index is " + idx);
  playTrack(idx, loops);
 }

 private static void playMusic(int id) {
  if (id == 11 && GameObject.companionMode) {
   return;
  }
  playTrack(id, 1);
 }

 /**
  * Stops started players, deallocates prefetched ones (300) and clears the queued track.
  */
 private static void stopMusic() {
  stopAllPlayers();
 }

 private static void stopAllPlayers() {
  try {
   for (int idx = 0; idx < 4; idx++) {
    if (players[idx] != null) {
     if (players[idx].getState() == 400) {
      players[idx].stop();
     }
     if (players[idx].getState() == 300) {
      players[idx].deallocate();
     }
    }
   }
   queuedTrack = -1;
   return;
  } catch (Exception e) {
   return;
  }
 }

 /**
  * Loads message text. Modes 0, 4, 5 and 7 take one string, mode 8 two banner lines, and other
  * modes a range from "from" to "to". Each string begins with a speaker digit, so "2Hello" gives
  * speaker 2. A "from" of -1 shows nothing.
  */
 public static boolean setMessage(int mode, int table, int from, int to) {
  if (from == -1) {
   return false;
  }
  messageMode = mode;
  if (mode != 0 && mode != 4 && mode != 5 && mode != 7) {
   if (mode == 8) {
    messageLines[0] = getText(table, from);
    messageLines[1] = getText(table, to);
   } else {
    if (to < from) {
     to = from;
    }
    messageCount = to - from + 1;
    for (int k = 0; k < messageCount; k++) {
     String line = getText(table, from + k);
     messageSpeakers[k] = line.charAt(0) - 48;
     messageLines[k] = line.substring(1, line.length()).trim();
    }
    messageIndex = 0;
   }
  } else {
   messageLines[0] = getText(table, from);
  }
  charsRevealed = 0;
  revealWidth = 1;
  cameraVelX = 0;
  cameraVelY = 0;
  return true;
 }

 private static void createDialogSprite() {
  dialogSprite = new GameObject();
  dialogSprite.bank = banks[2];
  dialogSprite.posX = 0;
 }

 /**
  * Two-colour frame. Side lines are drawn only when the box is narrower than the screen.
  */
 private static void drawDialogBox(int x, int y, int w, int h) {
  graphics.setColor(0);
  graphics.fillRect(x, y, w, h);
  graphics.setColor(5100522);
  graphics.drawLine(x, y - 2, x + w, y - 2);
  graphics.drawLine(x, y + h + 1, x + w, y + h + 1);
  if (w < 240) {
   graphics.drawLine(x - 2, y, x - 2, y + h);
   graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
  }
  graphics.setColor(3306690);
  graphics.drawLine(x, y - 1, x + w, y - 1);
  graphics.drawLine(x, y + h, x + w, y + h);
  if (w < 240) {
   graphics.drawLine(x - 1, y, x - 1, y + h);
   graphics.drawLine(x + w, y, x + w, y + h);
  }
 }

 /**
  * Draws the game with a message on top. Modes 0, 4 and 5 show one box that confirm closes, mode 5
  * going to the results screen. Modes 1 to 3 page through dialogue, and mode 8 plays the sliding
  * banner.
  */
 private static void drawMessageScreen() {
  graphics.setClip(0, 0, 240, 320);
  drawGameView();
  int yOff = 0;
  switch (messageMode) {
   case 0:
   case 4:
   case 5: {
    int boxH = 0;
    int boxY;
    if (messageMode != 4 && messageMode != 5) {
     boxH = font.measureHeight(messageLines[0], 240) + 10;
     boxY = 320 - boxH - 2;
    } else {
     boxY = 60;
    }
    if (messageMode != 4 && messageMode != 5) {
     drawDialogBox(0, boxY, 240, boxH);
     banks[2].paintAnimFrame(graphics, 24, frameCounter % banks[2].frameCount(24), 232, 312, 0, 0, 0);
    } else {
     drawDialogBox(0, boxY, 240, 240);
    }
    if (messageMode != 4 && messageMode != 5) {
     font.drawParagraph(graphics, messageLines[0], 120, boxY + boxH / 2, 3);
    } else {
     font.drawParagraph(graphics, messageLines[0], 120, boxY + 120, 3);
    }
    if (!isKeyJustPressed(65568) && !isKeyDown(messageFlag)) {
     break;
    }
    if (messageMode == 5) {
     setGameState(15);
     return;
    }
    setGameState(8);
    return;
   }
   case 1:
   case 2:
   case 3:
    graphics.setClip(0, 0, 240, 320);
    // Speaker 1 puts the box at the bottom (y 198), speakers 2 and 3 at the top, each with its own
    // portrait.
    if (messageSpeakers[messageIndex] == 1) {
     yOff = 198;
     dialogSprite.setState(8);
    } else if (messageSpeakers[messageIndex] == 2) {
     yOff = 2;
     dialogSprite.setState(9);
    } else if (messageSpeakers[messageIndex] == 3) {
     yOff = 2;
     dialogSprite.setState(2);
    }
    drawDialogBox(0, yOff, 240, 80);
    dialogSprite.posY = yOff;
    dialogSprite.animate(0, 0);
    if (fastForward && charsRevealed > 0) {
     font.currentSheet = 2;
    } else {
     font.currentSheet = 0;
    }
    font.drawParagraphPage(graphics, messageLines[messageIndex], 50, yOff + 4, 180, charsRevealed, 4, revealWidth, 20);
    graphics.setColor(200, 200, 200);
    graphics.fillRoundRect(170, 296, 70, 24, 10, 10);
    graphics.setColor(50, 50, 50);
    graphics.fillRoundRect(172, 298, 66, 20, 10, 10);
    font.drawString(graphics, getText(0, 20), 175, 304, 0);
    // Confirm first completes the partly shown page, then moves four lines on, and after the last
    // page goes to the next line of dialogue. Key -7 skips all lines. Without input the reveal
    // widens 3 units a frame.
    if (isKeyJustPressed(327712)) {
     needsRedraw = true;
     int advance = 0;
     int nextLine = 0;
     int lineW = font.visibleLength(messageLines[messageIndex], 180, charsRevealed, 4);
     if (revealWidth < lineW) {
      revealWidth = lineW;
     } else {
      advance = 1;
      fastForward = false;
     }
     if (advance != 0) {
      charsRevealed += 4;
      int wrapLines;
      if ((wrapLines = font.countLines(messageLines[messageIndex], 180)) <= 4
       || charsRevealed / 4 > (wrapLines + 4 - 1) / 4 - 1) {
       nextLine = 1;
      }
     }
     if (nextLine != 0) {
      if (messageIndex < messageCount) {
       messageIndex++;
      }
      charsRevealed = 0;
      revealWidth = 1;
     }
    } else if (isKeyJustPressed(131072)) {
     messageIndex = messageCount;
     needsRedraw = true;
    } else if (revealWidth < font.visibleLength(messageLines[messageIndex], 180, charsRevealed, 4)) {
     revealWidth += 3;
    }
    if (messageIndex == messageCount) {
     if (messageMode == 1) {
      if (selectedLevel == 7) {
       selectedLevel = 0;
       resetLevel();
       setGameState(2);
       return;
      }
      setGameState(8);
      return;
     }
     if (messageMode == 3) {
      setGameState(15);
      return;
     }
     setGameState(8);
    }
    break;
   case 8:
    drawSlideInBanner();
    return;
   default:
    break;
  }
 }

 /**
  * Past the end of input it returns 255.
  */
 private static int readLzmaByte() {
  if (lzmaInputPos == lzmaInputLen) {
   return 255;
  }
  return lzmaInput[lzmaInputPos++] & 0xff;
 }

 /**
  * The LZMA range decoder starts with a full 32-bit range and five code bytes.
  */
 private static void initRangeDecoder(byte[] input, int inputLen) {
  lzmaInput = input;
  lzmaInputLen = inputLen;
  lzmaInputPos = 0;
  lzmaCode = 0L;
  lzmaRange = 4294967295L;
  for (int k = 0; k < 5; k++) {
   lzmaCode = lzmaCode << 8 | readLzmaByte();
  }
 }

 /**
  * 11-bit probabilities, out of 2048, adapt by 1/32 toward each decoded bit. The range is
  * renormalized below 2^24.
  */
 private static int decodeBit(int probIdx) {
  long bound = (lzmaRange >> 11) * lzmaProbs[probIdx];
  if (lzmaCode < bound) {
   lzmaRange = bound;
   int delta = 2048 - lzmaProbs[probIdx];
   lzmaProbs[probIdx] += delta >> 5;
   if (lzmaRange < 16777216L) {
    lzmaCode = lzmaCode << 8 | readLzmaByte();
    lzmaRange <<= 8;
   }
   return 0;
  }
  lzmaRange -= bound;
  lzmaCode -= bound;
  lzmaProbs[probIdx] -= lzmaProbs[probIdx] >> 5;
  if (lzmaRange < 16777216L) {
   lzmaCode = lzmaCode << 8 | readLzmaByte();
   lzmaRange <<= 8;
  }
  return 1;
 }

 /**
  * Decodes a literal guided by the byte at the last match distance until a bit differs, then as a
  * plain literal.
  */
 private static int decodeMatchedLiteral(int base, byte matchByte) {
  int symbol = 1;
  do {
   int matchBit = matchByte >> 7 & 1;
   matchByte <<= 1;
   int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
   symbol = symbol << 1 | bit;
   if (matchBit != bit) {
    for (; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) {
    }
    return symbol;
   }
  } while (symbol < 256);
  return symbol;
 }

 private static int decodeLiteral(int base) {
  int symbol = 1;
  while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {
  }
  return symbol;
 }

 private static int decodeBitTree(int base, int numBits) {
  int symbol = 1;
  for (int k = numBits; k > 0; k--) {
   symbol = (symbol << 1) + decodeBit(base + symbol);
  }
  return symbol - (1 << numBits);
 }

 /**
  * Lengths 0 to 7 and 8 to 15 come from 3-bit trees chosen by position state, and lengths from 16
  * from an 8-bit tree.
  */
 private static int decodeLength(int base, int posState) {
  if (decodeBit(base + 0) == 0) {
   return decodeBitTree(base + 2 + (posState << 3), 3);
  }
  if (decodeBit(base + 1) == 0) {
   return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
  }
  return 16 + decodeBitTree(base + 258, 8);
 }

 private static int decodeReverseBitTree(int base, int numBits) {
  int index = 1;
  int symbol = 0;
  for (int k = 0; k < numBits; k++) {
   int bit = decodeBit(base + index);
   index = (index << 1) + bit;
   symbol |= bit << k;
  }
  return symbol;
 }

 private static int decodeDirectBits(int numBits) {
  long range = lzmaRange;
  long code = lzmaCode;
  int result = 0;
  for (int k = numBits; k > 0; k--) {
   range >>= 1;
   result <<= 1;
   if (code >= range) {
    code -= range;
    result |= 1;
   }
   if (range < 16777216L) {
    range <<= 8;
    code = code << 8 | readLzmaByte();
   }
  }
  lzmaRange = range;
  lzmaCode = code;
  return result;
 }

 /**
  * LZMA decoding with the standard probability layout: match flags at 0, repeat flags at 192 to
  * 240, distance slots at 432, length coders at 818 and 1332, literals from 1846. State, the last
  * byte and four repeated distances steer each step.
  */
 private static void lzmaDecode(int probsSize, int lc, int lp, int pb, byte[] input, int outSize) {
  int length = input.length;
  int numProbs = 1846 + (768 << lc + lp);
  short[] probs = lzmaProbs;
  int state = 0;
  int prevWasMatch = 0;
  int prevByte = 0;
  int rep0 = 1;
  int rep1 = 1;
  int rep2 = 1;
  int rep3 = 1;
  int outPos = 0;
  int pbMask = (1 << pb) - 1;
  int lpMask = (1 << lp) - 1;
  if (probsSize < numProbs * 2) {
   return;
  }
  for (int k = 0; k < numProbs; k++) {
   probs[k] = 1024;
  }
  initRangeDecoder(input, length);
  while (outPos < outSize) {
   int posState = outPos & pbMask;
   if (decodeBit(0 + (state << 4) + posState) == 0) {
    int litBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
    if (state < 4) {
     state = 0;
    } else if (state < 10) {
     state -= 3;
    } else {
     state -= 6;
    }
    if (prevWasMatch != 0) {
     prevByte = decodeMatchedLiteral(litBase, lzmaOutput[outPos - rep0]) & 0xff;
     prevWasMatch = 0;
    } else {
     prevByte = decodeLiteral(litBase) & 0xff;
    }
    lzmaOutput[outPos++] = (byte) prevByte;
    continue;
   }
   prevWasMatch = 1;
   int len;
   if (decodeBit(192 + state) == 1) {
    if (decodeBit(204 + state) == 0) {
     if (decodeBit(240 + (state << 4) + posState) == 0) {
      state = state < 7 ? 9 : 11;
      prevByte = lzmaOutput[outPos - rep0] & 0xff;
      lzmaOutput[outPos++] = (byte) prevByte;
      continue;
     }
    } else {
     int dist;
     if (decodeBit(216 + state) == 0) {
      dist = rep1;
     } else {
      if (decodeBit(228 + state) == 0) {
       dist = rep2;
      } else {
       dist = rep3;
       rep3 = rep2;
      }
      rep2 = rep1;
     }
     rep1 = rep0;
     rep0 = dist;
    }
    len = decodeLength(1332, posState);
    state = state < 7 ? 8 : 11;
   } else {
    rep3 = rep2;
    rep2 = rep1;
    rep1 = rep0;
    state = state < 7 ? 7 : 10;
    len = decodeLength(818, posState);
    int posSlot;
    if ((posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
     int numDirectBits = (posSlot >> 1) - 1;
     int base = (2 | posSlot & 1) << numDirectBits;
     if (posSlot < 14) {
      rep0 = base + decodeReverseBitTree(688 + base - posSlot - 1, numDirectBits);
     } else {
      rep0 = base + (decodeDirectBits(numDirectBits - 4) << 4) + decodeReverseBitTree(802, 4);
     }
    } else {
     rep0 = posSlot;
    }
    // Distances are stored minus one, and lengths plus two.
    rep0++;
   }
   len += 2;
   do {
    prevByte = lzmaOutput[outPos - rep0] & 0xff;
    lzmaOutput[outPos++] = (byte) prevByte;
   } while (--len > 0 && outPos < outSize);
  }
 }

 /**
  * The 13-byte header gives the properties byte at 0 and the output size at bytes 5 to 8.
  * Properties 93 give pb 2, lp 0 and lc 3, so 1846 + 768 * 8 = 7990 probabilities.
  */
 private static void decompress(byte[] data) throws Exception {
  byte[] header = new byte[13];
  byte[] body = new byte[data.length - 13];
  System.arraycopy(data, 0, header, 0, 13);
  System.arraycopy(data, 13, body, 0, body.length);
  int[] props = new int[5];
  for (int k = 0; k < 5; k++) {
   props[k] = header[k] & 0xff;
  }
  int outSize = 0;
  for (int k = 0; k < 4; k++) {
   outSize += (header[k + 5] & 0xff) << (k << 3);
  }
  int rest = props[0];
  int pb = 0;
  for (; rest >= 45; rest -= 45) {
   pb++;
  }
  int lp = 0;
  for (; rest >= 9; rest -= 9) {
   lp++;
  }
  int lc = rest;
  int numProbs = 1846 + (768 << lc + lp);
  lzmaOutput = new byte[outSize];
  lzmaProbs = new short[numProbs];
  lzmaDecode(numProbs * 2, lc, lp, pb, body, outSize);
  lzmaProbs = null;
  lzmaInput = null;
  System.gc();
 }

 /**
  * The resource starts with a big-endian length, then that many compressed bytes. The result is
  * the decompressed data as a stream, or null on any error.
  */
 private static InputStream openCompressed(String path) {
  try {
   DataInputStream stream;
   byte[] data = new byte[(stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readInt()];
   stream.readFully(data);
   stream.close();
   decompress(data);
   ByteArrayInputStream result = new ByteArrayInputStream(lzmaOutput);
   lzmaOutput = null;
   return result;
  } catch (Exception e) {
   return null;
  }
 }

 /**
  * Value is clamped to length - 1 so the fill stays inside the frame. Orientation 1 fills upward
  * from the bottom.
  */
 static void drawGaugeBar(Graphics g, int x, int y, int length, int value, int orientation) {
  g.setClip(0, 0, 240, 320);
  if (value > length - 1) {
   value = length - 1;
  }
  if (orientation == 1) {
   g.setColor(16777215);
   g.drawRect(x, y - length / 2, 5, length);
   g.setColor(16711680);
   g.fillRect(x + 1, y + length / 2 - value, 4, value);
   return;
  }
  g.setColor(16777215);
  g.drawRect(x - length / 2, y, length, 5);
  g.setColor(16711680);
  g.fillRect(x - length / 2 + 1, y + 1, value, 4);
 }

 /**
  * A gradient bar whose inner rectangles shrink 2 px per step. The marker is placed at value / 10
  * from the centre, so 200 sits 20 px right.
  */
 static void drawPowerMeter(Graphics g, int x, int y, int halfWidth, int value) {
  g.setColor(5570570);
  g.fillRect(x - halfWidth - 1, y - 1, halfWidth * 2 + 2, 9);
  for (int k = 0; k < halfWidth; k++) {
   g.setColor((236 + 19 * k / halfWidth << 16) + (21 + 225 * k / halfWidth << 8) + (0 + 243 * k / halfWidth));
   g.fillRect(x - halfWidth + k, y, halfWidth * 2 - k * 2, 7);
  }
  g.setColor(5582336);
  g.fillRect(x + value / 10 - 2, y - 3, 5, 13);
  g.setColor(16777098);
  g.fillRect(x + value / 10 - 1, y - 2, 3, 11);
  g.setColor(16777215);
  g.fillRect(x + value / 10, y - 1, 1, 9);
 }

 /**
  * Reuses charsRevealed as a frame counter. Frames 0 to 7 flash, 8 to 13 slide the top line in
  * from -120 by 40 px a step, and 14 to 19 slide the bottom line in from 360.
  */
 private static void drawSlideInBanner() {
  int x0 = -120;
  int x1 = 360;
  if (charsRevealed < 8) {
   charsRevealed++;
   if (charsRevealed % 2 < 1) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 70, 240, 180);
   }
  } else if (charsRevealed < 14) {
   charsRevealed++;
   x0 = -120 + (charsRevealed - 8) * 40;
  } else if (charsRevealed < 20) {
   x0 = 120;
   charsRevealed++;
   x1 = 360 - (charsRevealed - 14) * 40;
  } else {
   x1 = 120;
   x0 = 120;
  }
  font.drawParagraph(graphics, messageLines[0], x0, 35, 3);
  font.drawParagraph(graphics, messageLines[1], x1, 285, 3);
  if (isKeyJustPressed(458784)) {
   setGameState(8);
  }
 }

 protected final void pointerPressed(int x, int y) {
  if (gameState == 7) {
   PlatformBilling.pointerPressed(x, y);
   return;
  }
  SoftKeyMenu.onPointerPressed(x, y);
  pointerReleasedFlag = false;
  pointerDown = true;
  pointerX = x;
  pointerY = y;
  pointerHeld = true;
 }

 protected final void pointerDragged(int x, int y) {
  pointerHoldTimer = 8;
  if (gameState == 7) {
   PlatformBilling.pointerDragged(x, y);
   return;
  }
  SoftKeyMenu.onPointerMoved(x, y);
  pointerX = x;
  pointerY = y;
  pointerHeld = true;
 }

 /**
  * On the main menu a release over the upper or lower arrow area plays the cursor sound.
  */
 protected final void pointerReleased(int x, int y) {
  pointerHeld = false;
  if (gameState == 7) {
   PlatformBilling.pointerReleased(x, y);
   return;
  }
  if (!SoftKeyMenu.isHidden() && gameState == 2 && (menuId == 0 || menuId == 3)) {
   if (x > 97 && x < 143 && y > 65 && y < 95) {
    playSound(25);
   } else if (x > 97 && x < 143 && y > 253 && y < 286) {
    playSound(25);
   }
  }
  SoftKeyMenu.onPointerReleased(x, y);
  pointerDown = false;
  pointerReleasedFlag = true;
  pointerX = x;
  pointerY = y;
 }

 /**
  * Turns the pointer into key presses per state. In gameplay, the 60 x 80 box around the
  * controlled character is the 5 key, and the eight areas around it map to the number keys as on a
  * keypad: left is 4, above-right 3, below 8.
  */
 private void handleTouchRegions() {
  switch (gameState) {
   case 6:
    if (touchIn(120, 270, 30, 60)) {
     if (pointerDown) {
      keyPressed(56);
      return;
     }
     keyReleased(56);
     return;
    }
    keyReleased(56);
    break;
   case 8: {
    if (touchIn(0, 290, 30, 30) && pointerReleasedFlag) {
     keyPressed(-6);
     keyReleased(-6);
     return;
    }
    GameObject obj = GameObject.companionMode ? companion : player;
    hitX1 = obj.posX - cameraX - 30;
    hitX2 = obj.posX - cameraX + 30;
    hitY1 = obj.posY - cameraY - 30;
    hitY2 = obj.posY - cameraY + 50;
    if (touchIn(hitX1, hitY1, hitX2 - hitX1, hitY2 - hitY1)) {
     keyPressed(53);
     keyReleased(53);
     return;
    }
    if (touchIn(70, 292, 100, 35)) {
     if (pointerDown) {
      // In companion mode the 0 key stays down until the pointer lifts, and pointerDown is cleared
      // so it is pressed once.
      keyPressed(48);
      if (GameObject.companionMode) {
       pointerDown = false;
       return;
      }
      keyReleased(48);
     }
     return;
    }
    if (touchIn(0, 0, hitX1, hitY1)) {
     keyPressed(49);
     keyReleased(49);
     return;
    }
    if (touchIn(0, hitY1, hitX1, hitY2 - hitY1)) {
     keyPressed(52);
     keyReleased(52);
     return;
    }
    if (touchIn(0, hitY2, hitX1, 320 - hitY2)) {
     keyPressed(55);
     keyReleased(55);
     return;
    }
    if (touchIn(hitX2, 0, 240 - hitX2, hitY1)) {
     keyPressed(51);
     keyReleased(51);
     return;
    }
    if (touchIn(hitX2, hitY1, 240 - hitX2, hitY2 - hitY1)) {
     keyPressed(54);
     keyReleased(54);
     return;
    }
    if (touchIn(hitX2, hitY2, 240 - hitX2, 320 - hitY2)) {
     keyPressed(57);
     keyReleased(57);
     return;
    }
    if (touchIn(hitX1, 0, hitX2 - hitX1, hitY1)) {
     keyPressed(50);
     keyReleased(50);
     return;
    }
    if (touchIn(hitX1, hitY2, hitX2 - hitX1, 320 - hitY2)) {
     keyPressed(56);
     keyReleased(56);
     return;
    }
    break;
   }
   case 9:
    if (touchIn(0, 0, 240, 320) && pointerReleasedFlag) {
     keyPressed(53);
     keyReleased(53);
     return;
    }
    break;
   case 15:
    if (touchIn(0, 0, 240, 320) && pointerReleasedFlag) {
     keyPressed(-6);
     keyReleased(-6);
     return;
    }
    break;
   case 18:
    if (touchIn(0, 0, 240, 320) && pointerReleasedFlag) {
     keyPressed(53);
     keyReleased(53);
     return;
    }
    break;
   case 20:
    if (touchIn(120, 270, 30, 60)) {
     if (pointerDown) {
      keyPressed(56);
      return;
     }
     keyReleased(56);
     return;
    }
    keyReleased(56);
    break;
   case 21:
    if (touchIn(180, 300, 60, 20)) {
     if (pointerReleasedFlag) {
      keyPressed(-7);
     }
     return;
    }
    if (touchIn(0, 0, 240, 320)) {
     if (pointerReleasedFlag) {
      keyPressed(53);
     }
     return;
    }
    break;
   default:
    break;
  }
  // Once a state is handled, the pointer is cleared so a tap acts in only one frame.
  pointerReleasedFlag = false;
  pointerDown = false;
  pointerX = -1;
  pointerY = -1;
 }

 /**
  * Edges are inclusive.
  */
 private static boolean touchIn(int x, int y, int w, int h) {
  if (x <= pointerX && pointerX <= x + w && y <= pointerY && pointerY <= y + h) {
   return true;
  }
  return false;
 }

 /**
  * The entry is either an Integer text id in table 0 or a String drawn as is.
  */
 public final void drawItem(Graphics g, Object o, int x, int y, int w, int h) {
  try {
   drawTitledText(g, getText(0, ((Integer) o).intValue()), x, y, h);
   return;
  } catch (Exception e) {
   try {
    drawTitledText(g, (String) o, x, y, h);
    return;
   } catch (Exception e1) {
    System.out.println("There is not defined any action for the type of object recived at function tsDrawContent");
    return;
   }
  }
 }

 /**
  * Turns SoftKeyMenu events back into the key presses the screens already handle, mostly key -6
  * for the first button and -7 for the second, or the 5 key for a menu entry.
  */
 public final void onMenuEvent(int action, int modelId, int id, int flags) {
  switch (modelId) {
   case -2:
    if (action == 1) {
     if (SoftKeyMenu.getSelectedIndex() == 0) {
      keyPressed(-6);
      keyReleased(-6);
      break;
     }
     keyPressed(-7);
     keyReleased(-7);
    }
    break;
   case -1:
    switch (gameState) {
     case 4:
      if (action == 1 && id == 0) {
       if (flags == 5) {
        scoreWorld--;
        if (scoreWorld < 0) {
         scoreWorld = 2;
        }
       } else if (flags == 25) {
        scoreWorld++;
        if (scoreWorld > 2) {
         scoreWorld = 0;
        }
       }
      }
      break;
     case 5:
      if (action == 1 && id == 0) {
       if (flags == 5) {
        menuCursor--;
        if (menuCursor < 0) {
         menuCursor = (menuSubIndex == 0 ? 12 : 6) - 1;
        }
       } else if (flags == 25) {
        menuCursor++;
        if (menuCursor >= (menuSubIndex == 0 ? 12 : 6)) {
         menuCursor = 0;
        }
       }
      }
      break;
     case 12:
     case 13:
      if (action == 1) {
       if (SoftKeyMenu.getSelectedIndex() == 0) {
        keyPressed(-6);
        keyReleased(-6);
       } else {
        keyPressed(-7);
        keyReleased(-7);
       }
      }
      break;
     case 23:
      if (action == 1) {
       menuCursor = SoftKeyMenu.getSelectedIndex();
       if (menuCursor == 0) {
        keyPressed(-6);
        keyReleased(-6);
       } else {
        keyPressed(-7);
        keyReleased(-7);
       }
      }
      break;
     case 27:
      if (action == 1) {
       menuCursor = SoftKeyMenu.getSelectedIndex();
       if (menuCursor == 0) {
        keyPressed(-6);
        keyReleased(-6);
       } else {
        keyPressed(-7);
        keyReleased(-7);
       }
      }
      break;
     default:
      break;
    }
    break;
   case 0:
   case 1:
   case 2:
   case 3:
   case 4:
    menuCursor = SoftKeyMenu.getSelectedIndex();
    if (action == 1 && id == 1 && SoftKeyMenu.isOptionEnabled(menuCursor)) {
     System.out.println("Event from MAIN MENU!!!");
     menuCursor = SoftKeyMenu.getSelectedIndex();
     keyPressed(53);
     keyReleased(53);
     handleMenuInput(modelId);
    }
    break;
   case 5:
   case 6:
    if (action == 1 && (id == 1 || id == 0)) {
     menuCursor = SoftKeyMenu.getSelectedIndex();
     // In the pause sound menu, a press that does not come from a toggle rebuilds the dialog with
     // the toggle entry at the cursor.
     if (modelId == 6 && flags != 11 && flags != 22) {
      showDialog(6);
     }
     switch (menuItems[5][menuCursor]) {
      case 24:
       if (flags != (bgmOn ? 11 : 22)) {
        keyPressed(53);
        keyReleased(53);
       }
       break;
      case 80:
       if (flags != (soundOn ? 11 : 22)) {
        keyPressed(53);
        keyReleased(53);
       }
       break;
      default:
       keyPressed(53);
       keyReleased(53);
       break;
     }
    }
    break;
   case 7:
    if (action == 1 && (id == 0 || id == 1)) {
     menuCursor = SoftKeyMenu.getSelectedIndex();
     keyPressed(53);
     keyReleased(53);
    }
    break;
   default:
    break;
  }
  if (action == 1 && flags == 33) {
   if (id == 0) {
    keyPressed(-6);
    keyReleased(-6);
    return;
   }
   if (id == 2) {
    keyPressed(-7);
    keyReleased(-7);
   }
  }
 }

 /**
  * Builds the SoftKeyMenu dialog for a menu id, -2 for the yes/no confirm box, or -1 for the
  * current state's buttons. dialogArgs is filled by beginDialog and setDialogItem and cleared once
  * handed over.
  */
 private static void showDialog(int dialogId) {
  int storeItem = -1;
  int offerItem = -1;
  pendingDialog = dialogId;
  SoftKeyMenu.setInputEnabled(false);
  switch (dialogId) {
   case -2:
    beginDialog(2, null, 0);
    setDialogItem(0, new Integer(15));
    setDialogItem(1, new Integer(16));
    SoftKeyMenu.setMenu(dialogId, dialogArgs);
    SoftKeyMenu.layout(120, 250, 150, 70, 5);
    SoftKeyMenu.setMenu(dialogId, dialogArgs);
    SoftKeyMenu.focusButton(1);
    break;
   case -1:
    switch (gameState) {
     case 4:
      beginDialog(1, getText(0, 5), 1);
      setDialogItem(0, new Object[]{ButtonType.CYCLIC, null, null, null});
      setDialogButtons(null, null, ButtonType.LEFT_ICON);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.layout(120, 235, 0, 40, 0);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.focusButton(0);
      break;
     case 5:
      beginDialog(1, getText(0, 6), 1);
      setDialogItem(0, new Object[]{ButtonType.CYCLIC, null, null, null});
      setDialogButtons(null, null, ButtonType.LEFT_ICON);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.layout(120, 295, 80, 40, 0);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.focusButton(0);
      break;
     case 6:
      beginDialog(0, null, 0);
      setDialogButtons(null, null, ButtonType.LEFT_ICON);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      break;
     case 8:
      beginDialog(0, null, 0);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      break;
     case 12:
     case 13:
      beginDialog(2, null, 0);
      setDialogItem(0, new Integer(15));
      setDialogItem(1, new Integer(16));
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.layout(120, 250, 150, 70, 5);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.focusButton(menuCursor);
      break;
     case 20:
      beginDialog(0, null, 0);
      setDialogButtons(ButtonType.RIGHT_ICON, null, ButtonType.LEFT_ICON);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      break;
     case 23:
      beginDialog(2, getText(0, 21), 2);
      setDialogItem(0, new Integer(15));
      setDialogItem(1, new Integer(16));
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.layout(120, 175, 200, 130, 15);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.focusButton(menuCursor);
      break;
     case 24:
      beginDialog(0, null, 0);
      setDialogButtons(ButtonType.CHECK, null, null);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      break;
     case 27:
      beginDialog(2, "", 2);
      setDialogItem(0, new Integer(15));
      setDialogItem(1, new Integer(16));
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.layout(120, 175, 200, 130, 15);
      SoftKeyMenu.setMenu(dialogId, dialogArgs);
      SoftKeyMenu.focusButton(menuCursor);
      break;
     default:
      break;
    }
    break;
   case 0:
   case 3:
    beginDialog(3, getText(0, menuTitleKeys[dialogId]), menuItems[dialogId].length);
    for (int k = 0; k < menuItems[dialogId].length; k++) {
     if (menuItems[dialogId][k] == 31) {
      storeItem = k;
      setDialogItem(k, new Object[]{ButtonType.ITEMIZER, getText(0, 31)});
     } else if (menuItems[dialogId][k] == 83) {
      offerItem = k;
      setDialogItem(k, new Object[]{ButtonType.ITEMIZER, getText(0, 83)});
     } else {
      setDialogItem(k, new Integer(menuItems[dialogId][k]));
     }
    }
    SoftKeyMenu.setMenu(dialogId, dialogArgs);
    SoftKeyMenu.layout(120, 175, 220, 160, 5);
    SoftKeyMenu.focusButton(menuCursor);
    // The store and offer entries are switched by PlatformBilling availability.
    SoftKeyMenu.setOptionActive(storeItem, !PlatformBilling.isAvailable());
    SoftKeyMenu.setOptionActive(offerItem, !PlatformBilling.hasExtraOffer());
    break;
   case 1:
    beginDialog(3, null, menuItems[dialogId].length);
    for (int k = 0; k < menuItems[dialogId].length; k++) {
     setDialogItem(k, new Integer(menuItems[dialogId][k]));
    }
    setDialogButtons(null, null, ButtonType.LEFT_ICON);
    SoftKeyMenu.setMenu(dialogId, dialogArgs);
    SoftKeyMenu.layout(120, 175, 220, 160, 5);
    SoftKeyMenu.focusButton(menuCursor);
    break;
   case 2:
    beginDialog(3, getText(0, menuTitleKeys[dialogId]), 7);
    for (int k = 0; k < 7; k++) {
     setDialogItem(k, getMenuText(dialogId, 0) + " " + (k + 1));
    }
    setDialogButtons(null, null, ButtonType.LEFT_ICON);
    SoftKeyMenu.setMenu(dialogId, dialogArgs);
    SoftKeyMenu.setItemPadding(10);
    SoftKeyMenu.layout(120, 167, 180, 120, 5);
    // Levels beyond unlockedCount are shown but disabled.
    for (int k = unlockedCount; k < 7; k++) {
     SoftKeyMenu.setOptionEnabled(k, false);
    }
    SoftKeyMenu.focusButton(menuCursor);
    break;
   case 4:
    SoftKeyMenu.setItemPadding(15);
    beginDialog(3, getText(0, menuTitleKeys[dialogId]), menuItems[dialogId].length);
    for (int k = 0; k < menuItems[dialogId].length; k++) {
     setDialogItem(k, new Integer(menuItems[dialogId][k]));
    }
    setDialogButtons(null, null, ButtonType.LEFT_ICON);
    SoftKeyMenu.setMenu(dialogId, dialogArgs);
    SoftKeyMenu.layout(120, 175, 220, 160, 15);
    SoftKeyMenu.focusButton(menuCursor);
    break;
   case 5:
    beginDialog(3, getText(0, menuTitleKeys[dialogId]), menuItems[dialogId].length);
    for (int k = 0; k < menuItems[dialogId].length; k++) {
     if (menuItems[dialogId][k] != 24 && menuItems[dialogId][k] != 80) {
      setDialogItem(k, new Integer(menuItems[dialogId][k]));
     } else {
      setDialogItem(k, new Object[]{ButtonType.TOGGLE, new Integer(menuItems[dialogId][k]), new Integer(15), new Integer(16)});
     }
    }
    setDialogButtons(null, null, ButtonType.LEFT_ICON);
    SoftKeyMenu.setMenu(dialogId, dialogArgs);
    SoftKeyMenu.layout(120, 175, 230, 160, 5);
    SoftKeyMenu.selectSubOption(0, bgmOn ? 0 : 1);
    SoftKeyMenu.selectSubOption(1, soundOn ? 0 : 1);
    SoftKeyMenu.focusButton(menuCursor);
    break;
   case 6:
    beginDialog(2, getText(0, menuTitleKeys[dialogId]), menuItems[dialogId].length);
    if (menuItems[dialogId][menuCursor] == 24) {
     setDialogItem(0, new Object[]{ButtonType.TOGGLE, new Integer(menuItems[dialogId][0]), new Integer(15), new Integer(16)});
    } else {
     setDialogItem(0, new Integer(menuItems[dialogId][0]));
    }
    if (menuItems[dialogId][menuCursor] == 80) {
     setDialogItem(1, new Object[]{ButtonType.TOGGLE, new Integer(menuItems[dialogId][1]), new Integer(15), new Integer(16)});
    } else {
     setDialogItem(1, new Integer(menuItems[dialogId][1]));
    }
    setDialogButtons(null, null, ButtonType.LEFT_ICON);
    SoftKeyMenu.setMenu(dialogId, dialogArgs);
    SoftKeyMenu.layout(120, 175, 230, 130, 5);
    SoftKeyMenu.selectSubOption(0, bgmOn ? 0 : 1);
    SoftKeyMenu.selectSubOption(1, soundOn ? 0 : 1);
    SoftKeyMenu.focusButton(menuCursor);
    break;
   case 7:
    beginDialog(2, getText(0, menuTitleKeys[dialogId]), menuItems[dialogId].length);
    for (int k = 0; k < menuItems[dialogId].length; k++) {
     setDialogItem(k, new Integer(menuItems[dialogId][k]));
    }
    setDialogButtons(null, null, ButtonType.LEFT_ICON);
    SoftKeyMenu.setMenu(dialogId, dialogArgs);
    SoftKeyMenu.layout(120, 175, 200, 130, 15);
    SoftKeyMenu.focusButton(menuCursor);
    break;
   default:
    break;
  }
  if (gameState == 4) {
   SoftKeyMenu.setItemStyle(40, 30, 25);
  } else {
   SoftKeyMenu.setItemStyle(40, 30, 5);
  }
  dialogArgs = null;
 }

 /**
  * A "|" splits the text into two lines around y. A trailing "|" is drawn as is.
  */
 private static void drawTitledText(Graphics g, String s, int x, int y, int h) {
  int split;
  if ((split = s.indexOf("|")) > -1 && split < s.length() - 1) {
   font.drawString(g, s.substring(0, split), x, y - h / 6, 3);
   font.drawString(g, s.substring(split + 1, s.length()), x, y + 5 + h / 6, 3);
   return;
  }
  font.drawString(g, s, x, y, 3);
 }

 /**
  * Layout: [0] the dialog type, [1] the title, entries from [2], and the soft key set last.
  * Two-button dialogs always get two entry slots.
  */
 private static void beginDialog(int kind, Object o, int count) {
  switch (kind) {
   case 0:
    dialogArgs = new Object[3];
    dialogArgs[0] = ButtonType.MENU_NO_BUTTONS;
    break;
   case 1:
    dialogArgs = new Object[count + 3];
    dialogArgs[0] = ButtonType.MENU_ONE_BUTTON;
    break;
   case 2:
    dialogArgs = new Object[5];
    dialogArgs[0] = ButtonType.MENU_TWO_BUTTONS;
    break;
   case 3:
    dialogArgs = new Object[count + 3];
    dialogArgs[0] = ButtonType.MENU_THREE_BUTTONS;
    break;
   default:
    break;
  }
  dialogArgs[1] = o;
  dialogArgs[dialogArgs.length - 1] = new Object[]{ButtonType.SOFTKEYS, null, null, null};
 }

 private static void setDialogButtons(Integer left, Integer middle, Integer right) {
  dialogArgs[dialogArgs.length - 1] = new Object[]{ButtonType.SOFTKEYS, left, middle, right};
 }

 private static void setDialogItem(int idx, Object o) {
  dialogArgs[idx + 2] = o;
 }
}
