/**
 * Public mutable record of a frame's size, offset, count, label, flags, text rows, handler and
 * mirroring.
 */
public final class FrameData {

    public short frameWidth;
    public short frameHeight;
    public short offsetX;
    public short offsetY;
    public short frameCount;
    public String label;
    public boolean visible;
    public boolean enabled;
    public String[][] rows;
    public Actor handler;

    public boolean flipX;
    public boolean flipY;
}
