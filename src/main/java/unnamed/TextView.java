/*
 * Wraps text with a BitmapFont into a bordered, optionally filled box and paints one page of lines
 * at a time, scrolling by whole pages. font, padding and width must be set before setText or
 * setTextResource, since wrapping and line counts read them. paint draws the page chosen by
 * scrollIndex and an optional cursor after the last line.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

public final class TextView {
  public BitmapFont font;
  public String[] lines;
  public int scrollIndex;
  public int left;
  public int top;
  public int width;
  public int height;
  public int fillColor;
  public int borderColor;  
  public byte borderWidth;
  public int align;
  public int anchorFlags;
  public int padding;
  public int visibleLines;  
  public int lineLimit;
  public Cursor cursor;
  public long lastBlink;
  public int maxScroll;

  public TextView(int left, int top, int width, int height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
  }
  
  /**
   * After 750 ms past lastBlink, a nonzero cursor symbol is appended to the first line unless
   * lineLimit is reached; 0 means no limit.
   */
  public final void updateCursor() {
    if( (System.currentTimeMillis() - lastBlink > 750L) && (cursor.symbol != 0) ) {
      if(lineLimit == 0 || lines[0].length() < lineLimit) {
        lines[0] = new StringBuffer().append(lines[0]).append(cursor.symbol).toString();
      }
      cursor.update();
    }
  }
  
  public final void clear() {
    if(lines != null) {
      for(int i=lines.length-1; i>=0; i--) {
        lines[i] = null;
      }
    }
    lines = null;
    font = null;
    cursor = null;
  }

  /**
   * Wraps to width minus padding on both sides, so 100 - 2*4 = 92. maxScroll is the last page
   * index: 7 lines with 3 visible give (7-1)/3 = 2.
   */
  public final void setText(String str, boolean updateHeight) {
    lines = App.wrapText(null, font, width - (padding << 1), str);
    if(updateHeight) {
      height = lines.length * font.lineHeight;
    }    
    visibleLines = height / font.lineHeight;
    if(lines.length < visibleLines) {
      visibleLines = lines.length;
    }
    scrollIndex = 0;
    maxScroll = (lines.length - 1) / visibleLines;
  }
  public final void setTextResource(String resource) {
    lines = App.wrapText(resource, font, width - (padding << 1), null);
    visibleLines = height / font.lineHeight;
    if(lines.length < visibleLines) {
      visibleLines = lines.length;
    }
    scrollIndex = 0;
    maxScroll = (lines.length - 1) / visibleLines;
  }
  public final void setStyle(int align, int anchor, int bWidth, int bColor, int bgColor) {
    this.fillColor = bgColor;
    borderColor = bColor; 
    borderWidth = (byte)bWidth;
    this.align = align;
    anchorFlags = anchor;
  }
  public final void paint(Graphics g) {
    int cX = g.getClipX();
    int cY = g.getClipY();
    int cWidth = g.getClipWidth();
    int cHeight = g.getClipHeight();
    try {
      g.clipRect(left - borderWidth, top - borderWidth, width + (borderWidth << 1), height + (borderWidth << 1) );
      g.setColor(borderColor);
  
      for(int i=borderWidth; i>0; i--) {
        g.drawRect( left - i, top - i, width + (i << 1) - 1, height + (i << 1) - 1 );
      }
      // A negative fillColor leaves the box unfilled.
      if(fillColor >= 0) {
        g.setColor(fillColor);
        g.fillRect( left, top, width, height );
      }
      if(lines == null) {
        g.setClip(cX, cY, cWidth, cHeight);
        return;
      }
      int line = scrollIndex * visibleLines;
      int x = left;
      int y = top;
      if(align == Graphics.HCENTER) {
        x += width >> 1;
      } else {
        x += padding;
      }
      // 16 is the font's vertical-centre anchor flag
      if(anchorFlags == 16) {
        y += (height - (visibleLines * font.lineHeight)) >> 1;
      }
      int start = 0;
      int textWidth = 0;
      while((line < lines.length) && (start < visibleLines)) {
        textWidth = font.drawString(g, lines[line], x, y, align | anchorFlags);
        line++;
        start++;
        y += font.lineHeight;
      }
      // The cursor goes 3 pixels past half the last line's width, on that line's row, which fits
      // centred text.
      if(cursor != null) {
        if(cursor.symbol > 0) {
          font.drawString(g, cursor.symbol + "", x + (textWidth >> 1) + 3, y - font.lineHeight, anchorFlags);
        } else {
          font.drawString(g, "_", x + (textWidth >> 1) + 3, y - font.lineHeight, anchorFlags);
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    g.setClip(cX, cY, cWidth, cHeight);
  }
  
  public final void scrollUp() {
    scrollIndex--;
    if(scrollIndex < 0) {
      scrollIndex = 0;
    }
  }
  
  /**
   * Together with scrollUp, keeps scrollIndex within 0..maxScroll.
   */
  public final void scrollDown() {
    scrollIndex++;
    if(scrollIndex > maxScroll) {
      scrollIndex = maxScroll;
    }
  }
}
