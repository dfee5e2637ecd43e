package unnamed;

import javax.microedition.lcdui.Image;

// One frame of a sprite file (.s), as SpriteSheet reads it.
public final class Frame {
    public short id;
    public short registerX;
    public short registerY;
    public boolean clipped;
    public short widthClip;
    public short heightClip;
    public short renderWidth;
    public short renderHeight;
    /**
     * Tests expect image to be set on every frame of a loaded sheet.
     */
    public Image image;
    public Image mirror;
    public short[][] hitPoints;
    public byte flags;
}
