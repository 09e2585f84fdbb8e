/** Axis-aligned rectangle used for touch areas and sprite bounds (see GraphicsUtil.intersects). */
public class Rect {
	public int x, y, width, height;

	/**
	 * Sizes are stored as given. Negative width or height reaches intersects unchanged.
	 */
	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
