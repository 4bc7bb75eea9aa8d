import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * SpriteBank parsing, collision rects and text layout, on banks that the test writes.
 */
public class SpriteBankTest {
 private final ByteArrayOutputStream out = new ByteArrayOutputStream();

 private void u8(int... values) {
  for (int v : values) {
   out.write(v);
  }
 }

 private void u16(int v) {
  u8(v & 0xff, v >> 8 & 0xff);
 }

 private SpriteBank load(int flags) {
  byte[] bytes = out.toByteArray();
  byte[] data = new byte[bytes.length + 6];
  data[2] = (byte) flags;
  data[3] = (byte) (flags >> 8);
  data[4] = (byte) (flags >> 16);
  data[5] = (byte) (flags >> 24);
  System.arraycopy(bytes, 0, data, 6, bytes.length);
  SpriteBank bank = new SpriteBank();
  bank.load(data, 0);
  return bank;
 }

 @Test
 public void collisionRectFollowsEntryOffsetAndFacing() {
  u16(1);
  u8(0xFE, 0, 0, 255, 255, 10, 20);
  // One part at (-5, -20); one rect at (-5, -20), 10 x 20; one frame holding both.
  u16(1);
  u8(0, 251, 236, 0);
  u16(1);
  u8(251, 236, 10, 20);
  u16(1);
  u8(1, 0, 0, 0, 1);
  // An animation of two entries: frame 0 held 3 ticks, then moved 4 px right.
  u16(2);
  u8(0, 3, 0, 0, 0, 0, 1, 4, 0, 0);
  u16(1);
  u8(2, 0, 0, 0);
  SpriteBank bank = load(1 | 256 | 65536);
  assertEquals(2, bank.frameCount(0));
  assertEquals(3, bank.getSeqHold(0, 0));
  int[] rect = new int[4];
  bank.computeSeqRect(rect, 0, 1, 0, 0, -100, -50);
  assertArrayEquals(new int[] {99, 30, 109, 50}, rect);
  bank.computeSeqRect(rect, 0, 1, 0, 1, -100, -50);
  assertArrayEquals(new int[] {91, 30, 101, 50}, rect);
 }

 @Test
 public void textWrapsAtSpacesAndLineBreaks() {
  // Module 0 is the 4 px space, module 1 a 6 x 9 glyph; groups 0 to 94 are the characters.
  u16(2);
  u8(0xFE, 0, 0, 0, 0, 4, 9, 0xFE, 0, 0, 0, 0, 6, 9);
  u16(95);
  for (int k = 0; k < 95; k++) {
   u8(k == 0 ? 0 : 1, 0, 0, 0);
  }
  u16(0);
  u16(95);
  for (int k = 0; k < 95; k++) {
   u8(1, 0, k, 0, 0);
  }
  SpriteBank font = load(1 | 256);
  assertEquals(12, font.lineHeight());
  assertEquals(1, font.countLines("AAAA AA", 60));
  assertEquals(2, font.countLines("AAAA AAAA", 30));
  assertEquals(3, font.countLines("AA^AA^AA", 200));
  assertEquals(2 * 12 - 3, font.measureHeight("AAAA AAAA", 30));
  // A character mapped one past the last glyph is laid out as '?'.
  assertEquals(1, font.countLines("A\u00c3", 60));
  // Both cases of a paired letter share a glyph: G and g with breve.
  assertEquals(font.mapChar(286), font.mapChar(287));
 }

 @Test
 public void unloadingAPackedSheetWithManyFramesClearsItsOneImage() {
  u16(2);
  u8(0xFE, 0, 0, 0, 0, 4, 9, 0xFE, 0, 0, 0, 0, 6, 9);
  // The PNG form: a 1-byte picture, one sheet of one colour, its palette and alpha chunks.
  u16(1);
  u8(0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  SpriteBank bank = load(1 | 536870912);
  // buildImages gives a packed sheet a single image, whatever the frame count.
  bank.images = new Image[][] {new Image[1]};
  bank.reset();
  assertNull(bank.images);
 }
}
