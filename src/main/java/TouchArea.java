public final class TouchArea {
    /**
     * type starts at 0 and bounds at null until the builder of the area sets them.
     */
    public byte type;

    public Rect bounds;
}
