/*
 * Entry point of the MIDlet. On the first start it sets up the shared Engine, restores saved
 * settings and starts a Worker; enterGame later loads the game screen's assets and hands the
 * engine to it. Player types, piece sets, level and music volume are public static state that
 * saveConfig and loadConfig persist as one ten-byte record. The class also holds shared helpers
 * for clamping, random numbers, menu music and wrapping text to a bitmap font's widths.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.Engine;
import unnamed.GameScreen;
import unnamed.Worker;

public class App extends MIDlet {
  public static GameScreen game;
  public static Worker worker;
  /**
   * Four seats, one byte each. A type of 0 marks a seat as unused, which countEnabled skips. These
   * defaults stay when no saved record loads.
   */
  public static byte[] playerTypes = { 1, 2, 2, 2};
  public static byte[] pieceSets = { 0, 2, 1, 3};
  public static int configLevel;
  public static int musicVolume;
  private static javax.microedition.media.Player menuMusic;
  public static Random random = new Random(System.currentTimeMillis());
  
  /**
   * MIDP calls startApp again when resuming from pause, so the null check limits set-up to the
   * first call. Any failure is rethrown as MIDletStateChangeException with the exception's text.
   */
  public void startApp() throws MIDletStateChangeException {
	  try {
		  if(Engine.engine == null) {
	  		Engine.init(this);
			  Engine.engine.frameMillis = 61;
			  loadConfig();
			  worker = new Worker();
			  game = new GameScreen();
			  Engine.engine.start(worker);
		  }
	  } catch(Exception e) { throw new MIDletStateChangeException(e.toString()); }	  
  }
  
  public static void applySettings() {
    saveConfig();
    game.startGame(playerTypes[0], playerTypes[1], playerTypes[2], playerTypes[3], 3, 3, 3, 3, pieceSets[0], pieceSets[1], pieceSets[2], pieceSets[3]);
  }
  
  public static void enterGame() {
    game.loadAssets();
    Engine.engine.start(game);
  }
 
  /**
   * Record layout is byte 0 volume, byte 1 level, bytes 2-5 player types and bytes 6-9 piece sets,
   * in seat order. loadConfig reads the same offsets, so both must change together. A volume or
   * level of 200 would be stored as -56.
   */
  public static void saveConfig() {
    byte[][] b = new byte[1][10];
    b[0][0] = (byte)musicVolume;
    b[0][1] = (byte)configLevel;
    b[0][2] = playerTypes[0];
    b[0][3] = playerTypes[1];
    b[0][4] = playerTypes[2];
    b[0][5] = playerTypes[3];
    b[0][6] = pieceSets[0];
    b[0][7] = pieceSets[1];
    b[0][8] = pieceSets[2];
    b[0][9] = pieceSets[3];
    Engine.saveRecord("CONFIG", b);
  }
  
  /**
   * Any exception, such as a missing record or one shorter than ten bytes, is swallowed. Fields
   * assigned before the failure keep the loaded values; the rest keep their previous ones.
   */
  public static void loadConfig() {
	  try {
			byte[][] b = Engine.loadRecord("CONFIG");
			musicVolume = b[0][0];
			configLevel = b[0][1];
		    playerTypes[0] = b[0][2];
		    playerTypes[1] = b[0][3];
		    playerTypes[2] = b[0][4];
		    playerTypes[3] = b[0][5];
		    pieceSets[0] = b[0][6];
		    pieceSets[1] = b[0][7];
		    pieceSets[2] = b[0][8];
		    pieceSets[3] = b[0][9];
	  } catch(Exception e) {}
  }
  public void pauseApp() {
    
  }
  
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    Engine.engine.setRunning(false);
    try {
      if(Engine.engine.thread.isAlive()) {
        Engine.engine.thread.join();
      }
    } catch(Exception e) {}
  }
 
  public static int countEnabled() {
    int value = 0;
    for(int i=0; i<4; i++) {
      if(App.playerTypes[i] != 0) {
        value++;
      }
    }
    return value;
  }
  
  /**
   * The current player is always stopped first. A positive level reuses or creates the MIDI player
   * at level times 33 volume, so level 3 gives 99. Level 0 or less closes and drops it, so the
   * next positive call creates a fresh one.
   */
  public static void playMenuMusic(int volumeLevel) {
    
    if(menuMusic != null) {
      Engine.stopPlayer(menuMusic);
    }
    if(volumeLevel > 0) {
      if(menuMusic == null) {
        menuMusic = Engine.engine.createPlayer("/menu.mid", "audio/midi");
      }
      if(menuMusic != null) {
        Engine.engine.prefetch(menuMusic);
        Engine.engine.play(menuMusic, -1, 0);
        Engine.setVolume(menuMusic, volumeLevel * 33);
      }
    } else if(menuMusic != null) {
      Engine.engine.closePlayer(menuMusic);
      menuMusic = null;
    }
  }
  
  /**
   * Reversed bounds are swapped, so clamp(12, 10, 0) uses 0..10 and returns 10.
   */
  public static int clamp(int value, int min, int max) {
    int temp;
    if(min > max) {
      temp = min;
      min = max;
      max = temp;
    }
    if(value < min) {
      value = min;
    }
    if(value > max) {
      value = max;
    }
    return value;
  }

  /**
   * Clearing the sign bit keeps the result in 0..modulo-1; modulo must be positive.
   */
  public static int nextRandom(int modulo) {
    return (random.nextInt() & Integer.MAX_VALUE) % modulo;
  }

  /**
   * Reads characters from str or, when str is null, from the resource. A resource starting with
   * byte 0xFE skips one more byte and is then read as 16-bit chars; otherwise each byte is one
   * char. No explicit end test exists: running out of input throws, and the handlers add the last
   * line. A wrapWidth of 0 makes every char zero-width, so only newlines break.
   */
  public static String[] wrapText(String resource, BitmapFont font, int wrapWidth, String str) { 
    final char space = ' ';
    String[] result = null;
    int lastSpace = 0;
    // Tamaño máximo línea de texto
    final int MAX_LINE = 256;
    char[] lineBuffer = new char[MAX_LINE];
    int lineLength = 0;
    int lineWidth = 0;
    Vector lines = new Vector();
    char c = space;
    InputStream in = null;
    if(resource != null) {
      in = Engine.engine.getClass().getResourceAsStream(resource);
    }
    DataInputStream d = null;
    boolean unicode = false;
    if( (in != null) && (str == null) ) {
      d = new DataInputStream(in);
      try { 
        int i = d.readByte() & 0xff;
        if(i == 0xFE) {
          d.readByte();
          unicode = true;
          c = d.readChar(); 
        } else {
          c = (char)i;
        } 
      } catch(Exception e) {}
    } else {
      c = str.charAt(0);
    }
    int strPtrHelper = 1;
    
    try {
      while(true) {
        boolean newLine = true;        
        // A char that does not fit is stored but lineLength stays put, so it is not part of the
        // line.
        lineBuffer[lineLength] = c;
        if( (c == space) || (c == '\n') ) {
          lastSpace = lineLength;  
        }
        int charWidth = (wrapWidth != 0) ? (font.advanceWidth(c)) : (0);

        if(!((c == '\n') || ((lineWidth + charWidth) > wrapWidth))) {
          if(!((c == space) && (lineLength == 0))) {
            lineLength++;
            lineWidth += charWidth;
          }
        } else { // Determinando final (wrap) de línea
          // Overflow after an earlier space emits the text before it and moves the rest to the
          // front, re-measured. For example, "ab cd" overflowing at 'd' emits "ab" and keeps "c".
          // newLine false keeps 'd' pending for another try.
          if( (wrapWidth != 0) && (lastSpace < lineLength)) {
            if(lastSpace > 0) {
              lineWidth = 0;
              lines.addElement(new String(lineBuffer, 0, lastSpace));
              lastSpace++;
              int newLen = 0;
              while(lastSpace < lineLength) { // Mover inicio de línea al siguiente final calculado
                char swap = lineBuffer[lastSpace];
                lineBuffer[newLen] = swap;
                lineWidth += font.advanceWidth(lineBuffer[newLen]);
                lastSpace++;
                newLen++;
              }
              lastSpace = 0;
              lineLength = newLen;
              if(c == '\n') {
                newLine = true;
              } else {
                newLine = false;
              }
            } else {  // Tamaño de la línea excede ancho permitido
              lineLength++;
              lineWidth += charWidth;
            }
          } else {
            newLine = (c == '\n');
            lines.addElement(new String(lineBuffer,0,lastSpace));
            lineWidth = 0;
            lineLength = 0;
            lastSpace = 0;
          }


        }
        if(newLine) {
          if(d != null) {
            if(unicode) {
              c = d.readChar();
            } else {
              c = (char)(d.readByte() & 0xff);
            }
          } else {
            c = str.charAt(strPtrHelper++);
          }
        }
      }
    } catch (EOFException ex) {
      lines.addElement(new String(lineBuffer,0,lineLength)); // Última línea
      result = new String[lines.size()];
      lines.copyInto(result);
    }  catch (Exception ex) {
      if(str != null) { // Argumento String tiene el texto a dividir
        lines.addElement(new String(lineBuffer,0,lineLength)); // Última línea
        result = new String[lines.size()];
        lines.copyInto(result);
      }
    }
    try {
      d.close();
    } catch(Exception e) {}
    
    lines.removeAllElements();
    return result;
  }
  
}
