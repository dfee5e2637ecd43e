/*
 * Word-wraps single-byte text to a pixel width using a BitmapFont's advances. It returns lines
 * without their trailing break character.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class TextWrapper {
  public static String[] wrapWords(String str, BitmapFont fnt, int width) {
    if(str == null) {
      return null;
    }
    try {
      // Only the low byte of each char survives, so U+0141 becomes 0x41.
      byte[] bytes = new byte[str.length()];
      for(int i=str.length()-1; i>=0; i--) {
        bytes[i] = (byte)str.charAt(i);
      }
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      String[] lines = wrapStream(stream, fnt, width);
      stream.close();
      return lines;
    } catch(IOException e) {}
    return null;
  }
  
  private static String[] wrapStream(InputStream iStream, BitmapFont fnt, int width) throws IOException {
    if((iStream == null) || (fnt == null) || (width <= 0)) {
      return null;
    }
    Vector list = new Vector();
    char[] line = new char[256];
    short currentWidth = 0;
    short wi = 0;
    short lastSpace = 0;
    
    for(int in = iStream.read(); in != -1; in = iStream.read()) {
      char c = (char)(in & 0xFF);
      line[wi] = c;
      currentWidth += fnt.advanceWidth(c);
      // A space at the start of a line is skipped and its width undone.
      if(c == ' ') {
        if(wi == 0) {
          currentWidth -= fnt.advanceWidth(c);
          continue;
        }
        lastSpace = wi;
      }
      if(currentWidth <= width) {
        if( c == '\n' ) {
          list.addElement( new String(line, 0, wi) );
          lastSpace = 0;
          wi = 0;
          currentWidth = 0;
        } else {
          wi++;
        }
      } else {
        if(lastSpace == 0) {
          list.addElement( new String(line, 0, wi) );
          lastSpace = (short)(wi - 1);
        } else {
          list.addElement( new String(line, 0, lastSpace) );
        }
        if((c == ' ') || (c == '\n')) {
          wi = 0;
          lastSpace = 0;
          currentWidth = 0;
          continue;
        }
        currentWidth = 0;
        for(int l=0, k=lastSpace+1; l<=(wi-(lastSpace+1)); l++) {
          line[l] = line[k+l];
          currentWidth += fnt.advanceWidth(line[l]);
        }
        wi -= (lastSpace+1) - 1;
        lastSpace = 0;
      }
    }
    // Empty input still yields one empty line.
    if((wi != 0) || (list.size() == 0)) {
      list.addElement( new String(line, 0, wi) );
    }
    
    String[] output = new String[list.size()];
    list.copyInto(output);
    return output;
  }
}
