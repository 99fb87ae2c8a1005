import javax.microedition.lcdui.Graphics;

/**
 * One shot. TankCanvas.fire creates it and the game loop updates it until done, then gives the
 * shooter back its shot slot.
 */
public final class Bullet {
  /**
   * Pixels the shot flies each update.
   */
  private static final int SPEED = 10;
  public Sprite shooter;
  public TankCanvas canvas;
  /**
   * Drawn from the shot resources of TankCanvas.shotSprite: animations 0..3 fly in a facing and
   * 4..7 burst; action holds 0 or 4.
   */
  public Sprite shot;
  /**
   * Set once the burst has run.
   */
  public boolean done;

  /**
   * Starts at the shooter's gun, half a tank from its centre in its facing, and flies that way.
   */
  public Bullet(Sprite shooter, TankCanvas canvas) {
    this.shooter = shooter;
    this.canvas = canvas;
    this.shot = new Sprite(canvas.shotSprite.frameData);
    this.shot.facing = shooter.facing;
    this.shot.worldX = shooter.worldX;
    this.shot.worldY = shooter.worldY - shooter.size / 2;
    switch(shooter.facing) {
      case 0:
        this.shot.velY = SPEED;
        this.shot.worldY = shooter.worldY;
        break;
      case 1:
        this.shot.velX = -SPEED;
        this.shot.worldX -= shooter.size / 2;
        break;
      case 2:
        this.shot.velY = -SPEED;
        this.shot.worldY = shooter.worldY - shooter.size;
        break;
      case 3:
        this.shot.velX = SPEED;
        this.shot.worldX += shooter.size / 2;
    }

    canvas.setAction(this.shot, 0);
  }

  /**
   * Flies on, or ends at the map edge or on the first shown sprite it hits other than the shooter.
   * An enemy's shot flies over item kinds 7..9.
   */
  public final void update() {
    if(this.shot.action == 4) {
      this.done = this.shot.loopEnded;
      return;
    }

    if(this.canvas.map.checkCollisionX(this.shot.worldX, this.shot.velX, this.shot.worldY + this.shot.velY) == -1) {
      this.burst();
      return;
    }

    this.shot.move();
    int count = this.canvas.sprites.size();

    for(int i = 0; i < count; ++i) {
      Sprite sprite = (Sprite)this.canvas.sprites.elementAt(i);
      if(!sprite.hidden && sprite != this.shooter && !(this.shooter.unitType == 1 && sprite.unitType == 2 && sprite.kind >= 7) && this.canvas.hits(this.shot, sprite)) {
        this.canvas.hit(this.shooter, sprite);
        this.burst();
        return;
      }
    }

  }

  private void burst() {
    this.canvas.setAction(this.shot, 4);
  }

  public final void render(Graphics g, int viewX, int viewY) {
    this.canvas.drawSprite(g, this.shot, this.shot.worldX - viewX, this.shot.worldY - viewY);
  }
}
