public final class MessageEntry {
    public byte type;

    public Rect data;
}
