import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one TankCanvas at the first start and shows it.
 */
public final class Main extends MIDlet {
  /**
   * Read by TankCanvas.startLoading, which hands it to the LoadingWorker.
   */
  public static TankCanvas gameScreen;
  private static Main instance;

  public final void startApp() {
    instance = this;
    if(gameScreen == null) {
      gameScreen = new TankCanvas();
    }

    Display.getDisplay(this).setCurrent(gameScreen);
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
  }

  /**
   * Called by TankCanvas after it has stopped the music and ended the game loop.
   */
  public static void exit() {
    instance.notifyDestroyed();
  }
}
