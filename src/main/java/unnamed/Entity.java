/*
 * Plain mutable state of a positioned, animated object; animationEnded is an empty hook subclasses
 * can override.
 */
package unnamed;

public class Entity {
  public SpriteSheet sheet;
  public int x;
  public Frame2 sequence;
  public int speedX;
  public int y;
  public int speedY;
  public short frame;
  public byte durationScale;
  public byte transform;
  public byte step;
  public byte offsetX;
  public byte offsetY;
  public byte status;
  public byte ticksLeft;
  public byte playMode;
  public short elevation;

  public void animationEnded() {  }
}
