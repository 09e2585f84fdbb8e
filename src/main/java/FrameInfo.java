/** One clip of a map file's section 0x03: a rectangle of sheet {@code sheet} with mirror flags. */
public class FrameInfo {
	public byte sheet, kind;
	public short srcX, srcY, srcWidth, srcHeight;
	/**
	 * Non-zero means flip. GameScreen maps mirrorX to a mirror and mirrorY to a vertical flip.
	 */
	public byte mirrorX, mirrorY;
}
