/**
 * Loads a screen in the background: the constructor starts a thread that calls
 * enterScreen(nextState) on the given canvas.
 */
public final class LoadingWorker extends Thread {
  private Thread thread;
  public final TankCanvas canvas;

  public LoadingWorker(TankCanvas canvas) {
    this.canvas = canvas;
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void run() {
    this.canvas.enterScreen(TankCanvas.nextState);
  }
}
