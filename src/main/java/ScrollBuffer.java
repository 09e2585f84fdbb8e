/*
 * Paints child entities into an off-screen image and later draws that image onto a target
 * Graphics. The image is shifted by the offset and the scroll position. renderBuffer must run
 * before paint has anything to draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBuffer {

    private short offsetX;
    private short offsetY;
    public short width;
    public short height;
    public Image buffer;
    private Graphics bufferGraphics;
    public Entity[] children;
    public short scrollX;
    public short scrollY;

    public ScrollBuffer(int w, int h) {
        width = (short) w;
        height = (short) h;
    }

    public final void setOffset(int sx, int sy) {
        offsetX = (short) sx;
        offsetY = (short) sy;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    /**
     * The image is created only on the first call at the current width and height, and later size
     * changes do not resize it. Every call clears the image to black and repaints all children.
     */
    public final void renderBuffer() {
        ScrollBuffer sb = this;
        if (sb.buffer == null) {
            sb.buffer = Image.createImage(sb.width, sb.height);
            sb.bufferGraphics = null;
            sb.bufferGraphics = sb.buffer.getGraphics();
        }
        sb.bufferGraphics.setClip(0, 0, sb.width, sb.height);
        sb.bufferGraphics.setColor(0);
        sb.bufferGraphics.fillRect(0, 0, sb.width, sb.height);
        for (int i = 0; sb.children != null && i < sb.children.length; i++) {
            // A child is drawn at its position minus the offset, so x=50 with offsetX=30 lands at
            // 20 in the buffer; the matching negative translate restores the origin for the next
            // child.
            sb.bufferGraphics.translate(sb.children[i].x - sb.offsetX, sb.children[i].y - sb.offsetY);
            sb.children[i].paint(sb.bufferGraphics);
            sb.bufferGraphics.translate(-(sb.children[i].x - sb.offsetX), -(sb.children[i].y - sb.offsetY));
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (buffer != null) {
            // The image is drawn at offset plus (x, y) and moved back by the scroll, so
            // offsetX=30, x=0 and scrollX=10 put its left edge at 20.
            g.translate(-scrollX, -scrollY);
            g.drawImage(buffer, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
            g.translate(scrollX, scrollY);
        }
    }
}
