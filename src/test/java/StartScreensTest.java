import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The start as a person sees it: logo and loading, the intro pages, the music question, the title
 * screen and the main menu.
 */
public class StartScreensTest {
 @Test
 public void startsThroughIntroAndMusicQuestionToMainMenu() throws Exception {
  Emulator.start();
  Emulator.waitState(1, 10);
  Emulator.waitState(26, 15);
  assertNotNull(Emulator.get("GameCanvas", "font"));
  Emulator.waitState(23, 15);
  // The right soft key answers no.
  Emulator.pressUntil(-7, 18);
  assertFalse((Boolean) Emulator.get("GameCanvas", "bgmOn"));
  Emulator.pressUntil(53, 2);
  assertEquals(0, Emulator.integer("GameCanvas", "menuCursor"));
 }
}
