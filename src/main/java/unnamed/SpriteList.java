package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteList {

	public int count;
	
	public int capacity;
	
	public Entity[] sprites;
	
	public SpriteList(int capacity) {
		this.capacity = capacity;
		this.sprites = new Entity[this.capacity];
		this.count = 0;
	}
	
	public final void add(Entity sprite) {
		if(count < capacity) {
			sprites[count++] = sprite;
		}
	}
	
	/**
	 * Una pasada de burbuja para ordenar los sprites por profundidad.
	 * 
	 */
	private void sortByDepth() {
		Entity t;
		for (int i = count-1; i > 0; i--) {
			if (sprites[i].originY > sprites[i-1].originY) {
				t = sprites[i];
				sprites[i] = sprites[i-1];
				sprites[i-1] = t;
			}
		}
	}
	
	/**
	 * Dibuja la lista de sprites.
	 * No optimiza elementos ocultos...
	 * 
	 * @param g contexto gráfico
	 */
	public final void draw(Graphics g) {
		/**
		 * Burbuja para colocar las fichas delante de otras (primero
		 * las más altas y al final las más bajas).
		 */
		sortByDepth();
		Entity sprite;
		for (int i = count-1; i >= 0; i--) {
			sprite = sprites[i];
			if(sprite.kind == 2) { //Está animándose
				sprite.palette.drawFrame(g, sprite.flags, sprite.alpha + sprite.frameIndex,
						sprite.priority + sprite.originY - sprite.count, (sprite.mode&0xF));
			}
		}
	}
	
	/**
	 * Avanza las animaciones de los sprites visibles.
	 */
	public final void update() {
		Entity o;
		for (int i = count-1; i >= 0; i--) {
			if(sprites[i].kind != 2) { //NoVisible
				continue;
			}
			o = sprites[i];
			o.frameIndex += o.originX;
			o.originY += o.extent;
			if(o.shape != null) {
				if(o.tint > 0) {
					o.tint -= 1;
				}
				if(o.tint == 0) {
					o.layer++;
					if (o.layer >= (o.shape.data.length >> 2)) {
						if(o.shape.layer < 0) {
							switch(o.speed&0xF0) {
								case 16: {
									o.kind = 1;
									break;
								}
								case 32: {
									o.layer--;
									o.tint = -1;
									break;
								}
								case 64: {
									o.update();
									break;
								}
								default: {
									o.kind = 0;
								}
							}
							continue;
						} else {
							o.layer = o.shape.layer;
						}
					}
					applyFrame(o);
				}
			}
		}
	}
	
	/**
	 * Aplica el paso actual de la animación a la entidad.
	 * 
	 * @param ent entidad a actualizar
	 */
	private static void applyFrame(Entity ent) {
		int i = ent.layer<<2;
		ent.flags = (ent.shape.data[i]);
		ent.mode = (byte) (((ent.shape.data[i+3] >> 8) & 0xFF) ^ (ent.speed&3));
		ent.alpha = (byte) ent.shape.data[i+1];
		ent.priority = (byte) ent.shape.data[i+2];
		if((ent.speed&1) != 0) {
			ent.alpha = (byte)-ent.alpha;
		}
		if((ent.speed&2) != 0) {
			ent.priority = (byte)-ent.priority;
		}
		ent.tint = (byte) ((ent.shape.data[i+3]&0xFF)*ent.state);
	}
	
	/**
	 * Asigna un segmento de frames de un animado a una entidad.
	 */
	public final void startAnimation(Entity ent, Animation animation, int animationId, int mode, int extra, int n) {
		ent.kind = 2;
		ent.palette = animation.spriteSheet;
		ent.shape = animation.frames[animation.findFrame(animationId)];
		ent.speed = (byte) mode;
		ent.state = (byte) n;
		ent.layer = 0;
		applyFrame(ent);
	}
}
