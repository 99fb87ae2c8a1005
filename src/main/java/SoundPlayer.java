import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loops one sound resource. Without an audio device the player stays null and play and stop do
 * nothing.
 */
public final class SoundPlayer {
  private Player player;

  public SoundPlayer(String path, String type) {
    try {
      this.player = Manager.createPlayer(TankCanvas.openStream(path), type);
      this.player.setLoopCount(-1);
    } catch (Exception e) {
    }

  }

  /**
   * Starts the music unless TankCanvas.muted is set.
   */
  public final void play() {
    try {
      if(!TankCanvas.muted && this.player != null) {
        this.player.start();
      }
    } catch (Exception e) {
    }

  }

  public final void stop() {
    try {
      if(this.player != null) {
        this.player.stop();
      }
    } catch (Exception e) {
    }

  }
}
