/**
 * One drawable unit: a tank, a map item, a shot, the bonus or the shield.
 */
public final class Sprite {
  /**
   * Indexes into TankCanvas.resourceNames: the images, then the .bin sprite data last.
   */
  public int[] frameData;
  /**
   * [0] frame to draw, [1] animation, [2] step, [3] ticks spent in the step.
   */
  public int[] animationState = new int[4];
  /**
   * The step an animation restarts at when it wraps; -1 restarts at step 0.
   */
  public int startBound = -1;
  /**
   * true on the tick that the animation completes a loop.
   */
  public boolean loopEnded;
  /**
   * true when hidden or finished.
   */
  public boolean hidden;
  public int worldX;
  public int worldY;
  public int velX;
  public int velY;
  /**
   * 0 player, 1 enemy, 2 map item.
   */
  public int unitType;
  public int hp;
  /**
   * Tank kind 0..3, or item kind 1..9.
   */
  public int kind;
  /**
   * Unique within a level.
   */
  public int id;
  /**
   * Width probed when moving.
   */
  public int size;
  /**
   * Pixels per move.
   */
  public int speed;
  /**
   * Live shots.
   */
  public int shotCount;
  public int maxShots = 1;
  /**
   * A shot does weaponLevel + 1 damage.
   */
  public int weaponLevel;
  public int lives;
  /**
   * Shield and enemy countdown.
   */
  public int countdown;
  /**
   * 0 down, 1 left, 2 up, 3 right.
   */
  public int facing;
  public int action;

  public Sprite() {
  }

  public Sprite(int[] frameData) {
    this.frameData = frameData;
  }

  /**
   * The frame drawn now.
   */
  public final int getFrame() {
    return this.animationState[0];
  }

  public final void move() {
    this.worldX += this.velX;
    this.worldY += this.velY;
  }
}
