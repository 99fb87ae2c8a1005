/*
 * Stand-in for the Nokia UI API, which no package registry here serves. Only the member that
 * TankCanvas calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
  /**
   * Draws the whole image at x, y turned by a manipulation: 0, FLIP_HORIZONTAL 8192, FLIP_VERTICAL
   * 16384, a counter-clockwise rotation of 90, 180 or 270 degrees, or 8192 plus 90 or 270.
   */
  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
