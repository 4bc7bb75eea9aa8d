import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone platform's store and promotion service, which is not part of this
 * project. It says the store is available and has an extra offer, so the game's store paths run,
 * and shows a plain page with the title it is given. Select answers that nothing was bought; back,
 * or a tap on the back area, closes the page. It never reports a purchase.
 */
public final class PlatformBilling
{
  // Action codes that the game passes to update.
  private static final int ACTION_SELECT = 25;
  private static final int ACTION_BACK = 26;

  private static int width = 240;
  private static int height = 320;
  private static String title = "";
  private static boolean answered;
  private static boolean closing;

  public static void init(MIDlet midlet, Canvas canvas, int w, int h)
  {
    width = w;
    height = h;
  }

  public static boolean isAvailable()
  {
    return true;
  }

  public static boolean hasExtraOffer()
  {
    return true;
  }

  public static void open(String pageTitle, int page)
  {
    title = pageTitle;
    answered = false;
    closing = false;
  }

  public static void openExtraOffer()
  {
    open("Extra offer", 1);
  }

  /**
   * Returns true once the page has closed.
   */
  public static boolean update(int action)
  {
    if (action == ACTION_SELECT)
      answered = true;
    if (action == ACTION_BACK)
      closing = true;
    return closing;
  }

  public static void paint(Graphics g)
  {
    g.setClip(0, 0, width, height);
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.setColor(0xFFFFFF);
    g.setFont(Font.getDefaultFont());
    g.drawString(title, width / 2, 20, Graphics.TOP | Graphics.HCENTER);
    g.drawString(answered ? "Nothing was bought." : "No items on this device.", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    g.drawRect(width - 60, height - 30, 59, 29);
    g.drawString("Back", width - 30, height - 24, Graphics.TOP | Graphics.HCENTER);
  }

  public static void pointerPressed(int x, int y)
  {
  }

  public static void pointerDragged(int x, int y)
  {
  }

  public static void pointerReleased(int x, int y)
  {
    if (x >= width - 60 && y >= height - 30)
      closing = true;
  }
}
