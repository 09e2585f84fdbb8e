import javax.microedition.lcdui.Graphics;

/**
 * Base of everything placed on the map. (x, y) is the bottom-centre ("feet") point.
 */
public class Entity {
	public short x, y;
	/**
	 * Actor and AnimatedFighter draw nothing while this is false.
	 */
	public boolean visible = true;

	public Entity() {
	}

	/** Draws at the origin; the caller has already translated to (x, y). */
	public void paint(Graphics g) {
	}
}
