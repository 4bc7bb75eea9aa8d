import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * The archives' LZMA decoder, on streams that the xz library writes.
 */
public class DecoderTest {
 @Test
 public void decodesLiteralsMatchesAndRepeats() throws Exception {
  byte[] data = new byte[70000];
  Random random = new Random(7);
  for (int k = 0; k < data.length; k++) {
   // Runs, repeated phrases at varying distances and noise, so every packet kind occurs.
   data[k] = (byte) (k % 5000 < 2000 ? random.nextInt(256) : k % 5000 < 3000 ? 'a' : data[k - 1999 - k % 7]);
  }
  ByteArrayOutputStream packed = new ByteArrayOutputStream();
  LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), data.length);
  lzma.write(data);
  lzma.close();
  Method decompress = GameCanvas.class.getDeclaredMethod("decompress", byte[].class);
  decompress.setAccessible(true);
  decompress.invoke(null, packed.toByteArray());
  Field output = GameCanvas.class.getDeclaredField("lzmaOutput");
  output.setAccessible(true);
  assertArrayEquals(data, (byte[]) output.get(null));
 }
}
