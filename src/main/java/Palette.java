/**
 * RGB triples, each channel 0 to 255, that GameButton uses as face, border, highlight and text
 * colors, passing each array's three entries to Graphics.setColor(r, g, b).
 */
public interface Palette
{
  public static final int[] BLACK = { 0, 0, 0 };
	public static final int[] DARK_GRAY = { 25, 25, 25 };
	public static final int[] TEAL_BLUE = { 40, 128, 160 };
	public static final int[] GRAY = { 75, 75, 75 };
	public static final int[] CRIMSON = { 128, 0, 28 };
	public static final int[] DARK_RED = { 55, 0, 10 };
	public static final int[] WHITE = { 255, 255, 255 };
	public static final int[] NEAR_BLACK = { 27, 27, 27 };
	public static final int[] SHADOW_GRAY = { 75, 75, 75 };
	public static final int[] LIGHT_CYAN = { 184, 255, 255 };
	public static final int[] FOCUS_TEAL = { 40, 128, 160 };
	public static final int[] ALMOST_BLACK = { 10, 10, 10 };
}
