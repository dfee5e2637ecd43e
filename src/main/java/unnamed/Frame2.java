package unnamed;

/**
 * loopStep is the step to restart from. A negative value ends the sequence instead, and SpriteList
 * then acts on its play mode.
 */
public final class Frame2 {

	public short id;
	public byte loopStep;
	
	/**
	 * Cuatro valores por paso: índice de sprite, desplazamiento x,
	 * desplazamiento y, y duración | (flags << 8)
	 */
	public short[] data;
}
