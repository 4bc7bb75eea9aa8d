import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a display and drives it as a person would, with keys
 * and touches. The game's classes live in the emulator's MIDlet class loader, so their statics are
 * read through reflection.
 */
final class Emulator {
 static MIDlet midlet;

 /**
  * Starts the MIDlet from the class path, with the attributes that the jar's manifest carries.
  */
 static void start() throws Exception {
  File jad = File.createTempFile("GloftPOPZ", ".jad");
  jad.deleteOnExit();
  Writer out = new FileWriter(jad);
  out.write("MIDlet-1: GloftPOPZ, /u.png, GloftPOPZ\nMIDlet-Name: GloftPOPZ\nMIDlet-Vendor: GloftPOPZ developers\n"
   + "MIDlet-Version: " + System.getProperty("midlet.version") + "\n");
  out.close();
  Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--propertiesjad", jad.getPath(), "GloftPOPZ"});
  for (int k = 0; k < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; k++) {
   Thread.sleep(50);
  }
 }

 static Field field(String cls, String name) throws Exception {
  Field f = Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
  f.setAccessible(true);
  return f;
 }

 static Object get(String cls, String name) throws Exception {
  return field(cls, name).get(null);
 }

 static void set(String cls, String name, Object value) throws Exception {
  field(cls, name).set(null, value);
 }

 /**
  * Calls the static method of that name that takes as many arguments.
  */
 static Object call(String cls, String name, Object... args) throws Exception {
  for (Method m : Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredMethods()) {
   if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
    m.setAccessible(true);
    return m.invoke(null, args);
   }
  }
  throw new NoSuchMethodException(name);
 }

 static int integer(String cls, String name) throws Exception {
  return ((Number) get(cls, name)).intValue();
 }

 static Object get(Object object, String name) throws Exception {
  Field f = object.getClass().getDeclaredField(name);
  f.setAccessible(true);
  return f.get(object);
 }

 static int integer(Object object, String name) throws Exception {
  return ((Number) get(object, name)).intValue();
 }

 static void set(Object object, String name, Object value) throws Exception {
  Field f = object.getClass().getDeclaredField(name);
  f.setAccessible(true);
  f.set(object, value);
 }

 /**
  * The live objects of a type.
  */
 static java.util.List<Object> objects(int type) throws Exception {
  java.util.List<Object> found = new java.util.ArrayList<Object>();
  for (Object o : (Object[]) get("GameCanvas", "sprites")) {
   if (o != null && integer(o, "type") == type) {
    found.add(o);
   }
  }
  return found;
 }

 static Object player() throws Exception {
  return get("GameCanvas", "player");
 }

 /**
  * Puts the player at the feet of cell (col, row), in view, and lets it settle.
  */
 static void place(int col, int row) throws Exception {
  Object p = player();
  set(p, "posX", col * 24 + 12);
  set(p, "posY", (row + 1) * 24);
  set(p, "velY", 0);
  // The companion that follows keeps at the player's side.
  Object c = get("GameCanvas", "companion");
  if (c != null) {
   set(c, "posX", col * 24);
   set(c, "posY", (row + 1) * 24);
  }
  // The camera snaps to the player, as it does when a level starts.
  call("GameCanvas", "resetCamera");
  sleep(400);
 }

 /**
  * Loads the level of the world as New game and Select level do, and plays past its intro. A
  * level left running is freed first, as leaving it for the menu does.
  */
 static void playLevel(int world, int level) throws Exception {
  // Presses still on their way are taken first, so none of them acts on the new screen.
  sleep(400);
  for (int k = 0; k < 8 && state() != 9; k++) {
   call("GameCanvas", "resetLevel");
   set("GameCanvas", "currentWorld", world);
   call("GameCanvas", "startLevelIntro", level);
   sleep(300);
   if (state() == 20) {
    keys(-6);
    sleep(300);
   }
  }
  waitState(9, 1);
  finishLoading();
  waitState(21, 6);
  pressUntil(53, 8);
  waitForAnims();
 }

 /**
  * Waits for the running scene, such as a level's opening pan, to end.
  */
 static void waitForAnims() throws Exception {
  while ((Boolean) call("GameCanvas", "hasActiveAnims")) {
   sleep(50);
  }
 }

 /**
  * Waits out the level's loading bar, then confirms.
  */
 static void finishLoading() throws Exception {
  for (int k = 0; k < 300 && integer("GameCanvas", "frameCounter") < 72; k++) {
   sleep(50);
  }
  pressUntil(53, 8);
 }

 static int state() throws Exception {
  return integer("GameCanvas", "gameState");
 }

 static byte[] save() throws Exception {
  return (byte[]) get("GameCanvas", "saveData");
 }

 /**
  * Waits up to seconds for gameState to become the state.
  */
 static void waitState(int state, int seconds) throws Exception {
  for (int k = 0; k < seconds * 20 && state() != state; k++) {
   Thread.sleep(50);
  }
  if (state() != state) {
   throw new AssertionError("gameState " + state() + " instead of " + state);
  }
  // A state clears the input on its way in; keys go after that.
  Thread.sleep(150);
 }

 /**
  * Waits up to seconds for a static number of the game to reach the value.
  */
 static void waitFor(String cls, String name, int value, int seconds) throws Exception {
  for (int k = 0; k < seconds * 20 && integer(cls, name) != value; k++) {
   Thread.sleep(50);
  }
  if (integer(cls, name) != value) {
   throw new AssertionError(name + " " + integer(cls, name) + " instead of " + value);
  }
 }

 /**
  * Waits up to ms for a number of an object to reach the value, and tells whether it did.
  */
 static boolean reaches(Object object, String name, int value, int ms) throws Exception {
  for (int k = 0; k < ms / 25 && integer(object, name) != value; k++) {
   Thread.sleep(25);
  }
  return integer(object, name) == value;
 }

 static void sleep(int ms) throws Exception {
  Thread.sleep(ms);
 }

 private static DisplayAccess display() {
  return MIDletBridge.getMIDletAccess().getDisplayAccess();
 }

 /**
  * Presses and releases each key, about three frames apart.
  */
 static void keys(int... codes) throws Exception {
  for (int code : codes) {
   display().keyPressed(code);
   Thread.sleep(120);
   display().keyReleased(code);
   Thread.sleep(200);
  }
 }

 /**
  * Presses the key until the game is in the state, as a person presses again when a press was
  * missed.
  */
 static void pressUntil(int code, int state) throws Exception {
  for (int k = 0; k < 6 && state() != state; k++) {
   keys(code);
  }
  waitState(state, 1);
 }

 static void hold(int code, int ms) throws Exception {
  display().keyPressed(code);
  Thread.sleep(ms);
  display().keyReleased(code);
  Thread.sleep(150);
 }

 static void press(int code) throws Exception {
  display().keyPressed(code);
 }

 static void release(int code) throws Exception {
  display().keyReleased(code);
 }

 static void tap(int x, int y) throws Exception {
  display().pointerPressed(x, y);
  Thread.sleep(120);
  display().pointerReleased(x, y);
  Thread.sleep(250);
 }

 /**
  * From the start to the main menu: logo, intro pages, the music question (no), the title.
  */
 static void toMainMenu() throws Exception {
  waitState(23, 30);
  pressUntil(-7, 18);
  pressUntil(53, 2);
 }
}
