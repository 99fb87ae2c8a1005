import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of items chosen with the direction keys, or, with enabled false, a text view whose
 * lines scroll with up and down. TankCanvas draws the image menus itself.
 */
public final class Menu {
  /**
   * Told of every confirmed choice through onMenuSelect.
   */
  public static TankCanvas owner;
  public String[] lines;
  public int x;
  public int y;
  public int rows;
  public int columns;
  public int selected;
  /**
   * false for the text view, which takes no choice.
   */
  public boolean enabled = true;
  /**
   * Set when the text has more lines than rows, so that it scrolls.
   */
  public boolean clipped;
  /**
   * The first line shown, and the one scrolling moves toward.
   */
  public int topLine;
  public int targetLine;

  public Menu(Image[] items, int x, int y, int rows, int columns) {
    this.x = x;
    this.y = y;
    this.rows = rows;
    this.columns = columns;
  }

  public Menu(String[] lines, int x, int y, int rows, int columns, int width) {
    this.lines = lines;
    this.x = x;
    this.y = y;
    this.rows = rows;
    this.columns = columns;
  }

  public final int getSelected() {
    return this.selected;
  }

  /**
   * Takes a key code as TankCanvas.keyPressed normalises it: -1 up, -2 down, -3 left, -4 right.
   */
  public final void handleKey(int keyCode) {
    if(!this.enabled) {
      if(this.clipped) {
        if(keyCode == -1 && this.targetLine > 0) {
          --this.targetLine;
        } else if(keyCode == -2 && this.targetLine < this.lines.length - this.rows) {
          ++this.targetLine;
        }
      }

      return;
    }

    int count = this.rows * this.columns;
    switch(keyCode) {
      case -1:
        this.selected = (this.selected - this.columns + count) % count;
        break;
      case -2:
        this.selected = (this.selected + this.columns) % count;
        break;
      case -3:
        this.selected = (this.selected - 1 + count) % count;
        break;
      case -4:
        this.selected = (this.selected + 1) % count;
        break;
      default:
        if(TankCanvas.isConfirmKey(keyCode)) {
          owner.onMenuSelect(this, this.selected);
        }
    }

  }

  public final void show() {
    this.enabled = true;
  }

  /**
   * Moves the text view one line a frame toward the line the keys asked for.
   */
  public final void animate() {
    if(this.topLine < this.targetLine) {
      ++this.topLine;
    } else if(this.topLine > this.targetLine) {
      --this.topLine;
    }

  }

  /**
   * Draws the text view's visible lines from x, y, one font height apart.
   */
  public final void paint(Graphics g) {
    int lineHeight = g.getFont().getHeight();
    g.setColor(16777215);

    for(int i = 0; i < this.rows && this.topLine + i < this.lines.length; ++i) {
      g.drawString(this.lines[this.topLine + i], this.x, this.y + i * lineHeight, 20);
    }

  }
}
