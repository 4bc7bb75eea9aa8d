import javax.microedition.lcdui.Graphics;

public interface Painter
{
  /**
   * Receives the label, the point to draw it at, and the whole button's width and height.
   */
  public abstract void drawItem(Graphics g, Object item, int x, int y, int width, int height);

  public abstract void setItemBounds(int x, int y, int width, int height);
}
