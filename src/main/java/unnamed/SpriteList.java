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
		// Sprites beyond capacity are dropped without notice.
		if(count < capacity) {
			sprites[count++] = sprite;
		}
	}
	
	/**
	 * Una pasada de burbuja para ordenar los sprites por profundidad.
	 * 
	 */
	private void sortByDepth() {
		// A single pass moves the sprite with the largest y toward index 0. A large reorder
		// therefore settles over several frames.
		Entity t;
		for (int i = count-1; i > 0; i--) {
			if (sprites[i].y > sprites[i-1].y) {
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
		// Drawing runs from the end, so sprites with a lower y are painted first and those with a
		// higher y appear in front.
		for (int i = count-1; i >= 0; i--) {
			sprite = sprites[i];
			if(sprite.status == 2) { //Está animándose
				// elevation lifts the sprite above its ground position without changing the y used
				// for depth.
				sprite.sheet.drawFrame(g, sprite.frame, sprite.offsetX + sprite.x,
						sprite.offsetY + sprite.y - sprite.elevation, (sprite.transform&0xF));
			}
		}
	}
	
	/**
	 * Avanza las animaciones de los sprites visibles.
	 */
	public final void update() {
		Entity o;
		for (int i = count-1; i >= 0; i--) {
			if(sprites[i].status != 2) { //NoVisible
				continue;
			}
			o = sprites[i];
			// Speed is applied even when no sequence is set.
			o.x += o.speedX;
			o.y += o.speedY;
			if(o.sequence != null) {
				// A ticksLeft of -1 (held) or any other negative value is never decremented, so
				// the step stays frozen.
				if(o.ticksLeft > 0) {
					o.ticksLeft -= 1;
				}
				if(o.ticksLeft == 0) {
					o.step++;
					if (o.step >= (o.sequence.data.length >> 2)) {
						// On a negative loopStep, the play mode's high nibble decides: 16 sets
						// status 1, 32 holds the last step, 64 calls animationEnded, and anything
						// else sets status 0.
						if(o.sequence.loopStep < 0) {
							switch(o.playMode&0xF0) {
								case 16: {
									o.status = 1;
									break;
								}
								case 32: {
									o.step--;
									o.ticksLeft = -1;
									break;
								}
								case 64: {
									o.animationEnded();
									break;
								}
								default: {
									o.status = 0;
								}
							}
							// Skips applyFrame, because step may point past the data.
							continue;
						} else {
							o.step = o.sequence.loopStep;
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
		int i = ent.step<<2;
		ent.frame = ent.sequence.data[i];
		// The low two play-mode bits mirror the whole step: they flip the step's transform and
		// negate its offsets.
		ent.transform = (byte) (((ent.sequence.data[i+3] >> 8) & 0xFF) ^ (ent.playMode&3));
		ent.offsetX = (byte) ent.sequence.data[i+1];
		ent.offsetY = (byte) ent.sequence.data[i+2];
		if((ent.playMode&1) != 0) {
			ent.offsetX = (byte)-ent.offsetX;
		}
		if((ent.playMode&2) != 0) {
			ent.offsetY = (byte)-ent.offsetY;
		}
		// The byte cast wraps products above 127: duration 50 at scale 3 gives -106, and that step
		// then holds.
		ent.ticksLeft = (byte) ((ent.sequence.data[i+3]&0xFF)*ent.durationScale);
	}
	
	/**
	 * Asigna un segmento de frames de un animado a una entidad.
	 */
	public final void startAnimation(Entity ent, Animation animation, int animationId, int playMode, int extra, int durationScale) {
		ent.status = 2;
		ent.sheet = animation.spriteSheet;
		// animationId must exist. findFrame returns -1 otherwise, and indexing with it throws.
		ent.sequence = animation.frames[animation.findFrame(animationId)];
		ent.playMode = (byte) playMode;
		ent.durationScale = (byte) durationScale;
		ent.step = 0;
		applyFrame(ent);
	}
}
