import javax.microedition.lcdui.Graphics;

public interface Painter
{
  /**
   * Receives the label, the point to draw it at, and the whole button's width and height.
   */
  public abstract void drawItem(Graphics g, Object item, int x, int y, int width, int height);

  /**
   * Receives a menu event: the action (1 on release), the menu id, the item index and its hit code.
   */
  public abstract void onMenuEvent(int action, int menuId, int index, int hit);
}
