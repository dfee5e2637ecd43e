/*
 * Draws a scrolling backdrop of two images side by side inside the rectangle set by setBounds.
 * loadImages must run first: imageWidth is twice the left image's width, and the right half is
 * drawn half that far from drawX. scroll positions both halves, and paint draws them under the
 * rectangle's clip, then restores the caller's clip.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fondo formado por dos imágenes unidas horizontalmente.
 * 
 *
 */
public final class Background {

	public Image leftImage;
	public Image rightImage;
	
	public int imageWidth, imageHeight;
	public int drawX, drawY;
	
	/**
	 * Limitadores de visión
	 */
	public short clipX, clipY, clipWidth, clipHeight, centerX, centerY;
	
	public final void unloadImages() {
		leftImage = rightImage = null;
		System.gc();
	}
	
	public final void loadImages(int id) {
		unloadImages();
		this.leftImage = Engine.loadImage("/board" + id + "a");
		this.rightImage = Engine.loadImage("/board" + id + "b");
		imageWidth = (leftImage.getWidth()<<1);
		imageHeight = rightImage.getHeight();
	}
	
	/**
	 * Enlaza area de dibujado.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		this.clipX = (short) x;
		this.clipY = (short) y;
		this.clipWidth = (short) w;
		this.clipHeight = (short) h;
		this.centerX = (short) (clipWidth>>1);
		this.centerY = (short) (clipHeight>>1);
		System.gc();
	}
	
	/**
	 * Actualiza la posición del doble fondo para centrar el punto dado.
	 */
	public final void scroll(int x, int y) {
		// Passes the point through App.clamp with limits centerX and size minus centerX minus 1.
		// drawX = centerX - x then places map x at screen x centerX, e.g. centerX 88 and x 200
		// give drawX -112.
		x = App.clamp(x, centerX, imageWidth - centerX - 1);
		y = App.clamp(y, centerY, imageHeight - centerY - 1);
		this.drawX = centerX - x;
		this.drawY = centerY - y;
	}
	
	/**
	 * Pinta y emplaza el background en el clip
	 * del gráfico.
	 */
	public final void paint(Graphics g) {
		int xb = g.getClipX();
		int yb = g.getClipY();
		int wb = g.getClipWidth();
		int hb = g.getClipHeight();
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// Black fill only when an image dimension is smaller than the rectangle, covering the area
		// the images cannot reach.
		if(imageHeight < clipHeight || imageWidth < clipWidth) {
			g.setColor(0x000000);
			g.fillRect(clipX, clipY, clipWidth, clipHeight);
		}
		g.drawImage(leftImage, drawX, drawY, 0);
		g.drawImage(rightImage, drawX+(imageWidth>>1), drawY, 0);
		g.setClip(xb, yb, wb, hb);
	}
}
