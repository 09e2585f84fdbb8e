/** One key of a map file's section 0x07 track. */
public class TrackKey {
	public byte track, time, value;
}
