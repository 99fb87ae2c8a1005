/**
 * Sprite data read from a .bin file by TankCanvas.readSpriteFile.
 */
public final class MapData {
  public String[] labels;
  /**
   * Image regions, five values each: frameData index, x, y, width, height.
   */
  public short[] attributes;
  /**
   * Per frame, its parts, four values each: flags, region index, x offset, y offset.
   */
  public short[][] tileMap;
  /**
   * Per animation, a (frame, duration) pair for each step.
   */
  public short[][] layer2;
  /**
   * Per frame, the attack box: left, top, right, bottom.
   */
  public short[][] layer3;
  /**
   * Per frame, the body box: left, top, right, bottom.
   */
  public short[][] layer4;
  /**
   * Per animation, its step count.
   */
  public byte[] collision;
  /**
   * Four optional values per animation.
   */
  public byte[] extra;
}
