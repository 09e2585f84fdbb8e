/** One record of a map file's section 0x02: a type and a name (tile image). */
public class NamedEntry {
	/**
	 * type starts at 0 and name at null until a record is read into them.
	 */
	public byte type;
	public String name;
}
