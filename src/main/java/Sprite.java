/**
 * One drawable unit: a tank, a map item, a shot, the bonus or the shield. TankCanvas gives most
 * fields a meaning of its own; see its comments.
 */
public final class Sprite {
  /**
   * Indexes into TankCanvas.resourceNames: the images, then the .bin sprite data last.
   */
  public int[] frameData;
  /**
   * [0] frame to draw, [1] animation, [2] step, [3] ticks spent in the step.
   */
  public int[] bounds = new int[4];
  /**
   * The step an animation restarts at when it wraps; -1 restarts at step 0.
   */
  public int startBound = -1;
  /**
   * true once the animation has completed a loop.
   */
  public boolean active;
  /**
   * true when hidden or finished.
   */
  public boolean visible;
  public int worldX;
  public int worldY;
  public int velX;
  public int velY;
  /**
   * Unit kind: 0 player, 1 enemy, 2 map item.
   */
  public int width;
  /**
   * Hit points.
   */
  public int height;
  /**
   * Tank kind 0..3, or item kind 1..9.
   */
  public int state;
  /**
   * Id, unique within a level.
   */
  public int lastIndex;
  /**
   * Width probed when moving.
   */
  public int hitX;
  /**
   * Speed in pixels per move.
   */
  public int xPos;
  /**
   * Live shot count.
   */
  public int yPos;
  /**
   * Live shot cap.
   */
  public int scale = 1;
  /**
   * Weapon level; a shot does frame + 1 damage.
   */
  public int frame;
  /**
   * Life count.
   */
  public int columns;
  /**
   * Shield and enemy countdown.
   */
  public int rows;
  /**
   * Facing: 0 down, 1 left, 2 up, 3 right.
   */
  public int layer;
  /**
   * Current action.
   */
  public int timer;

  public Sprite() {
  }

  public Sprite(int[] frameData) {
    this.frameData = frameData;
  }

  /**
   * The frame drawn now.
   */
  public final int getFirstBound() {
    return this.bounds[0];
  }

  public final void move() {
    this.worldX += this.velX;
    this.worldY += this.velY;
  }
}
