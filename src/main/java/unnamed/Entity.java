package unnamed;

public class Entity {
  public SpriteSheet palette;
  public int frameIndex;
  public Frame2 shape;
  public int originX;
  public int originY;
  public int extent;
  public short flags;
  public byte state;
  public byte mode;
  public byte layer;
  public byte alpha;
  public byte priority;
  public byte kind;
  public byte tint;
  public byte speed;
  public short count;

  public void update() {  }
}
