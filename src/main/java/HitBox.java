/** One rectangle of a map file's section 0x0B. */
public class HitBox {
	/**
	 * Fields are 0 until a reader assigns them; nothing here enforces left <= right or top <=
	 * bottom.
	 */
	public short left, top, right, bottom;
}
