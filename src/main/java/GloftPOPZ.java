/*
 * MIDlet lifecycle: the first start creates the game canvas, shows it and runs it on its own
 * thread; later starts resume it and clear GameCanvas.paused, pause sets it, and destroy saves the
 * game once a canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPOPZ extends MIDlet
{
  static GloftPOPZ instance;
  static GameCanvas gameScreen = null;
  static Display display = null;

  public GloftPOPZ()
  {
    instance = this;
  }

  public void startApp()
  {
    if (display == null) display = Display.getDisplay(this);
    if (gameScreen == null)
    {
      gameScreen = new GameCanvas();
      display.setCurrent(gameScreen);
      Thread t = new Thread(gameScreen);
      t.start();
    }
    else
    {
      gameScreen.showNotify();
      GameCanvas.paused = false;
    }
  }

  public void pauseApp()
  {
    gameScreen.hideNotify();
    GameCanvas.paused = true;
    notifyPaused();
  }

  public void destroyApp(boolean unconditional)
  {
    if (gameScreen != null)
    	GameCanvas.saveGame(true);
    notifyDestroyed();
  }
}
