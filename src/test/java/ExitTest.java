import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Exit from the main menu: the confirmation, then the MIDlet ends with its save written.
 */
public class ExitTest {
 @Test
 public void exitAsksThenEndsWithTheSaveWritten() throws Exception {
  Emulator.start();
  Emulator.toMainMenu();
  Emulator.keys(-1);
  assertEquals(8, Emulator.integer("GameCanvas", "menuCursor"));
  Emulator.keys(53);
  assertEquals(true, Emulator.get("GameCanvas", "infoOpen"));
  // A mark that only the save written on exit can carry into the record store.
  Emulator.save()[200] = 42;
  // The MIDlet ends on this press, so the key is not released.
  Emulator.press(-6);
  Emulator.waitState(11, 5);
  Emulator.sleep(500);
  Emulator.save()[200] = 0;
  Emulator.call("GameCanvas", "saveGame", false);
  assertEquals(42, Emulator.save()[200]);
 }
}
