/*
 * Loads a bitmap font from a versioned binary resource holding embedded PNG data and 6-byte glyph
 * records. It then measures and draws strings by clipping that image to each glyph's rectangle.
 * glyphIndex maps a character code to its record in glyphData. Composed glyphs draw a base glyph
 * plus an optional accent and take the base's width.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  /**
   * Offset of each code's 6-byte record. Codes never loaded map to 0, the first record. There are
   * 512 entries when a special block of glyphs exists.
   */
  public short[] glyphIndex;
  public byte[] glyphData;
  // 6 bytes/glyph
  // type 0: 0 | src-x | src-y | y-offset | height | width
  // type 1: 1 | base char | accent char | accent x | accent y | width (taken from base)
  public Image image;
  public Image[] pages;
  public byte spaceWidth;  
  public byte letterSpacing;
  public int lineHeight;
  public byte frameCount;
  
  public BitmapFont(String fileName, int forcedFrame, boolean isStatic) {
    this(Engine.engine.openResource(fileName), forcedFrame, isStatic);
  }
  public BitmapFont(String fileName) {
    this(fileName, 0, true);
  }
  private BitmapFont(InputStream iStream, int forcedFrame, boolean isStatic) { 
    try {
      DataInputStream data = new DataInputStream(iStream);
      int size = 0;
      byte version = data.readByte();
      // Only format version 2 is read. Otherwise, or if any read fails, the font keeps whatever
      // was set so far.
      if(2 != version) {
        return;
      }
      data.readByte();
      byte[] png = new byte[size = data.readInt()];
      for(int i=0; i<size; i++) {
        png[i] = (byte)data.read();
      }
      
      image = loadImage(new ByteArrayInputStream(png), forcedFrame, isStatic);
      appendPage(image);
      spaceWidth = data.readByte();
      letterSpacing = data.readByte();
      short qt = data.readShort();
      byte defChars = data.readByte();
      byte sPChars = data.readByte();
      int qty = qt;
      // With defChars positive, the last sPChars glyphs form the special block. Code byte 199 is
      // stored at index 31 and any other at code+256, so 65 goes to 321.
      if(defChars > 0) {
        qty = qt - sPChars;
      }
      
      glyphData = new byte[(qt + 2)* 6];
      if( (defChars > 0) && (sPChars > 0) ) {
        glyphIndex = new short[512];
      } else {
        glyphIndex = new short[256];
      }
      lineHeight = 0;
      for(int i=0; i<qt; i++) {
        int idx = i * 6;
        int ch = (data.readByte() & 0xFF);
        if(i >= qty) {
          if(ch == 199) {
            ch = 31;
          } else {
            ch = ch + 256;
          }
        }
        // Type-0 fields arrive as src-x, src-y, width, height, y-offset, hence the out-of-order
        // slots. lineHeight ends as the largest y-offset plus height.
        glyphData[idx + 0] = (data.readByte());
        if(glyphData[idx + 0] == 0) {
          glyphData[idx + 1] = data.readByte();
          glyphData[idx + 2] = data.readByte();
          glyphData[idx + 5] = data.readByte();
          glyphData[idx + 4] = data.readByte();
          glyphData[idx + 3] = data.readByte();
          if(glyphData[idx + 3] + glyphData[idx + 4] > lineHeight) {
            lineHeight = glyphData[idx + 3] + glyphData[idx + 4];
          }
        } else { 
          glyphData[idx + 1] = data.readByte();
          glyphData[idx + 2] = data.readByte();
          glyphData[idx + 3] = data.readByte();
          glyphData[idx + 4] = data.readByte();
        }
        glyphIndex[ch] = (short)idx;
      }
  
      // Terminando W/H de chars USE
      int idx;
      int index;
      // Composed glyphs copy their base glyph's width in a second pass, so the base may appear
      // later in the file.
      for(int i=0; i<qt; i++) {
        idx = i * 6;
        if(glyphData[idx + 0] == 1) {
          index = (glyphData[idx + 1] & 0xff);
          if((index >= 0) && (index <= glyphIndex.length)) {
            glyphData[idx + 5] = glyphData[glyphIndex[index] + 5];
          }
        }
      }
      data.close();
      System.gc();
    } catch(Exception e) {}
  }
  
 
  private void appendPage(Image ref) {
    Image[] list = new Image[ (pages == null ? 1 : pages.length + 1)];
    for(int i=list.length - 2; i >= 0; i--) {
      list[i] = pages[i];
    }
    list[list.length - 1] = ref;
    pages = list;
  }
  
  /**
   * Patches the embedded PNG before decoding. A static font copies keyFrame's colorCount*3-byte
   * block from the frame table to offset 41, with keyFrame clamped to the last frame. Otherwise
   * keyFrame's three low bytes go to offsets 44-46. Offset 33 is the length of the chunk after the
   * signature and header chunk. Its CRC over type and data is rewritten at 41+length so the chunk
   * stays valid.
   */
  private Image loadImage(InputStream iStream, int keyFrame, boolean isStatic) {
    Image img = null;
    try {
      DataInputStream data = new DataInputStream(iStream);
      frameCount = data.readByte();
      if( (keyFrame >= frameCount) && (isStatic) ) {
        keyFrame = frameCount - 1;
      }
      byte colorCount = data.readByte();
      byte[] frames = new byte[colorCount * 3 * frameCount];
      for (int i = 0; i < frames.length; i++) {
        frames[i] = data.readByte();
      }
      data.readByte();
      int size = data.readInt();
      byte[] png = new byte[size];
      Engine.readFully(iStream, png, 0, size);
      if(isStatic) {
        int w = 41;
        int src = keyFrame * (colorCount * 3);
        for(int i=0; i<(colorCount * 3); i++) {
          png[w++] = frames[src++];
        }
      } else {
        png[44] = (byte)(keyFrame >> 16);
        png[45] = (byte)(keyFrame >> 8);
        png[46] = (byte)keyFrame;
      }
      // keyFrame is reused to hold that chunk length.
      keyFrame = Engine.readInt(png, 33);
      int crc = Crc32.crc32(png, 37, 4 + keyFrame);
      Engine.writeInt(crc, png, 41 + keyFrame);
      img = Image.createImage(png, 0, size);
      data.close();
    } catch (Exception e) {}
    return img;
  }
  
  /**
   * Returns width plus letterSpacing, but a space gives spaceWidth alone. Chars with a nonzero
   * high byte read the second half of glyphIndex, so U+0141 uses entry 321.
   */
  public final int advanceWidth(char c) {
    if((c & 0xff00) != 0) {
      if(c == ' ') {
        return spaceWidth;
      } else {
        return glyphData[glyphIndex[ 256 + (c & 0xff)] + 5] + letterSpacing;
      }
    } else {
      if(c == ' ') {
        return spaceWidth;
      } else {
        return glyphData[glyphIndex[ (c & 0xff)] + 5] + letterSpacing;
      }
    }
  }
  
  private static int decodeChar(String str, int strPtr) {
    int c = str.charAt(strPtr);
    if(c > 128) {
      if((c & 0xff00) != 0) {
        c = 256 + (c & 0xff);
      }
    }
    return c;
  }
  
  /**
   * Skips letterSpacing after the last glyph, so it is one letterSpacing less than summing
   * advanceWidth when the text ends in a non-space.
   */
  private int measureWidth(String text) {
    int textWidth = 0;
    short glyph;
    int c;
    for(int i=0, thc = text.length(); thc != 0; i++, thc--) {
      if((c = decodeChar(text, i)) == ' ') {
        textWidth += spaceWidth;
      } else {
        glyph = glyphIndex[c];
        textWidth += (thc > 1 ? glyphData[glyph + 5] + letterSpacing : glyphData[glyph + 5]); 
      }
    }
    return textWidth;
  }

  /**
   * The anchor's low nibble times half the width is subtracted from x, so 1 centres and 2
   * right-aligns: width 40 with anchor 2 moves x left 40. The high nibble does the same vertically
   * with lineHeight. Returns the total advance.
   */
  public final int drawString (Graphics g, String text, int x, int y, int anchor) {
    if((anchor & 0x0f) != 0) {
      x -= (measureWidth(text) >> 1) * (anchor & 0x0f);
    }
    if((anchor & 0xf0) != 0) {
      y -= (lineHeight >> 1) * ((anchor >> 4) & 0x0f);
    }
    int startX = x;
    int cX = g.getClipX();
    int cY = g.getClipY();
    int cW = g.getClipWidth();
    int cH = g.getClipHeight();
    
    for(int strLen = text.length(), i = 0; strLen != 0; strLen--, i++) {
      int glyph;
      
      switch(glyph = decodeChar(text, i)) {
        case ' ':
          x += spaceWidth;
          break;
        default:
          int index = glyphIndex[glyph];
          
          if(glyphData[index + 0] == 0) {
            // The caller's clip is restored before each glyph so clips never pile up. The image is
            // drawn offset so only the glyph's source rectangle shows.
            g.setClip(cX,cY,cW,cH);
            g.clipRect(x, y + glyphData[index + 3], glyphData[index + 5], glyphData[index + 4]);
            g.drawImage(image, 
                        x - (glyphData[index + 1] & 0xFF), 
                        y + glyphData[index + 3] - (glyphData[index + 2] & 0xFF), 
                        0);
            x += glyphData[index + 5] + letterSpacing;
            break;
          }
          // Composed glyph: base glyph plus an optional accent
          int base = glyphIndex[glyphData[index + 1] & 0xff];
          g.setClip(cX,cY,cW,cH);
          g.clipRect(x, y + glyphData[base + 3], glyphData[base + 5], glyphData[base + 4]);
          g.drawImage(image, 
                      x - (glyphData[base + 1] & 0xFF), 
                      y + glyphData[base + 3] - (glyphData[base + 2] & 0xFF), 
                      0);
          // An accent byte of 0 means none. The accent sits at the record's accent x and y
          // relative to the base.
          if(glyphData[index + 2] != 0) {
            int accent = glyphIndex[glyphData[index + 2] & 0xff];
            int left = x + glyphData[index + 3];
            int top = y + glyphData[index + 4];
            g.setClip(cX,cY,cW,cH);
            g.clipRect(left, top + glyphData[accent + 3], glyphData[accent + 5], glyphData[accent + 4]);
            g.drawImage(image, 
                        left - (glyphData[accent + 1] & 0xFF), 
                        top + glyphData[accent + 3] - (glyphData[accent + 2] & 0xFF), 
                        0);
          }
          x += glyphData[base + 5] + letterSpacing;
      }
    }
    g.setClip(cX,cY,cW,cH);
    return x - startX;
  }

  /**
   * Drops every reference; the font cannot be used afterwards.
   */
  public final void dispose() {
    if(pages != null) {
      for(int i=pages.length-1; i>=0; i--) {
        pages[i] = null;
      }
      pages = null;
    }
    image = null;
    glyphIndex = null;
    glyphData = null;
    System.gc();
  }
}
