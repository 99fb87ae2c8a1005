import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's map of 32 px cells and the view onto it. A map file holds, after offset bytes, one
 * byte each for the column and row counts, then for each cell row by row a ground tile byte and an
 * object byte: 0 none, 1..9 an item of that kind, 10 the player start, 11..13 the enemy spawns.
 */
public final class MapView {
  public Image tiles;
  public int columnCount;
  public int rowCount;
  public int widthInTiles;
  public int heightInTiles;
  /**
   * Indexed [row][column].
   */
  public byte[][] ground;
  public byte[][] cells;
  /**
   * The world pixel at the screen's top left.
   */
  public int viewX;
  public int viewY;
  public Sprite target;
  public TankCanvas canvas;

  public MapView(TankCanvas canvas) {
    this.canvas = canvas;
  }

  public final void load(String imagePath, String dataPath, int offset) {
    this.tiles = TankCanvas.loadImage(imagePath);
    DataInputStream stream = TankCanvas.openStream(dataPath);
    try {
      stream.skipBytes(offset);
      this.columnCount = stream.readUnsignedByte();
      this.rowCount = stream.readUnsignedByte();
      this.ground = new byte[this.rowCount][this.columnCount];
      this.cells = new byte[this.rowCount][this.columnCount];

      for(int row = 0; row < this.rowCount; ++row) {
        for(int column = 0; column < this.columnCount; ++column) {
          this.ground[row][column] = stream.readByte();
          this.cells[row][column] = stream.readByte();
        }
      }
    } catch (Exception e) {
      System.out.println("IOException " + dataPath);
    }

    TankCanvas.closeStream(stream);
    this.widthInTiles = this.columnCount;
    this.heightInTiles = this.rowCount;
  }

  public final int getCell(int row, int column) {
    return this.cells[row][column];
  }

  /**
   * The object value of the cell under (x + velX, y), or -1 outside the map.
   */
  public final int checkCollisionX(int x, int velX, int y) {
    return this.cellAt(x + velX, y);
  }

  /**
   * The object value of the cell under (x, y + velY), or -1 outside the map.
   */
  public final int checkCollisionY(int y, int velY, int x) {
    return this.cellAt(x, y + velY);
  }

  private int cellAt(int x, int y) {
    if(x < 0 || y < 0 || x >= this.columnCount * 32 || y >= this.rowCount * 32) {
      return -1;
    }

    return this.cells[y / 32][x / 32];
  }

  /**
   * With following set, update keeps the view centred on the sprite; without, the view stays.
   */
  public final void follow(Sprite sprite, boolean following) {
    this.target = following ? sprite : null;
  }

  /**
   * Centres the view, the screen above the status bar, on the followed sprite, clamped so that it
   * stays inside the map.
   */
  public final void update() {
    if(this.target != null) {
      int height = TankCanvas.screenHeight - this.canvas.uiImage.getHeight();
      this.viewX = Math.max(0, Math.min(this.target.worldX - TankCanvas.screenWidth / 2, this.columnCount * 32 - TankCanvas.screenWidth));
      this.viewY = Math.max(0, Math.min(this.target.worldY - 16 - height / 2, this.rowCount * 32 - height));
    }

  }

  /**
   * Draws the ground tiles that fall on the screen. Tile t is the t-th 32x32 cell of the tile
   * image, row by row.
   */
  public final void paint(Graphics g) {
    int perRow = this.tiles.getWidth() / 32;
    int lastRow = Math.min(this.rowCount - 1, (this.viewY + TankCanvas.screenHeight) / 32);
    int lastColumn = Math.min(this.columnCount - 1, (this.viewX + TankCanvas.screenWidth) / 32);

    for(int row = this.viewY / 32; row <= lastRow; ++row) {
      for(int column = this.viewX / 32; column <= lastColumn; ++column) {
        int tile = this.ground[row][column] & 255;
        g.drawRegion(this.tiles, tile % perRow * 32, tile / perRow * 32, 32, 32, 0, column * 32 - this.viewX, row * 32 - this.viewY, 20);
      }
    }

  }
}
