/** One tile of a map file's section 0x07 layer: its column, row and frame. */
public class TrackKey {
	/**
	 * Each value is a signed byte, so only -128 to 127 can be held.
	 */
	public byte column, row, frame;
}
