public final class DataRecord {
	public short posX, posY;
	public byte flags;
	public int[] values;
	public byte kind;
}
