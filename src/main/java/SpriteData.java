/**
 * Sprite data read from a .bin file by TankCanvas.readSpriteFile.
 */
public final class SpriteData {
  public String[] labels;
  /**
   * Image regions, five values each: frameData index, x, y, width, height.
   */
  public short[] attributes;
  /**
   * Per frame, its parts, four values each: flags, region index, x offset, y offset.
   */
  public short[][] frameParts;
  /**
   * Per animation, a (frame, duration) pair for each step.
   */
  public short[][] animations;
  /**
   * Per frame, the attack box: left, top, right, bottom.
   */
  public short[][] attackBoxes;
  /**
   * Per frame, the body box: left, top, right, bottom.
   */
  public short[][] bodyBoxes;
  /**
   * Per animation, its step count.
   */
  public byte[] stepCounts;
  /**
   * Four optional values per animation.
   */
  public byte[] extra;
}
