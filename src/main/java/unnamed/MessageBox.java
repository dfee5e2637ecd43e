/*
 * Slides a speaker icon horizontally from offscreenX to targetX, then shows a black bordered box
 * of wrapped message lines or menu options, with one row optionally highlighted. Call load before
 * setAnchor, which reads the speaker sheet. Call setBox before showMessage, which wraps text to
 * boxWidth-20. A null argument sends the icon back offscreen and hides the box.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {

	/**
	 * Fuente de los mensajes y opciones
	 */
	public BitmapFont font;

	public SpriteSheet speakerSheet;

	/**
	 * Efecto de parpadeo en el icono.
	 */
	public int tick;

	public int boxX;
	public int boxY;

	public int boxHeight;
	public int boxWidth;

	public int anchorY;
	public int targetX;

	public int targetY;
	public int currentY;
	public int offscreenX;

	public Image pointerImage;
	public int pointerX;
	public int pointerWidth;

	public int bounces;
	
	public byte visible;

	public int selectedItem = -1;
	
	public int speakerFrame;

	/**
	 * Líneas del mensaje u opciones a mostrar
	 */
	public String[] options;

	public final void load() {
		try {
			speakerSheet = new SpriteSheet().load("/speaker.s");
			font = new BitmapFont("/game.fnt", 0xFEFEFE, false);
			pointerImage = Engine.loadImage("/pincho");
			// If loading throws, the exception is swallowed and these fields stay unset for later
			// calls.
			pointerWidth = speakerSheet.frames[0].renderWidth;
		} catch (IOException e) {
		}
	}
	
	public final void unload() {
		speakerSheet.unload();
		font.dispose();
		pointerImage = null;
	}

	public final void setAnchor(int x, int y) {
		anchorY = y;
		targetX = x;
		offscreenX = targetX + pointerWidth;
		pointerX = x - speakerSheet.frames[0].renderWidth;
		boxY = y - speakerSheet.frames[0].renderHeight + 2 - 4;
	}

	public final void setBox(int x, int width) {
		boxX = x;
		boxWidth = width;
	}

	public final void paint(Graphics g) {
		int finalY;
		if (currentY != targetY) {
			// Moves half the remaining gap per paint and snaps when the half rounds to zero: from
			// 100 toward 40 it goes 70, 55, 48, 44, 42, 41, 40.
			finalY = (currentY - targetY) >> 1;
			if (finalY == 0) {
				currentY = targetY;
			} else {
				currentY -= finalY;
			}
			if (currentY == targetY) {
				// With bounces reset to 0, the first arrival at or left of targetX already makes
				// the box visible.
				if (currentY <= targetX) {
					if (++bounces < 1) {
						targetY = currentY + 10;
					} else {
						visible = 1;
					}
				} else if (currentY < offscreenX) {
					targetY = targetX;
				}
			}
		}
		// Icono del interlocutor en pantalla
		if (currentY < offscreenX) {
			speakerSheet.drawFrame(g, 0, currentY, anchorY, 0x00);
			if (((++tick) & 4) != 0) {
				speakerSheet.drawFrame(g, 2, currentY, anchorY, 0x00);
			}
			if (speakerFrame > 0) {
				speakerSheet.drawFrame(g, speakerFrame, currentY, anchorY, 0x00);
			}
		}
		if (visible == 0) {
			return;
		}
		finalY = boxX;
		// The box grows upward from boxY. Lines are drawn bottom-up from 10 pixels above boxY, so
		// the last line sits lowest.
		int finalCornerY = boxY - boxHeight;
		g.setColor(0x000000);
		g.fillRect(finalY, finalCornerY, boxWidth, boxHeight);
		g.setColor(0xFFFFFF);
		g.drawRect(finalY+2, finalCornerY+2, boxWidth - 4, boxHeight - 4);
		g.drawImage(pointerImage, pointerX, boxY - 2, 0x18);
		finalY += 10;
		finalCornerY = boxY - 10;
		int c = options.length - 1;
		while(c >= 0) {
			if (c == selectedItem) {
				g.setColor(0x797979);
				g.fillRect(finalY - 10 + 2 + 1, finalCornerY - font.lineHeight, boxWidth - 4 - 2, font.lineHeight);
			}
			font.drawString(g, options[c], finalY, finalCornerY, 0x20);
			finalCornerY -= font.lineHeight;
			c--;
		}
	}

	public final void setOptions(String[] options) {
		selectedItem = -1;
		if (options == null) {
			visible = 0;
			this.options = null;
			this.targetY = offscreenX;
			return;
		}
		this.options = options;
		// Adds 10 pixels of padding above and below the lines: 3 lines of height 12 give 56.
		this.boxHeight = (this.font.lineHeight * this.options.length) + 20;
		currentY = offscreenX;
		targetY = targetX;
		bounces = 0;
	}
	
	public final void showMessage(String msg, int face) {
		selectedItem = -1;
		speakerFrame = face;
		if (msg == null) {
			visible = 0;
			options = null;
			this.targetY = offscreenX;
			return;
		}
		if (options != null) {
			// Nulls the previous entries in place; after setOptions those belong to the caller's
			// own array.
			int c = options.length - 1;
			while(c >= 0) {
				options[c] = null;
				c--;
			}
			options = null;
		}
		options = TextWrapper.wrapWords(msg, font, boxWidth - 20);
		this.boxHeight = (this.font.lineHeight * this.options.length) + 20;
		currentY = offscreenX;
		targetY = targetX;
		bounces = 0;
	}
}
