/*
 * Reads a binary animation resource into Frame2 records (id, loop step, four shorts per step) and
 * keeps the sprite sheet they draw from. When a sheet is given, each step's sprite number is
 * remapped through its indexOf while reading. A missing resource leaves frames unchanged.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Animation {

	public SpriteSheet spriteSheet;
	
	public Frame2[] frames;
	
	public final Animation load(String path, SpriteSheet spriteSheet) throws IOException {
		this.spriteSheet = spriteSheet;
		InputStream input = getClass().getResourceAsStream(path);
		if (input != null) {
			DataInputStream stream = new DataInputStream(input);
			short frameCount = stream.readShort();
			frames = new Frame2[frameCount];
			for (int i = 0; i < frameCount; i++) {
				Frame2 frame = new Frame2();
				frame.id = stream.readShort();
				frame.loopStep = stream.readByte();
				short sets = stream.readShort();
				if (sets > 0) {
					frame.data = new short[sets<<2];
					for (int j = 0, k = 0; j < sets; j++, k += 4) {
						frame.data[k] = stream.readShort();
						if(spriteSheet != null) {
							frame.data[k] = (short) spriteSheet.indexOf(frame.data[k]);
						}
						frame.data[k+1] = stream.readShort();
						frame.data[k+2] = stream.readShort();
						byte b0 = stream.readByte();
						byte b1 = stream.readByte();
						// Joins the two bytes low-first. The mask drops sign extension, so b0=0x05
						// and b1=(byte)0x80 give 0x8005.
						frame.data[k+3] = (short) ((b0&0xFF) | ((b1<<8)&0xFF00));
					}
				}
				frames[i] = frame;
			}
			stream.close();
		}
		return this;
	}
	
	public final void unload() {
		
		if(frames != null) {
			for (int i = frames.length-1; i >= 0; i--) {
				frames[i].data = null;
				frames[i] = null;
			}
			frames = null;
		}
		spriteSheet = null;
	}
	
	/**
	 * Busca el frame, y si no existe devuelve -1.
	 */
	public final int findFrame(int id) {
		// Scans from the end, so the last duplicate id wins and no match ends with c at -1.
		int c = frames.length - 1;
		for (; c >= 0; c--) {
			if (frames[c].id == id) {
				break;
			}
		}
		return c;
	}
}
