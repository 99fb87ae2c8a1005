/*
 * Stand-in for the Nokia UI API, which no package registry here serves. It draws the Nokia
 * manipulations through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new SpriteTransformGraphics(g);
  }

  private static final class SpriteTransformGraphics implements DirectGraphics {
    private final Graphics g;

    SpriteTransformGraphics(Graphics g) {
      this.g = g;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
      this.g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
    }

    /**
     * Nokia rotations turn counter-clockwise and MIDP ones clockwise, so 90 is TRANS_ROT270.
     */
    private static int transform(int manipulation) {
      switch(manipulation) {
        case 8192:
          return Sprite.TRANS_MIRROR;
        case 16384:
          return Sprite.TRANS_MIRROR_ROT180;
        case 180:
          return Sprite.TRANS_ROT180;
        case 90:
          return Sprite.TRANS_ROT270;
        case 270:
          return Sprite.TRANS_ROT90;
        case 8282:
          return Sprite.TRANS_MIRROR_ROT90;
        case 8462:
          return Sprite.TRANS_MIRROR_ROT270;
        default:
          return Sprite.TRANS_NONE;
      }
    }
  }
}
